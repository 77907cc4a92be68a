/*
 * Carries a card's type and bank name; data holds another instance of the same class, and
 * extraReal returns that inner instance.
 */
package com.garbelor.guide.question.api.resp

import com.garbelor.guide.question.api.ApiEntity

class BankCardInfoResp : ApiEntity() {
    var cardType: String? = null
    /**
     * 银行卡所属银行名称
     */
    var bankName: String? = null

    lateinit var data: BankCardInfoResp
    override fun extraReal(): Any = data
}
