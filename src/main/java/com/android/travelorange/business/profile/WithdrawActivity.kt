/*
 * Lets the user withdraw balance or bonus funds to the bank card passed in as JSON. onCreate reads
 * the card, the maximum amount and the withdrawal type from intent extras, and limits input to two
 * decimal places and ten characters. Submitting disables the button and runs requestWithdraw. That
 * method checks the amount, sends amounts under 100 to an invite-friends dialog, and otherwise
 * asks for a pay password before sending the request. Each path that stops re-enables the button,
 * either directly or through the password dialog's dismiss listener.
 */
package com.android.travelorange.business.profile

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.InputFilter
import android.text.TextUtils
import com.android.travelorange.App
import com.android.travelorange.BaseActivity
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.BankCardInfo
import com.android.travelorange.api.resp.EmptyEntity
import com.android.travelorange.api.resp.GuideInfo
import com.android.travelorange.asyncTask
import com.android.travelorange.business.account.GuideController
import com.android.travelorange.currUser
import com.android.travelorange.fromJson
import com.android.travelorange.hideSoftKeyboard
import com.android.travelorange.showSoftKeyboard
import com.android.travelorange.startActivity
import com.android.travelorange.toast
import com.garbelor.guide.question.R
import kotlinx.android.synthetic.main.withdraw_activity.*

/**
 * 用户提现申请
 */
class WithdrawActivity : BaseActivity() {
    private lateinit var takeType: String
    private lateinit var bci: BankCardInfo
    // Upper limit for a withdrawal. It stays 0.0 when the maxTakeOut extra is missing or empty, so
    // any positive amount fails the balance check.
    private var maxTakeOut: Float = 0.0f
    /**
     * 可提金额文本，去掉末尾的 ".00" / ".0"
     */
    private fun maxTakeOut(): String {
        // Float.toString always gives a decimal part. For example, 250.0f becomes "250.0" and then
        // "250", while 12.5f stays "12.5".
        var to = maxTakeOut.toString()
        to = if(to.endsWith(".00")) {
            to.substring(0, to.length - 3)
        } else if(to.endsWith(".0")) {
            to.substring(0, to.length - 2)
        } else { to }
        return to
    }

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.withdraw_activity)
        val str = intent.getStringExtra("bankCardInfo")!!
        bci = fromJson(str, BankCardInfo::class.java)
        maxTakeOut = intent.getStringExtra("maxTakeOut").let {
            if(it.isNullOrEmpty()) {
                0.0f
            } else {
                intent.getStringExtra("maxTakeOut").toFloat()
            }
        }

        takeType = intent.getStringExtra("takeType")
        // An unknown type only changes the title here. requestWithdraw throws
        // IllegalArgumentException for it once a password is entered.
        when (takeType) {
            "balance" -> { layTitle?.title("余额提现") }
            "bonus" -> { layTitle?.title("奖励金提现") }
            else -> { layTitle?.title("提现") }
        }

        vIcon.setImageResource(bci.iconRes)
        // Shows only the last four characters of the card number.
        vBankInfo.text = "${bci.bankName} (${bci.card_no.substring(bci.card_no.length - 4)})"
        vInputTip.text = "可提余额${maxTakeOut()}元"

        vAll.setOnClickListener { view ->
            vInput.setText(maxTakeOut())
            // Moves the cursor to the end after the full amount is filled in.
            vInput.setSelection(vInput.text.length)
        }

        vSubmit.setOnClickListener { view ->
            vSubmit.setEnabled(false)
            requestWithdraw()
        }

        //显示键盘
        vInput.requestFocus()
        vInput.showSoftKeyboard(vInput)

        //可以输入小数点，并且小数点后保留两位有效数字
        vInput.filters = arrayOf(
            InputFilter { source, start, end, dest, dstart, _ ->
                if(TextUtils.isEmpty(source)){
                    return@InputFilter null
                }
                val dValue = dest.toString()
                val splitArray = dValue.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                // Acts only when the text already has a dot and the edit lands after it. diff is
                // the current decimal digits plus one, minus two. With dest "3.45" and one digit
                // typed, diff is 1, so the source is cut to end - 1 and nothing is inserted.
                if(splitArray.size > 1 && dstart > dValue.indexOf('.')){
                    val dotValue = splitArray[1]
                    val diff = dotValue.length + 1 - 2
                    if(diff > 0) {
                        return@InputFilter source.subSequence(start, end - diff)
                    }
                }
                null
            },
            InputFilter.LengthFilter(10)
        )
    }

    private fun requestWithdraw() {
        hideSoftKeyboard()
        val inputValue = vInput.text.toString()
        if(inputValue.isEmpty()) {
            toast("请输入提现金额")
            vSubmit.setEnabled(true)
            return
        }

        val withdrawValue: Float
        try {
            withdrawValue =  inputValue.toFloat()
        } catch(e: Exception) {
            e.printStackTrace()
            toast("请输入有效的提现金额")
            vSubmit.setEnabled(true)
            return
        }

        // Compared with the float read from the extra, so an amount equal to the maximum passes.
        if(withdrawValue > maxTakeOut) {
            toast("余额不足")
            vSubmit.setEnabled(true)
            return
        }

        //提现金额小于100，弹出 奖励框（邀请好友相关）
        if(withdrawValue < 100) {
            // Amounts below 100 are never sent. The dialog's action opens InviteGuideActivity with
            // the current user's invitation code, and the button is re-enabled at once.
            ProfileWithdrawRewardDialog.Builder(this)
                .setListener(object : ProfileWithdrawRewardDialog.Callback{
                    override fun onClick(dialog: Dialog) {
                        dialog.dismiss()
                        //邀请好友
                        App.get().currentUser?.let {
                            startActivity(InviteGuideActivity::class.java, mapOf("code" to it.myInvitationCode!!))
                        }
                    }
                })
                .create()
                .show()
            vSubmit.setEnabled(true)
            return
        }

        val dialog = PayPasswordDialog.Builder(this)
            .setOnInputCompletedListener(object : PayPasswordDialog.OnInputCompletedListener {
                override fun onInputCompleted(dialog: PayPasswordDialog, code: String) {
                    val type = when(takeType) {
                        "balance" -> { 1 }   //收益类型 1 余额 2 奖励金
                        "bonus" -> { 2 }
                        else -> { throw IllegalArgumentException("unhandled type") }
                    }

                    //发起提现请求
                    requester().withdraw(withdrawValue, code, type)
                        .requestSchedulers()
                        .attach(this@WithdrawActivity)
                        .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                            override fun onSuccess(data: EmptyEntity) {
                                // Dismissing the dialog also fires its dismiss listener, which
                                // re-enables the button. finish is passed to asyncTask instead of
                                // being called directly.
                                dialog.dismiss()

                                //尝试[延时]刷新 用户属性
                                tryToRefreshUserProperties()

                                //回到上一个界面
                                this@WithdrawActivity.asyncTask(Runnable {
                                    finish()
                                })
                            }

                            override fun onError(e: Throwable) {
                                super.onError(e)
                                // Clears the entered password so the user can retry in the same
                                // dialog. The dialog stays open, so the button stays disabled
                                // until it is dismissed.
                                dialog.clearPayPassword()
                            }
                        }.ui(ReqUi().loadingDialog(this@WithdrawActivity, "申请提现中")))
                }
            })
            .create()

        //还原可点击
        dialog.setOnDismissListener(object : DialogInterface.OnDismissListener {
            // Runs on any dismissal of the password dialog, including after a successful request.
            override fun onDismiss(it: DialogInterface?) {
                vSubmit.setEnabled(true)
            }})
        dialog.show()
    }

    /**
     * 刷新当前用户的属性值
     */
    internal fun tryToRefreshUserProperties() {
        // Through asyncTask with 100 as its second argument, queries guide info for the current
        // user if one is logged in. The observer ignores the result, so this method uses nothing
        // from the response.
        asyncTask(Runnable {
            App.get().currentUser?.let {
                GuideController(this)
                    .queryGuideInfo(currUser().userId, object : SimpleObserver<GuideInfo, GuideInfo>() {
                        override fun onSuccess(data: GuideInfo) {}
                    })
            }
        }, 100)
    }
}
