/*
 * Describes one bonus log entry. extraReal returns data.bonusList, so the list arrives nested
 * under data, and both lateinit fields must be set before the call, or it throws.
 */
package com.android.travelorange.api.resp

import com.android.travelorange.api.ApiEntity

/**
 * 描述：奖励明细
 */
class BonusLogInfo : ApiEntity() {

    var id: Long = 0

    var type: Int? = null

    var userId: Long? = null

    var userType: Int? = null

    var bonus: String? = null

    var content: String? = null

    var createTime: Long = 0L

    lateinit var bonusList: List<BonusLogInfo>

    /**
     * 用于解析列表
     *
     */
    lateinit var data: BonusLogInfo

    @Throws(Exception::class)
    override fun extraReal(): Any {
        return data.bonusList
    }
}
