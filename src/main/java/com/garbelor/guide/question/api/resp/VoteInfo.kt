/*
 * Holds one vote parsed from an API response: its theme, timing, counts, options and the poster's
 * names. extraReal hands back the nested data wrapper, which carries a vote id plus either a
 * single vote or a list.
 */
package com.garbelor.guide.question.api.resp

import com.garbelor.guide.question.BaseEntity
import com.garbelor.guide.question.api.ApiEntity

class VoteInfo : ApiEntity() {

    var id: Long = 0L
    var endTime: Long = 0L  // 结束投票时间
    var groupId: String? = null  //群ID
    var icon: String? = null
    var pics: String? = null   //配图
    var theme: String? = null  //投票主题
    var voteType: Int? = null //投票类型
    var voteNum: Int? = null //投票数
    var isVote: Int? = null //是否已经投票
    var userId: Long? = null
    var userType: Int? = null
    var option: List<Option>? = null
    var publishTime: Long = 0L   //发布时间
    var nickName: String? = null

    var realName: String? = null  //真实姓名
    /**
     * Reading it, including through extraReal, throws until it has been assigned.
     */
    lateinit var data: Wrapper

    /**
     * Uses realName when it has text, else nickName, which may be null.
     */
    fun displayName()  = if (!realName.isNullOrEmpty()) realName else nickName

    class Wrapper : BaseEntity() {
        var voteId: Long = 0L
        lateinit var voteInfo: VoteInfo
        lateinit var  voteList: List<VoteInfo>
    }

    class Option : BaseEntity() {
        var id: Long = 0L
        var voteId: Long = 0L
        var content: String = ""
        var num:Int = 0
    }

    override fun extraReal(): Any =  data

}
