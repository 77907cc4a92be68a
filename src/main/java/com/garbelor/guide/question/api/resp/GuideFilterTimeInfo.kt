/*
 * Models one time filter option with a label and optional start and end values; extraReal returns
 * only data.tourTime, so both data and its list must be set first.
 */
package com.garbelor.guide.question.api.resp

import com.garbelor.guide.question.BaseEntity
import com.garbelor.guide.question.api.ApiEntity

class GuideFilterTimeInfo : ApiEntity() {

    var id: Int = 0

    /**
     * 时间类型名称
     */
    var tourTime: String? = null

    /**
     * 开始时间
     */
    var startTime: Long? = null

    /**
     * 结束时间
     */
    var endTime: Long? = null

    lateinit var data: Wrapper

    class Wrapper : BaseEntity() {
        lateinit var tourTime: List<GuideFilterTimeInfo>
    }

    @Throws(Exception::class)
    override fun extraReal(): Any = data.tourTime

}
