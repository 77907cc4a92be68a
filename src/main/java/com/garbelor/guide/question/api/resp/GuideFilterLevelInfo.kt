/*
 * Models one level filter option with a name and optional minimum and maximum bounds, and
 * extraReal unwraps data to return only its grades list, not the Wrapper.
 */
package com.garbelor.guide.question.api.resp

import com.garbelor.guide.question.BaseEntity
import com.garbelor.guide.question.api.ApiEntity

class GuideFilterLevelInfo : ApiEntity() {

    var id: Int = 0

    /**
     * 等级名称
     */
    var name: String? = null

    /**
     * 最小值
     */
    var minLevel: Int? = null

    /**
     * 最大值
     */
    var maxLevel: Int? = null

    lateinit var data: Wrapper

    class Wrapper : BaseEntity() {
        lateinit var grades: List<GuideFilterLevelInfo>
    }

    @Throws(Exception::class)
    override fun extraReal(): Any = data.grades

}
