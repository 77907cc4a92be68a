/*
 * Describes a scenic spot. A response nests it as data.sightsObj, which extraReal returns, and
 * each level carries id, name, city object, city name and pictures.
 */
package com.android.travelorange.api.resp

import com.android.travelorange.api.ApiEntity

class LiveScenicSpotInfo : ApiEntity() {
    lateinit var data: LiveScenicSpotInfo
    lateinit var sightsObj: LiveScenicSpotInfo
    var sightId: Int? = null
    var sightName: String? = null
    var ci: CityInfo? = null
    var cityName : String? = null

    //景点图
    var pics: String? = null

    @Throws(Exception::class)
    override fun extraReal(): Any {
        return data.sightsObj
    }
}
