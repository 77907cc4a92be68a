/*
 * Response model for users' vote status. `extraReal` returns `data.voteUserList`, and each entry
 * carries the user id, user type, vote flag, nickname and icon.
 */
package com.android.travelorange.api.resp

import com.android.travelorange.api.ApiEntity

/**
 * 用户投票关系
 */
class MsgVoteMemberInfo : ApiEntity() {

  lateinit var data: MsgVoteMemberInfo

  lateinit var voteUserList: List<MsgVoteMemberInfo>

  var id: Long? = null
    //用户权限ID
  var userId: Long? = null
  //用户类型 0 旅游用户 ， 1导游用户
  var userType: Int? = null
  //是否已投票 1 是 0 否
  var isVote: Int? = null
  //昵称
  var nickName: String? = null
  //头像ID
  var icon: String? = null

  @Throws(Exception::class)
  override fun extraReal(): Any {
    return data.voteUserList
  }
}
