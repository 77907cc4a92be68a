/*
 * Holds one ranking entry, and as the outer object it also holds a Wrapper with the people and
 * question totals, the ranked arenaInfo list and an optional myInfo entry, all of this same class.
 * extraReal returns that Wrapper, so data must be set first.
 */
package com.garbelor.guide.question.api.resp

import com.garbelor.guide.question.BaseEntity
import com.garbelor.guide.question.api.ApiEntity

class ArenaRankInfo : ApiEntity() {

    lateinit var data: Wrapper

    override fun extraReal(): Any {
        return data
    }

    class Wrapper : BaseEntity() {
        var peopleCount: Long = 0
        var questionCount: Long = 0

        lateinit var arenaInfo: List<ArenaRankInfo>

        var myInfo: ArenaRankInfo? = null
    }

    var accuracy: String? = null
    var answerTime: String? = null
    var createTime: Long = 0
    var id: Long = 0
    var isPraise: Int = 0
    var praiseNum: Int = 0
    var questionNum: Int = 0
    var score: Int = 0
    var userId: Long = 0
    var userType: Int = 0
    var userObj: SelfKnowledgeInfo? = null
    var rankingNum : Int = 0

}
