/*
 * Reads noticeId from the nested data object, which extraReal returns whole.
 */
package com.garbelor.guide.question.api.resp

import com.garbelor.guide.question.api.ApiEntity

class MsgContentInfoCreateResp : ApiEntity() {
    var noticeId = 0L
    lateinit var data: MsgContentInfoCreateResp

    override fun extraReal(): Any {
        return data
    }
}
