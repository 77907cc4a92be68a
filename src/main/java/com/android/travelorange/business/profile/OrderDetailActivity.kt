/*
 * Shows the details of one order: onCreate parses the order from a JSON string extra into the
 * field o, and refresh() fills every view from it. refresh() picks the buyer name and avatar by
 * buyUserType, shows the car-day section only when isCar is 1, and chooses a reason label by
 * orderStatus. For some statuses it asks the server for the order again to read the refund reason.
 * Bus refresh events may replace o, and then the screen is redrawn.
 */
package com.android.travelorange.business.profile

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView

import com.android.travelorange.BaseActivity
import com.android.travelorange.Bus
import com.android.travelorange.BusEvent
import com.android.travelorange.Candy
import com.android.travelorange.Linker
import com.android.travelorange.anim
import com.android.travelorange.asImageInto
import com.android.travelorange.calendar
import com.android.travelorange.fromJson
import com.android.travelorange.secondsDayTimeInfo
import com.android.travelorange.zeroTrim
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.resp.OrderInfo
import com.android.travelorange.business.group.DestinationEntity
import com.android.travelorange.business.guide.OrderCarTimeDialog
import com.android.travelorange.utils.AlignedTextUtils
import com.android.travelorange.utils.GlideOptions
import com.google.gson.reflect.TypeToken
import com.garbelor.guide.question.R

import java.util.Calendar

class OrderDetailActivity : BaseActivity() {

    /**
     * The order on display, read by refresh() and by the flow menu callback; it is set in onCreate
     * and may be replaced in handleBusEventImpl.
     */
    private lateinit var o: OrderInfo

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.order_detail_activity)
        // This toggle is only visible when the explanation is longer than 20 characters (see
        // refresh); tapping it slides the full description panel in from the bottom.
        findViewById<TextView>(R.id.vExplainDisplay).setOnClickListener {
            findViewById<ScrollView>(R.id.layDesc).anim(R.anim.slide_in_bottom, View.VISIBLE)
        }
        findViewById<ImageView>(R.id.vDescClose).setOnClickListener {
            findViewById<ScrollView>(R.id.layDesc).anim(R.anim.slide_out_bottom, View.INVISIBLE)
        }

        // getOrderInfo returns the field at call time rather than a value captured here, so after
        // a bus event replaces o the menu sees the new order.
        findViewById<OrderFlowMenuLayout>(R.id.layFlowMenu).cb = object : OrderFlowMenuLayout.SimpleCallbackImpl(){
            override fun getContext(): Activity {
                return this@OrderDetailActivity
            }

            override fun getOrderInfo(): OrderInfo {
                return o
            }
        }
        findViewById<OrderFlowMenuLayout>(R.id.layFlowMenu).setView("detail")
        val orderInfo = intent.getStringExtra("orderInfo")
        // The extra is a JSON string, so the order is parsed here before the first refresh().
        this.o = fromJson(this,orderInfo, OrderInfo::class.java)
        refresh()
    }

    /**
     * Rebuilds every view from o, so it can run again after o changes; it also resets listeners
     * and visibility that an earlier call may have set.
     */
    internal fun refresh(){
        var name: String? = ""
        var icon: String? = ""
        // Type 1 uses the visitor fields, 3 the TA fields, and 10 a fixed name with the share
        // logo; any other value leaves name and icon as empty strings.
        when {
            o.buyUserType == 1 -> { name = o.visitorName; icon = o.visitorIcon }
            o.buyUserType == 3 -> {name = o.TAName; icon = o.TAIcon}
            o.buyUserType == 10 -> {name = "示例旅游"; icon = Linker.getShareAppLogo()}
        }
        findViewById<TextView>(R.id.vDisplayName).text = name
        asImageInto(icon, findViewById(R.id.vAvatar), GlideOptions.Circle, R.drawable.b_gray_e3e3e3_oval)
        findViewById<TextView>(R.id.vTotalPrice).text = "总费用：￥${zeroTrim(o.totalPrice)}"
        findViewById<TextView>(R.id.vStatus).text = o.orderStatusDesc()
        findViewById<TextView>(R.id.vTime).text = "${secondsDayTimeInfo(o.startTime, "yyyy-MM-dd")}至${secondsDayTimeInfo(o.endTime, "yyyy-MM-dd")}"
        findViewById<TextView>(R.id.vMemberCount).text = o.visitorNum
        val interval = Candy.timeInterval(calendar(o.startTime), calendar(o.endTime))
        // Per-day cost is marked only for multi-day orders: if zeroTrim gives "200" and interval
        // is 3, the text is "￥200/天 *3", while an interval of 1 or less shows just "￥200".
        findViewById<TextView>(R.id.vCost).text = "￥${zeroTrim(o.serverCharge)}" + "" + (if (interval>1) "/天 *$interval" else "")
        findViewById<TextView>(R.id.vCost2).text = "￥${zeroTrim(o.additionalCosts)}"

        findViewById<TextView>(R.id.vLocationTip).text = AlignedTextUtils.justifyString("目的地", 4)
        // endLocation holds a JSON list of DestinationEntity, joined with spaces through each
        // entity's string form; a parse error is only printed, and the label keeps its previous
        // text.
        try {
            val endLocation = o.endLocation
            if (!endLocation.isNullOrEmpty()){
                val destinationList = fromJson<List<DestinationEntity>>(this,endLocation, object : TypeToken<List<DestinationEntity>>(){}.type)
                findViewById<TextView>(R.id.vLocationImage).text = destinationList.joinToString(" ")
            }
        } catch (e : Exception){
            e.printStackTrace()
        }

        when {
            // Any isCar value other than 1, including null, hides the whole car section.
            o.isCar == 1 -> {

                findViewById<TextView>(R.id.vCostCar).visibility = View.VISIBLE
                findViewById<TextView>(R.id.vCostCarTip).visibility = View.VISIBLE
                findViewById<TextView>(R.id.vCarDay).visibility = View.VISIBLE
                findViewById<TextView>(R.id.vCarDayTip).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.vCarDayDetail).visibility = View.VISIBLE

                findViewById<TextView>(R.id.vCostCar).text = "￥${zeroTrim(o.carServerPrice)}"

                // Clears the listener from a previous refresh, so an order with no car times no
                // longer opens the old dialog.
                findViewById<ImageView>(R.id.vCarDayDetail).setOnClickListener(null)
                val carTimeInfo = o.carTimeInfo
                if (carTimeInfo!=null){
                    if (carTimeInfo.isNotEmpty()){

                        try {
                            // The day count is the number of carTimeInfo entries, e.g. three
                            // entries give "3天"; if converting any entry throws, the text falls
                            // back to "0天" and no listener is set.
                            val cList = arrayListOf<Calendar>()
                            carTimeInfo.forEach {
                                cList.add(calendar(it.carTime))
                            }
                            findViewById<TextView>(R.id.vCarDay).text = "${cList.size}天"

                            findViewById<ImageView>(R.id.vCarDayDetail).setOnClickListener {
                                // Read-only dialog bounded by the order's start and end, with the
                                // car days preselected; selecting anything just closes it.
                                OrderCarTimeDialog.Builder(this@OrderDetailActivity)
                                        .setEditable(false)
                                        .setTimeEdge(calendar(o.startTime), calendar(o.endTime))
                                        .setDefaultValue(cList)
                                        .setOnTimeSelectedListener { dialog, _ ->
                                            dialog.dismiss()
                                        }.create().show()
                            }
                        } catch (e : Exception){
                            findViewById<TextView>(R.id.vCarDay).text = "0天"
                        }

                    } else {
                        findViewById<TextView>(R.id.vCarDay).text = "0天"
                    }
                } else {
                    findViewById<TextView>(R.id.vCarDay).text = "0天"
                }


            }
            else -> {

                findViewById<TextView>(R.id.vCostCar).visibility = View.GONE
                findViewById<TextView>(R.id.vCostCarTip).visibility = View.GONE
                findViewById<TextView>(R.id.vCarDay).visibility = View.GONE
                findViewById<TextView>(R.id.vCarDayTip).visibility = View.GONE
                findViewById<ImageView>(R.id.vCarDayDetail).visibility = View.GONE

            }
        }



        findViewById<TextView>(R.id.vCreateTime).text = secondsDayTimeInfo(o.orderTime)
        findViewById<TextView>(R.id.vExplainReason).text = if (o.explain.isNullOrEmpty()) "暂无说明" else o.explain
        findViewById<TextView>(R.id.vDescText).text = if (o.explain.isNullOrEmpty()) "暂无说明" else o.explain
        // Compares against the text already set, so the "暂无说明" placeholder, being short, also
        // hides the toggle.
        findViewById<TextView>(R.id.vExplainDisplay).visibility = if (findViewById<TextView>(R.id.vExplainReason).text.length > 20) View.VISIBLE else View.GONE

        // Statuses 4 and 0 take their reason from o directly; 5, 6 and 8 fetch refund reason 1 and
        // 9 fetches reason 2 from the server; all others hide both views. For the fetched cases
        // the views stay as they were until the response arrives.
        if (o.orderStatus==4){
            findViewById<TextView>(R.id.vNegativeReason).visibility = View.VISIBLE
            findViewById<TextView>(R.id.vNegativeReasonTip).visibility = View.VISIBLE
            findViewById<TextView>(R.id.vNegativeReason).text = o.refuseReason
            findViewById<TextView>(R.id.vNegativeReasonTip).text = "拒绝理由"
        } else if (o.orderStatus == 0){
            findViewById<TextView>(R.id.vNegativeReason).visibility = View.VISIBLE
            findViewById<TextView>(R.id.vNegativeReasonTip).visibility = View.VISIBLE
            findViewById<TextView>(R.id.vNegativeReason).text = o.cancelReason
            findViewById<TextView>(R.id.vNegativeReasonTip).text = "取消理由"
        } else if (o.orderStatus == 5 || o.orderStatus == 6 || o.orderStatus == 8){
            requestGetOrderInfoAndExtractNegativeReason("退款理由","1")
        } else if (o.orderStatus == 9){
            requestGetOrderInfoAndExtractNegativeReason("拒绝理由","2")
        } else {
            findViewById<TextView>(R.id.vNegativeReason).visibility = View.GONE
            findViewById<TextView>(R.id.vNegativeReasonTip).visibility = View.GONE
        }

        // A null status is passed as 0.
        findViewById<OrderFlowMenuLayout>(R.id.layFlowMenu).refreshByOrderStatus(o.orderStatus?:0, o.refundNum)
    }

    /**
     * Queries the order again by order_no and shows the reason from the first refund entry;
     * reasonType "1" selects refundReason1 and "2" selects refundReason2. A null or empty refund
     * list leaves the views untouched.
     */
    private fun requestGetOrderInfoAndExtractNegativeReason(tipTitle : String,reasonType : String){
        requester(this)
                .queryOrderInfo(o.order_no)
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<OrderInfo, OrderInfo>(){
                    // This parameter shadows the field, so o here is the server response; the
                    // displayed order is not replaced.
                    override fun onSuccess(o : OrderInfo) {
                        val l = o.orderInfo.refund
                        if (!l.isNullOrEmpty()){
                            val r = l[0]
                            findViewById<TextView>(R.id.vNegativeReasonTip).visibility = View.VISIBLE
                            findViewById<TextView>(R.id.vNegativeReasonTip).text = tipTitle
                            findViewById<TextView>(R.id.vNegativeReason).visibility = View.VISIBLE
                            if (reasonType == "1"){
                                findViewById<TextView>(R.id.vNegativeReason).text = r.refundReason1
                            } else if (reasonType == "2"){
                                findViewById<TextView>(R.id.vNegativeReason).text = r.refundReason2
                            }
                        }
                    }
                })
    }

    override fun handleBusEventImpl(event: BusEvent) {
        super.handleBusEventImpl(event)
        when (event.act) {
            Bus.PUSH_REFRESH_ORDER_INFO -> {
                // o is replaced only when it equals the event object, but refresh() runs either
                // way, redrawing from whatever o now holds.
                if (o==event.obj) o = event.obj as OrderInfo
                refresh()
            }

        }
    }


}
