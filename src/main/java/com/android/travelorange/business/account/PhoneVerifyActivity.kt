/*
 * The phone number and area code both come from stored "account" values, so nothing is typed
 * except the SMS code. Sending uses queryVerificationCode. Submitting checks the code with
 * assertVerifyCodeRight before the pay password screen opens.
 */
package com.android.travelorange.business.account

import android.os.Bundle
import com.android.travelorange.BaseActivity
import com.android.travelorange.Candy
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.apiEmptyObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.EmptyEntity
import com.android.travelorange.business.profile.PayPasswordSetActivity
import com.android.travelorange.spReadString
import com.android.travelorange.startActivity
import com.android.travelorange.toast
import com.garbelor.guide.question.R
import kotlinx.android.synthetic.main.phone_verify_activity.*

/**
 * Checks an SMS code sent to the signed-in phone, then lets PayPasswordSetActivity change the pay
 * password with it.
 */
class PhoneVerifyActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.phone_verify_activity)

        // Read once here and shared by both click handlers, so the number shown, sent and verified
        // is always the same.
        val telephone = spReadString("account", "last_login_telephone")
        vPhoneNumber.text = telephone

        vQueryVerificationCode.setOnClickListener {
            // The hash argument is built the same way as on the binding screen. The area code,
            // unlike the number, is read again on every click.
            requester().queryVerificationCode("0" + Candy.md5(telephone + "YOUR_SALT"),
                    spReadString("account", "last_login_area_code"), telephone, 3, 2)
                    .requestSchedulers()
                    .attach(this)
                    .subscribe(apiEmptyObserver().ui(ReqUi()
                            .sneaker(this, "正在向 $telephone 发送验证码短信", "验证码已发送至 $telephone")))
        }

        vSubmit.setOnClickListener {
            val verificationCode = vVerificationCode.text.toString()
            // Only emptiness is checked locally; the server decides whether the code is right.
            if (verificationCode.isEmpty()) {
                toast("请输入验证码")
                return@setOnClickListener
            }
            requester().assertVerifyCodeRight(telephone, verificationCode, 3)
                    .requestSchedulers()
                    .attach(this)
                    .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                        override fun onSuccess(entity: EmptyEntity) {
                            // The verified code and the action travel as extras, so the next
                            // screen can use the same code to change the pay password.
                            this@PhoneVerifyActivity.startActivity(PayPasswordSetActivity::class.java,
                                    mapOf("smsCode" to verificationCode, "action" to "changePayPassword"), true)
                        }
                    }.ui(ReqUi().toast2().disable(vSubmit)))
        }
    }
}
