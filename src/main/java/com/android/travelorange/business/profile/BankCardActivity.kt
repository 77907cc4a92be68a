/*
 * Shows the user's bank card and lets them unbind it or open the add screen. onCreate wires both
 * buttons and then queries the server. The first card in the result goes into bci, and refresh()
 * draws it when it is marked bound; otherwise the empty layout fades in. A bind event from the add
 * screen replaces bci and redraws the card. A successful unbind posts its own event and swaps the
 * card layout for the empty one without querying again.
 */
package com.android.travelorange.business.profile

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import com.android.travelorange.BaseActivity
import com.android.travelorange.Bus
import com.android.travelorange.BusEvent
import com.android.travelorange.anim
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.BankCardInfo
import com.android.travelorange.api.resp.EmptyEntity
import com.android.travelorange.postEvent
import com.android.travelorange.asyncTask
import com.android.travelorange.startActivity
import com.android.travelorange.view.AlertDialog
import com.garbelor.guide.question.R
import kotlinx.android.synthetic.main.bank_card_activity.*

class BankCardActivity : BaseActivity() {

    // Set only by the query result or by a WALLET_BANK_CARD_BIND event, and read by refresh() and
    // by the unbind dialog.
    private lateinit var bci: BankCardInfo

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.bank_card_activity)

        vCardAdd.setOnClickListener {
            startActivity(BankCardAddActivity::class.java)
        }
        vUnbind.setOnClickListener {
            val tipStrBld = StringBuilder()
            tipStrBld.append("你确定要解除绑定")
            // The last four digits are quoted only when the number has more than four characters;
            // for example, "6222001234" adds "1234" to the prompt.
            if (!TextUtils.isEmpty(bci.card_no) && bci.card_no.length > 4) {
                tipStrBld.append("尾号为").append(bci.card_no.substring(bci.card_no.length - 4)).append("的")
            }
            tipStrBld.append(bci.bankName)
                    .append(bci.cardType)
                    .append("吗？")
            AlertDialog.Builder(this)
                    .setMessage(tipStrBld.toString())
                    .setPositiveButton("是的") { dialog, _ ->
                        dialog.dismiss()
                        // Sends the card number that bci holds at the moment the user confirms, so
                        // a card bound later through the bus event is the one unbound.
                        requester().unbindBankCard(bci.card_no)
                                .requestSchedulers()
                                .attach(this)
                                .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                                    override fun onSuccess(o: EmptyEntity) {
                                        // Listeners on the bus receive WALLET_BANK_CARD_UNBIND
                                        // before this screen changes its own layout.
                                        postEvent(Bus.WALLET_BANK_CARD_UNBIND)
                                        // Hides the card and shows the empty layout directly, so
                                        // the screen shows the unbound state without another
                                        // query.
                                        this@BankCardActivity.asyncTask(Runnable {
                                            layCard.visibility = View.GONE
                                            layEmpty.visibility = View.VISIBLE
                                        })
                                    }
                                }.ui(ReqUi().sneaker(this, "正在解绑银行卡", "已解绑")))
                    }
                    .setNegativeButton("取消") { dialog, _ ->
                        dialog.dismiss()
                    }
                    .create()
                    .show()
        }

        requestQueryBankCardInfo()
    }

    private fun requestQueryBankCardInfo() {
        requester().queryBankCardInfo()
                .attach(this)
                .requestSchedulers()
                .subscribe(object : SimpleObserver<List<BankCardInfo>, List<BankCardInfo>>() {
                    override fun onSuccess(o: List<BankCardInfo>) {
                        // Only the first card in the list is used. An empty list and a card whose
                        // isBinding is not 1 both end in the empty layout fading in.
                        if (o.isEmpty()) {
                            layEmpty.anim(R.anim.fade_in, 0)
                        } else {
                            bci = o[0]

                            if (bci.isBinding == 1) {
                                refresh()
                            } else {
                                layEmpty.anim(R.anim.fade_in, 0)
                            }
                        }
                    }
                }.ui(ReqUi().toast2()))
    }

    override fun handleBusEventImpl(event: BusEvent) {
        super.handleBusEventImpl(event)

        when(event.act) {
            Bus.WALLET_BANK_CARD_BIND -> {
                // The payload must be a BankCardInfo. The add screen posts one built from its bind
                // response, so the cast holds for that sender.
                bci = event.obj as BankCardInfo
                refresh()
            }
        }
    }

    // Fills the card layout from bci and hides the empty layout. An empty card number, or one of
    // four characters or fewer, leaves the number view invisible instead of showing a partial
    // mask.
    private fun refresh() {
        layBankCard.setBackgroundResource(bci.backgroundRes)
        vLogo.setImageResource(bci.iconRes)
        vBankName.text = bci.bankName
        vCardType.text = bci.cardType
        layEmpty.visibility = View.GONE
        if (!TextUtils.isEmpty(bci.card_no)) {
            if (bci.card_no.length > 4) {
                vCardNumber.visibility = View.VISIBLE
                // For example, "6222001234" is shown as "**** **** **** 1234".
                vCardNumber.text = StringBuilder().append("**** **** **** ").append(bci.card_no.substring(bci.card_no.length - 4))
            } else {
                vCardNumber.visibility = View.INVISIBLE
            }
        } else {
            vCardNumber.visibility = View.INVISIBLE
        }
        layCard.anim(R.anim.fade_in, 0)

    }

}
