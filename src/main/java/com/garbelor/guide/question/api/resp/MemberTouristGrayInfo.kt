/*
 * Response entity for visitor records. extraReal returns data.visitorList, a list of this same
 * type. toString prefixes the phone with a fixed label.
 */
package com.garbelor.guide.question.api.resp

import com.garbelor.guide.question.BaseEntity
import com.garbelor.guide.question.api.ApiEntity

class MemberTouristGrayInfo : ApiEntity() {

    override fun toString(): String {
        // A null or empty phone yields an empty string rather than the bare label.
        return if (phone == null || phone!!.isEmpty()) "" else "游客名称 $phone"
    }

    override fun extraReal(): Any {
        return data.visitorList
    }

    var createTime: Int? = null
    var groupId: String? = null
    var id: Long = 0L
    var isJoin: Int? = null
    var phone: String? = null
    var userType: Int? = null
    lateinit var data: Wrapper

    class Wrapper : BaseEntity() {
        lateinit var visitorList: List<MemberTouristGrayInfo>
    }
}
