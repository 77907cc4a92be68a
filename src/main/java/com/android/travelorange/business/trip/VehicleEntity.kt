/*
 * Holds one vehicle entry of a trip day: vehicle id, start and end places, start time, remark and
 * optional POI data. clear and isEmpty share the same core fields. assertDataIntegrity checks the
 * required fields before the entry counts as valid and reports a failure on the top activity.
 */
package com.android.travelorange.business.trip

import com.android.travelorange.Candy
import com.android.travelorange.utils.ActivityCollector

class VehicleEntity : TripDailyEntity.VehiclesOrScenicSpots() {
    var vehicleId: Long = 0L
    var startLocation: String = ""
    var endLocation: String = ""
    var startTime: Long = 0L
    var desc: String = ""
    var vehicleType: Int = 0
    var startPoiLocation: String? = null
    var startPoiCityName: String? = null
    var endPoiLocation: String? = null
    var endPoiCityName: String? = null

    var sort: Int? = null

    /**
     * Resets the fields isEmpty checks, plus sort; vehicleType and the four POI fields keep their
     * values.
     */
    override fun clear() {
        vehicleId = 0L
        startLocation = ""
        endLocation = ""
        startTime = 0L
        desc = ""
        sort = null
    }

    override fun isEmpty() = vehicleId == 0L &&
            startLocation.isEmpty() &&
            endLocation.isEmpty() &&
            startTime == 0L &&
            desc.isEmpty()

    /**
     * A null sort is reported as 0.
     */
    override fun sort() = sort ?: 0

    override fun assertDataIntegrity(): Boolean {
        // The top activity is fetched before any check, so this throws NullPointerException when
        // there is none, even for valid data.
        val topActivity = ActivityCollector.obtainTop() ?: throw NullPointerException()
        // Checks run in order and only the first missing field is reported; startTime and desc are
        // optional.
        return when {
            vehicleId == 0L -> {
                Candy.sneakerError(topActivity, "请先选择当前模块的交通出行方式")
                false
            }

            startLocation.isEmpty() -> {
                Candy.sneakerError(topActivity, "请先设置当前模块的出发地")
                false
            }

            endLocation.isEmpty() -> {
                Candy.sneakerError(topActivity, "请先设置当前模块的目的地")
                false
            }

            else -> true
        }
    }
}
