/*
 * Models one group-related message and also acts as the response envelope: extraReal returns
 * data.messageList, so the outer object holds the list and each item is a message. info() picks a
 * display text by messageType, reading apply for type 0 and transfer for type 3, so those lateinit
 * fields must be set before info runs for those types.
 */
package com.android.travelorange.api.resp

import com.android.travelorange.App
import com.android.travelorange.BaseEntity
import com.android.travelorange.api.ApiEntity

class MsgGroupUpdateInfo : ApiEntity() {
    var id : Long = 0
    var isRead: Int = 0
    var userId: Long? = null
    var createTime: Long = 0
    var messageType // 0 游客申请加入团，1 邀请导游加入旅游团，2，移除导游，3，把旅游团转让给导游
            : Int? = null
    var content: String? = null
    var userType: Int? = null

    var groupId: String? = null
    var groupName: String? = null // 旅游团名字
    var groupGuideIcon: String? = null //团头像
    var groupNickName: String? = null // 导游加入这个旅游团的昵称
    var groupRealName: String? = null // 导游在这个旅游团的真实名字

    // 游客申请加入团 的 对象
    lateinit var apply: Apply

    // 把旅游团转让给导游 的 对象
    lateinit var transfer: Transfer

    lateinit var data: MsgGroupUpdateInfo
    lateinit var messageList: List<MsgGroupUpdateInfo>

    /**
     * Needs both data and data.messageList initialized; reading an unset lateinit property throws.
     */
    override fun extraReal(): Any = data.messageList

    class Apply : BaseEntity() {
        var id: Long = 0
        var groupId: String? = null
        var userId: Long? = null
        var userType: Int? = null
        var opType: Int? = null

        var userObj: GuideInfo? = null // userType=2user  可转为导游对象，否则为user 对象

    }

    class Transfer : BaseEntity() {
        var id: Long = 0
        var guideId: Long? = null
        var groupId: String? = null
        var status: Int = 0
        var userObj: GuideInfo? = null // 发起转让的导游 的 对象
        var userNewObj: GuideInfo? = null // 新团长 的 对象

    }

    /**
     * 群有关的 没有userName(旅游团名字只在这里)
     */
    fun displayName(): String? {
        // An empty real name also falls back, e.g. groupRealName "" with groupNickName "Li" yields
        // "Li"; returns null when both are unset.
        return if (groupRealName.isNullOrEmpty()) groupNickName else groupRealName
    }

    fun info(): String {
        return when (messageType) {
            0 -> "游客'${apply.userObj?.displayName() ?: ""}'申请加入团'$groupName'！"
            1 -> "你已经团长'${displayName()}'被邀请加入旅游团'${groupName}'"
            2 -> "你已经被团长'${displayName()}'移出旅游团'${groupName}'"
            // Compares the current user with the new leader's userId to choose between the
            // receiver's and the sender's wording; userNewObj must be non-null here.
            3 -> if (App.get().getCurrentUser()?.userId == transfer.userNewObj!!.userId) "导游'${transfer.userObj?.displayName() ?: ""}'申请把团'${groupName}'转让给你！" else "你申请把团'${groupName}'转让给导游'${transfer.userNewObj!!.displayName()}'！"
            else -> ""
        }
    }

}
