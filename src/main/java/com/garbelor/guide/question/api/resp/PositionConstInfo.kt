/*
 * Holds position timing settings, with defaults of 20 for both intervals and 10 for the minimum
 * report distance. extraReal returns the positions list inside data rather than this object.
 */
package com.garbelor.guide.question.api.resp

import com.garbelor.guide.question.BaseEntity
import com.garbelor.guide.question.api.ApiEntity

class PositionConstInfo : ApiEntity() {

    /**
     * 上传位置信息间隔
     */
    var reportIntervalTime = 20

    /**
     * 拉取周边向导的位置信息时间间隔
     */
    var pullIntervalTime = 20

    var minReportDistance = 10

    lateinit var data: Wrapper

    @Throws(Exception::class)
    override fun extraReal(): Any {
        // Throws if data or positions was never assigned, since both are lateinit.
        return data.positions
    }

    class Wrapper : BaseEntity() {
        lateinit var positions: List<PositionConstInfo>
    }
}
