/*
 * Matches the weekly challenger class field for field, except that the Wrapper's challengerList
 * and myInfo hold ArenaWeeklyChampionInfo entries. extraReal returns the Wrapper in data, which
 * must be assigned before the call.
 */
package com.garbelor.guide.question.api.resp

import com.garbelor.guide.question.BaseEntity
import com.garbelor.guide.question.api.ApiEntity

class ArenaWeeklyChampionInfo : ApiEntity() {


    lateinit var data: Wrapper

    class Wrapper : BaseEntity() {
        var count: Long = 0
        lateinit var challengerList: List<ArenaWeeklyChampionInfo>

        var myInfo: ArenaWeeklyChampionInfo? = null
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
