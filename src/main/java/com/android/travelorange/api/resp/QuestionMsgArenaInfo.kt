package com.android.travelorange.api.resp

import com.android.travelorange.zeroTrim
import com.android.travelorange.api.ApiEntity

/**问答消息，奥林匹亚竞技场条目*/
class QuestionMsgArenaInfo : ApiEntity() {
    lateinit var data: QuestionMsgArenaInfo
    lateinit var messageList: List<QuestionMsgArenaInfo>

    /**是否已读（0-未读；1-已读）*/
    var isRead = 0

    /**消息类型（1、失败），2、成功；3、上位；4、赞；5、踩*/
    var type = 0

    /**消息类型（0-导游；1-用户；2-系统通知*/
    var userType: Int? = null

    /**发起人用户id*/
    var userId: Long? = null

    /**消息创建时间*/
    var createTime = 0L

    /**奥林匹亚竞技场信息*/
    var arenaObj: ArenaInfo? = null

    /**挑战者用户信息*/
    var challengerUserObj: GuideInfo? = null

    var count = 0

    override fun extraReal() = data.messageList


    /**
     * Null when challengerUserObj is absent.
     */
    fun avatar() = challengerUserObj?.icon

    /**
     * Maps types 1 to 5 to display text, and any other type gives an empty string. A null
     * challenger is shown as an empty name.
     */
    fun info(): String {
        return when (type) {
            1 -> {
                "很遗憾，${challengerUserObj?.displayName() ?: ""}挑战了你的擂台并且击败了你"
            }
            2 -> {
                "恭喜，${challengerUserObj?.displayName() ?: ""}挑战了你的擂台，挑战失败, ${arenaObj?.orangeMoney.zeroTrim()}桔瓣已到账，请注意查收"
            }
            3 -> {
                "恭喜你成为擂主，额外获得${arenaObj?.orangeMoney.zeroTrim()}桔瓣"
            }
            4 -> {
                "${challengerUserObj?.displayName() ?: ""}赞了你的擂台"
            }
            5 -> {
                "${challengerUserObj?.displayName() ?: ""}踩了你的擂台"
            }
            else -> ""
        }
    }
}
