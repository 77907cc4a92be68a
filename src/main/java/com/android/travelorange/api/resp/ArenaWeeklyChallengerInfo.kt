/*
 * Models one weekly challenger ranking row plus envelope fields of the same type: myInfo, data and
 * challengerList.
 */
package com.android.travelorange.api.resp

import com.android.travelorange.api.ApiEntity

class ArenaWeeklyChallengerInfo : ApiEntity() {
    var isPraise: Int = 0
    var myInfo: ArenaWeeklyChallengerInfo? = null
    var count: Long = 0
    var userType: Int? = null
    var praiseNum: Int = 0
    var arenaNum: Int? = null
    var userId: Long = 0
    var rankingNum: Int = 0
    var userObj: SelfKnowledgeInfo? = null
    lateinit var data: ArenaWeeklyChallengerInfo
    lateinit var challengerList: List<ArenaWeeklyChallengerInfo>
    /**
     * Returns data, which throws if the response never assigned it.
     */
    override fun extraReal(): Any {
        return data
    }
}
