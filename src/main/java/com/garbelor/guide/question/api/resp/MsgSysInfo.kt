/*
 * Holds one system message plus a wrapper for a list of them; extraReal returns the wrapped list
 * once data is set.
 */
package com.garbelor.guide.question.api.resp

import com.garbelor.guide.question.BaseEntity
import com.garbelor.guide.question.api.ApiEntity

class MsgSysInfo : ApiEntity() {

    class Wrapper : BaseEntity() {
        lateinit var messageList: List<MsgSysInfo>
    }

    var content: String? = null
    var createTime: Long = 0
    lateinit var data: Wrapper
    var id: Long = 0
    var isAll = 0
    var isRead = 0
    var messageType: Int? = null
    var userId: Long? = null
    var userType: Int? = null

    override fun extraReal(): Any = data.messageList

    /**
     * A null content yields an empty string.
     */
    fun info(): String = content ?: ""
}
