/*
 * Models one ranking entry with question, praise and rank counts and a nested user object; data
 * holds a count, the caller's own entry in myInfo and the full ranking list, and extraReal returns
 * that Wrapper.
 */
package com.garbelor.guide.question.api.resp

import com.garbelor.guide.question.BaseEntity
import com.garbelor.guide.question.api.ApiEntity

class GuideLearnRankInfo : ApiEntity() {

    var id: Long = 0

    var userId: Long = 0

    var userType: Int? = null

    var createTime: Long = 0

    var questionNum: Int = 0

    /**
     * 点赞数量
     */
    var praiseNum: Int = 0

    /**
     * 排名值
     */
    var rankingNum: Int = 0

    /**
     * 是否点赞 1：是 0：否
     */
    var isPraise: Int = 0

    var userObj: SelfKnowledgeInfo? = null

    lateinit var data: Wrapper

    class Wrapper : BaseEntity() {

        var count: Long = 0

        /**
         * my rank value
         */
        var myInfo: GuideLearnRankInfo? = null

        lateinit var trainRanking: List<GuideLearnRankInfo>

    }

    override fun extraReal(): Any = data

}
