/*
 * Describes raffle results: data's Wrapper holds the LuckDrawLog list of result entries, and
 * extraReal returns that list, throwing if data was never assigned.
 */
package com.garbelor.guide.question.api.resp

import com.garbelor.guide.question.BaseEntity
import com.garbelor.guide.question.api.ApiEntity

class RaffleResultInfo : ApiEntity() {

    lateinit var data: Wrapper
    var createTime: Long? = null
    var groupId: String? = null
    var icon: String? = null
    var id: Long = 0L
    var isLuckDraw: Int = 0
    var nickName: String? = null
    var prizeId: Long? = null
    var prizeLv: String? = null
    var prizeName: String? = null
    var telephone: String? = null
    var userId: Long? = null
    var userType: Int? = null

    /**
     * The annotation makes Java callers see extraReal as declaring a checked Exception; Kotlin
     * callers are unaffected.
     */
    @Throws(Exception::class)
    override fun extraReal(): Any = data.LuckDrawLog

    class Wrapper: BaseEntity() {
        lateinit var LuckDrawLog: List<RaffleResultInfo>
    }
}
