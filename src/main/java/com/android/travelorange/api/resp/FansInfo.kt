/*
 * Models a follower record and, as the response wrapper, a count plus a focusMyList of followers;
 * extraReal returns the nested data.
 */
package com.android.travelorange.api.resp

import com.android.travelorange.api.ApiEntity

class FansInfo : ApiEntity() {

    var userId: Long = 0

    lateinit var TAInfo: GuideInfo

    lateinit var guideInfo: GuideInfo

    lateinit var visitorInfo: GuideInfo

    var userType: Int? = null

    var count: Long = 0

    lateinit var focusMyList: List<FansInfo>

    lateinit var data: FansInfo

    override fun extraReal(): Any {
        return data
    }
}
