/*
 * Collects a six-digit payment password twice from an on-screen number keyboard, then sends it to
 * the server either as a reset or as a first-time set, depending on the "action" intent extra.
 * Each key press edits `current`, and `refresh` mirrors its length into six dot views. Once six
 * digits are in, a delayed task calls `requestSubmit`. The first full entry moves into
 * `inputValue`, and the second entry must match it. On success a wallet event is posted and the
 * screen finishes; on a mismatch or a failed request both entries are cleared and entry starts
 * over.
 */
package com.android.travelorange.business.profile

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.android.travelorange.BaseActivity
import com.android.travelorange.Bus
import com.android.travelorange.Candy
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.EmptyEntity
import com.android.travelorange.asyncTask
import com.android.travelorange.postEvent
import com.android.travelorange.spReadString
import com.garbelor.guide.question.R

/**
 * 支付密码设置界面
 */
class PayPasswordSetActivity : BaseActivity() {

    /**
     * SMS code from the launching intent, empty when absent; it is sent only on the
     * "changePayPassword" path.
     */
    private var smsCode = ""
    /**
     * Chooses the request in requestSubmit; a value other than the two handled ones makes a
     * confirmed entry do nothing.
     */
    private var action = ""
    /**
     * Null or empty means the first entry is being typed; otherwise it holds the first complete
     * code while the user confirms it. Later resets use "" rather than null, and TextUtils.isEmpty
     * treats both alike.
     */
    private var inputValue: String? = null
    /**
     * Digits typed so far; the keyboard handler keeps it at six or fewer.
     */
    private var current: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.pay_password_set_activity)

        smsCode = intent.getStringExtra("smsCode") ?: ""
        action = intent.getStringExtra("action")

        val lay = findViewById<NumberInputKeyboardLayout>(R.id.layNumberInputKeyboard)
        lay.setOnKeyClickListener(object : NumberInputKeyboardLayout.OnKeyClickListener {
            override fun onNumKeyDown(value: String) {
                // "del" drops the last digit, a single digit character appends, and any other key
                // value is ignored.
                if (!TextUtils.isEmpty(value)) {
                    if ("del" == value) {
                        if (!TextUtils.isEmpty(current)) {
                            current = current.substring(0, current.length - 1)
                            refresh()
                        }
                    } else if ("0123456789".contains(value) && value.length == 1) {
                        // Appending only below six digits caps the code, for example "12345"
                        // becomes "123456" and a seventh press is ignored.
                        if (current.length <= 5) {
                            current += value
                            refresh()
                        }
                        // Submitting after 800 ms lets the sixth dot appear first.
                        if (current.length >= 6) {
                            this@PayPasswordSetActivity.asyncTask(Runnable {
                                // Checked again inside the task because a "del" during the delay
                                // drops the length below six, and submission is then skipped.
                                if (current.length >= 6) {
                                    requestSubmit()
                                }
                            }, 2 * 400L)
                        }
                    }
                }
            }
        })
    }

    private fun requestSubmit() {
        if (TextUtils.isEmpty(inputValue)) {
            // The simplicity check runs only on the first entry; the confirmation only has to
            // match it.
            val isSimpleCode = checkIsSimpleCode(current)
            if (isSimpleCode) {
                current = ""
                findViewById<TextView>(R.id.tTip).text = "请设置你的交易密码"
                Candy.sneakerError(this@PayPasswordSetActivity, "交易密码不能是重复，连续的数字。")
                refresh()
            } else {
                if (TextUtils.isEmpty(inputValue)) {
                    inputValue = current
                    current = ""
                    findViewById<TextView>(R.id.tTip).text = "请再输入你的交易密码"
                    refresh()
                }
            }
        } else {
            // A mismatch clears both entries, so the user returns to the first-entry phase rather
            // than retrying the confirmation.
            if (inputValue != current) {
                inputValue = ""
                current = ""
                Candy.sneakerError(this@PayPasswordSetActivity, "你与上次输入的密码不一致，请重新输入")
                findViewById<TextView>(R.id.tTip).text = "请设置你的交易密码"
                refresh()
            } else {
                when (action) {
                    "changePayPassword" -> {
                        // The telephone comes from spReadString under "account" /
                        // "last_login_telephone" and is sent with the SMS code.
                        val telephone = spReadString("account", "last_login_telephone")
                        requester()
                                .resetPayPassword(smsCode, telephone, inputValue!!)
                                .requestSchedulers()
                                .attach(this@PayPasswordSetActivity)
                                .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                                    // Clearing both entries after a failed request makes the user
                                    // type and confirm the password again.
                                    override fun onError(e: Throwable) {
                                        super.onError(e)
                                        inputValue = ""
                                        current = ""
                                        findViewById<TextView>(R.id.tTip).text = "请设置你的交易密码"
                                        refresh()
                                    }

                                    override fun onSuccess(data: EmptyEntity) {
                                        // Listeners are told the password is set before the screen
                                        // closes through asyncTask.
                                        postEvent(Bus.WALLET_PAY_PASSWORD_SET)
                                        this@PayPasswordSetActivity.asyncTask(Runnable {
                                            finish()
                                        })
                                    }

                                }.ui(ReqUi().sneaker(this@PayPasswordSetActivity,
                                        "正在修改中", "修改完成")))
                    }

                    "setPayPassword" -> {
                        requester()
                                .setPayPassword(inputValue!!)
                                .requestSchedulers()
                                .attach(this@PayPasswordSetActivity)
                                .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                                    override fun onSuccess(data: EmptyEntity) {
                                        postEvent(Bus.WALLET_PAY_PASSWORD_SET)
                                        this@PayPasswordSetActivity.asyncTask(Runnable {
                                            finish()
                                        })
                                    }

                                    // Same reset as on the reset path: both entries are cleared
                                    // and the tip asks for a new password.
                                    override fun onError(e: Throwable) {
                                        super.onError(e)
                                        inputValue = ""
                                        current = ""
                                        findViewById<TextView>(R.id.tTip).text = "请设置你的交易密码"
                                        refresh()
                                    }
                                }.ui(ReqUi().sneaker(this@PayPasswordSetActivity,
                                        "正在设置中", "设置完成")))
                    }
                }
            }
        }
    }

    /**
     * Dot N is visible when at least N digits are typed, for example "123" shows vCode1 to vCode3
     * and hides vCode4 to vCode6.
     */
    private fun refresh() {
        findViewById<ImageView>(R.id.vCode6).visibility = if (current.length >= 6) View.VISIBLE else View.INVISIBLE
        findViewById<ImageView>(R.id.vCode5).visibility = if (current.length >= 5) View.VISIBLE else View.INVISIBLE
        findViewById<ImageView>(R.id.vCode4).visibility = if (current.length >= 4) View.VISIBLE else View.INVISIBLE
        findViewById<ImageView>(R.id.vCode3).visibility = if (current.length >= 3) View.VISIBLE else View.INVISIBLE
        findViewById<ImageView>(R.id.vCode2).visibility = if (current.length >= 2) View.VISIBLE else View.INVISIBLE
        findViewById<ImageView>(R.id.vCode1).visibility = if (current.length > 0) View.VISIBLE else View.INVISIBLE
    }

    /**
     * Returns true only for 000000 or six repeated digits: 333333 % 111111 = 0 with quotient 3,
     * while 123456 % 111111 = 12345. A parse failure logs and returns false.
     */
    private fun checkIsSimpleCode(code: String): Boolean {
        try {
            val digit = code.toInt()
            return digit == 0 || digit % 111111 == 0 && digit / 111111 >= 1
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

}
