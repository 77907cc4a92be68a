/*
 * Holds one trip day and converts between one mixed, ordered list for the UI and two separate
 * lists for the server. convertUIListForDisplay merges vehicles and scenicSpots and sorts them by
 * sort(). convertUIListForServiceRequest splits the mixed list back and drops empty items.
 * assertDataIntegrity checks the mixed list, not the two server lists.
 */
package com.android.travelorange.business.trip

import com.android.travelorange.BaseEntity
import com.android.travelorange.utils.gson.Ignore
import java.util.Collections
import java.util.Comparator

/**
 * @param groupDate 本天日期
 * @param isFreeStyle 自由行标记
 * @param vehiclesOrScenicSpots 用于UI显示的数据
 * @param vehicles 交通工具信息，服务端接口请求数据
 * @param scenicSpots 景区酒店信息，服务端接口请求数据
 */
class TripDailyEntity : BaseEntity() {
    var idx: Int= 0
    var groupDate: Long = 0
    var isFreeStyle: Int = 0
    /**
     * JvmName gives this function its own JVM name, so it does not clash with the property's
     * generated getter of the same name.
     */
    @JvmName("isFreeStyleOf") fun isFreeStyle() = isFreeStyle
    var travelId :Long? = null
    val vehicles : MutableList<VehicleEntity> = ArrayList()
    val scenicSpots : MutableList<ScenicSpotEntity> = ArrayList()
    @Ignore
    val vehiclesOrScenicSpots : MutableList<VehiclesOrScenicSpots> = ArrayList()

    var finalSubmit :Boolean = false

    var dinners: DiningEntity = DiningEntity()
    var hotels: StayEntity = StayEntity()

    fun assertDataIntegrity(type :String) : Boolean{
        when (type) {
            "vehicles" -> {
                // If the list holds no vehicle items, all returns true.
                return vehiclesOrScenicSpots.filterIsInstance(VehicleEntity::class.java).all { it.assertDataIntegrity() }
            }
            "scenicSpots" -> {
                return vehiclesOrScenicSpots.filterIsInstance(ScenicSpotEntity::class.java).all { it.assertDataIntegrity() }
            }
            else -> return false
        }
    }

    /**
     * 将rvData的Item 按位置拆分并记录排序，用于服务端接口请求
     */
    fun convertUIListForServiceRequest() {
        // Both lists are cleared first, so repeated calls do not add duplicates.
        vehicles.clear()
        scenicSpots.clear()
        //只取不为空的item
        for (i in vehiclesOrScenicSpots.indices.filter { !vehiclesOrScenicSpots[it].isEmpty() }) {
            if (vehiclesOrScenicSpots[i] is VehicleEntity) {
                val ve = vehiclesOrScenicSpots[i] as VehicleEntity
                // i is the position in the full list, counting skipped empties. For [vehicle,
                // empty spot, spot], the sorts are 0 and 2, so gaps remain.
                ve.sort = i
                vehicles.add(ve)
            } else if (vehiclesOrScenicSpots[i] is ScenicSpotEntity) {
                val vs = vehiclesOrScenicSpots[i] as ScenicSpotEntity
                vs.sort = i
                scenicSpots.add(vs)
            }
        }
    }

    /**
     * 将服务端接口请求的数据转成rvData的Item排序数据，用于UI显示
     */
    fun convertUIListForDisplay() {
        vehiclesOrScenicSpots.clear()
        //无数据的情况下，仍要保留一个默认数据位置
        if (vehicles.isEmpty()) {
            // The blank placeholder also goes into vehicles itself. A later split drops it again
            // if isEmpty() is true.
            vehicles.add(VehicleEntity())
        }
        vehiclesOrScenicSpots.addAll(vehicles)
        //无数据的情况下，仍要保留一个默认数据位置
        if (scenicSpots.isEmpty()) {
            scenicSpots.add(ScenicSpotEntity())
        }
        vehiclesOrScenicSpots.addAll(scenicSpots)

        // Collections.sort is stable, so items with equal sort() keep vehicles ahead of scenic
        // spots.
        Collections.sort(vehiclesOrScenicSpots, VehiclesOrScenicSpots.COMPARATOR)
    }

    abstract class VehiclesOrScenicSpots : BaseEntity() {
        abstract fun isEmpty(): Boolean
        abstract fun clear()
        abstract fun sort(): Int
        abstract fun assertDataIntegrity(): Boolean

        companion object {
            val COMPARATOR: Comparator<VehiclesOrScenicSpots> = Comparator { obj1, obj2 ->
                when {
                    // Sorts in ascending order of sort().
                    obj1.sort() > obj2.sort() -> 1
                    obj1.sort() < obj2.sort() -> -1
                    else -> 0
                }
            }
        }
    }

}
