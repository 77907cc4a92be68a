/*
 * Models one trip day returned by a travel query and turns it into a TripDailyEntity. The outer
 * object doubles as the response wrapper (data, travelList), and extraReal unwraps it to the list.
 * convertToScenicSpot copies vehicles and scenic-spot groups, merges them into one sorted list,
 * then copies meals and hotel from the first entry of their lists only. The nested classes mirror
 * the sections of the response.
 */
package com.android.travelorange.api.resp

import com.android.travelorange.BaseEntity
import com.android.travelorange.api.ApiEntity
import com.android.travelorange.business.trip.ScenicSpotEntity
import com.android.travelorange.business.trip.TripDailyEntity
import com.android.travelorange.business.trip.VehicleEntity
import java.util.Collections

class ScenicSpotsInfoForQuery : ApiEntity() {
    lateinit var data: ScenicSpotsInfoForQuery
    lateinit var travelList: List<ScenicSpotsInfoForQuery>
    var id: Long = 0
    var groupId: String = ""
    var groupDate: Long = 0

    var createTime: Long = 0
    var travelImage: String? = null
    var isFreeStyle: Int = 0

    var vehicleInfo: List<VehicleInfo>? = null
    var scenicSpoInfo: List<ScenicSpoInfo>? = null
    var dinnerInfo: List<DinnerInfo>? = null
    var hotelInfo: List<HotelInfo>? = null

    @Throws(java.lang.Exception::class)
    override fun extraReal(): Any {
        // Unwraps two levels: data must be set and must hold a travelList, or a lateinit access
        // exception is thrown.
        return data.travelList
    }

    /**
     * Builds a new TripDailyEntity on each call; uiIdx becomes its idx and defaults to 0, and this
     * object's id becomes travelId.
     */
    fun convertToScenicSpot(uiIdx: Int = 0): TripDailyEntity {
        val dailyEntity = TripDailyEntity()
        dailyEntity.idx = uiIdx
        dailyEntity.travelId = id
        // A null vehicleInfo adds nothing; each entry becomes a new VehicleEntity with the same
        // six fields copied.
        vehicleInfo?.forEach {
            dailyEntity.vehicles.add(VehicleEntity().apply {
                vehicleId = it.vehicleId
                startLocation = it.startLocation
                endLocation = it.endLocation
                startTime = it.startTime
                desc = it.desc
                sort = it.sort
            })
        }
        // Each scenic-spot group becomes a ScenicSpotEntity, and its sights list is rebuilt from
        // that group's sightsInfo.
        scenicSpoInfo?.forEach { vehicle ->
            dailyEntity.scenicSpots.add(ScenicSpotEntity().apply {
                startTime = vehicle.startTime
                desc = vehicle.desc
                sort = vehicle.sort
                // Cleared before filling, so only this group's sights appear, whatever the new
                // entity starts with.
                sights.clear()
                vehicle.sightsInfo?.forEach { item ->
                    sights.add(
                        ScenicSpotEntity.Data().apply {
                            sightsId = item.sightsId
                            sightsName = item.sightsName
                            sightsImage = item.sightsImage
                            desc = item.desc
                        }
                    )
                }
            })
        }
        // Runs after both loops so the combined list holds every vehicle and scenic spot, ordered
        // by the entity's comparator; the separate lists keep their input order.
        dailyEntity.vehiclesOrScenicSpots.apply {
            addAll(dailyEntity.vehicles)
            addAll(dailyEntity.scenicSpots)
            Collections.sort(this, TripDailyEntity.VehiclesOrScenicSpots.COMPARATOR)
        }
        // Only index 0 is used: a null or empty list leaves dinners untouched, and a second
        // DinnerInfo is ignored.
        dinnerInfo?.takeIf { it.isNotEmpty() }?.let {
            dailyEntity.dinners.breakfast = it[0].breakfast
            dailyEntity.dinners.breakfastDesc = it[0].breakfastDesc
            dailyEntity.dinners.lunch = it[0].lunch
            dailyEntity.dinners.lunchDesc = it[0].lunchDesc
            dailyEntity.dinners.dinner = it[0].dinner
            dailyEntity.dinners.dinnerDesc = it[0].dinnerDesc
        }
        // The same first-entry rule applies: with two HotelInfo entries, only the first one's
        // name, image and desc are copied.
        hotelInfo?.takeIf { it.isNotEmpty() }?.let {
            dailyEntity.hotels.hotelName = it[0].hotelName
            dailyEntity.hotels.hotelImage = it[0].hotelImage
            dailyEntity.hotels.desc = it[0].desc
        }

        dailyEntity.groupDate = groupDate
        dailyEntity.isFreeStyle = isFreeStyle
        return dailyEntity
    }

    /**
     * The fields of the nested section types default to 0 or to empty strings, except sightsInfo,
     * which defaults to null.
     */
    class VehicleInfo : BaseEntity() {
        var id: Long = 0
        var vehicleId: Long = 0
        var startLocation = ""
        var endLocation = ""
        var startTime: Long = 0
        var desc = ""
        var sort = 0
    }

    class ScenicSpoInfo : BaseEntity() {
        var id: Long = 0
        var startTime: Long = 0
        var desc = ""
        var sort = 0
        var sightsInfo: List<SInfo>? = null

        class SInfo : BaseEntity() {
            var id: Long = 0
            var sightsId: Long = 0
            var sightsName = ""
            var sightsImage = ""
            var desc = ""
        }
    }

    class DinnerInfo : BaseEntity() {
        var id: Long = 0
        var breakfast = 0
        var breakfastDesc = ""
        var lunch = 0
        var lunchDesc = ""
        var dinner = 0
        var dinnerDesc = ""
    }

    class HotelInfo : BaseEntity() {
        var id: Long = 0
        var hotelName = ""
        var hotelImage = ""
        var desc = ""
    }

}
