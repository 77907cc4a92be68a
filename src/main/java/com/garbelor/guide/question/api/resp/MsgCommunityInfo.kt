package com.garbelor.guide.question.api.resp

import com.garbelor.guide.question.api.ApiEntity
import com.garbelor.guide.question.db.PersonInfo

class MsgCommunityInfo : ApiEntity() {

    var commentId = 0L// 评论id
    var contentId = 0L// 需求id
    var createTime = 0L// 创建时间
    /**
     * Read by extraReal, so calling it before data is assigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var data: MsgCommunityInfo
    var isRead = 0// 是否已读 0未读 1已读
    var messageId = 0L
    lateinit var messageList: List<MsgCommunityInfo>
    var sendUserId: Long? = null// 发送者id
    var sendUserObj: PersonInfo? = null// 发送者对象
    var sendUserType: Int? = null// 发送者身份 1领队 2导游
    var type = 0// 消息类型 1评论需求 2盖楼 3评论-互赞 4盖楼-互赞 5需求-点赞 6评论-点赞
    var userId: Long? = null// 接受者id（我发送的-接收者id;我收到的-发送者id）
    var userType: Int? = null// 接受者身份 1领队 2导游

    fun info(): String {
        // With no sendUserObj, only the description is returned.
        return "${sendUserObj?.displayName() ?: ""}${infoDesc()}"
    }

    fun infoDesc(): String {
        // Types 2 and 6 share the reply text, 3 and 4 share the like text, and any other type
        // gives an empty description.
        return when (type) {
            1 -> "评论了你的帖子"
            3, 4 -> "赞了你的评论"
            5 -> "赞了你的帖子"
            2, 6 -> "回复了你的评论"
            else -> ""
        }
    }

    override fun extraReal(): Any {
        return data
    }
}
