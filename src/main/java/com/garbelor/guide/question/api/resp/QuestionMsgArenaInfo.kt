/*
 * Describes arena messages: data wraps a count and a messageList of entries of this class, and
 * each entry turns its type code into a sentence and exposes the challenger's icon as its avatar.
 */
package com.garbelor.guide.question.api.resp

import com.garbelor.guide.question.BaseEntity
import com.garbelor.guide.question.zeroTrim
import com.garbelor.guide.question.api.ApiEntity
import com.garbelor.guide.question.db.PersonInfo

class QuestionMsgArenaInfo : ApiEntity() {

    var arenaId: Long? = null
    var arenaObj: ArenaInfo? = null
    var challengerUserId: Long? = null
    var challengerUserObj: PersonInfo? = null
    var challengerUserType: Int? = null
    var createTime: Long = 0
    lateinit var data: QuestionMsgArenaInfo.Wrapper
    var isRead: Int = 0
    var type: Int = 0
    var userId: Long? = null
    var userType: Int? = null

    override fun extraReal(): Any = data.messageList

    /**
     * Types 1 to 5 give, in Chinese, defeat by the challenger, a failed challenge that pays
     * orangeMoney, becoming arena owner with extra orangeMoney, a like and a dislike; any other
     * type gives an empty string.
     */
    fun info(): String = when (type) {
        1 -> "很遗憾，${challengerUserObj?.displayName()}挑战了你的擂台并且击败了你"
        2 -> "恭喜，${challengerUserObj?.displayName()}挑战了你的擂台，挑战失败, ${arenaObj?.orangeMoney.zeroTrim()}桔瓣已到账，请注意查收"
        3 -> "恭喜你成为擂主，额外获得${arenaObj?.orangeMoney.zeroTrim()}桔瓣"
        4 -> "${challengerUserObj?.displayName()}赞了你的擂台"
        5 -> "${challengerUserObj?.displayName()}踩了你的擂台"
        else -> ""
    }

    fun avatar(): String? = challengerUserObj?.icon

    class Wrapper : BaseEntity() {
        var count: Int = 0
        lateinit var messageList: List<QuestionMsgArenaInfo>
    }

}
