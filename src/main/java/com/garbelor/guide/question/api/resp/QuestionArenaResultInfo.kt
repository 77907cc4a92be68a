/*
 * Arena ranking response; extraReal returns the nested data instance of this same class, whose
 * fields hold the ranking result.
 */
package com.garbelor.guide.question.api.resp

import com.garbelor.guide.question.api.ApiEntity

/**
 * 擂台排名
 */
class QuestionArenaResultInfo : ApiEntity() {
    override fun extraReal(): Any = data
    lateinit var data: QuestionArenaResultInfo
    var rankingNum = 0
    var totalPoint: String? = null
    var time: String? = null
    var accuracy: Float? = null
}
