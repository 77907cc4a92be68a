/*
 * Models one type entry with an id, a type code and a comment; extraReal returns data.guideType,
 * the list held by the Wrapper.
 */
package com.garbelor.guide.question.api.resp

import com.garbelor.guide.question.BaseEntity
import com.garbelor.guide.question.api.ApiEntity

class GuideTypeInfo : ApiEntity() {

    var id: Long = 0

    var type: Int? = null

    var comment: String? = null

    lateinit var data: Wrapper

    class Wrapper : BaseEntity() {
        lateinit var guideType: List<GuideTypeInfo>
    }

    @Throws(Exception::class)
    override fun extraReal(): Any = data.guideType

}
