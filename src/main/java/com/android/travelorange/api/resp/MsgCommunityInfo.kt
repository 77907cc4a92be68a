package com.android.travelorange.api.resp

import com.android.travelorange.api.ApiEntity

class MsgCommunityInfo : ApiEntity(){

    /**
     * 消息类型
     */
    var type : Int = 0

    /**
     * 内容id
     */
    var contentId : Long = 0

    /**
     * 评论id
     */
    var commentId : Long = 0

    /**
     * 信息表id
     */
    var messageId : Long = 0

    /**
     * 用户id
     */
    var userId : Long? = null

    /**
     * 发送用户信息
     */
    var sendUserObj : GuideInfo? = null

    /**
     * 用户类型
     */
    var userType : Int? = null

    /**
     * 是否已读[0,未读;1已读]
     */
    var isRead : Int = 0

    /**
     * 创建日期
     */
    var createTime : Long = 0

    /**
     * 获取[消息]列表
     */
    lateinit var messageList : List<MsgCommunityInfo>
    lateinit var data : MsgCommunityInfo
    override fun extraReal(): Any {
        // data is lateinit, so calling this before it has been assigned throws
        // UninitializedPropertyAccessException.
        return data
    }

    fun info() : String{
        // A null sendUserObj or display name is shown as an empty prefix ahead of the description.
        return "${sendUserObj?.displayName() ?: ""}${infoDesc()}"
    }

    /**
     * 按消息类型给出的描述文字
     */
    fun infoDesc() = when(type){
        1 ->{
            "评论了你的帖子"
        }
        2,
        6 ->{
            "回复了你的评论"
        }
        3,
        4 ->{
            "赞了你的评论"
        }
        5 ->{
            "赞了你的帖子"
        }
        else -> ""
    }
}
