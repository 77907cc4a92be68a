/*
 * Represents one visitor entry. A response nests the entries as data.visitorList, which extraReal
 * returns, and each entry prints as a label built from its phone.
 */
package com.android.travelorange.api.resp

import com.android.travelorange.api.ApiEntity

class MemberTouristGrayInfo : ApiEntity() {
    var id = 0L
    var phone: String? = null
    var groupId: String? = null
    var createTime: Int? = null
    var userType: Int? = null

    lateinit var data: MemberTouristGrayInfo

    @Throws(Exception::class)
    override fun extraReal(): Any {
        return data.visitorList
    }

    lateinit var visitorList: List<MemberTouristGrayInfo>

    /**
     * A null or empty phone prints as an empty string, and otherwise the phone follows a fixed
     * visitor-name label.
     */
    override fun toString(): String {
        return if (phone.isNullOrEmpty()) {
            ""
        } else {
            "游客名称 $phone"
        }
    }
}
