/*
 * Response type for themes: the wrapper carries a count with either one theme or a list, and each
 * ThemeInfo item holds its content, view count, sort key, community ID and author.
 */
package com.garbelor.guide.question.api.resp

import com.garbelor.guide.question.BaseEntity
import com.garbelor.guide.question.api.ApiEntity
import com.garbelor.guide.question.db.PersonInfo

@Suppress("unused")
class ThemeInfo : ApiEntity() {

    override fun extraReal(): Any = data

    lateinit var data: Wrapper
    class Wrapper : BaseEntity() {
        var count: Long? = 0
        lateinit var themeInfo: ThemeInfo
        lateinit var themeList: List<ThemeInfo>
    }

    var userId: Long = 0
    var userType: Int = 0
    var id: Long = 0
    var title: String? = null
    var content: ContentInfo? = null
    /**
     * Starts at 2 until it is assigned.
     */
    var type: Int = 2
    var seeNum: Long = 0
    var image: String? = null
    var desc: String? = null
    var sort: Long = 0  // 排序字段
    var communityId: Long = 0   // 所属社区ID
    var createTime: Long = 0    // 创建时间
    var userObj: PersonInfo? = null // 用户对象

}
