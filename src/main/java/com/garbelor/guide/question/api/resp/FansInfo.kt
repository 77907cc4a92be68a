/*
 * Models one follower entry with person details for the visitor, the guide and TAInfo, plus a data
 * Wrapper holding a count and a list of FansInfo; extraReal returns that Wrapper.
 */
package com.garbelor.guide.question.api.resp

import com.garbelor.guide.question.BaseEntity
import com.garbelor.guide.question.api.ApiEntity
import com.garbelor.guide.question.db.PersonInfo

class FansInfo : ApiEntity() {

    var userId: Long = 0L

    var userType: Int? = null

    lateinit var visitorInfo: PersonInfo

    lateinit var guideInfo: PersonInfo

    lateinit var data: Wrapper

    lateinit var TAInfo: PersonInfo

    class Wrapper : BaseEntity() {

        var count: Long = 0

        lateinit var focusMyList: List<FansInfo>

    }

    @Throws(Exception::class)
    override fun extraReal(): Any = data

}
