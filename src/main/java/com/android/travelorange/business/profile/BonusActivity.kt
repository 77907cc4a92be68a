/*
 * Shows the current user's bonus and how much of it can be withdrawn, and gates the withdraw
 * button. onCreate wires the buttons, draws once, then fires four requests that fill the
 * pay-password, bank-card and two config-minimum fields. Each config response redraws the screen,
 * and bus events keep the card and password flags current. The withdraw click and refresh() share
 * one calculation: start from the bonus, subtract either the first-withdrawal minimum or the
 * reserve, then clamp to zero.
 */
package com.android.travelorange.business.profile

import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.android.travelorange.App
import com.android.travelorange.BaseActivity
import com.android.travelorange.Bus
import com.android.travelorange.BusEvent
import com.android.travelorange.Linker
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.BankCardInfo
import com.android.travelorange.api.resp.ConfigInfo
import com.android.travelorange.api.resp.HasPayPasswordInfo
import com.android.travelorange.business.WebActivity
import com.android.travelorange.postEvent
import com.android.travelorange.startActivity
import com.android.travelorange.toJson
import com.android.travelorange.view.AlertDialog
import com.android.travelorange.zeroTrim
import com.garbelor.guide.question.R

class BonusActivity : BaseActivity() {

    /**
     * null means the server has not answered yet; the withdraw click does nothing until both flags
     * are known.
     */
    private var hasPayPassword: Boolean? = null
    private var hasBindBankCard: Boolean? = null

    /**
     * ** 初次提现要求 ** type==4
     */
    private var minimumFirstTakeOut: Int? = null

    /**
     * ** 最低预留 ** type==3
     */
    private var minimumReserved: Int? = null

    /**
     * The bank card passed on to WithdrawActivity as JSON; it is taken from the first card in the
     * query result or from a bind event.
     */
    private var bci: BankCardInfo? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        setAnalyticsPageName("我的奖金")
        super.onCreate(savedInstanceState)

        setContentView(R.layout.bonus_activity)

        findViewById<LinearLayout>(R.id.layWithdraw).setOnClickListener {
            /** 提现 **/

            if (hasBindBankCard == null || hasPayPassword == null) return@setOnClickListener

            // The bank-card check comes before the password check, so a user missing both is only
            // prompted about the card.
            if (!hasBindBankCard!!) {
                AlertDialog.Builder(this@BonusActivity)
                        .setMessage("请先绑定银行卡")
                        .setPositiveButton("好的") { dialog, which ->
                            dialog.dismiss()

                            startActivity(this@BonusActivity, BankCardActivity::class.java)
                        }
                        .setNegativeButton("取消") { dialog, which ->
                            dialog.dismiss()
                        }
                        .create()
                        .show()

                return@setOnClickListener
            }
            if (!hasPayPassword!!) {
                AlertDialog.Builder(this@BonusActivity)
                        .setMessage("请先设置交易密码")
                        .setPositiveButton("好的") { dialog, which ->
                            dialog.dismiss()


                            startActivity(this@BonusActivity, PayPasswordSetActivity::class.java, mapOf(
                                    "action" to "setPayPassword"
                            ))
                        }
                        .setNegativeButton("取消") { dialog, which ->
                            dialog.dismiss()
                        }
                        .create()
                        .show()

                return@setOnClickListener
            }

            // The two minimums come from separate config requests; until both have parsed, the
            // click is silently ignored.
            if (minimumFirstTakeOut == null || minimumReserved == null) return@setOnClickListener

            val user = App.get().currentUser!!
            var remaining = user.bonus!!.toFloat() // 剩余总数
            // If the user has not withdrawn before and the bonus is below the first-withdrawal
            // minimum, that minimum is subtracted. Example: bonus 80, minimum 200 gives -120,
            // which is then clamped to 0. With bonus 500 the first branch is skipped and the
            // else-if runs instead.
            if ((user.isCashBonus == null || user.isCashBonus != 1) && remaining < minimumFirstTakeOut!!) { // 是否可以提现
                remaining -= minimumFirstTakeOut!!.toFloat()
            } else if (user.isAllCash == null || user.isAllCash != 1) { // 是否可以全额提现
                remaining -= minimumReserved!!.toFloat()
            }

            if (remaining < 0) remaining = 0f

            // Anything under 100 after clamping blocks the withdrawal. refresh() applies the same
            // rule by showing 0.
            if (remaining < 100) {
                AlertDialog.Builder(this@BonusActivity)
                        .setMessage("对不起，本次可提现金额不足100元，无法提现！详情参考奖励金提现规则。")
                        .setPositiveButton("好的") { dialog, which ->
                            dialog.dismiss()
                        }
                        .create()
                        .show()

                return@setOnClickListener
            }

            // maxTakeOut is passed as Float text, so 450 becomes "450.0".
            startActivity(this@BonusActivity, WithdrawActivity::class.java, mapOf(
                    "bankCardInfo" to toJson(bci),
                    "maxTakeOut" to remaining.toString(),
                    "takeType" to "bonus"
            ))
        }
        findViewById<LinearLayout>(R.id.layWithdrawLog).setOnClickListener {
            /** 奖励 **/

            startActivity(this@BonusActivity, BonusLogActivity::class.java)
        }
        findViewById<LinearLayout>(R.id.layBonusTip).setOnClickListener {
            startActivity(this@BonusActivity, WebActivity::class.java, mapOf(
                    "title" to "奖励金提现规则",
                    "url" to Linker.ruleReward,
                    "share" to false.toString()
            ))
        }
        findViewById<ImageView>(R.id.vBonusRefresh).setOnClickListener {
            // Only posts the event; the on-screen numbers change when PERSON_PROPERTIES_REFRESH
            // reaches handleBusEventImpl.
            postEvent(this@BonusActivity, Bus.PUSH_REFRESH_PERSON_INFO)
        }

        // Runs before any config has arrived, so the bonus is drawn and the limit text starts
        // blank.
        refresh()

        // The four requests run independently and may finish in any order; each writes only its
        // own field.
        requestHasPayPassword()
        requestHasBankCardInfo()
        requestMinimumFirstTakeOut()
        requestQueryBonusMinimumReserved()
    }

    private fun requestHasPayPassword() {
        requester(this).hasPayPassword()
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<HasPayPasswordInfo, HasPayPasswordInfo>() {
                    override fun onSuccess(o: HasPayPasswordInfo) {
                        // Only the value 1 counts as having a password; any other value, including
                        // null, counts as false.
                        hasPayPassword = o.isPayPassword == 1
                    }
                })
    }

    private fun requestHasBankCardInfo() {
        requester(this).queryBankCardInfo()
                .attach(this)
                .requestSchedulers()
                .subscribe(object : SimpleObserver<Any, Any>() {
                    override fun onSuccess(o: Any) {
                        o as List<BankCardInfo>

                        // bci is set only from element 0. With an empty list it keeps its earlier
                        // value.
                        hasBindBankCard = o.isNotEmpty()
                        if (hasBindBankCard!!) {
                            bci = o[0]
                        }

                        // A first card whose isBinding is not exactly 1 makes the user count as
                        // unbound, even though bci stays set.
                        if (bci == null || !(bci!!.isBinding != null && bci!!.isBinding == 1)) hasBindBankCard = false
                    }
                })
    }

    private fun requestMinimumFirstTakeOut() {
        requester(this).queryConfigData(4)
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<Any, Any>() {
                    override fun onSuccess(o: Any) {
                        o as List<ConfigInfo>
                        // toInt() can throw on non-numeric content; the exception is caught and
                        // the field keeps its earlier value. A missing type-4 entry sets the field
                        // to null, so withdrawal stays blocked.
                        try {
                            minimumFirstTakeOut = o
                                    .firstOrNull { it.type == 4 }?.content?.toInt()

                            // Redraws so the withdrawable amount appears once both minimums are
                            // present.
                            refresh()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                })
    }

    private fun requestQueryBonusMinimumReserved() {
        requester(this).queryConfigData(3)
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<Any, Any>() {
                    override fun onSuccess(o: Any) {
                        o as List<ConfigInfo>
                        try {
                            // Same parsing rule as the first-withdrawal minimum, using the type-3
                            // entry from a config-3 query.
                            minimumReserved = o
                                    .firstOrNull { it.type == 3 }?.content?.toInt()

                            refresh()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                })
    }

    override fun handleBusEventImpl(event: BusEvent) {
        super.handleBusEventImpl(event)

        when (event.act) {
            Bus.WALLET_BANK_CARD_BIND -> {
                // A bind event both marks the card as bound and replaces bci with the event's
                // object. The object must be a BankCardInfo, or the cast throws.
                if (hasBindBankCard != true)
                    hasBindBankCard = true

                bci = event.obj as BankCardInfo
            }
            Bus.WALLET_BANK_CARD_UNBIND -> {
                // Clearing bci as well means the next withdraw click prompts for a card again.
                hasBindBankCard = false
                bci = null

            }
            Bus.WALLET_PAY_PASSWORD_SET -> {
                hasPayPassword = true
            }

            // Reached after the profile data has been reloaded elsewhere; only the text views are
            // updated.
            Bus.PERSON_PROPERTIES_REFRESH -> {
                refresh()
            }
        }
    }

    private fun refresh() {
        // Requires a logged-in user; currentUser!! throws if there is none.
        findViewById<TextView>(R.id.vBonus).text = App.get().currentUser!!.bonus.zeroTrim()

        // Without both minimums no limit can be computed, so the hint text stays empty.
        if (minimumFirstTakeOut == null || minimumReserved == null) {
            findViewById<TextView>(R.id.vBonusLimit).text = ""
            return
        }

        val user = App.get().currentUser!!
        var remaining = user.bonus!!.toFloat() // 剩余总数
        // Same deduction as the withdraw click; keep the two copies in step when changing the
        // rules.
        if ((user.isCashBonus == null || user.isCashBonus != 1) && remaining < minimumFirstTakeOut!!) { // 是否可以提现
            remaining -= minimumFirstTakeOut!!.toFloat()
        } else if (user.isAllCash == null || user.isAllCash != 1) { // 是否可以全额提现
            remaining -= minimumReserved!!.toFloat()
        }

        if (remaining < 0) remaining = 0f
        // Under 100 is shown as 0 to match the click check, which refuses such amounts.
        if (remaining < 100) remaining = 0f

        findViewById<TextView>(R.id.vBonusLimit).text = "可提"+(remaining.toString().zeroTrim())+"元"
    }
}
