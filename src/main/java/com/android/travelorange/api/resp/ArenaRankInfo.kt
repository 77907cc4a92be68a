/*
 * Models an arena ranking row and, in the same type, the envelope fields myInfo, data and
 * arenaInfo; extraReal returns data.
 */
package com.android.travelorange.api.resp

import com.android.travelorange.api.ApiEntity

class ArenaRankInfo : ApiEntity() {
    var createTime: Long = 0
    var id: Long = 0
    var isPraise: Int = 0
    /**
     * JvmName renames these to isPraiseOf and setPraiseOf on the JVM, since the property's own
     * accessors already take the names isPraise and setPraise.
     */
    @JvmName("isPraiseOf") fun isPraise() = isPraise
    @JvmName("setPraiseOf") fun setPraise(praise: Int) { isPraise = praise }
    var myInfo: ArenaRankInfo? = null
    var userType: Int = 0
    var score: Int = 0
    var praiseNum: Int = 0
    var userId: Long = 0
    var rankingNum: Int = 0
    var userObj: SelfKnowledgeInfo? = null
    lateinit var data: ArenaRankInfo
    lateinit var arenaInfo: List<ArenaRankInfo>
    override fun extraReal(): Any {
        return data
    }
}
