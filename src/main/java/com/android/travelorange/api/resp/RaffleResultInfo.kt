/*
 * The envelope's data carries LuckDrawLog, and each entry in that list reuses this class as one
 * draw record. extraReal returns that list.
 */
package com.android.travelorange.api.resp

import com.android.travelorange.api.ApiEntity

class RaffleResultInfo : ApiEntity() {

    var createTime: Long? = null
    var groupId: String? = null
    var id: Long = 0
    var isLuckDraw: Int = 0

    var nickName: String? = null
    var prizeLv: String? = null
    var prizeName: String? = null
    var telephone: String? = null
    var userId: Long? = null
    var userType: Int? = null

    var icon: String? = null

    lateinit var data: RaffleResultInfo

    lateinit var LuckDrawLog: List<RaffleResultInfo>

    @Throws(Exception::class)
    override fun extraReal(): Any {
        return data.LuckDrawLog
    }
}
