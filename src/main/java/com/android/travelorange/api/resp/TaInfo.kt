/*
 * Holds a profile returned by the API: counts, identity, focus state and nested lists. The same
 * type also carries copies of itself under data, travelAgencyObj, taInfo and taList, so one class
 * can parse several response shapes.
 */
package com.android.travelorange.api.resp

import com.android.travelorange.BaseEntity
import com.android.travelorange.api.ApiEntity

class TaInfo : ApiEntity() {
    var num: String? = null
    var balance: String? = null
    var focusNum: String? = null
    var scoreNum: String? = null
    var demandNum: String? = null
    var guideNum: Int = 0
    var browseNum: Int = 0
    var userId: Long = 0
    var nickName: String? = null
    var icon: String? = null
    var address: String? = null
    var intimacy: Int = 0
    var isFocus: Int = 0
    /**
     * Java sees this as isFocusOf, because the property's own getter already takes the JVM name
     * isFocus.
     */
    @JvmName("isFocusOf") fun isFocus() = isFocus
    var departure: String? = null
    var platformId: String? = null
    var count: Int = 0
    var userType: Int? = null
    var status: Int = 0
    var familiar: List<LocationInfo>? = null
    var browseList: List<SeeInfo>? = null
    lateinit var data: TaInfo
    lateinit var travelAgencyObj: TaInfo
    lateinit var taInfo: TaInfo
    lateinit var taList: List<TaInfo>

    /**
     * Returns data; reading it before it is assigned throws UninitializedPropertyAccessException.
     */
    override fun extraReal(): Any {
        return data
    }

    @JvmOverloads
    fun displayName(lengthLimit: Int = -1): String? {
        var name = nickName
        if (lengthLimit > 0 && name != null && name.length > lengthLimit) {
            name = name.substring(0, lengthLimit) + ".."
        }
        return name
    }

    class SeeInfo : BaseEntity() {
        var userObj: GuideInfo? = null
    }
}
