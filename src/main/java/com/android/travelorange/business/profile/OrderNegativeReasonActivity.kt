/*
 * Collects a written reason and sends one of three order requests, chosen by the "action" intent
 * extra, for the order passed as JSON in "orderInfo". On success it changes the status of that
 * local order and posts PUSH_REFRESH_ORDER_INFO with it, which makes OrderFragment reload from its
 * first page. It then finishes. The title and input hint also come from intent extras.
 */
package com.android.travelorange.business.profile

import android.os.Bundle
import com.android.travelorange.Bus
import com.android.travelorange.BaseActivity
import com.android.travelorange.Candy
import com.android.travelorange.asyncTask
import com.android.travelorange.fromJson
import com.android.travelorange.loge
import com.android.travelorange.postEvent
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.EmptyEntity
import com.android.travelorange.api.resp.OrderInfo
import com.garbelor.guide.question.R
import kotlinx.android.synthetic.main.activity_order_negative_reason.*

class OrderNegativeReasonActivity : BaseActivity() {

    // Both are assigned at the end of onCreate, after the click listener is set; the listener
    // reads them only on a tap, by which time they hold values.
    private lateinit var action: String
    private lateinit var oi: OrderInfo

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_negative_reason)
        vSubmit.setOnClickListener {
            when {
                // A reason shorter than five characters, e.g. four, shows an error and sends no
                // request.
                vInput.text.length < 5 ->
                    Candy.sneakerError(this@OrderNegativeReasonActivity, "理由不得少于5个字")
                else -> {
                    val inputReason = vInput.text.toString()
                    // Only these three action values send a request; any other value makes the tap
                    // do nothing.
                    when (action) {
                        "guideRefused" -> requester().dealOrder(oi.order_no, 2, inputReason)
                                .requestSchedulers()
                                .attach(this)
                                .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                                    // A refusal goes to dealOrder with code 2; on success the
                                    // local copy is given status 4 before it is broadcast.
                                    override fun onSuccess(o: EmptyEntity) {
                                        oi.orderStatus = 4
                                        postEvent(Bus.PUSH_REFRESH_ORDER_INFO, oi)
                                        // finish is handed to asyncTask rather than called
                                        // directly, after postEvent has returned.
                                        this@OrderNegativeReasonActivity.asyncTask(Runnable {
                                            finish()
                                        })
                                    }
                                }.ui(ReqUi().sneaker(this, "订单拒绝中", "订单已拒绝")))
                        "guideCancel" -> requester().cancelOrder(oi.order_no, inputReason)
                                .requestSchedulers()
                                .attach(this)
                                .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                                    override fun onSuccess(o: EmptyEntity) {
                                        // A successful cancellation gives the broadcast copy
                                        // status 0.
                                        oi.orderStatus = 0
                                        postEvent(Bus.PUSH_REFRESH_ORDER_INFO, oi)
                                        this@OrderNegativeReasonActivity.asyncTask(Runnable {
                                            finish()
                                        })
                                    }
                                }.ui(ReqUi().sneaker(this, "订单取消中", "订单已取消")))
                        "guideRegret" -> requester().refundOrder(oi.order_no, inputReason)
                                .requestSchedulers()
                                .attach(this)
                                .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                                    override fun onSuccess(o: EmptyEntity) {
                                        // A successful refund request gives the broadcast copy
                                        // status 6.
                                        oi.orderStatus = 6
                                        postEvent(Bus.PUSH_REFRESH_ORDER_INFO, oi)
                                        this@OrderNegativeReasonActivity.asyncTask(Runnable {
                                            finish()
                                        })
                                    }
                                }.ui(ReqUi().sneaker(this, "正在申请取消订单", "取消订单申请已提交")))
                    }
                }
            }
        }
        // The safe call means the title extra is applied only when layTitle is present in the
        // layout.
        layTitle?.let {
            val stringExtra = intent.getStringExtra("title")
            it.title(stringExtra)
        }
        vInput.hint = intent.getStringExtra("hint")
        loge("intent.getStringExtra(\"tip\") ${intent.getStringExtra("tip")}")
        action = intent.getStringExtra("action")
        val orderInfoExtra = intent.getStringExtra("orderInfo")
        // The order arrives as a JSON string and is parsed into oi; each action reads order_no
        // from it and updates its status.
        oi = fromJson(orderInfoExtra, OrderInfo::class.java)
    }
}
