/*
 * Holds one content item from an API response: its counters, author, timestamps and nested lists
 * of video, text-image, VR and post entries. Its data Wrapper can carry a single item, a list and
 * a count, and extraReal returns that whole Wrapper. Equality rests on id alone.
 */
package com.garbelor.guide.question.api.resp

import com.garbelor.guide.question.BaseEntity
import com.garbelor.guide.question.api.ApiEntity
import com.garbelor.guide.question.db.PersonInfo

// 详情
class ContentInfo : ApiEntity() {
    var commentNum: Int = 0
    var createTime: Long = 0
    lateinit var data: Wrapper
    var desc: String? = null
    var id: Long = 0
    var image: String? = null
    // 1 = not praised, 2 = praised
    private var isPraise: Int = 1
    var imageTextInfo: List<TextImageInfo>? = null
    var isStudy: Int? = null
    var postInfo: List<PostInfo> ?= null
    var praiseNum: Long = 0
    var seeNum: Long = 0
    var shareNum: Long = 0
    var sort: Long = 0
    var themeId: Long = 0
    var title: String? = null
    var type: Int = 0
    var userId: Long = 0
    var userObj: PersonInfo? = null
    var userType: Int = 0
    var videoInfo: List<VideoInfo>? = null
    var vrInfo: List<VRInfo>? = null

    /**
     * Only a stored 2 reads as true, so 1 or any other code reads as false.
     */
    fun isPraise(): Boolean {
        return this.isPraise == 2
    }

    fun setPraise(p: Boolean) {
        this.isPraise = if (p) 2 else 1
    }

    class Wrapper : BaseEntity() {
        lateinit var contentInfo: ContentInfo
        lateinit var contentList:List<ContentInfo>
        var count: Long = 0
    }

    @Throws(Exception::class)
    override fun extraReal(): Any {
        // Returns the Wrapper itself, not one of its fields. Because data is lateinit, calling
        // this before data is assigned throws UninitializedPropertyAccessException.
        return this.data
    }

    override fun equals(other: Any?): Boolean {
        // Two items with the same id are equal even if every other field differs, which matches
        // hashCode below, so sets and maps treat them as one entry.
        return other is ContentInfo && other.id == this.id
    }

    override fun hashCode(): Int {
        return this.id.hashCode()
    }

    class VideoInfo : BaseEntity() {
        var createTime: Long = 0
        var id: Long = 0
        var url: String? = null
    }

    class TextImageInfo : BaseEntity() {
        var createTime: Long = 0
        var desc: String? = null
        var id: Long = 0
    }

    class VRInfo : BaseEntity() {
        var contentId: Long = 0
        var createTime: Long = 0
        var id: Long = 0
        var url: String? = null
    }

    class PostInfo : BaseEntity() {
        var contentId: Long = 0
        var createTime: Long = 0
        var id: Long = 0
        var postDesc: String? = null
        var type: Int? = null
    }
}
