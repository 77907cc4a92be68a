/*
 * Holds one weekly challenger entry, and on the outer object it holds a Wrapper that lists such
 * entries with a count and an optional myInfo entry. extraReal returns that Wrapper and throws
 * while the lateinit data is unset.
 */
package com.garbelor.guide.question.api.resp

import com.garbelor.guide.question.BaseEntity
import com.garbelor.guide.question.api.ApiEntity

class ArenaWeeklyChallengerInfo : ApiEntity() {

    lateinit var data: Wrapper

    class Wrapper : BaseEntity() {
        var count: Long = 0
        lateinit var challengerList: List<ArenaWeeklyChallengerInfo>

        var myInfo: ArenaWeeklyChallengerInfo? = null
    }

    var arenaNum: Int? = null
    var isPraise: Int = 0
    var praiseNum: Int = 0
    var rankingNum: Int = 0
    var userId: Long = 0
    var userType: Int? = null
    var userObj: SelfKnowledgeInfo? = null

    override fun extraReal(): Any {
        return data
    }

}
