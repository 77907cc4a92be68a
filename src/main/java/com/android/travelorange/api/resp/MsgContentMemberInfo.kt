/*
 * Notice member entity; extraReal returns the nested data object's relationList and throws if data
 * was never set.
 */
package com.android.travelorange.api.resp

import com.android.travelorange.api.ApiEntity

class MsgContentMemberInfo : ApiEntity() {
    /**
     * 主键
     */
    var id : Long = 0

    /**
     * 群组id
     */
    var groupId : String? = null

    /**
     * 用户id
     */
    var userId : Long = 0

    /**
     * 用户类型
     */
    var userType : Int? = null

    /**
     * 头像
     */
    var icon : String? = null

    /**
     * 昵称
     */
    var nickName : String? = null

    /**
     * 0未读，1已读
     */
    var isRead : Int = 0
    /**
     * The isRead property's getter already takes the JVM name isRead, so this function is renamed
     * isReadOf to avoid a clash; it returns the same 0 or 1 flag.
     */
    @JvmName("isReadOf") fun isRead() = isRead

    /**
     * 创建日期
     */
    var createTime : Long = 0

    /**
     * 通知内容
     */
    var content : String? = null

    /**
     * 获取[关联]列表
     */
    lateinit var relationList : List<MsgContentMemberInfo>
    lateinit var data : MsgContentMemberInfo
    @Throws(Exception::class)
    override fun extraReal(): Any {
        return data.relationList
    }
}
