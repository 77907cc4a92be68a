/*
 * Response entity for home-list items. extraReal returns data.homeList, a list of this same type.
 * Each item carries its own fields plus an optional homeFind list of FindInfo entries. Each
 * FindInfo may link a CommunityInfo.
 */
package com.garbelor.guide.question.api.resp

import com.garbelor.guide.question.BaseEntity
import com.garbelor.guide.question.api.ApiEntity
import com.garbelor.guide.question.db.CommunityInfo

class HomeFindInfo : ApiEntity() {

    override fun extraReal(): Any {
        // data is lateinit, so this throws if data was never assigned.
        return data.homeList
    }

    var comment: String? = null
    var content: String? = null
    var createTime: Long = 0
    var homeFind: List<FindInfo>? = null
    var id: Long = 0
    var isDisplay: Int? = null
    var type: Int? = null
    lateinit var data: Wrapper

    class Wrapper : BaseEntity() {
        lateinit var homeList: List<HomeFindInfo>
    }

    class FindInfo : BaseEntity() {
        var content: String? = null
        var createTime: Long = 0
        var findId: Long = 0
        var id: Long = 0
        var isDisplay: Int = 0
        var communityObj: CommunityInfo? = null
    }
}
