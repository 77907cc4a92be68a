/*
 * Response nested twice: extraReal walks data, then answerConfig, and returns that inner object,
 * which holds the content fields.
 */
package com.android.travelorange.api.resp

import com.android.travelorange.api.ApiEntity

class QuestionActiveConfigInfo : ApiEntity() {

    var createTime: Long? = null
    var desc: String? = null //描述
    var descImage: String? = null // 描述图片
    var descUrl: String? = null // 描述链接
    var partake: Int = 0  //参与人数
    var ranking: Int = 0  //第几名
    var rule: String? = null  //规则
    var title: String? = null  //标题


    lateinit var data: QuestionActiveConfigInfo
    lateinit var answerConfig: QuestionActiveConfigInfo

    /**
     * Either lateinit hop throws on access if it was never assigned.
     */
    override fun extraReal(): Any {
        return data.answerConfig
    }
}
