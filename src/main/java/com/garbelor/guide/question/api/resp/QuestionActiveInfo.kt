/*
 * Models activity responses: the outer instance carries data, whose Wrapper holds a single
 * activityInfo, an activityList and a count. extraReal returns that whole Wrapper rather than one
 * activity. Nested Prize, Share and PrizeConfig describe the prizes and share figures attached to
 * an activity.
 */
package com.garbelor.guide.question.api.resp

import com.garbelor.guide.question.BaseEntity
import com.garbelor.guide.question.api.ApiEntity

/**
 * 活动信息
 */
class QuestionActiveInfo : ApiEntity() {
    /**
     * Returns the Wrapper itself, so callers pick activityInfo or activityList; reading a lateinit
     * field there that was never set throws.
     */
    override fun extraReal(): Any = this.data
    class Wrapper : BaseEntity() {
        lateinit var activityInfo: QuestionActiveInfo
        lateinit var activityList: List<QuestionActiveInfo>
        var count: Long = 0
    }

    class Prize : BaseEntity() {
        var endTime: Long = 0
        var icon: String? = null
        var id: Long? = null
        var isOnline: String? = null
        var name: String? = null
        var num: String? = null
        var startTime: Long = 0
    }

    class Share : BaseEntity() {
        var activiyId: Long? = null
        var partakeNum = 0
        var shareNum = 0
        var userId: Long? = null
        var userType: Int? = null
    }

    /**
     * Links a prize to an activity for a ranking; prize may be null even while prizeId is set.
     */
    class PrizeConfig : BaseEntity() {
        var activityId: Long? = null
        var id: Long? = null
        var prize: Prize? = null
        var prizeId: Long? = null
        var ranking: String? = null
        var type: Int? = null
    }
    lateinit var data: Wrapper
    var answerShareNum: Share? = null
    var endTime: Long = 0
    var id: Long = 0
    var isBespeak = 0
    var name: String? = null
    var partakeNum = 0
    var prizeConfig: List<PrizeConfig>? = null
    var questionNum = 0
    var shareNum: Int? = null
    var startTime: Long = 0
    var type: Int? = null
    var desc: String? = null
    var bgColor: String? = null
    var image: String? = null
    var imageDesc: String? = null
    var effectiveStartTime: Long = 0
    var effectiveEndTime: Long = 0
    var questionType: String? = null
    var createTime: Long? = null
}
