/*
 * Runs a phone-number registration screen. The user picks an area code in a separate screen,
 * requests an SMS verification code, enters a password that must pass assertPassword, and submits
 * the form to GuideController.register. Requesting a code starts a one-second countdown on the
 * request button, which stays disabled until the count reaches zero. countdown is shared by the
 * request handler, intervalCountdown, finish and onCreate: finish saves the remaining count with a
 * timestamp while the button is disabled, and the next onCreate resumes from what is left.
 */
package com.android.travelorange.business.account

import android.annotation.SuppressLint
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
import com.android.travelorange.Bus
import com.android.travelorange.Candy
import com.garbelor.guide.question.R
import com.android.travelorange.RequestCode
import com.android.travelorange.Linker
import com.android.travelorange.analyticsOnEvent
import com.android.travelorange.asyncTask
import com.android.travelorange.business.WebActivity
import com.android.travelorange.business.guide.GuideInfoEditActivity
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SDKException
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.EmptyEntity
import com.android.travelorange.api.resp.GuideInfo
import com.android.travelorange.postEvent
import com.android.travelorange.spReadInt
import com.android.travelorange.spReadLong
import com.android.travelorange.spWrite
import com.android.travelorange.startActivity
import com.android.travelorange.startActivityForResult
import com.trello.rxlifecycle2.android.ActivityEvent
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

class RegisterActivity : BaseActivity() {

  /**
   * Area code and name shown in the selector and sent with both requests; onActivityResult
   * replaces them when the user picks another area.
   */
  internal var areaCode = "86"
  private var areaName = "中国"
  /**
   * True while the password field masks its text; the eye icon flips it and swaps the
   * transformation method to match.
   */
  private var passwordSecret = true

  /**
   * Seconds between verification-code requests; countdown holds the seconds still left, and
   * intervalCountdown decrements it once per tick.
   */
  val intervalCountdown = 60
  var countdown = intervalCountdown
  /**
   * Handle of the running tick stream. It is disposed before a new one starts, so two streams
   * never decrement countdown together.
   */
  private var countdownDisposable: Disposable? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    setContentView(R.layout.register_activity)

    findViewById<TextView>(R.id.vTitle).apply {
      paint.isFakeBoldText = true
    }

    findViewById<LinearLayout>(R.id.layPhoneAreaCode).setOnClickListener {
      startActivityForResult(PhoneAreaCodeActivity::class.java, RequestCode.PHONE_AREA)
    }

    findViewById<TextView>(R.id.tPhoneAreaCode).apply {
      text = "$areaName(+$areaCode)"
    }

    // While the phone field has focus, its underline takes the active colour and the clear icon
    // shows; without focus the line turns grey and the icon is removed. A click also applies the
    // focused look.
    findViewById<EditText>(R.id.vPhoneNumber).apply {
      setOnClickListener {
        this@RegisterActivity.findViewById<View>(R.id.vPhoneNumberLine).setBackgroundColor(0xFFFFD100.toInt())

        this@RegisterActivity.findViewById<ImageView>(R.id.vPhoneNumberClear).visibility = View.VISIBLE
      }

      onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
        this@RegisterActivity.findViewById<View>(R.id.vPhoneNumberLine)
            .setBackgroundColor(if (hasFocus) 0xFFFFD100.toInt() else 0xFFAAAAAA.toInt())

        this@RegisterActivity.findViewById<ImageView>(R.id.vPhoneNumberClear).visibility =
            if (hasFocus) View.VISIBLE else View.GONE
      }
    }

    findViewById<ImageView>(R.id.vPhoneNumberClear)
        .setOnClickListener { findViewById<EditText>(R.id.vPhoneNumber).text.clear() }

    findViewById<EditText>(R.id.vVerificationCode).apply {
      setOnClickListener {
        this@RegisterActivity.findViewById<View>(R.id.vVerificationCodeLine).setBackgroundColor(0xFFFFD100.toInt())
      }

      onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
        this@RegisterActivity.findViewById<View>(R.id.vVerificationCodeLine)
            .setBackgroundColor(if (hasFocus) 0xFFFFD100.toInt() else 0xFFAAAAAA.toInt())
      }
    }

    // An empty number is rejected locally. Otherwise the request carries the selected area code.
    // Only on success is countdown reset to the full interval and started, so a failed request
    // leaves the button usable.
    findViewById<TextView>(R.id.vQueryVerificationCode).setOnClickListener {
      val phoneNumber = findViewById<EditText>(R.id.vPhoneNumber).text.toString()
      if (phoneNumber.isEmpty()) {
        Candy.sneakerError(this, "请输入手机号码")
      } else {
        requester()
            .queryVerificationCode(
                "0" + Candy.md5(phoneNumber + "YOUR_SALT"),
                areaCode,
                phoneNumber,
                1,
                2)
            .requestSchedulers()
            .attach(this)
            .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                  override fun onSuccess(o: EmptyEntity) {
                    countdown = intervalCountdown
                    intervalCountdown()
                  }

                }.ui(ReqUi().sneaker(this, "正在向 $phoneNumber 发送验证码短信", "验证码已发送至 $phoneNumber")))
      }
    }

    findViewById<EditText>(R.id.vPassword).apply {
      setOnClickListener { this@RegisterActivity.findViewById<View>(R.id.vPasswordLine).setBackgroundColor(0xFFFFD100.toInt()) }
      onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
        this@RegisterActivity.findViewById<View>(R.id.vPasswordLine)
            .setBackgroundColor(if (hasFocus) 0xFFFFD100.toInt() else 0xFFAAAAAA.toInt())
      }
    }

    findViewById<ImageView>(R.id.vPasswordSecret).setOnClickListener {
      passwordSecret = !passwordSecret

      findViewById<ImageView>(R.id.vPasswordSecret)
          .setImageResource(if (passwordSecret) R.mipmap.login_password_hide else R.mipmap.login_password_show)

      findViewById<EditText>(R.id.vPassword).transformationMethod = if (passwordSecret)
        PasswordTransformationMethod.getInstance() else HideReturnsTransformationMethod.getInstance()
      // Setting a new transformation method moves the cursor, so it is put back at the end of the
      // text.
      findViewById<EditText>(R.id.vPassword).setSelection(findViewById<EditText>(R.id.vPassword).text.length)
    }

    findViewById<TextView>(R.id.vSubmit).setOnClickListener {
      val phoneNumber = findViewById<EditText>(R.id.vPhoneNumber).text.toString()
      val verificationCode = findViewById<EditText>(R.id.vVerificationCode).text.toString()
      val password = findViewById<EditText>(R.id.vPassword).text.toString()
      val inviteCode = findViewById<EditText>(R.id.vInviteCode).text.toString()
      // Checks run in this order and stop at the first failure: phone number, then verification
      // code, then password strength. The invite code is sent even when empty.
      if (phoneNumber.isEmpty()) {
        Candy.sneakerError(this, "请输入手机号码")
      } else if (verificationCode.isEmpty()) {
        Candy.sneakerError(this, "请输入验证码")
      } else if (!assertPassword(password)) {
        Candy.sneakerError(this, "密码最少8位且需包含大小写字母、数字、符号中的三种")
      } else {
        analyticsOnEvent("register_click_id")

        GuideController(this)
            .register(phoneNumber, password, verificationCode, inviteCode, 1, 2,
                areaCode,
                object : SimpleObserver<GuideInfo, GuideInfo>() {
                  override fun onSuccess(o: GuideInfo) {

                    // The register event is posted before the login screen is told to finish and
                    // the guide profile editor is opened.
                    postEvent(Bus.REGISTER)

                    analyticsRegisterEvent(true)
                    postEvent(Bus.FINISH, LoginActivity::class.java.simpleName)
                    startActivity(GuideInfoEditActivity::class.java, emptyMap(), true)
                  }

                  override fun onError(e: Throwable) {
                    super.onError(e)
                    analyticsRegisterEvent(false)
                    // Only an SDKException closes this screen, one second later; other errors
                    // leave the form open for another attempt.
                    if (e is SDKException) {
                      asyncTask(Runnable { finish() }, 1000L)
                    }
                  }

                }
                    .ui(ReqUi().sneaker(this, "正在注册中", "注册完成")
                    .disable(findViewById<TextView>(R.id.vSubmit))))
      }
    }

    findViewById<TextView>(R.id.vRule).setOnClickListener {
      startActivity(WebActivity::class.java, mapOf("title" to "用户协议",
          "url" to Linker.ruleUser, "share" to false.toString()))
    }

    // Resumes a countdown saved by finish. For example, a saved count of 45 with a timestamp 10.4
    // s old gives 10400 < 45000, so countdown becomes 45 - 10 = 35 and ticking restarts. Once the
    // saved seconds have fully elapsed, the button stays enabled.
    val lastCountdownTimeStamp = spReadLong("fun", "register_queryVerificationCode_timestamp")
    val lastCountdown = spReadInt("fun", "register_queryVerificationCode_countdown")
    if (System.currentTimeMillis() - lastCountdownTimeStamp < lastCountdown * 1000) {
      countdown = lastCountdown - (((System.currentTimeMillis() - lastCountdownTimeStamp) / 1000).toInt())
      intervalCountdown()
    }
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // Both extras are required, because a missing one throws through the !! operator.
    if (requestCode == RequestCode.PHONE_AREA && resultCode == RESULT_OK) {
      areaCode = data!!.getStringExtra("phoneAreaCode")!!
      areaName = data.getStringExtra("phoneAreaName")!!
      findViewById<TextView>(R.id.tPhoneAreaCode).apply {
        text = "$areaName(+$areaCode)"
      }
    }
  }

  override fun finish() {
    super.finish()
    // The request button is disabled only while a countdown runs, so the timestamp and remaining
    // count are saved only then; onCreate reads both back.
    if (!findViewById<TextView>(R.id.vQueryVerificationCode).isEnabled) {
      spWrite("fun", "register_queryVerificationCode_timestamp", System.currentTimeMillis())
      spWrite("fun", "register_queryVerificationCode_countdown", countdown)
    }

  }

  @SuppressLint("SetTextI18n")
  internal fun intervalCountdown() {
    val queryView = findViewById<TextView>(R.id.vQueryVerificationCode)
    queryView.isEnabled = false
    queryView.text = countdown.toString() + ""
    queryView.setTextColor(0xFFAAAAAA.toInt())
    // The first tick comes one second after the start, so the count shown above stays up for a
    // full second. The subscription ends when the count reaches zero or the activity is destroyed.
    countdownDisposable?.dispose()
    // take limits the stream to countdown ticks. With countdown at 60, the button reads 59 after
    // the first tick and becomes a request button again after the 60th, when countdown reaches 0.
    countdownDisposable = Observable.interval(1, 1, TimeUnit.SECONDS)
        .take(countdown.toLong())
        .compose(bindUntilEvent(ActivityEvent.DESTROY))
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe { _ ->
          countdown--
          queryView.apply {
            if (countdown < 1) {
              isEnabled = true
              text = "获取验证码"
              setTextColor(0xFFFFD100.toInt())
            } else {
              isEnabled = false
              text = "$countdown"
              setTextColor(0xFFAAAAAA.toInt())
            }
          }
        }
  }

  internal fun analyticsRegisterEvent(success: Boolean) {

  }

  /**
   * Returns false for any password containing a space; otherwise the whole string must match the
   * pattern below.
   */
  internal fun assertPassword(pwd: String): Boolean {
    var result: Boolean
    if (pwd.contains(" ")) {
      result = false
    } else {
      // The password must be 8 to 20 characters long, and four lookaheads must each find a match.
      // These need at least one letter or digit, one lowercase letter or non-word character, one
      // uppercase letter or non-word character, and one digit or non-word character. "Abcdefg1"
      // passes, while "abcdefg1" fails because it has neither an uppercase letter nor a non-word
      // character.
      val strongReg = "^(?=.*[a-zA-Z0-9].*)(?=.*[a-z\\W].*)(?=.*[A-Z\\W].*)(?=.*[0-9\\W].*).{8,20}$"
      val p = Pattern.compile(strongReg)
      val m = p.matcher(pwd)
      result = m.matches()
    }
    return result
  }
}
