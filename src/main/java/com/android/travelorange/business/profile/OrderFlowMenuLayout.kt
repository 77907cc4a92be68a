/*
 * A row of text buttons that is rebuilt from an order's status each time refreshByOrderStatus is
 * called. Each button's click runs one action on cb, which the host supplies to provide the
 * Activity and the current OrderInfo. Clicks do nothing while cb is null. setView only affects the
 * next rebuild, so call it before refreshing. Accepting an order calls the server and then posts a
 * refresh event; every other button opens a screen.
 */
package com.android.travelorange.business.profile

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import com.android.travelorange.BaseActivity
import com.android.travelorange.Bus
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.EmptyEntity
import com.android.travelorange.api.resp.OrderInfo
import com.android.travelorange.postEvent
import com.android.travelorange.startActivity
import com.android.travelorange.toJson

/**
 * Action buttons of an order by its status: accept or refuse a new order (1), cancel an agreed one
 * (2), ask to cancel a paid one (3, or again after a failed refund 9). The "list" view adds the
 * detail button.
 */
class OrderFlowMenuLayout @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    var cb: SimpleCallbackImpl? = null
    /**
     * With the default "detail", no detail button is added; only "list" adds one.
     */
    private var view = "detail"

    fun setView(view: String) {
        this.view = view
    }

    /**
     * Old buttons are removed first, so repeated calls replace them instead of stacking. A status
     * outside 1, 2, 3 and 9 adds no status button. For example, status 4 in the list view shows
     * only the detail button and stays visible, while in the detail view the layout is hidden.
     */
    fun refreshByOrderStatus(status: Int, refundNum: Int) {
        removeAllViews()
        if (view == "list") addMenu("查看详情") { it.guideOpenDetail() }
        when (status) {
            1 -> {
                addMenu("拒绝") { it.guideNegative("guideRefused", "拒绝订单") }
                addMenu("接受") { it.guideAccept() }
            }
            2 -> addMenu("取消订单") { it.guideNegative("guideCancel", "取消订单") }
            3, 9 -> addMenu("申请取消") { it.guideNegative("guideRegret", "申请取消订单") }
        }
        visibility = if (childCount > 0) VISIBLE else GONE
    }

    private fun addMenu(text: String, action: (SimpleCallbackImpl) -> Unit) {
        addView(TextView(context).apply {
            this.text = text
            setPadding(30, 15, 30, 15)
            // cb is read when the button is clicked, not when it is added, so a callback set after
            // the refresh still works.
            setOnClickListener { cb?.let(action) }
        })
    }

    /**
     * The host implements both getters; each action reads them again when it runs.
     */
    abstract class SimpleCallbackImpl {
        abstract fun getContext(): Activity

        abstract fun getOrderInfo(): OrderInfo

        fun guideOpenDetail() {
            getContext().startActivity(OrderDetailActivity::class.java, mapOf("orderInfo" to toJson(getOrderInfo())))
        }

        /**
         * Refuse, cancel or ask to cancel, with a reason typed in OrderNegativeReasonActivity.
         */
        fun guideNegative(action: String, title: String) {
            getContext().startActivity(OrderNegativeReasonActivity::class.java, mapOf("action" to action,
                    "title" to title, "hint" to "请输入理由（不少于5个字）", "orderInfo" to toJson(getOrderInfo())))
        }

        fun guideAccept() {
            val oi = getOrderInfo()
            // The activity returned must be a BaseActivity, or this cast throws
            // ClassCastException.
            val activity = getContext() as BaseActivity
            // Sends the order number, 1 and an empty string.
            requester().dealOrder(oi.order_no, 1, "")
                    .requestSchedulers()
                    .attach(activity)
                    .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                        override fun onSuccess(entity: EmptyEntity) {
                            // The local copy is set to status 2 before it is posted, so a receiver
                            // that refreshes from it shows the cancel button.
                            oi.orderStatus = 2
                            postEvent(Bus.PUSH_REFRESH_ORDER_INFO, oi)
                        }
                    }.ui(ReqUi().sneaker(activity, "订单接受中", "订单已接受")))
        }
    }
}
