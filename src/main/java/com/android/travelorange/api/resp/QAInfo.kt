package com.android.travelorange.api.resp

class QAInfo {

    var answerTime = 0f // 答题时间
    var questionId = 0L
    var title: String? = null
    var type:Int? = null
    var results:String? = null
    var answerResult:Boolean? = null
    var isUpdate:Boolean? = false
}
