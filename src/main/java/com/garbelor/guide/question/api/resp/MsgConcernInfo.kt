/*
 * Models a follow notification from the API. A response carries its notifications under
 * data.messageList, which extraReal returns, and info builds one notification's display text from
 * the follower's nickname.
 */
package com.garbelor.guide.question.api.resp

import com.garbelor.guide.question.BaseEntity
import com.garbelor.guide.question.api.ApiEntity
import com.garbelor.guide.question.db.PersonInfo

class MsgConcernInfo : ApiEntity() {

    var content: String? = null// 消息内容
    var createTime = 0L// 创建时间
    lateinit var data: Wrapper
    var focusId: Long? = null// 关注人的id
    var focusUserType: Int? = null// 被关注用户身份 1领队 2导游
    var id = 0L// 消息id
    var isRead = 0// 是否已读 0未读 1已读
    var userId: Long? = null//用户id
    lateinit var userObj: PersonInfo
    var userType: Int? = null// 用户类型（1领队2导游）

    fun info(): String {
        return "${userObj.nickName}关注了你"
    }

    class Wrapper : BaseEntity() {
        lateinit var messageList: List<MsgConcernInfo>
    }

    /**
     * Throws if data was never assigned, because it is lateinit.
     */
    override fun extraReal(): Any {
        return data.messageList
    }
}
