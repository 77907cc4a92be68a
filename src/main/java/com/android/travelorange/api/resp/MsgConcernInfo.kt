/*
 * Follow notice entity: the parsed reply nests a data object, extraReal hands back that object's
 * messageList, and info builds the text shown for each entry from its sender.
 */
package com.android.travelorange.api.resp

import com.android.travelorange.api.ApiEntity

class MsgConcernInfo : ApiEntity(){

    /**
     * 消息id
     */
    var id : Long = 0

    /**
     * 消息内容
     */
    var content : String? = null

    /**
     * 用户id
     */
    var userId : Long? = null

    /**
     * 是否已读[0,未读;1已读]
     */
    var isRead : Int = 0

    /**
     * 发送用户信息
     */
    lateinit var userObj : GuideInfo

    /**
     * 用户类型
     */
    var userType : Int? = null

    /**
     * 创建日期
     */
    var createTime : Long = 0

    /**
     * 获取[信息]列表
     */
    lateinit var messageList : List<MsgConcernInfo>
    lateinit var data : MsgConcernInfo
    @Throws(Exception::class)
    override fun extraReal(): Any {
        return data.messageList
    }

    fun info() : String{
        // userObj is lateinit, so this throws if it was never set; a null nickName prints as null.
        return "${userObj.nickName}关注了你"
    }
}
