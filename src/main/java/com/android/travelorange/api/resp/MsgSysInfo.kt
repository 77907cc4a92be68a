/*
 * Holds one system message; the outer instance is the envelope whose extraReal yields
 * data.messageList.
 */
package com.android.travelorange.api.resp

import com.android.travelorange.api.ApiEntity

class MsgSysInfo : ApiEntity() {
    var id: Long = 0
    var isRead: Int = 0
    var userId: Long? = null
    var createTime: Long = 0
    var messageType: Int? = null  //1 建议和反馈   //2 回复内容
    var content: String? = null
    var userType: Int? = null

    lateinit var data: MsgSysInfo
    lateinit var messageList: List<MsgSysInfo>

    override fun extraReal(): Any = data.messageList

    fun info(): String {
        // Null content becomes an empty string, so callers always get text.
        return if (content == null) "" else content!!
    }

}
