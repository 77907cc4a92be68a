/*
 * Models a prize list response with the same envelope-and-entry pattern: data's Wrapper holds a
 * list of QuestionPrizeInfo entries and a count, and extraReal returns that list. Each entry links
 * one prize to its use and cash details.
 */
package com.garbelor.guide.question.api.resp

import com.garbelor.guide.question.BaseEntity
import com.garbelor.guide.question.api.ApiEntity

class QuestionPrizeInfo : ApiEntity() {

    var activityId: Long? = null
    var cashPrize: Int? = null
    var cashPrizeNum: Int = 0
    var cashTime: Long? = null
    var createTime: Long? = null
    lateinit var data: Wrapper
    var prize: Prize? = null
    var prizeId: Long = 0
    var type: Int? = null
    var useStatus: Int? = null
    var useStatusNum: Int = 0
    var useTime: Long? = null
    var userId: Long? = null
    var userType: Int? = null

    /**
     * Throws if data was never set, since it is lateinit.
     */
    override fun extraReal(): Any = data.answerUserPrizeList

    class Wrapper: BaseEntity() {
        lateinit var answerUserPrizeList: List<QuestionPrizeInfo>
        var count: Int = 0
    }

    class Prize: BaseEntity() {
        var price: String? = null
        var name: String? = null
        var num: String? = null
        var token: String? = null
        var type: Int? = null
        var trigger: String? = null
        var isOnline: Int? = null
        var icon: String? = null
    }
}
