/*
 * Models a vote response: extraReal returns the nested VoteInfo in data, which carries one vote's
 * fields, its options and nested vote lists.
 */
package com.android.travelorange.api.resp

import com.android.travelorange.BaseEntity
import com.android.travelorange.api.ApiEntity

class VoteInfo : ApiEntity() {
    var id: Long = 0
    var voteId: Long = 0
    var groupId: String? = null
    var userId: Long? = null
    var pics: String? = null
    var theme: String? = null
    var nickName: String? = null
    var realName: String? = null
    var icon: String? = null
    var voteType: Int? = null
    var isVote: Int? = null
    var userType: Int? = null
    var option: List<Option>? = null
    var publishTime: Long = 0L
    var endTime: Long = 0L
    lateinit var voteList: List<VoteInfo>
    lateinit var voteInfo: VoteInfo
    lateinit var data: VoteInfo

    @Throws(Exception::class)
    override fun extraReal(): Any {
        // Throws UninitializedPropertyAccessException if data was never assigned.
        return data
    }

    fun displayName() : String? {
        // Falls back to nickName when realName is null or empty; nickName itself may be null.
        return if (realName.isNullOrEmpty()) nickName else realName
    }

    class Option : BaseEntity() {
        var id: Long = 0
        var voteId: Long = 0
        var content: String = ""
        var num: Int = 0
    }
}
