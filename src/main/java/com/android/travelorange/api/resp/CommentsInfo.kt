/*
 * Comment bean that Gson fills and that also wraps itself: the parsed response holds a nested
 * CommentsInfo in data, which carries one commentInfo or a commentList with count. extraReal
 * returns that nested object. The praise flag arrives as an integer under the key isPraise.
 */
package com.android.travelorange.api.resp

import com.android.travelorange.api.ApiEntity
import com.google.gson.annotations.SerializedName

/**
 * 评论列表数据的bean
 */
class CommentsInfo : ApiEntity() {

    lateinit var data: CommentsInfo


    @SerializedName("isPraise")
    private var praise = 0
    /**
     * Reads true only when the raw value is 1; setting it writes 1 or 0.
     */
    var isPraise: Boolean
        get() = praise == 1
        set(p) {
            praise = if (p) 1 else 0
        }


    /**
     * 评论人id
     */
    var userId: Long? = null

    lateinit var commentInfo: CommentsInfo

    lateinit var commentList: List<CommentsInfo>

    /**
     * 评论内容
     */
    var content: String? = null

    var image: String? = null

    /**
     * 评论时间
     */
    var commentTime: Long = 0

    /**
     * 点赞数
     */
    var praiseNum: Int = 0

    /**
     * 回复数
     */
    var replyNum: Int = 0

    /**
     * 用户类型
     */
    var userType: Int? = null

    /**
     * 内容ID
     */
    var contentId: Long = 0

    var id: Long = 0

    /**
     * 评论id
     */
    var commentId: Long = 0

    var count: Long = 0

    var userObj: GuideInfo? = null

    @Throws(Exception::class)
    override fun extraReal(): Any {
        // data is lateinit, so this throws if parsing never assigned it.
        return data
    }


}
