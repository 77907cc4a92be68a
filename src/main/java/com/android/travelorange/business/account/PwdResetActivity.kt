/*
 * Lets a user reset a password by phone. The user picks an area code through
 * PhoneAreaCodeActivity, requests a verification code, then submits the phone number, the code and
 * a new password that assertPassword checks. A successful code request restarts a one-second
 * ticker in intervalCountdown, which keeps the code button disabled while it counts down. finish()
 * writes the remaining count and a timestamp to the "fun" preferences, and onCreate reads them
 * back so a running countdown resumes when the screen opens again. The countdown field is changed
 * by the request callback, the ticker and the restore step.
 */
package com.android.travelorange.business.account

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.android.travelorange.BaseActivity
import com.android.travelorange.Candy
import com.garbelor.guide.question.R
import com.android.travelorange.RequestCode
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.EmptyEntity
import com.android.travelorange.asyncTask
import com.android.travelorange.spReadInt
import com.android.travelorange.spReadLong
import com.android.travelorange.spWrite
import com.android.travelorange.startActivityForResult
import com.trello.rxlifecycle2.android.ActivityEvent

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

class PwdResetActivity : BaseActivity() {

    /**
     * Dialing code sent with each verification request; it is replaced, together with areaName,
     * when PhoneAreaCodeActivity returns a result.
     */
    internal var areaCode = "86"
    private var areaName = "中国"
    /**
     * Seconds the code button stays disabled after a successful code request.
     */
    internal val intervalCountdown = 60
    /**
     * Seconds left before another code can be requested; the ticker lowers it by one each second,
     * and onCreate may restore it from preferences.
     */
    internal var countdown = intervalCountdown
    /**
     * Current ticker subscription, kept so it can be disposed before a new ticker starts.
     */
    private var countdownDisposable: Disposable? = null
    /**
     * True while the password field masks its text; the eye icon flips it.
     */
    private var passwordSecret = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.password_set_activity)

        // 加粗标题
        findViewById<TextView>(R.id.vTitle).paint.isFakeBoldText = true

        // 手机区号
        findViewById<LinearLayout>(R.id.layPhoneAreaCode).setOnClickListener {
            // The picked area comes back in onActivityResult under RequestCode.PHONE_AREA.
            startActivityForResult(PhoneAreaCodeActivity::class.java, RequestCode.PHONE_AREA)
        }
        // Shows the default name and code, so the label ends in "(+86)" until another area is
        // picked.
        findViewById<TextView>(R.id.tPhoneAreaCode).text = "$areaName(+$areaCode)"

        // 手机号码
        val phoneNumberView = findViewById<EditText>(R.id.vPhoneNumber)
        // A tap highlights the underline and shows the clear icon; the focus listener below resets
        // both when focus leaves.
        phoneNumberView.setOnClickListener {
            findViewById<View>(R.id.vPhoneNumberLine).setBackgroundColor(0xFFFFD100.toInt())
            findViewById<ImageView>(R.id.vPhoneNumberClear).visibility = View.VISIBLE
        }
        phoneNumberView.setOnFocusChangeListener { _, hasFocus ->
            findViewById<View>(R.id.vPhoneNumberLine).setBackgroundColor(if (hasFocus) 0xFFFFD100.toInt() else 0xFFAAAAAA.toInt())
            findViewById<ImageView>(R.id.vPhoneNumberClear).visibility = if (hasFocus) View.VISIBLE else View.GONE
        }
        findViewById<ImageView>(R.id.vPhoneNumberClear).setOnClickListener { findViewById<EditText>(R.id.vPhoneNumber).text.clear() }

        // 验证码
        val verificationCodeView = findViewById<EditText>(R.id.vVerificationCode)
        verificationCodeView.setOnClickListener {
            findViewById<View>(R.id.vVerificationCodeLine).setBackgroundColor(0xFFFFD100.toInt())
        }
        verificationCodeView.setOnFocusChangeListener { _, hasFocus ->
            findViewById<View>(R.id.vVerificationCodeLine).setBackgroundColor(if (hasFocus) 0xFFFFD100.toInt() else 0xFFAAAAAA.toInt())
        }

        // 获取验证码
        findViewById<TextView>(R.id.vQueryVerificationCode).setOnClickListener {
            val phoneNumber = findViewById<EditText>(R.id.vPhoneNumber).text.toString()
            // Only emptiness is checked here; the number's format is not validated before the
            // request.
            if (phoneNumber.isEmpty()) {
                Candy.sneakerError(this, "请输入手机号码")
                return@setOnClickListener
            }

            // The first argument is "0" followed by the MD5 of the phone number joined with a
            // fixed suffix; the last two arguments are fixed values passed as they are.
            requester().queryVerificationCode(
                    "0" + Candy.md5(phoneNumber + "YOUR_SALT"), areaCode, phoneNumber, 3, 2)
                    .requestSchedulers()
                    .attach(this)
                    .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                        override fun onSuccess(o: EmptyEntity) {
                            // Resets the count to the full 60 before restarting the ticker, so
                            // each successful request starts a fresh countdown.
                            countdown = intervalCountdown
                            intervalCountdown()
                        }
                    }.ui(ReqUi().sneaker(this, "正在向 $phoneNumber 发送验证码短信", "验证码已发送至 $phoneNumber")))
        }

        // 密码
        val passwordView = findViewById<EditText>(R.id.vPassword)
        passwordView.setOnClickListener {
            findViewById<View>(R.id.vPasswordLine).setBackgroundColor(0xFFFFD100.toInt())
        }
        passwordView.setOnFocusChangeListener { _, hasFocus ->
            findViewById<View>(R.id.vPasswordLine).setBackgroundColor(if (hasFocus) 0xFFFFD100.toInt() else 0xFFAAAAAA.toInt())
        }
        findViewById<ImageView>(R.id.vPasswordSecret).setOnClickListener {
            passwordSecret = !passwordSecret
            findViewById<ImageView>(R.id.vPasswordSecret).setImageResource(if (passwordSecret) R.mipmap.login_password_hide else R.mipmap.login_password_show)
            // HideReturnsTransformationMethod shows the plain text, and
            // PasswordTransformationMethod masks it.
            findViewById<EditText>(R.id.vPassword).transformationMethod = if (passwordSecret) PasswordTransformationMethod.getInstance() else HideReturnsTransformationMethod.getInstance()
            // Moves the cursor back to the end, because swapping the transformation method can
            // move it to the start.
            findViewById<EditText>(R.id.vPassword).setSelection(findViewById<EditText>(R.id.vPassword).text.length)
        }

        // 提交
        findViewById<TextView>(R.id.vSubmit).setOnClickListener {
            val phoneNumber = findViewById<EditText>(R.id.vPhoneNumber).text.toString()
            val verificationCode = findViewById<EditText>(R.id.vVerificationCode).text.toString()
            val password = findViewById<EditText>(R.id.vPassword).text.toString()
            // The checks run in this order; the first one that fails shows its error and stops, so
            // no request is sent unless all three pass.
            if (phoneNumber.isEmpty()) {
                Candy.sneakerError(this@PwdResetActivity, "请输入手机号码")
                return@setOnClickListener
            }
            if (verificationCode.isEmpty()) {
                Candy.sneakerError(this@PwdResetActivity, "请输入验证码")
                return@setOnClickListener
            }
            if (!assertPassword(password)) {
                Candy.sneakerError(this@PwdResetActivity, "密码最少8位且需包含大小写字母、数字、符号中的三种")
                return@setOnClickListener
            }

            // The second argument is a fixed value passed as it is.
            requester().resetPassword(phoneNumber, 2, password, verificationCode)
                    .requestSchedulers()
                    .attach(this@PwdResetActivity)
                    .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                override fun onSuccess(o: EmptyEntity) {
                    // The screen closes through asyncTask; closing runs the overridden finish(),
                    // which saves any running countdown.
                    this@PwdResetActivity.asyncTask(Runnable { finish() })
                }
            }.ui(ReqUi().sneaker(this@PwdResetActivity, "设置新密码中", "新密码设置完成")))
        }

        // 恢复之前的获取验证码 countdown
        val lastCountdownTimeStamp = spReadLong("fun", "register_queryVerificationCode_timestamp")
        // If the saved countdown has not yet run out, the remaining seconds are the saved count
        // minus the whole seconds elapsed. For example, a saved count of 45 written 10.5 s ago
        // gives 10500 < 45000, so countdown becomes 45 - 10 = 35 and the ticker restarts.
        val lastCountdown = spReadInt("fun", "register_queryVerificationCode_countdown")
        if (System.currentTimeMillis() - lastCountdownTimeStamp < lastCountdown * 1000) {
            this.countdown = lastCountdown - ((System.currentTimeMillis() - lastCountdownTimeStamp) / 1000).toInt()
            intervalCountdown()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result from the area picker is handled; a null data Intent or a missing extra
        // throws NullPointerException.
        if (requestCode == RequestCode.PHONE_AREA && resultCode == Activity.RESULT_OK) {
            areaCode = data!!.getStringExtra("phoneAreaCode") ?: throw NullPointerException()
            areaName = data.getStringExtra("phoneAreaName") ?: throw NullPointerException()
            findViewById<TextView>(R.id.tPhoneAreaCode).text = "$areaName(+$areaCode)"
        }
    }

    /**
     * Saves only while the code button is disabled, that is, while a countdown is running;
     * onCreate uses the stored count and time to work out the seconds still left.
     */
    override fun finish() {
        super.finish()
        // 保存倒计时
        if (!findViewById<TextView>(R.id.vQueryVerificationCode).isEnabled) {
            spWrite("fun", "register_queryVerificationCode_timestamp", System.currentTimeMillis())
            spWrite("fun", "register_queryVerificationCode_countdown", this@PwdResetActivity.countdown)
        }
    }

    /**
     * Starts or restarts the ticker. The button is disabled and shows the current count at once,
     * and each tick then lowers countdown on the main thread. Starting from 60, the label reads
     * 60, then 59 one second later; after 60 ticks countdown is 0 and the button is enabled again
     * with its request label. The subscription is not disposed at zero, so ticks go on, countdown
     * drops below zero and the button stays enabled until the activity is destroyed or this method
     * runs again.
     */
    internal fun intervalCountdown() {
        val queryCodeView = findViewById<TextView>(R.id.vQueryVerificationCode)
        queryCodeView.isEnabled = false
        queryCodeView.text = "" + countdown
        queryCodeView.setTextColor(0xFFAAAAAA.toInt())
        // Disposing the old ticker first keeps two subscriptions from both lowering countdown.
        countdownDisposable?.dispose()
        // bindUntilEvent ends the ticker at DESTROY, and observeOn delivers ticks on the main
        // thread so the view can be changed.
        countdownDisposable = Observable.interval(1, 1, TimeUnit.SECONDS).compose(bindUntilEvent(ActivityEvent.DESTROY)).observeOn(AndroidSchedulers.mainThread()).subscribe(object : Consumer<Long> {
            override fun accept(aLong: Long?) {
                this@PwdResetActivity.countdown--

                val queryCodeView = findViewById<TextView>(R.id.vQueryVerificationCode)

                if (countdown < 1) {
                    queryCodeView.isEnabled = true
                    queryCodeView.text = "获取验证码"
                    queryCodeView.setTextColor(0xFFFFD100.toInt())
                } else {
                    queryCodeView.isEnabled = false
                    queryCodeView.text = "" + countdown
                    queryCodeView.setTextColor(0xFFAAAAAA.toInt())
                }
            }
        })
    }

    /**
     * Returns false if the text holds any space; otherwise the whole text must match the pattern.
     * The pattern needs 8 to 20 characters, with at least one letter or digit, one
     * lowercase-or-non-word character, one uppercase-or-non-word character and one
     * digit-or-non-word character. "Abcdefg1" passes; "abcdefgh" fails because no character is
     * uppercase or non-word.
     */
    internal fun assertPassword(pwd: String): Boolean {
        if (pwd.contains(" ")) {
            return false
        }
        val strongReg = "^(?=.*[a-zA-Z0-9].*)(?=.*[a-z\\W].*)(?=.*[A-Z\\W].*)(?=.*[0-9\\W].*).{8,20}\$"
        val p = Pattern.compile(strongReg)
        val matcher = p.matcher(pwd)
        return matcher.matches()
    }
}
