/*
 * Models one keyword entry with an id, text, type and creation value; extraReal returns
 * data.keywordList, the list inside the Wrapper.
 */
package com.garbelor.guide.question.api.resp

import com.garbelor.guide.question.BaseEntity
import com.garbelor.guide.question.api.ApiEntity

class GuideKeyInfo : ApiEntity() {

    var id: Long = 0L

    var keyword: String? = null

    var type: Int = 0

    var createTime: Int = 0

    lateinit var data: Wrapper

    class Wrapper : BaseEntity() {
        lateinit var keywordList: List<GuideKeyInfo>
    }

    @Throws(Exception::class)
    override fun extraReal(): Any = data.keywordList

}
