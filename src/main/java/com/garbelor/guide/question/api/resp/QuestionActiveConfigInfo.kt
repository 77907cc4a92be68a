/*
 * Models an activity configuration response in which the outer instance only wraps the real
 * configuration, found at data.answerConfig.
 */
package com.garbelor.guide.question.api.resp

import com.garbelor.guide.question.BaseEntity
import com.garbelor.guide.question.api.ApiEntity

/**
 * 活动配置
 */
class QuestionActiveConfigInfo : ApiEntity() {
    /**
     * Both lateinit properties must be set first, or Kotlin throws
     * UninitializedPropertyAccessException.
     */
    override fun extraReal(): Any = this.data.answerConfig
    class Wrapper : BaseEntity() {
        lateinit var answerConfig: QuestionActiveConfigInfo
    }
    var partake = 0
    var ranking = 0
    lateinit var data: Wrapper
    var descImage: String? = null
    var titleImage: String? = null
    var descUrl: String? = null
    var title2: String? = null
    var title: String? = null
    var rule: String? = null
    var desc: String? = null
    var descTitle: String? = null
    var createTime: Long? = null
}
