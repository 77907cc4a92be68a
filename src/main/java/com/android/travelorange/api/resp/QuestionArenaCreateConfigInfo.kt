/*
 * The same type acts as envelope, wrapper and list entry. extraReal returns data.questionHard, and
 * each entry carries its own id, name and desc.
 */
package com.android.travelorange.api.resp

import com.android.travelorange.BaseEntity
import com.android.travelorange.api.ApiEntity

/**
 * @description 专业竞技场配置
 */
class QuestionArenaCreateConfigInfo : ApiEntity() {

    var desc: String? = null // 描述
    var id: Long = 0
    var name: String? = null // 标题
    lateinit var questionHard: List<QuestionArenaCreateConfigInfo>

    lateinit var data: QuestionArenaCreateConfigInfo

    /**
     * Throws if data or its questionHard list was never assigned.
     */
    override fun extraReal(): Any {
        return data.questionHard
    }

    class Type : BaseEntity() {

        var id: Long = 0
        var name: String? = null
    }

}
