/*
 * Mutable record of one answered question for upload, with zero and empty-string defaults.
 */
package com.android.travelorange.business.question

import com.android.travelorange.BaseEntity

class QuestionAnswerForUpload : BaseEntity() {
    var questionId: Long = 0
    var time: Float = 0f
    var content = ""
    var type = ""
    var isTrue: Int = 0
}
