/*
 * The envelope's data carries luckDraw, itself a RaffleSettingsInfo holding activityName and an
 * optional prizeList of PrizeInfo tiers. extraReal returns that luckDraw object.
 */
package com.android.travelorange.api.resp

import com.android.travelorange.BaseEntity
import com.android.travelorange.api.ApiEntity

class RaffleSettingsInfo : ApiEntity() {

    class PrizeInfo : BaseEntity() {
        var id: Long = 0
        var groupId: String? = null
        var prizeLv: Int = 0
        var prizeNumber: Int = 0
        var prizeName: String = ""
    }

    var createTime: Long? = null
    var groupId: String? = null
    var id: Long = 0
    var userId: Long? = null
    var userType: Int? = null

    lateinit var data: RaffleSettingsInfo

    lateinit var luckDraw: RaffleSettingsInfo
    var activityName: String = ""

    /**
     * Nullable rather than lateinit, so a missing list reads as null instead of throwing.
     */
    var prizeList: MutableList<PrizeInfo>? = null

    @Throws(Exception::class)
    override fun extraReal(): Any {
        return data.luckDraw
    }
}
