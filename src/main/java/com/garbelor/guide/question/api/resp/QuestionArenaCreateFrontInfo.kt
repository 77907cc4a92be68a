/*
 * Arena creation response; extraReal returns the nested data instance, which carries frontId.
 */
package com.garbelor.guide.question.api.resp

import com.garbelor.guide.question.api.ApiEntity

/**
 * 创建擂台
 */
class QuestionArenaCreateFrontInfo : ApiEntity() {
    override fun extraReal(): Any = data
    lateinit var data: QuestionArenaCreateFrontInfo
    var frontId: Long = 0
}
