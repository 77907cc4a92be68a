/*
 * Carries a trip template from the API and copies one day of it into a TripDailyEntity. The class
 * nests in itself: data, each groupTravelList item and travelMouldInfo are all TemplateTripInfo,
 * and extraReal returns data. convertTo rewrites every section of its target and returns that same
 * object.
 */
package com.android.travelorange.api.resp

import com.android.travelorange.api.ApiEntity
import com.android.travelorange.business.trip.ScenicSpotEntity
import com.android.travelorange.business.trip.TripDailyEntity
import com.android.travelorange.business.trip.VehicleEntity

import java.util.Collections

class TemplateTripInfo : ApiEntity() {
    /**
     * Must be assigned before extraReal runs; reading an unset lateinit property throws
     * UninitializedPropertyAccessException.
     */
    lateinit var data: TemplateTripInfo
    override fun extraReal(): Any {
        return data
    }

    var createTime: Long? = null
    var id = 0L
    var isFreeStyle: Int? = null
    var label: String? = null
    var mouldId: Long = 0
    var score: String? = null
    var travelName: String? = null
    lateinit var groupTravelList: List<TemplateTripInfo>
    lateinit var travelMouldInfo: TemplateTripInfo
    /**
     * The four info lists may be null, and convertTo then leaves the matching target section
     * empty.
     */
    var scenicSpoInfo: List<ScenicSpotsInfoForQuery.ScenicSpoInfo>? = null
    var hotelInfo: List<ScenicSpotsInfoForQuery.HotelInfo>? = null
    var dinnerInfo: List<ScenicSpotsInfoForQuery.DinnerInfo>? = null
    var vehicleInfo: List<ScenicSpotsInfoForQuery.VehicleInfo>? = null
    var userType: Int? = null
    var userId: Long? = null
    /**
     * Mutates and returns result rather than building a new entity, so callers see its old
     * sections replaced.
     */
    fun convertTo(result: TripDailyEntity): TripDailyEntity {
        // 交通
        result.vehicles.clear()
        vehicleInfo?.forEach { vehicleInfo ->
            result.vehicles.add(VehicleEntity().apply {
                vehicleId = vehicleInfo.vehicleId
                startLocation = vehicleInfo.startLocation
                endLocation = vehicleInfo.endLocation
                startTime = vehicleInfo.startTime
                desc = vehicleInfo.desc
                sort = vehicleInfo.sort
            })
        }
        // 景点
        result.scenicSpots.clear()
        scenicSpoInfo?.forEach { scenicSpoInfo ->
            result.scenicSpots.add(ScenicSpotEntity().apply {
                startTime = scenicSpoInfo.startTime
                desc = scenicSpoInfo.desc
                sort = scenicSpoInfo.sort
                // Clearing first limits sights to those listed, and a null sightsInfo leaves none.
                sights.clear()
                scenicSpoInfo.sightsInfo?.forEach { sightsInfo ->
                    sights.add(ScenicSpotEntity.Data().apply {
                        sightsId = sightsInfo.sightsId
                        sightsName = sightsInfo.sightsName
                        sightsImage = sightsInfo.sightsImage
                        desc = sightsInfo.desc
                    })
                }
            })
        }
        // Must run after both lists are rebuilt; with 2 vehicles and 1 spot it holds 3 entries,
        // vehicles added first.
        result.vehiclesOrScenicSpots.apply {
            clear()
            addAll(result.vehicles)
            addAll(result.scenicSpots)
            // Collections.sort is stable, so items the comparator ranks equal keep vehicles ahead
            // of spots.
            Collections.sort(this, TripDailyEntity.VehiclesOrScenicSpots.COMPARATOR)
        }

        result.dinners.clear()
        dinnerInfo?.let {
            // Only the first entry is copied; later dinnerInfo entries are ignored, and an empty
            // list leaves dinners cleared.
            if (it.isNotEmpty()) {
                result.dinners.breakfast = it[0].breakfast
                result.dinners.breakfastDesc = it[0].breakfastDesc
                result.dinners.lunch = it[0].lunch
                result.dinners.lunchDesc = it[0].lunchDesc
                result.dinners.dinner = it[0].dinner
                result.dinners.dinnerDesc = it[0].dinnerDesc
            }
        }
        result.hotels.clear()
        hotelInfo?.let {
            // As with meals, only the first hotel entry counts.
            if (it.isNotEmpty()) {
                result.hotels.hotelName = it[0].hotelName
                result.hotels.hotelImage = it[0].hotelImage
                result.hotels.desc = it[0].desc
            }
        }
        // Null isFreeStyle falls back to 0, so no earlier value on result survives.
        result.isFreeStyle = 0 // 默认类型
        isFreeStyle?.let {
            result.isFreeStyle = it
        }

        return result
    }
}
