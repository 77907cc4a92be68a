/*
 * Models a guide evaluation message; extraReal returns data's messageList, and info builds a
 * notice with the visitor's name masked.
 */
package com.garbelor.guide.question.api.resp

import com.garbelor.guide.question.BaseEntity
import com.garbelor.guide.question.api.ApiEntity

/** 导游评价消息 **/
class MsgEvaInfo : ApiEntity() {
    lateinit var evaInfo: EvaluationInfo
    var createTime: Long = 0
    var isRead = 0

    lateinit var data: Wrapper

    @Throws(Exception::class)
    override fun extraReal(): Any {
        return data.messageList
    }

    class Wrapper : BaseEntity() {
        lateinit var messageList: List<MsgEvaInfo>
    }

    fun info(): String {
        val name = evaInfo.visitorNickName
        // Only the first character is kept, so "Alice" gives "A***", while a null or empty name
        // becomes "****".
        return (if (name.isNullOrEmpty()) "****" else name.substring(0, 1) + "***") + "对你发表了评价"
    }
}
