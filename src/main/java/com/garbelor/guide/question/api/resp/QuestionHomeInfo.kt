/*
 * Home page response; extraReal returns the nested data instance, whose sections are all nullable.
 */
package com.garbelor.guide.question.api.resp

import com.garbelor.guide.question.BaseEntity
import com.garbelor.guide.question.api.ApiEntity

/**
 * 主页数据
 */
class QuestionHomeInfo : ApiEntity() {
    override fun extraReal(): Any = data
    /**
     * Reuses QuestionActiveConfigInfo for the training section; its extraReal throws unless that
     * object's own data is set.
     */
    class ConfigWrapper : BaseEntity() {
        var answerConfig: QuestionActiveConfigInfo? = null
    }
    class ThemeActivity : BaseEntity() {
        var activityNum: Int? = null
    }
    var trainList: ConfigWrapper? = null
    var themeActivityList: ThemeActivity? = null
    var arenaArr: ArenaInfo? = null
    var oneActivityList: List<QuestionActiveInfo>? = null
    lateinit var data: QuestionHomeInfo
}
