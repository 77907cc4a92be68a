/*
 * Holds one arena record as a response entity, with nested challenge entries and difficulty info.
 * The same type also carries a nested data wrapper, a list of arenas and a single arena, so one
 * class models both the envelope and its payload.
 */
package com.android.travelorange.api.resp

import com.android.travelorange.BaseEntity
import com.android.travelorange.api.ApiEntity

class ArenaInfo : ApiEntity() {
    var accuracy: String? = null
    var answerTime: String? = null
    var challenge: List<ChallengeInfo>? = null
    var count: Long = 0
    var createArenaNum: Int = 0
    var createTime: Long = 0
    var id: Long = 0
    var isChallenger: Int = 0
    var isEnd: Int = 0
    var isPraise: Int? = null
    var isTread: Int? = null
    var praiseNum: Int = 0
    var questionHard: HardInfo? = null
    var score: String? = null
    var slogan: String? = null
    var treadNum: Int = 0
    var userId: String? = null
    var challengeNum: Int = 0
    var userType: String? = null
    var challengeSuccessNum: Int = 0
    var arenaSuccessNum: Int = 0
    var arenaNum: Int? = null
    var challengerLv: String = ""
    /**
     * Lateinit, so reading it before it is assigned throws; extraReal returns it unchanged.
     */
    lateinit var data: ArenaInfo
    lateinit var arenaList: List<ArenaInfo>
    lateinit var arenaInfo: ArenaInfo
    /**
     * Defaults to 10 when nothing sets it.
     */
    var questionNum: Int = 10
    var userObj: SelfKnowledgeInfo? = null
    var orangeMoney: String = ""

    class HardInfo : BaseEntity() {
        var id: Long = 0
        var name: String? = null
    }

    class ChallengeInfo : BaseEntity() {
        var count: String? = null
        var createTime: Long = 0
        var id: Long = 0
        var isChallengeSuccess: Int = 0
        var score: String? = null
        var userId: String? = null
        var userType: String? = null
        var userObj: GuideInfo? = null
    }

    /**
     * Returns the nested data record, not this object.
     */
    @Throws(Exception::class)
    override fun extraReal(): Any {
        return data
    }
}
