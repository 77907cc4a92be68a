/*
 * One class serves as the envelope, its data object, replyInfo and each replyList entry. extraReal
 * returns data, so callers read replyList, count or replyInfo from it.
 */
package com.android.travelorange.api.resp

import com.android.travelorange.api.ApiEntity
import com.google.gson.annotations.SerializedName

class ReplyInfo : ApiEntity() {
    var id: Long = 0
    var commentId: Long = 0
    var replyId: Long = 0
    var replyTime: Long = 0
    var image: String? = null
    var userId: Long? = null
    var userType: Int? = null
    // Serialized as 0/1; exposed as a boolean through isPraise
    @SerializedName("isPraise")
    private var praise: Int = 0
    var praiseNum: Int = 0
    var replyType: Int? = null
    var content: String? = null
    var userObj: GuideInfo? = null
    var replyUserObj: GuideInfo? = null

    lateinit var data: ReplyInfo
    lateinit var replyList: MutableList<ReplyInfo>
    lateinit var replyInfo: ReplyInfo

    var count: Long = 0

    @Throws(Exception::class)
    override fun extraReal(): Any {
        return data
    }

    /**
     * Any stored value other than 1 reads as false. Setting the property writes back 1 or 0, so
     * true stores 1.
     */
    var isPraise: Boolean
        get() = praise == 1
        set(p) {
            praise = if (p) 1 else 0
        }
}
