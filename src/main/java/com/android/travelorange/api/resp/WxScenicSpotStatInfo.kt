/*
 * Models scenic spot statistics with province, city and sight lists; extraReal unwraps two levels,
 * data then citySightList.
 */
package com.android.travelorange.api.resp

import com.android.travelorange.api.ApiEntity

class WxScenicSpotStatInfo : ApiEntity() {
    lateinit var data: WxScenicSpotStatInfo
    lateinit var provinceList: List<CityInfo>
    lateinit var cityList: List<CityInfo>
    lateinit var citySightList: WxScenicSpotStatInfo
    lateinit var sightList: List<ScenicSpotInfo>

    override fun extraReal(): Any {
        return this.data.citySightList
    }
}
