/*
 * Wraps a scenic spot page; extraReal returns the nested data holding sightList and count.
 */
package com.android.travelorange.api.resp

import com.android.travelorange.api.ApiEntity

class WxScenicSpotInfo : ApiEntity() {
    lateinit var data: WxScenicSpotInfo
    lateinit var sightList: MutableList<ScenicSpotInfo>
    var count: Long = 0

    override fun extraReal(): Any {
        return this.data
    }
}
