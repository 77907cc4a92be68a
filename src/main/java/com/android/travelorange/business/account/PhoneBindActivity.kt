/*
 * The screen's state is only the selected area code and name. These are sent with both the SMS
 * code request and the bind call, and a PhoneAreaCodeActivity result can replace them. A
 * successful bind posts Bus.FINISH carrying LoginActivity's simple name, then opens MainActivity.
 */
package com.android.travelorange.business.account

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.android.travelorange.BaseActivity
import com.android.travelorange.Bus
import com.android.travelorange.Candy
import com.android.travelorange.RequestCode
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.apiEmptyObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.GuideInfo
import com.android.travelorange.business.home.MainActivity
import com.android.travelorange.postEvent
import com.android.travelorange.startActivity
import com.android.travelorange.startActivityForResult
import com.android.travelorange.toast
import com.garbelor.guide.question.R
import kotlinx.android.synthetic.main.phone_bind_activity.*

/**
 * Binds a phone number to a WeChat account that has none yet (extras wechatId, nickname), then
 * signs in like the WeChat login.
 */
class PhoneBindActivity : BaseActivity() {

    // The defaults stay in use until an OK result comes back from the area picker.
    private var areaCode = "86"
    private var areaName = "中国"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.phone_bind_activity)

        // Shown as name followed by the code, for example "中国(+86)".
        vPhoneAreaCode.text = "$areaName(+$areaCode)"
        layPhoneAreaCode.setOnClickListener {
            startActivityForResult(PhoneAreaCodeActivity::class.java, RequestCode.PHONE_AREA)
        }

        vQueryVerificationCode.setOnClickListener {
            val phoneNumber = vPhoneNumber.text.toString()
            if (phoneNumber.isEmpty()) {
                toast("请输入手机号码")
                return@setOnClickListener
            }
            // The first argument is "0" followed by the md5 of the number joined with a fixed
            // string. attach ties the request to this activity, and the sneaker shows the sending
            // and sent messages.
            requester().queryVerificationCode("0" + Candy.md5(phoneNumber + "YOUR_SALT"), areaCode, phoneNumber, 1, 2)
                    .requestSchedulers()
                    .attach(this)
                    .subscribe(apiEmptyObserver().ui(ReqUi()
                            .sneaker(this, "正在向 $phoneNumber 发送验证码短信", "验证码已发送至 $phoneNumber")))
        }

        vSubmit.setOnClickListener {
            val phoneNumber = vPhoneNumber.text.toString()
            val verificationCode = vVerificationCode.text.toString()
            if (phoneNumber.isEmpty()) {
                toast("请输入手机号码")
                return@setOnClickListener
            }
            if (verificationCode.isEmpty()) {
                toast("请输入验证码")
                return@setOnClickListener
            }
            // wechatId and nickname are read from the launching intent at click time. The area
            // code sent is the one currently selected.
            GuideController(this).accountBindingTel(intent.getStringExtra("wechatId"), phoneNumber, areaCode,
                    verificationCode, 2, intent.getStringExtra("nickname"), object : SimpleObserver<GuideInfo, GuideInfo>() {
                override fun onSuccess(o: GuideInfo) {
                    // The event carries LoginActivity's simple name as its payload, and
                    // MainActivity is opened only after it is posted.
                    postEvent(Bus.FINISH, LoginActivity::class.java.simpleName)
                    this@PhoneBindActivity.startActivity(MainActivity::class.java, emptyMap(), true)
                }
            }.ui(ReqUi().sneaker(this, "正在绑定手机号", "绑定完成").disable(vSubmit)))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled results and results for other request codes leave the current area unchanged.
        if (requestCode == RequestCode.PHONE_AREA && resultCode == Activity.RESULT_OK) {
            // Both extras are required in an OK result; the !! throws if either is missing.
            areaCode = data!!.getStringExtra("phoneAreaCode")!!
            areaName = data.getStringExtra("phoneAreaName")!!
            vPhoneAreaCode.text = "$areaName(+$areaCode)"
        }
    }
}
