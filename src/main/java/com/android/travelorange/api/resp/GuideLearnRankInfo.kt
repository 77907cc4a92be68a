/*
 * A training ranking entry and its envelope in one class; extraReal returns the nested data
 * object, whose trainRanking list holds entries and whose myInfo holds a single entry.
 */
package com.android.travelorange.api.resp

import com.android.travelorange.api.ApiEntity

class GuideLearnRankInfo : ApiEntity() {
    var id: Long = 0
    var userId: Long = 0
    var userType: Int? = null
    var praiseNum: Int = 0
    var isPraise:Int=0
    var userObj:SelfKnowledgeInfo?=null
    var rankingNum:Int=0

    override fun extraReal(): Any {
        return data
    }

    lateinit var trainRanking: List<GuideLearnRankInfo>
    var myInfo: GuideLearnRankInfo?=null
    var count: Long = 0
    var createTime: Long = 0
    lateinit var data: GuideLearnRankInfo
}
