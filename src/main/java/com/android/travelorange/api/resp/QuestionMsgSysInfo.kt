/*
 * System message entity that is also its own envelope, so data must be set before extraReal
 * returns data.messageList. Each item holds read state, the type of its last message and a record
 * count, plus optional nested activity, challenge, title and praise details that stay null when
 * absent.
 */
package com.android.travelorange.api.resp

import com.android.travelorange.BaseEntity
import com.android.travelorange.api.ApiEntity

/**问答消息，系统条目*/
class QuestionMsgSysInfo : ApiEntity() {
    lateinit var data: QuestionMsgSysInfo
    lateinit var messageList: List<QuestionMsgSysInfo>

    /*数据库id*/
    var messageId : Long? = null

    /**是否已读（0-未读；1-已读）*/
    var isRead = 0

    /**消息最后一条类型*/
    var type = 0

    /**消息记录条数（大于1：代表有多条消息）*/
    var count = 0

    //活动名称
    var activityName: String? = null

    //挑战信息
    var challenge: Challenge? = null

    //称号信息
    var title: TitleInfo? = null

    //活动信息
    var activityInfo: QuestionActivityInfo? = null

    /**本人神圣记录*/
    var praiseUserObj : SelfKnowledgeInfo? = null

    /**消息创建时间*/
    var createTime = 0L

    override fun extraReal() = data.messageList

    class QuestionActivityInfo : BaseEntity() {
        /**（vip：会员活动；sign：签到活动；invitation：邀请函活动）*/
        var id: String? = null
        var name: String? = null

        // ↓ 包裹信息
        var prizeConfig: PrizeConfig? = null
        /**
         * Wraps a single Prize, so the package details are read through prizeConfig.prize.
         */
        class PrizeConfig :BaseEntity(){
            var prize : Prize? = null
        }

        class Prize: BaseEntity(){
            var icon : String? = null
            var name : String? = null
            /**
             * The prize count is held as a String, not as a number.
             */
            var num : String? = null
        }
    }

    /**称号*/
    class TitleInfo : BaseEntity() {
        var name: String? = null
        var orangeMoney: String? = null
        var lv = 0
    }

    /**擂台等级称号信息*/
    class Challenge : BaseEntity() {
        /**
         * Has the same three fields as TitleInfo but is kept as its own type.
         */
        var name: String? = null
        var orangeMoney: String? = null
        var lv = 0
    }
}
