/*
 * extraReal returns the inner data entity. Its accuracy is nullable, rankingNum defaults to 0, and
 * time and totalPoint arrive as strings.
 */
package com.android.travelorange.api.resp

import com.android.travelorange.api.ApiEntity

/**
 * @description 专业竞技场答案
 */
class QuestionArenaResultInfo : ApiEntity() {

    var accuracy: Float? = null // 准确率
    var rankingNum: Int = 0
    var time: String? = null // 用时
    var totalPoint: String? = null // 总分

    lateinit var data: QuestionArenaResultInfo

    override fun extraReal(): Any {
        return data
    }

}
