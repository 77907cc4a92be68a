/*
 * Collects the cardholder name, reserved phone number, card number and ID number, checks them
 * locally, and sends a bind request. On success it builds a BankCardInfo from the response's bank
 * name and card type plus the entered card number. It posts that object as WALLET_BANK_CARD_BIND
 * for the card screen and then closes itself.
 */
package com.android.travelorange.business.profile

import android.os.Bundle
import com.android.travelorange.App
import com.android.travelorange.BaseActivity
import com.android.travelorange.Bus
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.BankCardInfo
import com.android.travelorange.api.resp.BankCardInfoResp
import com.android.travelorange.asyncTask
import com.android.travelorange.hideSoftKeyboard
import com.android.travelorange.postEvent
import com.android.travelorange.toast
import com.garbelor.guide.question.R
import kotlinx.android.synthetic.main.bank_card_add_activity.*
import java.util.regex.Matcher
import java.util.regex.Pattern

class BankCardAddActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.bank_card_add_activity)

        // The name field is prefilled from the current user; the !! throws if no user is set.
        vRealName.setText(App.get().currentUser!!.realName)

        vSubmit.setOnClickListener {
            hideSoftKeyboard()
            requestAddBankCard()
        }
    }

    private fun requestAddBankCard() {
        val tname = vRealName.text.toString()
        val phone = vPhone.text.toString()
        val cardno = vCardNumber.text.toString()
        val idno = vIdCard.text.toString()
        // Checks run in order and only the first failure is toasted; for example, an empty name
        // and an empty phone show only the name message.
        when {
            tname.isEmpty() -> toast("持卡人姓名不能为空")
            phone.isEmpty() -> toast("银行预留手机号不能为空")
            cardno.isEmpty() -> toast("银行卡号不能为空")
            idno.isEmpty() -> toast("身份证不能为空")
            !assertIdCard(idno) -> toast("身份证内容似乎不正确")
            else -> {
                requester()
                        .bindBankCard(cardno, phone, tname, idno)
                        .requestSchedulers()
                        .attach(this)
                        .subscribe(object : SimpleObserver<BankCardInfoResp, BankCardInfoResp>() {
                            override fun onSuccess(o: BankCardInfoResp) {
                                // Only the bank name, card type and number are filled in; every
                                // other field stays as BankCardInfo() created it.
                                val bci = BankCardInfo()
                                bci.bankName = o.bankName
                                bci.cardType = o.cardType
                                // The card number comes from the input field, not from the
                                // response.
                                bci.card_no = cardno

                                postEvent(Bus.WALLET_BANK_CARD_BIND, bci)

                                this@BankCardAddActivity.asyncTask(Runnable {
                                    finish()
                                })
                            }
                        }.ui(ReqUi().sneaker(this, "正在进行正确性校验", "绑定完成")))
            }
        }
    }

    // Checks the format of an 18-digit ID card number
    private fun assertIdCard(id: String):Boolean {
        // Requires exactly eighteen characters: a first digit of 1 to 9 and five more digits, then
        // a year starting with 18, 19 or 2 or 3, a month from 01 to 12, a day matching [0-2][1-9],
        // 10, 20, 30 or 31, three digits, and a final digit or X or x.
        val pattern18 = Pattern.compile("^[1-9]\\d{5}(18|19|([23]\\d))\\d{2}((0[1-9])|(10|11|12))(([0-2][1-9])|10|20|30|31)\\d{3}[0-9Xx]$")

        var matcher: Matcher = pattern18.matcher(id)

        // matches() needs the whole string to fit the pattern, so leading or trailing spaces make
        // the check fail.
        return matcher.matches()
    }

}
