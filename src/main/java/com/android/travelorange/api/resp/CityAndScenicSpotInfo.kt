/*
 * Unwraps a nested response: extraReal returns data.citySightsList, an inner object of this same
 * type whose cityList and sightsList hold the cities and sights.
 */
package com.android.travelorange.api.resp

import com.android.travelorange.api.ApiEntity

class CityAndScenicSpotInfo : ApiEntity() {

    lateinit var citySightsList: CityAndScenicSpotInfo
    lateinit var data: CityAndScenicSpotInfo

    lateinit var cityList: List<CityInfo>
    lateinit var sightsList: List<ScenicSpotInfo>

    @Throws(Exception::class)
    override fun extraReal(): Any {
        // Throws UninitializedPropertyAccessException if data or its citySightsList was never
        // assigned.
        return data.citySightsList
    }

}
