/*
 * Describes a community theme returned by the API, with its author in userObj. The same class
 * serves as wrapper, single item and list through data, themeInfo and themeList, and extraReal
 * returns data.
 */
package com.android.travelorange.api.resp

import com.android.travelorange.api.ApiEntity

class ThemeInfo : ApiEntity() {
    lateinit var data: ThemeInfo
    var communityId: Long = 0
    var content: ContentInfo? = null
    var createTime: Long = 0
    var desc: String? = null
    var id: Long = 0
    var image: String? = null
    var seeNum: Long = 0
    var sort: Long = 0
    var userId: Long = 0
    var count: Long? = 0
    var userType: Int = 0
    var title: String? = null
    var type: Int = 2

    lateinit var themeInfo: ThemeInfo
    lateinit var themeList: List<ThemeInfo>

    var userObj: GuideInfo? = null

    override fun extraReal(): Any {
        return data
    }
}
