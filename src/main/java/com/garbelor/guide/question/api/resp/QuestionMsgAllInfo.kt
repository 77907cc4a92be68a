/*
 * Describes a response whose data.messageList is a single object of this class rather than a list,
 * carrying separate lists of arena messages and arena system messages.
 */
package com.garbelor.guide.question.api.resp

import com.garbelor.guide.question.BaseEntity
import com.garbelor.guide.question.api.ApiEntity

class QuestionMsgAllInfo : ApiEntity() {

    var arenaMessageList: List<QuestionMsgArenaInfo>? = null
    var arenaSystemMessageList: List<QuestionMsgSysInfo>? = null
    lateinit var data: Wrapper

    @Throws(Exception::class)
    override fun extraReal(): Any = data.messageList

    class Wrapper : BaseEntity() {
        lateinit var messageList: QuestionMsgAllInfo
    }

}
