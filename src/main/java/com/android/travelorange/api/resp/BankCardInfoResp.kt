/*
 * Parses a single card's bank name and type; extraReal returns the nested data object, which must
 * be set first.
 */
package com.android.travelorange.api.resp

import com.android.travelorange.api.ApiEntity

/**
 * 描述：银行卡数据结构返回
 */
class BankCardInfoResp : ApiEntity() {

    var bankName: String? = null

    var cardType: String? = null

    lateinit var data: BankCardInfoResp

    @Throws(Exception::class)
    override fun extraReal(): Any {
        return data
    }
}
