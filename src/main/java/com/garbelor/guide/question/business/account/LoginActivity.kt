/*
 * Runs a login screen with two panels: password login and SMS-code login, swapped by a 300 ms
 * slide animation. Both submit paths check their fields locally, then call ApiServiceImpl.login;
 * on success the returned user is stored on App, QuestionHomeActivity opens, and a FINISH_EXCEPT
 * bus event is posted. Requesting a code starts a one-second Rx countdown that keeps the code
 * button disabled. If the screen finishes mid-countdown, the remaining seconds are saved to
 * preferences and the next onCreate resumes from them. The shared mutable state is
 * currentLoginType, countdown, areaCode and areaName, which all listeners read when they fire.
 */
package com.garbelor.guide.question.business.account

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.garbelor.guide.question.BaseActivity
import com.garbelor.guide.question.Bus
import com.garbelor.guide.question.Candy
import com.garbelor.guide.question.App
import com.garbelor.guide.question.R
import com.garbelor.guide.question.RequestCode
import com.garbelor.guide.question.analyticsOnEvent
import com.garbelor.guide.question.postDelayedInLifecycle
import com.garbelor.guide.question.postEvent
import com.garbelor.guide.question.secondsDayTimeInfo
import com.garbelor.guide.question.sneakerError
import com.garbelor.guide.question.spReadBoolean
import com.garbelor.guide.question.spReadInt
import com.garbelor.guide.question.spReadLong
import com.garbelor.guide.question.spWrite
import com.garbelor.guide.question.startActivity
import com.garbelor.guide.question.startActivityForResult
import com.garbelor.guide.question.toast
import com.garbelor.guide.question.api.ApiServiceImpl
import com.garbelor.guide.question.api.SimpleObserver
import com.garbelor.guide.question.api.resp.EmptyEntity
import com.garbelor.guide.question.business.question.QuestionHomeActivity
import com.garbelor.guide.question.db.PersonInfo
import com.garbelor.guide.question.view.AlertDialog
import com.garbelor.guide.question.view.AppGuideHelper
import com.garbelor.guide.question.view.SheetDialog
import com.trello.rxlifecycle2.android.ActivityEvent

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import java.util.concurrent.TimeUnit

/**
 * Define [LoginActivity] 登录页面
 *
 */
class LoginActivity : BaseActivity() {

    /**
     * Counts taps on the logo; it goes back to 0 each time the count passes 8 and the flag is
     * toggled.
     */
    private var dev = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        setTransparentBackground(false)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.login_activity)
        findViewById<LinearLayout>(R.id.layPhoneAreaCode).setOnClickListener {
             // The chosen area comes back through onActivityResult, which reads it only for
             // RequestCode.PHONE_AREA with RESULT_OK.
             startActivityForResult(PhoneAreaCodeActivity::class.java,
                RequestCode.PHONE_AREA)
        }
        // GIF
        Glide.with(this).load(R.mipmap.login_logo_gif)
            .apply(RequestOptions().placeholder(R.mipmap.login_logo_gif).diskCacheStrategy(DiskCacheStrategy.RESOURCE))
            .into(findViewById<ImageView>(R.id.vLoginLogo))
        findViewById<ImageView>(R.id.vLoginLogo).setOnClickListener {
            // Taps one to eight only count. On the ninth tap dev becomes 9 > 8, so the "devMode"
            // boolean in the "app" preferences is flipped. The toast gets a trailing "." only when
            // the flag was false and is now on.
            dev++
            if (dev > 8) {
                val devMode = spReadBoolean("app", "devMode", false)
                spWrite("app", "devMode", !devMode)
                toast("干哈呢".plus(if(devMode) "" else "."))
                dev = 0
            }
        }
        // more
        val more = findViewById<ImageView>(R.id.vLoginMore)
        // The ripple background is set only on API 21 and above; older devices keep the layout's
        // background.
        if (Build.VERSION.SDK_INT >= 21) {
            more.setBackgroundResource(R.drawable.b_black_ripple)
        }
        more.setOnClickListener {
            SheetDialog.Builder(this)
                .addMenu("注册账号", DialogInterface.OnClickListener { dialog, _ ->
                    dialog.dismiss()
                    more.startActivityForResult(RegisterActivity::class.java, RequestCode.PHONE_AREA)
                })
                .addMenu("找回密码", DialogInterface.OnClickListener { dialog, _ ->
                    dialog.dismiss()
                    more.startActivityForResult(PasswordSetActivity::class.java, RequestCode.PHONE_AREA)
                })
                .create()
                .show()
        }
        // code layout
        findViewById<TextView>(R.id.tPhoneAreaCode).text = "$areaName(+$areaCode)"
        // The click handler covers a tap on a field that already has focus, where no focus change
        // fires to highlight the underline or show the clear button.
        findViewById<EditText>(R.id.vPhoneNumber).setOnClickListener {
            findViewById<View>(R.id.vPhoneNumberLine)
                .setBackgroundColor(0xFFFFD100.toInt())
            findViewById<ImageView>(R.id.vPhoneNumberClear).visibility = View.VISIBLE
        }
        // When focus leaves, the underline goes back to the idle color and the clear button is
        // removed from layout with GONE.
        findViewById<EditText>(R.id.vPhoneNumber).setOnFocusChangeListener { _, hasFocus ->
            findViewById<View>(R.id.vPhoneNumberLine)
                .setBackgroundColor(if (hasFocus) 0xFFFFD100.toInt() else 0xFFAAAAAA.toInt())
            findViewById<ImageView>(R.id.vPhoneNumberClear).visibility =
                    if (hasFocus) View.VISIBLE else View.GONE
        }
        findViewById<ImageView>(R.id.vPhoneNumberClear).setOnClickListener {
            // Clears the text in place without moving focus, so the clear button stays visible.
            findViewById<EditText>(R.id.vPhoneNumber).text.clear()
        }
        findViewById<EditText>(R.id.vVerificationCode).setOnClickListener {
            findViewById<View>(R.id.vVerificationCodeLine)
                .setBackgroundColor(0xFFFFD100.toInt())
        }
        findViewById<EditText>(R.id.vVerificationCode).setOnFocusChangeListener { _, hasFocus ->
            findViewById<View>(R.id.vVerificationCodeLine)
                .setBackgroundColor(if (hasFocus) 0xFFFFD100.toInt() else 0xFFAAAAAA.toInt())
        }
        // The only local check is a non-empty phone number; the request sends the current
        // areaCode, the phone and the fixed argument 2.
        findViewById<TextView>(R.id.vQueryVerificationCode).setOnClickListener {
            val phone = findViewById<EditText>(R.id.vPhoneNumber).text.toString()
            if (phone.isEmpty()) {
                sneakerError("请输入手机号码")
            } else {
                ApiServiceImpl.get().queryVerificationCode(this, areaCode, phone, 2,
                        object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                            override fun onSuccess(resp: EmptyEntity) {
                                // Resets to the full 60 seconds before starting; intervalCountdown
                                // disposes any earlier timer, so repeated sends never run two
                                // timers.
                                countdown = intervalCountdown
                                intervalCountdown()
                            }
                        }.sneaker(this, "正在向 $phone 发送验证码短信",
                        "验证码已发送至 $phone"))
            }
        }
        // pass layout
        findViewById<EditText>(R.id.vPhoneNumber2).setOnClickListener {
            findViewById<View>(R.id.vPhoneNumberLine2)
                .setBackgroundColor(0xFFFFD100.toInt())
            findViewById<ImageView>(R.id.vPhoneNumberClear2).visibility = View.VISIBLE
        }
        findViewById<EditText>(R.id.vPhoneNumber2).setOnFocusChangeListener { _, hasFocus ->
            findViewById<View>(R.id.vPhoneNumberLine2)
                .setBackgroundColor(if (hasFocus) 0xFFFFD100.toInt() else 0xFFAAAAAA.toInt())
            findViewById<ImageView>(R.id.vPhoneNumberClear2).visibility =
                    if (hasFocus) View.VISIBLE else View.GONE
        }
        findViewById<ImageView>(R.id.vPhoneNumberClear2).setOnClickListener {
            findViewById<EditText>(R.id.vPhoneNumber2).text.clear()
        }
        findViewById<EditText>(R.id.vPassword).setOnClickListener {
            findViewById<View>(R.id.vPasswordLine)
                .setBackgroundColor(0xFFFFD100.toInt())
        }
        findViewById<EditText>(R.id.vPassword).setOnFocusChangeListener { _, hasFocus ->
            findViewById<View>(R.id.vPasswordLine)
                .setBackgroundColor(if (hasFocus) 0xFFFFD100.toInt() else 0xFFAAAAAA.toInt())
        }
        // passwordSecret starts true, so the first tap unmasks the password and switches to the
        // hide icon.
        findViewById<ImageView>(R.id.vPasswordSecret).setOnClickListener {
            passwordSecret = !passwordSecret
            findViewById<ImageView>(R.id.vPasswordSecret)
                .setImageResource(if(passwordSecret) R.mipmap.login_password_hide
                    else R.mipmap.login_password_show)
            findViewById<EditText>(R.id.vPassword).setTransformationMethod(
                if (passwordSecret) PasswordTransformationMethod.getInstance()
                else HideReturnsTransformationMethod.getInstance())
            // Replacing the transformation method can move the caret, so it is put back after the
            // last character.
            findViewById<EditText>(R.id.vPassword).setSelection(
                findViewById<EditText>(R.id.vPassword).text.length)
        }
        // change login type
        findViewById<TextView>(R.id.vSwitchLoginType).setOnClickListener {
            switchLoginType()
        }
        findViewById<TextView>(R.id.vSubmit).setOnClickListener {
            // currentLoginType changes only in onAnimationEnd, so a submit during the 300 ms
            // switch still uses the panel that is sliding out.
            if (currentLoginType == loginTypePassword) {
                val phone = findViewById<EditText>(R.id.vPhoneNumber2).text.toString()
                val password = findViewById<EditText>(R.id.vPassword).text.toString()
                if (phone.isEmpty()) {
                    Candy.sneakerError(this, "请输入手机号码")
                } else if (password.isEmpty()) {
                    Candy.sneakerError(this, "请输入密码")
                } else if (password.length < 6) {
                    // Passwords shorter than 6 characters are rejected locally with the same
                    // generic message the server case would need, and no request is sent.
                    Candy.sneakerError(this, "手机号或密码错误")
                } else {
                    analyticsOnEvent("login_click_id")
                    // The password path sends an empty code, and the code path sends an empty
                    // password. Both pass currentLoginType (1 or 2) as the login type.
                    ApiServiceImpl.get().login(this, phone, currentLoginType, password, "",
                            object : SimpleObserver<PersonInfo.Wrapper, PersonInfo>() {
                                override fun onSuccess(resp: PersonInfo.Wrapper) {
                                    // The token sits on the wrapper, not on userInfo, so it is
                                    // copied onto userInfo before that object becomes App's
                                    // currentUser.
                                    resp.userObj.userInfo.RYToken = resp.userObj.RYToken
                                    App.get().currentUser = resp.userObj.userInfo
                                    analyticsLoginEvent(true)
                                    startActivity(QuestionHomeActivity::class.java, emptyMap(), true)
                                    // Posted after starting the home screen; the payload is the
                                    // home screen's simple class name.
                                    postEvent(Bus.FINISH_EXCEPT, QuestionHomeActivity::class.java.simpleName)
                                }

                                override fun onError(e: Throwable) {
                                    super.onError(e)
                                    // Unlike the code path, this error path does not pass the
                                    // throwable on to the analytics hook.
                                    analyticsLoginEvent(false)
                                }

                            }.sneaker(this, "正在登录中", "登录完成").disable(findViewById<TextView>(R.id.vSubmit)))
                }
            } else if (currentLoginType == loginTypeCode) {
                val phone = findViewById<EditText>(R.id.vPhoneNumber).text.toString()
                val code = findViewById<EditText>(R.id.vVerificationCode).text.toString()
                if (phone.isEmpty()) {
                    Candy.sneakerError(this, "请输入手机号码")
                } else if (code.isEmpty()) {
                    Candy.sneakerError(this, "请输入验证码")
                } else if ((areaCode == areaCodeChina && phone.length < 11) || code.length < 4) {
                    Candy.sneakerError(this, "手机号或验证码错误")
                } else {
                    analyticsOnEvent("login_click_id")
                    ApiServiceImpl.get().login(this, phone, currentLoginType, "", code,
                            object : SimpleObserver<PersonInfo.Wrapper, PersonInfo>() {
                                override fun onSuccess(resp: PersonInfo.Wrapper) {
                                    resp.userObj.userInfo.RYToken = resp.userObj.RYToken
                                    App.get().currentUser = resp.userObj.userInfo
                                    analyticsLoginEvent(true)
                                    startActivity(QuestionHomeActivity::class.java, emptyMap(), true)
                                    postEvent(Bus.FINISH_EXCEPT, QuestionHomeActivity::class.java.simpleName)
                                }

                                override fun onError(e: Throwable) {
                                    super.onError(e)
                                    analyticsLoginEvent(false, e)
                                }
                            }.sneaker(this, "正在登录中", "登录完成").disable(findViewById<TextView>(R.id.vSubmit)))
                }
            }
        }
        // Countdown
        val countdownTime = spReadLong("fun", "login_queryVerificationCode_timestamp")
        // These are the values finish() saved when the screen closed mid-countdown.
        val countdownInterval = spReadInt("fun", "login_queryVerificationCode_countdown")
        // Worked example: saved 20 000 ms ago with 45 seconds left gives 20000 < 45000, so
        // countdown = 45 - 20 = 25 and the timer resumes at 25. If 45 seconds or more have passed,
        // nothing resumes.
        if (System.currentTimeMillis() - countdownTime < (countdownInterval * 1000)) {
            countdown = countdownInterval - ((System.currentTimeMillis() - countdownTime) / 1000).toInt()
            intervalCountdown()
        }
        postDelayedInLifecycle(Runnable {
            // Posting defers the guide until the layout has been set up.
            AppGuideHelper.show(this, "login_register")
        })
        // 融云被踢下线提示
        val rongKick: Long = if (intent.getStringExtra("rongKick").isNullOrEmpty()) 0 else
            intent.getStringExtra("rongKick").toLong()
        // The extra holds a millisecond timestamp as a string; it is divided by 1000 before being
        // formatted as seconds. An empty or missing extra gives 0, and then no dialog is shown.
        if (rongKick != 0L) {
            AlertDialog.Builder(this)
                .setMessage("你的桔子账号于${secondsDayTimeInfo(rongKick / 1000, "message")}在其它移动设备上登录。如果这不是你的操作，你的密码已经泄露。建议修改密码后重新登录，联系客服了解详情。")
                .setCancelable(false)
                .setPositiveButton("确定", DialogInterface.OnClickListener { dialog, _ ->
                    dialog.dismiss()
                    // The dialog cannot be cancelled, so this preference reset runs only when the
                    // user confirms.
                    spWrite("account", "RongIMClient_KICKED_OFFLINE_BY_OTHER_CLIENT", 0L)
                })
                .create()
                .show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RequestCode.PHONE_AREA && resultCode == Activity.RESULT_OK) {
            // Both extras are required; the !! on each throws if the picker returned without them.
            areaCode = data?.getStringExtra("phoneAreaCode")!!
            areaName = data.getStringExtra("phoneAreaName")!!
            findViewById<TextView>(R.id.tPhoneAreaCode).text = "$areaName(+$areaCode)"
        }
    }

    override fun finish() {
        super.finish()
        // Plays the bottom slide-out transition for this screen's exit.
        overridePendingTransition(R.anim.keep_origin, R.anim.slide_out_bottom)
        // 此页关闭时未消费倒计时
        if (!findViewById<TextView>(R.id.vQueryVerificationCode).isEnabled) {
            // A disabled code button means a countdown is still running. The current time and the
            // remaining seconds are stored so onCreate can subtract the elapsed time. This runs
            // only through finish(), not when the process is killed.
            spWrite("fun", "login_queryVerificationCode_timestamp", System.currentTimeMillis())
            spWrite("fun", "login_queryVerificationCode_countdown", countdown)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels the switch animation so its listeners stop touching views after destroy. The
        // countdown stream ends on its own through bindUntilEvent(DESTROY).
        switchAnimator?.cancel()
    }

    /**
     * These values are sent to login as the login type and also pick which panel is shown.
     */
    val loginTypePassword = 1
    val loginTypeCode = 2
    val areaCodeChina = "86"

    /**
     * Starts as China's code and is replaced by the picker result; the code-login length check
     * depends on it.
     */
    var areaCode = areaCodeChina
    private var areaName = "中国"
    /**
     * Full countdown length in seconds.
     */
    val intervalCountdown = 60
    /**
     * Seconds left on the code button, shared by the send success handler, each timer tick and
     * finish().
     */
    var countdown = intervalCountdown
    private var passwordSecret = true

    // 当前登录方式
    var currentLoginType = loginTypePassword

    /**
     * Holds the running countdown so a new start can dispose it first.
     */
    private var countdownDisposable: Disposable? = null

    /**
     * Shows the current countdown at once, then each tick subtracts one. From 60 the label reads
     * 60, 59 and so on down to 1. The 60th tick brings countdown to 0, which is below 1, so the
     * button is re-enabled and its text restored. The interval keeps emitting after that and
     * re-applies the enabled state until it is disposed.
     */
    internal fun intervalCountdown() {
        val view = findViewById<TextView>(R.id.vQueryVerificationCode)
        view.isEnabled = false
        view.text = "$countdown"
        view.setTextColor(0xFFAAAAAA.toInt())
        // 只保留一个计时器，避免重复倒计时
        countdownDisposable?.dispose()
        // interval emits off the main thread by default, so ticks are moved to the main thread
        // before they touch views.
        countdownDisposable = Observable.interval(1, 1, TimeUnit.SECONDS)
            .compose(bindUntilEvent<Long>(ActivityEvent.DESTROY))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                countdown -= 1
                val receiver: TextView = this.findViewById(R.id.vQueryVerificationCode)
                if (countdown < 1) {
                    receiver.isEnabled = true
                    receiver.text = "获取验证码"
                    receiver.setTextColor(0xFFFFD100.toInt())
                } else {
                    receiver.isEnabled = false
                    receiver.text = "$countdown"
                    receiver.setTextColor(0xFFAAAAAA.toInt())
                }
            }

    }

    private var switchAnimator: ValueAnimator? = null
    /**
     * Builds a new animator on each call. The switch button stays disabled from start to end, so
     * two switches cannot overlap.
     */
    private fun switchLoginType() {
        switchAnimator = ValueAnimator.ofFloat(0f, 1f)
        switchAnimator?.let {
            it.duration = 300
            it.addUpdateListener {
                // percent runs from 0 to 1. With screenWidth 1080 at 0.5, the incoming panel sits
                // at 540 px with alpha 0.55, and the outgoing one at -540 px with alpha 0.55. The
                // incoming alpha starts at 0.1, and the outgoing one ends at 0.1.
                val percent = it.animatedValue as Float
                if (currentLoginType == loginTypePassword) {
                    findViewById<LinearLayout>(R.id.vLoginByCode).translationX = (Candy.screenWidth * (1 - percent))
                    findViewById<LinearLayout>(R.id.vLoginByCode).alpha = (0.9 * percent + 0.1).toFloat()
                    findViewById<LinearLayout>(R.id.vLoginByPassword).translationX = (Candy.screenWidth * -percent)
                    findViewById<LinearLayout>(R.id.vLoginByPassword).alpha = (1 - 0.9 * percent).toFloat()
                } else {
                    findViewById<LinearLayout>(R.id.vLoginByPassword).translationX = (Candy.screenWidth * (1 - percent))
                    findViewById<LinearLayout>(R.id.vLoginByPassword).alpha = (0.9 * percent + 0.1).toFloat()
                    findViewById<LinearLayout>(R.id.vLoginByCode).translationX = (Candy.screenWidth * -percent)
                    findViewById<LinearLayout>(R.id.vLoginByCode).alpha = (1 - 0.9 * percent).toFloat()
                }
            }
            it.addListener(object : AnimatorListenerAdapter() {
                // The incoming panel is placed one screen width to the right and made visible
                // before the first frame. The switch label changes to name the mode the user can
                // switch back to.
                override fun onAnimationStart(animation: Animator?) {
                    super.onAnimationStart(animation)
                    if (currentLoginType == loginTypePassword) {
                        findViewById<LinearLayout>(R.id.vLoginByCode).translationX = Candy.screenWidth
                        findViewById<LinearLayout>(R.id.vLoginByCode).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.vSwitchLoginType).text = "账号密码登录"
                    } else if (currentLoginType == loginTypeCode) {
                        findViewById<LinearLayout>(R.id.vLoginByPassword).translationX = Candy.screenWidth
                        findViewById<LinearLayout>(R.id.vLoginByPassword).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.vSwitchLoginType).text = "短信验证码登录"
                    }
                    findViewById<TextView>(R.id.vSwitchLoginType).isEnabled = false
                    // 去焦点
                    findViewById<EditText>(R.id.vPhoneNumber).clearFocus()
                    // Clearing focus on every field fires their focus listeners, which grey the
                    // underlines and hide the clear buttons. Focus is then parked on the submit
                    // button.
                    findViewById<EditText>(R.id.vPassword).clearFocus()
                    findViewById<EditText>(R.id.vPhoneNumber2).clearFocus()
                    findViewById<EditText>(R.id.vVerificationCode).clearFocus()
                    findViewById<TextView>(R.id.vSubmit).requestFocus()
                }
                override fun onAnimationEnd(animation: Animator?) {
                    super.onAnimationEnd(animation)
                    // The type flips only when the animation ends. The panel that just left is
                    // then hidden, and switching is enabled again.
                    currentLoginType = if (currentLoginType == loginTypePassword) loginTypeCode else loginTypePassword
                    if (currentLoginType == loginTypePassword) {
                        findViewById<LinearLayout>(R.id.vLoginByCode).visibility = View.GONE
                    } else if (currentLoginType == loginTypeCode) {
                        findViewById<LinearLayout>(R.id.vLoginByPassword).visibility = View.GONE
                    }
                    findViewById<TextView>(R.id.vSwitchLoginType).isEnabled = true
                }
            })
            it.start()
        }
    }

    /**
     * Receives the login outcome from both submit paths; only the code path passes the error
     * along.
     */
    internal fun analyticsLoginEvent(success:Boolean, e: Throwable? = null) {
    }

}
