/*
 * Group notice entity: extraReal returns the nested data object itself, not a list, and
 * displayName picks which of the two names to show.
 */
package com.android.travelorange.api.resp

import com.android.travelorange.api.ApiEntity

class MsgContentInfo : ApiEntity() {
    /**
     * id
     */
    var id : Long = 0

    /**
     * 头像
     */
    var icon : String? = null

    /**
     * 真实名称
     */
    var realName : String? = null

    /**
     * 昵称
     */
    var nickName : String? = null

    fun displayName() : String?{
        // isNullOrEmpty makes an empty realName fall back too: an empty realName with a set
        // nickName gives nickName; both null gives null.
        return if(realName.isNullOrEmpty()){nickName}else{realName}
    }

    /**
     * 群组id
     */
    var groupId : String? = null

    /**
     * 未读条数
     */
    var isUnread : Int = 0

    /**
     * 最新通知内容
     */
    var noticeContent : String? = null

    /**
     * 通知内容添加的图片和语音
     */
    var noticePics : String? = null

    /**
     * 发布时间
     */
    var publishTime : Long = 0

    /**
     * 创建日期
     */
    var createTime : Long = 0

    /**
     * 获取[组管理员通知信息]列表
     */
    lateinit var noticeInfo : MsgContentInfo
    lateinit var noticeList : List<MsgContentInfo>
    lateinit var data : MsgContentInfo
    @Throws(Exception::class)
    override fun extraReal(): Any {
        return data
    }
}
