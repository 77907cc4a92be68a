/*
 * Models a balance log entry and, in the same type, a data wrapper holding balanceList.
 */
package com.android.travelorange.api.resp

import com.android.travelorange.api.ApiEntity

class BalanceLogInfo : ApiEntity() {
    var balance: String? = null
    var id: Long = 0
    var content: String? = null
    var userType: Int? = null
    var userId: Long? = null
    lateinit var data: BalanceLogInfo
    lateinit var balanceList: List<BalanceLogInfo>
    var type: Int?=null
    var createTime: Long = 0

    /**
     * Unwraps two levels and returns data.balanceList, so both lateinit fields must be set.
     */
    @Throws(Exception::class)
    override fun extraReal(): Any {
        return data.balanceList
    }


}
