/*
 * Runs the login screen, which offers three ways in: phone number with password, phone number with
 * an SMS code, and WeChat. The submit button checks the fields of whichever panel is showing, then
 * `requestLogin` hands the values to `GuideController.login` with an observer; on success it logs
 * analytics and opens `MainActivity`. Requesting an SMS code starts a countdown on the request
 * button, run by `intervalCountdown` and guarded by `countdownToken`; `finish` saves the countdown
 * to preferences and `onCreate` restores it. WeChat login returns through a bus event, which
 * `handleBusEventImpl` turns into a user-info fetch and then `requestLoginWx`. `switchLoginType`
 * animates between the password and SMS panels.
 */
package com.android.travelorange.business.account

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.net.Uri
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.LinearLayout

import cn.jiguang.analytics.android.api.JAnalyticsInterface
import cn.jiguang.analytics.android.api.LoginEvent

import com.android.travelorange.App
import com.android.travelorange.BaseActivity
import com.android.travelorange.Bus
import com.android.travelorange.BusEvent
import com.android.travelorange.Candy
import com.android.travelorange.RequestCode
import com.android.travelorange.analyticsOnEvent
import com.android.travelorange.asyncInterval
import com.android.travelorange.logd
import com.android.travelorange.postEvent
import com.android.travelorange.secondsDayTimeInfo
import com.android.travelorange.spReadBoolean
import com.android.travelorange.spReadInt
import com.android.travelorange.spReadLong
import com.android.travelorange.spReadString
import com.android.travelorange.spWrite
import com.android.travelorange.startActivity
import com.android.travelorange.startActivityForResult
import com.android.travelorange.toast
import com.android.travelorange.toast2
import com.android.travelorange.api.ParseErrorException
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SDKException
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.UnexpectedCodeException
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.EmptyEntity
import com.android.travelorange.api.resp.GuideInfo
import com.android.travelorange.business.home.MainActivity
import com.android.travelorange.utils.WXOAuth2Resp
import com.android.travelorange.utils.WXUserInfo
import com.android.travelorange.utils.WxHelper
import com.android.travelorange.view.AlertDialog
import com.android.travelorange.view.AlertDialog2
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.garbelor.guide.question.R
import com.tencent.bugly.crashreport.CrashReport
import com.tencent.mm.opensdk.modelmsg.SendAuth
import kotlinx.android.synthetic.main.login_activity.*

class LoginActivity : BaseActivity() {

    // These values are sent to the server as `loginType.toString()`, so "2" means SMS login and
    // "1" means password login. `analyticsLoginEvent` also branches on them.
    private val loginTypeCode = 2
    private val loginTypePassword = 1

    // Counts taps on the logo for the hidden toggle; it goes back to 0 each time the toggle fires.
    private var dev = 0
    // 国家区域码 = 86
    private val areaCodeChina = "86"
    // 当前区域码
    private var areaCode = areaCodeChina
    // 号码区域码 = 中国
    private var areaName = "中国"
    // 计时周期
    internal val intervalCountdown = 60
    // 倒计时间
    internal var countdown = intervalCountdown
    // 当前计时标识
    private var countdownToken = 0
    // 密码隐藏
    private var passwordSecret = true
    // 当前登录方式
    private var currentLoginType = loginTypePassword
    // Kept in a field so that `onDestroy` can cancel an animation that is still running.
    private var switchAnimator: ValueAnimator? = null
    // Created in `onCreate`; only `requestLogin` and `requestLoginWx` use it, and both run from
    // user actions after creation.
    private lateinit var guideController: GuideController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.login_activity)

        guideController = GuideController(this)

        // 选择手机号区域
        findViewById<LinearLayout>(R.id.layPhoneAreaCode).setOnClickListener {
            // The chosen area comes back in `onActivityResult`, which replaces `areaCode` and
            // `areaName` and refreshes the label.
            startActivityForResult(PhoneAreaCodeActivity::class.java, RequestCode.PHONE_AREA)
        }

        // LOGO动态图片
        Glide.with(this)
                .load(R.mipmap.login_logo_gif)
                .apply(RequestOptions()
                        .placeholder(R.mipmap.login_logo_gif)
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE))
                .into(vLogo)

        // 彩蛋
        vLogo.setOnClickListener {
            // The seventh tap makes `dev` reach 7, which passes `dev > 6` and flips the stored
            // dev-mode flag. So it takes seven more taps to flip it back.
            dev++
            if (dev > 6) {
                val devMode = spReadBoolean("app", "devMode", false)
                spWrite("app", "devMode", !devMode)
                // The toast ends in "!" when dev mode has just been switched on and "~" when it
                // has been switched off.
                toast("干哈呢${if (!devMode) "!" else "~"}")
                dev = 0
            }
        }

        // Before any area is chosen, this shows "中国(+86)".
        vPhoneAreaCode.text = "$areaName(+$areaCode)"
        // 读取上一次成功登录的手机号
        val lastTelephone = spReadString("account", "last_login_telephone")
        // The same stored number fills the phone field in both the SMS panel and the password
        // panel.
        vPhoneNumber.setText(lastTelephone)
        vPhoneNumber2.setText(lastTelephone)

        vPhoneNumber.setOnClickListener {
            // A tap highlights the underline. The focus listener below sets it back to grey and
            // hides the clear button when focus is lost.
            vPhoneNumberLine.setBackgroundColor(0xFFFFD100.toInt())
            vPhoneNumberClear.visibility = View.VISIBLE
        }

        vPhoneNumber.setOnFocusChangeListener { _, hasFocus ->
            vPhoneNumberLine.setBackgroundColor(if (hasFocus) 0xFFFFD100.toInt() else 0xFFE5E5E5.toInt())
            vPhoneNumberClear.visibility = if (hasFocus) View.VISIBLE else View.GONE
        }

        vPhoneNumberClear.setOnClickListener {
            vPhoneNumber.text.clear()
        }

        vVerificationCode.setOnClickListener {
            vVerificationCodeLine.setBackgroundColor(0xFFFFD100.toInt())
        }

        vVerificationCode.setOnFocusChangeListener { _, hasFocus ->
            vVerificationCodeLine.setBackgroundColor(if (hasFocus) 0xFFFFD100.toInt() else 0xFFE5E5E5.toInt())
        }

        vQueryVerificationCode.setOnClickListener {
            val phoneNumber = vPhoneNumber.text.toString()
            if (phoneNumber.isEmpty()) {
                toast("请输入手机号码")
                return@setOnClickListener
            }

            // The auth key is "0" followed by the MD5 of the phone number joined to a fixed
            // suffix. It is sent with the current area code and the number.
            val md5 = Candy.md5(phoneNumber + "YOUR_SALT")
            val authKey = "0$md5"
            requester(this)
                    .queryVerificationCode(authKey, areaCode, phoneNumber, 2, 2)
                    .requestSchedulers()
                    .attach(this)
                    .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                        override fun onSuccess(o: EmptyEntity) {
                            // The countdown is reset to the full period first, because an earlier
                            // run may have left it partly used.
                            countdown = intervalCountdown
                            intervalCountdown()
                        }
                    }.ui(ReqUi()
                            .sneaker(this, "正在向 $phoneNumber 发送验证码短信", "验证码已发送至 $phoneNumber")))
        }

        vPhoneNumber2.setOnClickListener {
            vPhoneNumberLine2.setBackgroundColor(0xFFFFD100.toInt())
            vPhoneNumberClear2.visibility = View.VISIBLE
        }

        vPhoneNumber2.setOnFocusChangeListener { _, hasFocus ->
            vPhoneNumberLine2.setBackgroundColor(if (hasFocus) 0xFFFFD100.toInt() else 0xFFE5E5E5.toInt())
            vPhoneNumberClear2.visibility = if (hasFocus) View.VISIBLE else View.GONE
        }

        vPhoneNumberClear2.setOnClickListener {
            vPhoneNumber2.text.clear()
        }

        vPassword.setOnClickListener {
            vPasswordLine.setBackgroundColor(0xFFFFD100.toInt())
        }

        vPassword.setOnFocusChangeListener { _, hasFocus ->
            vPasswordLine.setBackgroundColor(if (hasFocus) 0xFFFFD100.toInt() else 0xFFE5E5E5.toInt())
        }

        vPasswordSecret.setOnClickListener {
            passwordSecret = !passwordSecret

            // The icon and the transformation method follow the same flag, so the eye icon always
            // matches whether the text is masked.
            vPasswordSecret.setImageResource(if (passwordSecret) R.mipmap.login_password_hide else R.mipmap.login_password_show)
            vPassword.transformationMethod = if (passwordSecret) PasswordTransformationMethod.getInstance() else HideReturnsTransformationMethod.getInstance()
            // Puts the cursor back at the end of the text after the display mode changes.
            vPassword.setSelection(vPassword.text.length)
        }

        // The password tab starts out bold, to match `currentLoginType`, which starts as password.
        vModePwd.paint.isFakeBoldText = true

        // 密码登录
        vModePwd.setOnClickListener {
            currentLoginType = loginTypePassword
            // `switchLoginType` returns at once if the target panel is already visible, so tapping
            // the current tab again does nothing.
            switchLoginType()
        }

        // 短信登录
        vModeSms.setOnClickListener {
            currentLoginType = loginTypeCode
            switchLoginType()
        }

        // 注册
        vRegister.setOnClickListener {
            startActivity(RegisterActivity::class.java)
        }

        // 忘记密码
        vForgot.setOnClickListener {
            startActivity(PwdResetActivity::class.java)
        }

        // 微信登录
        vWechat.setOnClickListener {
            // The result arrives later as a `Bus.WX_LOGIN_CALLBACK` event, which
            // `handleBusEventImpl` handles.
            WxHelper.login()
        }

        vCannotGetSms.setOnClickListener {
            AlertDialog2.Builder(this)
                    .setTitle("小桔提醒")
                    .setMessage("短信通道有时会有延迟，如收不到验证码，你可拨打客服电话：000-12345678。")
                    .setPositiveButton("立即拨打") { dialog, _ ->
                        dialog.dismiss()
                        val telephoneNumber = "000-12345678"
                        val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$telephoneNumber"))
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        // `ACTION_DIAL` only opens the dialer with the number filled in; the user
                        // still has to place the call.
                        startActivity(intent)
                    }
                    .create()
                    .show()
        }

        // 提交登录
        vSubmit.setOnClickListener {
            // Each panel has its own phone field. Password login reads `vPhoneNumber2`, while SMS
            // login reads `vPhoneNumber`.
            if (currentLoginType == loginTypePassword) {
                val phoneNumber = vPhoneNumber2.text.toString()
                val password = vPassword.text.toString()
                if (phoneNumber.isEmpty()) {
                    toast("请输入手机号码")
                    return@setOnClickListener
                }

                if (password.isEmpty()) {
                    toast("请输入密码")
                    return@setOnClickListener
                }

                analyticsOnEvent("login_click_id")
                requestLogin(phoneNumber, currentLoginType, password, "")

            } else if (currentLoginType == loginTypeCode) {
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

                // `&&` binds tighter than `||`, so this reads as (China area and fewer than 11
                // digits) or (code shorter than 4). For example, area 86 with "1380013800" (10
                // digits) is rejected. A non-China number of 8 digits with code "1234" passes. A
                // code of "123" is rejected for every area.
                if (areaCode == areaCodeChina && phoneNumber.length < 11 || verificationCode.length < 4) {
                    toast("手机号或验证码错误")
                    return@setOnClickListener
                }

                analyticsOnEvent("login_click_id")
                requestLogin(phoneNumber, currentLoginType, "", verificationCode)
            }
        }

        // 读取验证码倒计时
        val lastCountdownTimeStamp = spReadLong("fun", "login_queryVerificationCode_timestamp")
        val lastCountdown = spReadInt("fun", "login_queryVerificationCode_countdown")
        // Resumes a countdown cut short by `finish`. Example: 45 s were saved, and the screen
        // reopens 20 s later. Since 20000 < 45000, the countdown becomes 45 - 20 = 25 and the
        // timer restarts. If 50 s had passed instead, 50000 ≥ 45000 and the button stays enabled.
        if (System.currentTimeMillis() - lastCountdownTimeStamp < lastCountdown * 1000) {
            // 上次没计时完，继续
            countdown = lastCountdown - ((System.currentTimeMillis() - lastCountdownTimeStamp) / 1000).toInt()
            intervalCountdown()
        }

        // 其它客户端登陆被踢
        val rongKick = intent.getStringExtra("rongKick")
        // The extra holds a timestamp in milliseconds as a string. A null or empty value gives 0,
        // and then no dialog is shown.
        val rongKickTimestamp = if (rongKick.isNullOrEmpty()) 0L else rongKick!!.toLong()
        if (rongKickTimestamp != 0L) {
            AlertDialog.Builder(this)
                    .setMessage("你的桔子账号于${(rongKickTimestamp / 1000).secondsDayTimeInfo("message")}在其它移动设备上登录。如果这不是你的操作，你的密码已经泄露。建议修改密码后重新登录，联系客服了解详情。")
                    .setCancelable(false)
                    .setPositiveButton("确定") { dialog, _ ->
                        dialog.dismiss()
                        // Confirming the dialog stores 0 under the kicked-offline key.
                        spWrite("account", "RongIMClient_KICKED_OFFLINE_BY_OTHER_CLIENT", 0L)
                    }
                    .create()
                    .show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RequestCode.PHONE_AREA && resultCode == Activity.RESULT_OK) {
            // On `RESULT_OK`, both extras must be present; the `!!` throws if either is missing.
            areaCode = data!!.getStringExtra("phoneAreaCode")!!
            areaName = data.getStringExtra("phoneAreaName")!!
            vPhoneAreaCode.text = "$areaName(+$areaCode)"
        }
    }

    override fun finish() {
        setCustomActivityOpenAnimation(true)
        super.finish()
        // Called after `super.finish()`, so the closing screen slides out to the bottom while the
        // screen under it keeps its place.
        overridePendingTransition(R.anim.keep_origin, R.anim.slide_out_bottom)

        // A disabled request button means a countdown is running. The time and the remaining
        // seconds are saved so that `onCreate` can resume from them.
        if (!vQueryVerificationCode.isEnabled) {
            spWrite("fun", "login_queryVerificationCode_timestamp", System.currentTimeMillis())
            spWrite("fun", "login_queryVerificationCode_countdown", countdown)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        switchAnimator?.cancel()
        // Raising the token makes any interval still running fail its token check, so it stops
        // touching views after destroy.
        countdownToken++
    }

    // 启动短信验证码计时
    internal fun intervalCountdown() {
        vQueryVerificationCode.isEnabled = false
        vQueryVerificationCode.text = "$countdown"
        vQueryVerificationCode.setTextColor(0xFFE5E5E5.toInt())
        // Each call takes a new token, which makes earlier intervals stale. Example: a second call
        // during a run sets the token to 2, and the old interval holding 1 returns on every tick.
        // Without this, both would decrement `countdown`.
        val token = ++countdownToken
        // Each tick lowers `countdown` by one. The restore logic in `onCreate` treats one tick as
        // one second.
        asyncInterval(1L, 1L) {
            if (token != countdownToken) return@asyncInterval
            // From 60, the first tick shows 59. When the value drops below 1, the button turns
            // back into "获取验证码" and is enabled.
            countdown--
            if (countdown < 1) {
                vQueryVerificationCode.isEnabled = true
                vQueryVerificationCode.text = "获取验证码"
                vQueryVerificationCode.setTextColor(0xFFFFD100.toInt())
            } else {
                vQueryVerificationCode.isEnabled = false
                vQueryVerificationCode.text = "$countdown"
                vQueryVerificationCode.setTextColor(0xFFE5E5E5.toInt())
            }
        }
    }

    // 登录方式切换（密码登录/短信登录）
    private fun switchLoginType() {
        // Skips the animation when the target panel is already visible.
        if (currentLoginType == loginTypePassword && vLoginByPassword.visibility == View.VISIBLE
                || currentLoginType == loginTypeCode && vLoginByCode.visibility == View.VISIBLE) {
            return
        }

        switchAnimator = ValueAnimator.ofFloat(0f, 1f)
        switchAnimator?.apply {
            duration = 200
            addUpdateListener {
                // The value runs from 0 to 1 over 200 ms and drives both panels at once.
                val percent = it.animatedValue as Float
                if (currentLoginType == loginTypePassword) {
                    // Switching to password at percent 0.5: the code panel sits half a screen to
                    // the right with alpha 1 - 0.45 = 0.55. The password panel sits half a screen
                    // to the left with alpha 0.45 + 0.1 = 0.55. At the end, the code panel is one
                    // screen right at alpha 0.1, and the password panel is at 0 with alpha 1.
                    vLoginByCode.translationX = (Candy.screenWidth * percent)
                    vLoginByCode.alpha = (1 - percent * 0.9).toFloat()
                    vLoginByPassword.translationX = (Candy.screenWidth * -(1 - percent))
                    vLoginByPassword.alpha = ((percent * 0.9) + 0.1).toFloat()
                } else if (currentLoginType == loginTypeCode) {
                    // This is the mirror of the branch above: the password panel slides out to the
                    // left and the code panel comes in from the right.
                    vLoginByPassword.translationX = Candy.screenWidth * -percent
                    vLoginByPassword.alpha = (1 - percent * 0.9).toFloat()
                    vLoginByCode.translationX = Candy.screenWidth * (1 - percent)
                    vLoginByCode.alpha = ((percent * 0.9) + 0.1).toFloat()
                }
            }

            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animation: Animator?) {
                    super.onAnimationStart(animation)
                    if (currentLoginType == loginTypePassword) {
                        // The incoming panel is placed off-screen before it becomes visible, so it
                        // cannot flash at its resting position. For the password panel, the first
                        // update then moves it to the left side.
                        vLoginByPassword.translationX = Candy.screenWidth.toFloat()
                        vLoginByPassword.visibility = View.VISIBLE

                        vModeSms.paint.isFakeBoldText = false
                        vModeSms.setTextColor(0xFFFF999999.toInt())
                        vModeSmsIndicator.visibility = View.INVISIBLE

                        vModePwd.paint.isFakeBoldText = true
                        vModePwd.setTextColor(0xFF1F1F1F.toInt())
                        vModePwdIndicator.visibility = View.VISIBLE
                    } else if (currentLoginType == loginTypeCode) {
                        vLoginByCode.translationX = Candy.screenWidth.toFloat()
                        vLoginByCode.visibility = View.VISIBLE

                        vModeSms.paint.isFakeBoldText = true
                        vModeSms.setTextColor(0xFF1F1F1F.toInt())
                        vModeSmsIndicator.visibility = View.VISIBLE

                        vModePwd.paint.isFakeBoldText = false
                        vModePwd.setTextColor(0xFFFF999999.toInt())
                        vModePwdIndicator.visibility = View.INVISIBLE
                    }

                    // Both tabs are disabled while the animation runs, so `currentLoginType`
                    // cannot change partway through. `onAnimationEnd` enables them again.
                    arrayOf(vModePwd, vModeSms).forEach {
                        it.isEnabled = false
                    }

                    // Clearing focus fires the focus listeners, which turn the underlines grey and
                    // hide the clear buttons. Focus then moves to the submit button.
                    vPhoneNumber.clearFocus()
                    vPassword.clearFocus()
                    vPhoneNumber2.clearFocus()
                    vVerificationCode.clearFocus()
                    vSubmit.requestFocus()
                }

                override fun onAnimationEnd(animation: Animator?) {
                    super.onAnimationEnd(animation)
                    if (currentLoginType == loginTypePassword) {
                        // The outgoing panel is set to `GONE` only at the end, so it stays visible
                        // while it slides out.
                        vLoginByCode.visibility = View.GONE
                    } else if (currentLoginType == loginTypeCode) {
                        vLoginByPassword.visibility = View.GONE
                    }
                    arrayOf(vModePwd, vModeSms).forEach {
                        it.isEnabled = true
                    }
                }
            })
            start()
        }
    }

    // Reads `currentLoginType` when the callback runs, not the type sent with the request. If the
    // user switches tabs while a login is in flight, the event records the new tab.
    private fun analyticsLoginEvent(success: Boolean, e: Throwable? = null) {
        if (currentLoginType == loginTypePassword) {
            val lEvent = LoginEvent("password", success)
            lEvent.addKeyValue("client", "android").addKeyValue("userType", "导游")
            if (e != null) {
                parseError(lEvent, e)
            }
            JAnalyticsInterface.onEvent(App.get(), lEvent)
        } else if (currentLoginType == loginTypeCode) {
            val lEvent = LoginEvent("sms", success)
            lEvent.addKeyValue("client", "android").addKeyValue("userType", "导游")
            if (e != null) {
                parseError(lEvent, e)
            }
            JAnalyticsInterface.onEvent(App.get(), lEvent)
        }
    }

    // Tags the event with the class of the exception and its message. The checks run in order, and
    // the first match wins.
    private fun parseError(event: LoginEvent, e: Throwable) {
        if (e is UnexpectedCodeException)
            event.addKeyValue("err", "UnexpectedCode [${e.message}]")
        else if (e is ParseErrorException)
            event.addKeyValue("err", "ParseError [${e.message}]")
        else if (e is SDKException)
            event.addKeyValue("err", "SDK [${e.message}]")
        else
            event.addKeyValue("err", "Exception [${e.message}]")
    }

    override fun handleBusEventImpl(event: BusEvent) {
        super.handleBusEventImpl(event)
        // Only WeChat login callbacks are handled here. The event object is expected to be the
        // SDK's `SendAuth.Resp`, which carries the authorization code.
        if (event.act == Bus.WX_LOGIN_CALLBACK) {
            val authResp = event.obj as SendAuth.Resp
            val code = authResp.code
            requestQueryWxUserInfo(code)
        }
    }

    private fun requestQueryWxUserInfo(code: String) {
        // Two requests are chained: the code is exchanged for an OAuth2 response, which then
        // fetches the user profile. A failure in either step ends in the single error toast.
        WxHelper.rxQuestQueryWxOAuth2(code)
                .flatMap { authResp: WXOAuth2Resp ->
                    WxHelper.rxQuestQueryWXUserInfo(authResp)
                }
                .requestSchedulers()
                .attach(this)
                .subscribe({ mWXUserInfo: WXUserInfo ->
                    requestLoginWx(mWXUserInfo)
                }) { _: Throwable ->
                    toast2("微信用户资料获取失败")
                }
    }

    private fun requestLoginWx(mWXUserInfo: WXUserInfo) {
        val callback = object : SimpleObserver<GuideInfo, GuideInfo>() {
            // Unlike `requestLogin`, success here posts `Bus.FINISH` with this class's simple name
            // before opening `MainActivity`.
            override fun onSuccess(o: GuideInfo) {
                val lEvent = LoginEvent("wechat", true)
                lEvent.addKeyValue("client", "android").addKeyValue("userType", "导游")
                JAnalyticsInterface.onEvent(App.get(), lEvent)

                CrashReport.putUserData(App.get(), "openId", mWXUserInfo.openid)

                // 结束登录页
                postEvent(Bus.FINISH, LoginActivity::class.java.simpleName)
                this@LoginActivity.startActivity(MainActivity::class.java)
            }

            // This does not call `super.onError`. Only `UnexpectedCodeException` is handled here,
            // and its message is parsed as a number. A message that is not a number throws, and
            // the surrounding catch swallows it.
            override fun onError(e: Throwable) {
                try {
                    if (e is UnexpectedCodeException) {
                        val errCode = e.message?.toInt()
                        logd("requestLoginWx onError $errCode")
                        if (errCode == 123) {
                            // 未绑定电话号
                            AlertDialog2.Builder(this@LoginActivity)
                                    .setTitle("小桔提醒")
                                    .setMessage("检测到你的微信还未绑定电话号。为了保证你的账户安全，请先绑定电话号。绑定成功后，下次可直接使用微信登录~")
                                    .setPositiveButton("立即绑定") { dialog, _ ->
                                        dialog.dismiss()
                                        // The WeChat openid and nickname go to the binding screen,
                                        // so it can link them to a phone number.
                                        this@LoginActivity.startActivity(PhoneBindActivity::class.java,
                                                mapOf("wechatId" to mWXUserInfo.openid,
                                                        "nickname" to mWXUserInfo.nickname))
                                    }
                                    .create()
                                    .show()
                        } else {
                            // The message depends on whether a network is available.
                            toast2(if (Candy.hasNetwork())
                                        "请求遇到了问题，请稍后再试" else "暂无网络环境")
                        }
                    }
                } catch (ignored: Exception) {
                }
            }
        }.ui(ReqUi().disable(vSubmit))

        // Passes the openid and nickname along with the constant 2, and attaches the observer
        // above, which disables `vSubmit` while the request runs.
        guideController.loginWx(mWXUserInfo.openid, mWXUserInfo.nickname, 2, callback)
    }

    private fun requestLogin(phoneNumber: String, loginType: Int, password: String, smsCode: String) {
        val callback = object : SimpleObserver<GuideInfo, GuideInfo>() {
            override fun onSuccess(o: GuideInfo) {
                analyticsLoginEvent(true)
                // The phone number is attached to crash reports only after a successful login.
                CrashReport.putUserData(App.get(), "userTel", phoneNumber)
                this@LoginActivity.startActivity(MainActivity::class.java, emptyMap(), true)
            }

            override fun onError(e: Throwable) {
                super.onError(e)
                // Logs a failed login with an "err" tag that `parseError` builds from the
                // exception.
                analyticsLoginEvent(false, e)
            }
        }.ui(ReqUi()
                .loadingDialog(this, "正在登录中", false)
                .disable(vSubmit))

        // `loginType` goes out as "1" or "2". Exactly one of `password` and `smsCode` is
        // non-empty, depending on which panel submitted.
        guideController.login(phoneNumber, loginType.toString(), password, smsCode, 1, 2, callback)
    }
}
