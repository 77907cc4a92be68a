/*
 * Holds one voter entry of a vote, plus a wrapper whose voteUserList extraReal returns; data is
 * lateinit and must be assigned first.
 */
package com.garbelor.guide.question.api.resp

import com.garbelor.guide.question.BaseEntity
import com.garbelor.guide.question.api.ApiEntity

class MsgVoteMemberInfo : ApiEntity() {

    class Wrapper : BaseEntity() {
        lateinit var voteUserList: List<MsgVoteMemberInfo>
    }

    lateinit var data: Wrapper
    var icon: String? = null
    var id: Long? = null
    var isVote: Int? = null
    var nickName: String? = null
    var userId: Long? = null
    var userType: Int? = null
    var voteId: Long? = null

    override fun extraReal(): Any = data.voteUserList

}
