/*
 * Models the arena creation config response: extraReal unwraps data.questionHard, a list of this
 * same class, each entry offering its own list of question types.
 */
package com.garbelor.guide.question.api.resp

import com.garbelor.guide.question.BaseEntity
import com.garbelor.guide.question.api.ApiEntity

/**
 * 创建擂台
 */
class QuestionArenaCreateConfigInfo : ApiEntity() {
    override fun extraReal(): Any = data.questionHard
    class Type : BaseEntity() {
        var id: Long = 0
        var name: String? = null
    }
    class Wrapper : BaseEntity() {
        lateinit var questionHard: List<QuestionArenaCreateConfigInfo>
    }
    lateinit var data: Wrapper
    var id: Long = 0
    var name: String? = null
    var desc: String? = null
    var questionTypeList: List<Type>? = null
}
