/*
 * Describes one user's reported position together with their icon, nickname and gender. extraReal
 * unwraps data and returns its pos list, so callers receive a list rather than this object.
 */
package com.garbelor.guide.question.api.resp

import com.garbelor.guide.question.BaseEntity
import com.garbelor.guide.question.api.ApiEntity

class PositionInfo : ApiEntity() {

    var status: Int = 0
    var userId: Long = 0
    var position: String? = null
    var icon: String? = null
    var nickName: String? = null
    var gender: Int? = null

    lateinit var data: Wrapper

    @Throws(Exception::class)
    override fun extraReal(): Any {
        // Throws if data or pos was never assigned, since both are lateinit.
        return data.pos
    }

    class Wrapper : BaseEntity() {
        lateinit var pos: List<PositionInfo>
    }
}
