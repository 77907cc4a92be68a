/*
 * Describes one comment, with its praise and reply counts and its author. The response payload is
 * a Wrapper holding a single comment and its id, a count and a list of comments. Unlike the other
 * response classes, extraReal returns that whole Wrapper.
 */
package com.garbelor.guide.question.api.resp

import com.garbelor.guide.question.BaseEntity
import com.garbelor.guide.question.api.ApiEntity
import com.garbelor.guide.question.db.PersonInfo

class CommentsInfo : ApiEntity() {
    var id = 0L
    var content: String? = null
    var image: String? = null
    // 1 when praised, 0 otherwise
    private var isPraise = 0
    var praiseNum = 0
    var contentId = 0L
    var userId: Long? = null
    var userType: Int? = null
    var commentTime: Long = 0
    var userObj: PersonInfo? = null
    var replyNum = 0

    /**
     * Only a stored value of exactly 1 reads as praised, and setPraise writes only 1 or 0.
     */
    fun isPraise(): Boolean = isPraise == 1
    fun setPraise(p: Boolean) { isPraise = if (p) 1 else 0 }

    override fun extraReal(): Any = data

    lateinit var data: Wrapper

    class Wrapper : BaseEntity() {
        var commentId = 0L
        lateinit var commentInfo: CommentsInfo
        var count: Long = 0
        lateinit var commentList: List<CommentsInfo>
    }
}
