/*
 * Models a raffle's settings response in which the outer object carries data, whose luckDraw is
 * another RaffleSettingsInfo holding the settings and prize list; extraReal hands back that inner
 * object.
 */
package com.garbelor.guide.question.api.resp

import com.garbelor.guide.question.BaseEntity
import com.garbelor.guide.question.api.ApiEntity

class RaffleSettingsInfo : ApiEntity() {

    class PrizeInfo : BaseEntity() {
        var id = 0L
        var groupId: String? = null
        var luckDrawId: Long? = null
        var prizeLv = 0
        var prizeNumber = 0
        var prizeName = ""
    }

    class Wrapper : BaseEntity() {
        lateinit var luckDraw: RaffleSettingsInfo
    }

    var id = 0L
    var activityName = ""
    lateinit var data: Wrapper
    var groupId: String? = null
    var userId: Long? = null
    var userType: Int? = null
    var createTime: Long? = null
    var totalNumber: Int? = null
    var prizeList: List<PrizeInfo>? = null

    /**
     * Throws UninitializedPropertyAccessException if data or its luckDraw was never set, since
     * both are lateinit.
     */
    @Throws(Exception::class)
    override fun extraReal(): Any = data.luckDraw
}
