/*
 * Describes an arena record and also acts as the outer object that wraps such records. Its data
 * holds a Wrapper whose arenaList and arenaInfo contain further ArenaInfo instances, and this code
 * never sets the data field on those inner instances. extraReal returns the Wrapper, so data must
 * be assigned before that call.
 */
package com.garbelor.guide.question.api.resp

import com.garbelor.guide.question.BaseEntity
import com.garbelor.guide.question.api.ApiEntity
import com.garbelor.guide.question.db.PersonInfo

class ArenaInfo : ApiEntity() {

    lateinit var data: Wrapper

    /**
     * Reading data here throws UninitializedPropertyAccessException while the lateinit field is
     * unset, for example on an instance taken from arenaList.
     */
    @Throws(Exception::class)
    override fun extraReal(): Any {
        return data
    }

    class Wrapper : BaseEntity() {

        var count: Long = 0
        lateinit var arenaList: List<ArenaInfo>
        lateinit var arenaInfo: ArenaInfo
    }

    var accuracy: String? = null
    var answerTime: String? = null
    var arenaNum: Int? = null
    var arenaSuccessNum = 0
    /**
     * Each ChallengeInfo carries its own arenaId, score and accuracy, and its userObj is a
     * PersonInfo rather than the SelfKnowledgeInfo used here.
     */
    var challenge: List<ChallengeInfo>? = null
    var challengeNum = 0
    var challengeSuccessNum = 0
    var comment: String? = null
    var createArenaNum = 0
    var createTime: Long = 0
    var id: Long = 0
    var isPraise: Int? = null
    var isTread: Int? = null
    var praiseNum = 0
    var score: String? = null
    var slogan: String? = null
    var treadNum = 0
    var userId: String? = null
    var userType: String? = null
    var isEnd = 0
    var isChallenger = 0
    var userObj: SelfKnowledgeInfo? = null
    var challengerLv: String = ""
    var questionHard: HardInfo? = null
    /**
     * Unlike the other counters, which start at 0, this one starts at 10 and keeps that value
     * unless it is assigned.
     */
    var questionNum = 10
    var orangeMoney: String = ""

    class HardInfo : BaseEntity() {
        var id: Long = 0
        var name: String? = null
    }

    class ChallengeInfo : BaseEntity() {
        var accuracy: String? = null
        var answerTime: String? = null
        var arenaId: String? = null
        var count: String? = null
        var createTime: Long = 0
        var id: Long = 0
        var isChallengeSuccess = 0
        var score: String? = null
        var userId: String? = null
        var userObj: PersonInfo? = null
        var userType: String? = null

    }
}
