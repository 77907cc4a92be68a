/*
 * Describes a question response whose list sits under data.questionList, with each question
 * holding its answer options; the same class types both the outer envelope and each list element.
 */
package com.garbelor.guide.question.api.resp

import com.garbelor.guide.question.BaseEntity
import com.garbelor.guide.question.api.ApiEntity

class QuestionInfo : ApiEntity() {

    var answer: List<QuestionInfo.Answer>? = null
    var createTime: Int? = null
    lateinit var data: QuestionInfo.Wrapper
    var id: Long = 0
    var isDelete: Int = 0
    var questionName: String? = null
    var type: Int? = null
    var typeName: String? = null

    @Throws(java.lang.Exception::class)
    override fun extraReal(): Any {
        return this.data.questionList
    }

    class Wrapper : BaseEntity() {
        lateinit var questionList: List<QuestionInfo>
    }

    class Answer : BaseEntity() {
        var content: String? = null
        var isAnswer: Int? = null
    }
}
