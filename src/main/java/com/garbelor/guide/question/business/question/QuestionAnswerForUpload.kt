/*
 * Plain holder for one question's answer data, with zero and empty defaults.
 */
package com.garbelor.guide.question.business.question

import com.garbelor.guide.question.BaseEntity

class QuestionAnswerForUpload : BaseEntity() {
    var questionId:Long= 0
    var isTrue:Int= 0
    var time:Float= 0f
    var content:String= ""
    var type:String= ""
}
