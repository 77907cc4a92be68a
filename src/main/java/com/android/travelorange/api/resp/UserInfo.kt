/*
 * Holds a user response with one optional GuideInfo profile per role, guide, agency or visitor;
 * extraReal returns data.
 */
package com.android.travelorange.api.resp

import com.android.travelorange.api.ApiEntity

class UserInfo : ApiEntity() {
    lateinit var data: UserInfo
    var guideObj: GuideInfo? = null
    var travelAgencyObj: GuideInfo? = null
    var visitorObj: GuideInfo? = null

    var userType: Int? = null
    override fun extraReal(): Any {
        return data
    }
}
