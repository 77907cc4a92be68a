/*
 * Content bean for comment and post lists, mapped by Gson and nested inside itself. data holds a
 * ContentInfo that carries a single contentInfo, or a contentList with count, and extraReal
 * returns it. Media and post details arrive as lists of the nested classes below. Equality and
 * hashing depend only on id.
 */
package com.android.travelorange.api.resp

import com.android.travelorange.BaseEntity
import com.android.travelorange.api.ApiEntity
import com.google.gson.annotations.SerializedName

/**
 * 全部全部评论列表内容bean
 */
class ContentInfo : ApiEntity() {

    lateinit var data: ContentInfo


    /**
     * The praise flag uses 1 and 2 rather than 0 and 1. It starts at 1, so isPraise stays false
     * unless the response sends 2; any other value, such as 0, also reads as false.
     */
    @SerializedName("isPraise")
    private var praise = 1
    //1:未点赞　2:已点赞
    var isPraise: Boolean
        get() = praise == 2
        set(p) {
            praise = if (p) 2 else 1
        }

    var isStudy: Int? = null


    /**
     * A property named isStudy already compiles to JVM methods isStudy() and setStudy(). These
     * functions take other JVM names so the signatures do not clash.
     */
    @JvmName("isStudyOf") fun isStudy(): Int? {
        return isStudy
    }

    @JvmName("setStudyOf") fun setStudy(isStudy: Int?) {
        this.isStudy = isStudy
    }

    /**
     * 视频地址
     */
    var videoInfo: List<VideoInfo>? = null

    /**
     * vr地址
     */
    var vrInfo: List<VRInfo>? = null

    /**
     * 内容类型
     */
    var type: Int = 0

    /**
     * 浏览数
     */
    var seeNum: Long = 0

    /**
     * 评论数
     */
    var commentNum: Int = 0

    /**
     * 点赞数
     */
    var praiseNum: Long = 0

    /**
     * 分享数
     */
    var shareNum: Long = 0

    /**
     * 次序
     */
    var sort: Long = 0

    /**
     * 创建时间
     */
    var createTime: Long = 0

    /**
     * 用户信息
     */
    var userObj: GuideInfo? = null

    /**
     * id　
     */
    var id: Long = 0
    var userId: Long = 0

    /**
     * 图片地址
     */
    var imageTextInfo: List<TextImageInfo>? = null

    /**
     * 用户类型
     */
    var userType: Int = 0

    /**
     * 标题
     */
    var title: String? = null

    /**
     * 主题ID
     */
    var themeId: Long = 0

    /**
     * 动态之外的贴子
     */
    var postInfo: List<PostInfo>? = null

    /**
     * 描述
     */
    var desc: String? = null

    /**
     * 一级分类信息
     */
    var communityObj: CommunityInfo? = null

    /**
     * 图片地址
     */
    var image: String? = null

    /**
     * 主题信息
     */
    var themeObj: ThemeInfo? = null

    lateinit var contentInfo: ContentInfo

    var count: Long = 0

    lateinit var contentList: List<ContentInfo>


    @Throws(Exception::class)
    override fun extraReal(): Any {
        return data
    }

    /**
     * Only id is compared. Two items with id 5 are equal even if their other fields differ, and
     * unparsed items with id 0 all equal one another.
     */
    override fun equals(other: Any?): Boolean {
        if (other == null) {
            return false
        }
        if (other !is ContentInfo) {
            return false
        }
        return other.id == this.id
    }

    override fun hashCode(): Int {
        // This matches equals, so hashed collections treat items with the same id as one entry.
        return id.hashCode()
    }

    /**
     * The nested media and post classes extend BaseEntity, not ApiEntity, so they carry no
     * extraReal of their own.
     */
    class TextImageInfo : BaseEntity() {
        var id: Long = 0
        /**
         * 创建时间
         */
        var createTime: Long = 0
        /**
         * 描述
         */
        var desc: String? = null
    }

    class VRInfo : BaseEntity() {
        var id: Long = 0
        var createTime: Long = 0
        var url: String? = null//地址
        var contentId: Long = 0//内容ID

    }

    class VideoInfo : BaseEntity() {
        var id: Long = 0
        var createTime: Long = 0//创建时间
        var url: String? = null//视频地址
    }

    class PostInfo : BaseEntity() {
        var id: Long = 0
        var type: Int? = null//类型
        var contentId: Long = 0//动态内容ID
        var createTime: Long = 0//创建时间
        var postDesc: String? = null//贴子说明
    }
}
