/*
 * Models a tour group update message covering join applications, invitations, removals and group
 * transfers. As with the other message types, one class acts as both the list entry and the
 * envelope, with extraReal returning data's messageList. info picks its text by messageType: type
 * 0 reads apply, types 1 and 2 use displayName for the leader, and type 3 reads transfer.
 */
package com.garbelor.guide.question.api.resp

import com.garbelor.guide.question.App
import com.garbelor.guide.question.BaseEntity
import com.garbelor.guide.question.api.ApiEntity
import com.garbelor.guide.question.db.PersonInfo

/** 群更新消息 **/
class MsgGroupUpdateInfo : ApiEntity() {
    /**
     * Both are lateinit, so reading either before it is assigned throws; info reads apply only for
     * type 0 and transfer only for type 3.
     */
    lateinit var apply: Apply
    lateinit var transfer: Transfer
    var content: String? = null
    var createTime: Long = 0
    var groupGuideIcon: String? = null
    var groupId: String? = null
    var groupName: String? = null
    var groupNickName: String? = null
    var groupRealName: String? = null
    var id: Long = 0
    var userId: Long? = null
    var isRead = 0
    var messageType: Int? = null    // 消息类型
    var userType: Int? = null    // 用户类型

    lateinit var data: Wrapper

    @Throws(Exception::class)
    override fun extraReal(): Any {
        return data.messageList
    }

    // 显示名，优先显示真实姓名，为空时显示昵称
    fun displayName() = if (groupRealName.isNullOrEmpty()) groupNickName else groupRealName

    fun info(): String {
        return when (messageType) {
            0 -> "游客'${apply.userObj?.displayName()}'申请加入团'$groupName'！"
            1 -> "你已经团长'${displayName()}'被邀请加入旅游团'$groupName'"
            2 -> "你已经被团长'${displayName()}'移出旅游团'$groupName'"
            3 -> {
                // The type 3 wording depends on whether the logged-in user is the guide receiving
                // the group; the !! assertions require both currentUser and userNewObj to be
                // present.
                if (App.get().currentUser!!.userId == transfer.userNewObj!!.userId) {
                    "导游'${transfer.userObj?.displayName()}'申请把团'$groupName'转让给你！"
                } else {
                    "你申请把团'$groupName'转让给导游'${transfer.userNewObj!!.displayName()}'！"
                }
            }
            else -> ""
        }
    }

    class Wrapper : BaseEntity() {
        lateinit var messageList: List<MsgGroupUpdateInfo>
    }

    class Apply : BaseEntity() {
        var applyTime: Long = 0
        var applyType: Int? = null
        var groupId: String? = null
        var id: Long = 0
        var opType: Int? = null
        var userId: Long? = null
        var userType: Int? = null
        var userObj: PersonInfo? = null
    }

    class Transfer : BaseEntity() {
        var groupId: String? = null
        var guideId: Long? = null
        var guideNewId: Long? = null
        var id: Long = 0
        var status = 0
        var transferTime: Long = 0
        // 转让前的导游
        var userObj: PersonInfo? = null
        // 转让后的导游
        var userNewObj: PersonInfo? = null
    }
}
