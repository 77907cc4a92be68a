/*
 * Models a question response in which one class is both the envelope, whose data holds
 * questionList, and each question item with its answer options. extraReal reads data.questionList,
 * so data must be set before it is called.
 */
package com.android.travelorange.api.resp

import com.android.travelorange.BaseEntity
import com.android.travelorange.api.ApiEntity

/**点击题目进入答题条目*/
class QuestionInfo : ApiEntity() {
    lateinit var data: QuestionInfo
    lateinit var questionList: List<QuestionInfo>

    /**题目id*/
    var id = 0L

    /**题目类型名称（地区类/风土人情类/舌尖美食类...）*/
    var typeName: String? = null

    //题目名称
    var questionName: String? = null

    /**题目类型*/
    var type: Int? = null

    //创建时间
    var createTime: Int? = null

    //回答的答案列表
    var answer: MutableList<Answer>? = null

    override fun extraReal() = data.questionList

    class Answer : BaseEntity() {
        //选择的答案
        var content: String? = null

        //答案是否正确（0-错误；1-正确）
        var isAnswer: Int? = null
        /**
         * The JVM name isAnswerOf keeps this function from clashing with the isAnswer() getter of
         * the property.
         */
        @JvmName("isAnswerOf") fun isAnswer() = isAnswer
    }
}
