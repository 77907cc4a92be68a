/*
 * Envelope for question messages, where extraReal returns data.messageList, a single object that
 * holds both the system and the arena message lists.
 */
package com.android.travelorange.api.resp

import com.android.travelorange.api.ApiEntity

/*问答消息列表*/
class QuestionMsgAllInfo : ApiEntity() {
    lateinit var data: QuestionMsgAllInfo
    lateinit var messageList: QuestionMsgAllInfo

    /**系统消息列表*/
    var arenaSystemMessageList: List<QuestionMsgSysInfo>? = null

    /**奥林匹亚竞技场消息列表*/
    var arenaMessageList: List<QuestionMsgArenaInfo>? = null

    override fun extraReal() = data.messageList
}
