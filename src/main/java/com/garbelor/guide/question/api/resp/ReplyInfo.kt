/*
 * Models a reply that also serves as the response envelope: data holds a Wrapper carrying a count,
 * a reply list, a single reply and a reply id, and extraReal returns that Wrapper.
 */
package com.garbelor.guide.question.api.resp

import com.garbelor.guide.question.BaseEntity
import com.garbelor.guide.question.api.ApiEntity
import com.garbelor.guide.question.db.PersonInfo

class ReplyInfo : ApiEntity() {

    class Wrapper : BaseEntity() {
        var count: Long = 0
        lateinit var replyList: List<ReplyInfo>
        lateinit var replyInfo: ReplyInfo
        var replyId: Long = 0
    }

    var content: String? = null
    var image: String? = null
    // 1 when praised, 0 otherwise
    private var isPraise: Int = 0
    var praiseNum: Int = 0
    var replyId: Long = 0
    var id: Long = 0
    var replyTime: Long = 0
    var userId: Long? = null
    var commentId: Long = 0
    var userType: Int? = null
    var replyType: Int? = null

    /**
     * True only for exactly 1, so any other stored value, such as 2, reads as not praised.
     */
    fun isPraise(): Boolean = isPraise == 1

    /**
     * Writes only 1 or 0.
     */
    fun setPraise(p: Boolean) {
        isPraise = if (p) 1 else 0
    }

    var userObj: PersonInfo? = null
    var replyUserObj: PersonInfo? = null

    lateinit var data: Wrapper

    @Throws(Exception::class)
    override fun extraReal(): Any {
        return data
    }
}
