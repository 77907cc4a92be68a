/*
 * Shows the current user's wallet balance and links to withdrawal, the balance log, the bank card
 * screen, the pay password screen and a balance notice web page. On creation it sends two requests
 * whose answers fill the nullable bank-card and pay-password flags. The withdraw and pay-password
 * taps do nothing until the flags they read are non-null. Bus events for card bind and unbind,
 * password set and property refresh later update the same flags, the stored card and the balance
 * label, so the screen stays current when the user comes back from the other screens.
 */
package com.android.travelorange.business.profile

import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import com.android.travelorange.App
import com.android.travelorange.BaseActivity
import com.android.travelorange.Bus
import com.android.travelorange.BusEvent
import com.android.travelorange.Linker
import com.android.travelorange.currUser
import com.android.travelorange.postEvent
import com.android.travelorange.startActivity
import com.android.travelorange.toJson
import com.android.travelorange.zeroTrim
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.BankCardInfo
import com.android.travelorange.api.resp.HasPayPasswordInfo
import com.android.travelorange.business.WebActivity
import com.android.travelorange.view.AlertDialog
import com.garbelor.guide.question.R
import kotlinx.android.synthetic.main.balance_activity.*

class BalanceActivity : BaseActivity() {

    // Three states: null means not yet known, and true or false comes from requestHasBankCardInfo
    // or from the bind and unbind bus events.
    private var hasBindBankCard: Boolean? = null
    // Stays null until the hasPayPassword request succeeds or a password-set event arrives. While
    // it is null, both the withdraw tap and the pay-password tap return without doing anything.
    private var hasPayPassword: Boolean? = null
    // The card sent as JSON to the withdraw screen. It is the first entry of the server list, or
    // the card carried by the bind event.
    private var bci: BankCardInfo? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        setAnalyticsPageName("我的钱包")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.balance_activity)

        layWithdraw.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                // 检查绑定银行卡/支付密码
                val bind: Boolean? = hasBindBankCard
                // The mutable properties are copied into locals so the null check below
                // smart-casts them to Boolean for the later branches.
                val pwd: Boolean? = hasPayPassword
                if (bind == null || pwd == null) {
                    return
                }

                // The card check runs before the password check, so a user who has neither is
                // prompted only about the card.
                if (!bind) {
                    AlertDialog.Builder(this@BalanceActivity)
                            .setMessage("请先绑定银行卡")
                            .setPositiveButton("好的", object : DialogInterface.OnClickListener {
                                override fun onClick(dialog: DialogInterface, which: Int) {
                                    dialog.dismiss()
                                    // This only opens the card screen. The flag changes later,
                                    // when the bind bus event arrives.
                                    startActivity(BankCardActivity::class.java)
                                }
                            })
                            .setNegativeButton("取消", object : DialogInterface.OnClickListener {
                                override fun onClick(dialog: DialogInterface, which: Int) {
                                    dialog.dismiss()
                                }
                            })
                            .create()
                            .show()
                    return
                }

                // Once both checks pass, withdrawal opens with the card JSON, the user's balance
                // as maxTakeOut (asserted non-null with !!) and take type "balance".
                if (!pwd) {
                    AlertDialog.Builder(this@BalanceActivity)
                            .setMessage("请先设置交易密码")
                            .setPositiveButton("好的", object : DialogInterface.OnClickListener {
                                override fun onClick(dialog: DialogInterface, which: Int) {
                                    dialog.dismiss()
                                    // Opens the screen with the same action extra that the
                                    // pay-password row uses when no password exists.
                                    startActivity(
                                            PayPasswordSetActivity::class.java,
                                            mapOf("action" to "setPayPassword")
                                    )
                                }
                            })
                            .setNegativeButton("取消", object : DialogInterface.OnClickListener {
                                override fun onClick(dialog: DialogInterface, which: Int) {
                                    dialog.dismiss()
                                }
                            })
                            .create()
                            .show()
                    return
                }
                // 打开取现页面
                startActivity(
                        WithdrawActivity::class.java,
                        mapOf(
                                "bankCardInfo" to this@BalanceActivity.toJson(bci),
                                "maxTakeOut" to currUser(this@BalanceActivity).balance!!,
                                "takeType" to "balance"
                        )
                )
            }
        })

        layWithdrawLog.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                startActivity(BalanceLogActivity::class.java)
            }
        })

        layBankCard.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                startActivity(BankCardActivity::class.java)
            }
        })

        layPayPassword.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The elvis return ignores the tap until the flag is known. True opens the change
                // screen and false opens the set screen.
                val payPassword: Boolean = hasPayPassword ?: return
                if (payPassword) {
                    startActivity(PayPasswordActivity::class.java)
                } else {
                    startActivity(
                            PayPasswordSetActivity::class.java,
                            mapOf("action" to "setPayPassword")
                    )
                }
            }
        })

        layBalanceTip.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The share extra is passed as the string "false", not as a boolean.
                startActivity(
                        WebActivity::class.java,
                        mapOf(
                                "title" to "余额须知",
                                "url" to Linker.ruleBalance,
                                "share" to false.toString()
                        )
                )
            }
        })

        vBalanceRefresh.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                // Only posts the refresh request. The label itself is rewritten when
                // PERSON_PROPERTIES_REFRESH is handled in handleBusEventImpl.
                postEvent(Bus.PUSH_REFRESH_PERSON_INFO)
            }
        })

        // 显示余额
        vBalance.text = App.get().currentUser!!.balance.zeroTrim()

        // 检查支付密码
        requestHasPayPassword()
        // 检查银行卡信息
        requestHasBankCardInfo()
    }

    /**
     * 检测支付密码
     */
    private fun requestHasPayPassword() {
        requester().hasPayPassword()
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<HasPayPasswordInfo, HasPayPasswordInfo >() {
                    override fun onSuccess(o: HasPayPasswordInfo) {
                        // Only an isPayPassword of exactly 1 counts as having a password. On
                        // failure the flag stays null.
                        hasPayPassword = o.isPayPassword == 1
                    }
                })
    }

    /**
     * 检测银行卡信息
     */
    private fun requestHasBankCardInfo() {
        requester().queryBankCardInfo()
                .attach(this)
                .requestSchedulers()
                .subscribe(object : SimpleObserver<List<BankCardInfo>, List<BankCardInfo>>() {
                    override fun onSuccess(o: List<BankCardInfo>) {
                        // Example: for a list [A(isBinding=0), B] the flag becomes true and bci =
                        // A, then it turns false because A is not binding. Only the first entry is
                        // examined.
                        hasBindBankCard = !o.isEmpty()
                        if (hasBindBankCard!!) {
                            bci = o[0]
                        }
                        // The safe call makes a null bci (empty list and no earlier card) compare
                        // as null != 1, which sets the flag to false. On an empty list bci keeps
                        // any earlier value.
                        if (bci?.isBinding != 1) {
                            hasBindBankCard = false
                        }
                    }

                }.ui(ReqUi().toast2()))
    }

    override fun handleBusEventImpl(event: BusEvent) {
        // The base class handles the event first, then the wallet events update local state.
        super.handleBusEventImpl(event)

        when (event.act) {
            Bus.WALLET_BANK_CARD_BIND -> {
                // 绑定
                hasBindBankCard = true
                // The cast expects the bind event's obj to be a BankCardInfo. Any other type
                // throws ClassCastException.
                bci = event.obj as BankCardInfo
            }
            Bus.WALLET_BANK_CARD_UNBIND -> {
                // 解绑
                hasBindBankCard = false
                bci = null
            }
            Bus.WALLET_PAY_PASSWORD_SET -> {
                // 设置交易密码
                hasPayPassword = true
            }
            Bus.PERSON_PROPERTIES_REFRESH -> {
                // Reads the balance through currUser(this), while onCreate reads
                // App.get().currentUser directly.
                vBalance.text = currUser(this).balance.zeroTrim()
            }
        }
    }
}
