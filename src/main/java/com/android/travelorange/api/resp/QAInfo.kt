/*
 * Plain holder for one answered question, with no unwrapping override.
 */
package com.android.travelorange.api.resp

import com.google.gson.annotations.SerializedName

class QAInfo {

    var answerTime = 0f // 答题时间
    var questionId = 0L
    var title: String? = null
    var type:Int? = null
    var results:String? = null
    var answerResult:Boolean? = null
    /**
     * Gson reads and writes this field under the JSON key isUpdate, and it defaults to false.
     */
    @SerializedName("isUpdate") var update:Boolean? = false
}
