/*
 * One class models the envelope, its inner data object and each list record, so a single type
 * parses all three levels. extraReal drills from the envelope through data down to
 * answerUserPrizeList.
 */
package com.android.travelorange.api.resp

import com.android.travelorange.BaseEntity
import com.android.travelorange.api.ApiEntity

class QuestionPrizeInfo : ApiEntity() {

    class Prize : BaseEntity() {
        var num: String? = null
        var icon: String? = null
        var trigger: String? = null
        var name: String? = null
        var token: String? = null
        var type: Int? = null
    }

    var userType: Int? = null
    var userId: Long? = null
    var type: Int? = null
    var prizeId: Long = 0
    var count: Int = 0
    var useStatusNum: Int = 0
    var cashPrizeNum: Int = 0
    var createTime: Long? = null
    var prize: Prize? = null

    /**
     * Must be assigned before extraReal runs, since reading an unassigned lateinit property
     * throws.
     */
    lateinit var data: QuestionPrizeInfo
    lateinit var answerUserPrizeList: List<QuestionPrizeInfo>

    // The payload is the prize list nested inside "data"
    override fun extraReal(): Any {
        return data.answerUserPrizeList
    }
}
