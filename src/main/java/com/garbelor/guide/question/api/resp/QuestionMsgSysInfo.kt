/*
 * Models a system message response in which one class plays two roles: the outer object holds
 * data, whose Wrapper carries a list of the same class as entries plus a count. extraReal hands
 * back only that list, so callers get the entries rather than the envelope. Nested types hold an
 * entry's title level, challenge level and activity prize details.
 */
package com.garbelor.guide.question.api.resp

import com.garbelor.guide.question.BaseEntity
import com.garbelor.guide.question.api.ApiEntity

class QuestionMsgSysInfo : ApiEntity() {

    var createTime: Long = 0L
    lateinit var data: Wrapper
    var isRead: Int = 0
    var messageId: Long? = null
    var praiseUserObj: SelfKnowledgeInfo? = null
    var ranking: Int = 0
    var title: TitleInfo? = null
    var challenge: Challenge? = null
    var type: Int = 0
    var activityName: String? = null
    var activityInfo: QuestionActivityInfo? = null

    /**
     * Reads the lateinit data, so calling this on an object whose data was never assigned throws
     * UninitializedPropertyAccessException.
     */
    override fun extraReal(): Any{
        return data.messageList
    }

    class Wrapper: BaseEntity() {

        lateinit var messageList: List<QuestionMsgSysInfo>
        var count: Int = 0
    }

    class QuestionActivityInfo: BaseEntity() {
        var id: String? = null
        var name: String? = null
        var prizeConfig: PrizeConfig? = null

        class PrizeConfig: BaseEntity() {
            var ranking: String? = null
            var prize: Prize? = null
        }
        class Prize: BaseEntity() {
            var trigger: String? = null
            var name: String? = null
            var token: String? = null
            var icon: String? = null
            var num: String? = null
        }
    }

    class TitleInfo : BaseEntity() {
        var lv: Int = 0
        var name: String? = null
        var orangeMoney: String? = null
        /**
         * Score bounds are held as strings in three min/max pairs, so any numeric comparison must
         * parse them first.
         */
        var minScore1: String? = null
        var maxScore1: String? = null
        var minScore2: String? = null
        var maxScore2: String? = null
        var minScore3: String? = null
        var maxScore3: String? = null
        var questionNum: Int = 0
    }

    class Challenge: BaseEntity() {
        var lv: Int = 0
        var name: String? = null
        var orangeMoney: String? = null
        var minScore: String? = null
        var maxScore: String? = null
    }
}
