/*
 * Feeds a vlayout DelegateAdapter with one linear block of order cards, each inflated from
 * order_list_content. Callers replace the whole list with set or append a page with add, and
 * onBindViewHolder passes each OrderInfo to ViewHolder.refresh. refresh fills in the counterpart's
 * name and avatar, the dates, the costs, the destinations and the optional car rows. The holder
 * keeps the bound order in a field that its OrderFlowMenuLayout callback reads back, so row clicks
 * and menu actions always act on the order bound most recently.
 */
package com.android.travelorange.business.profile

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.LayoutHelper
import com.alibaba.android.vlayout.layout.LinearLayoutHelper
import com.android.travelorange.Candy
import com.android.travelorange.Linker
import com.android.travelorange.activity
import com.android.travelorange.api.resp.OrderInfo
import com.android.travelorange.asImageInto
import com.android.travelorange.business.group.DestinationEntity
import com.android.travelorange.calendar
import com.android.travelorange.fromJson
import com.android.travelorange.secondsDayTimeInfo
import com.android.travelorange.utils.AlignedTextUtils
import com.android.travelorange.utils.GlideOptions
import com.android.travelorange.zeroTrim
import com.google.gson.reflect.TypeToken
import com.garbelor.guide.question.R

class OrderAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {

    var status: Int = 0

    /**
     * The same helper instance is returned on every onCreateLayoutHelper call, so all rows of this
     * adapter share one linear layout section.
     */
    val layoutHelper = LinearLayoutHelper()
    private val dataList = mutableListOf<OrderInfo>()
    override fun onCreateLayoutHelper(): LayoutHelper {
        return layoutHelper
    }

    /**
     * Replaces everything and redraws the whole section, which suits a first page or a refresh.
     */
    fun set(sourceList: List<OrderInfo>) {
        dataList.clear()
        dataList.addAll(sourceList)

        notifyDataSetChanged()
    }

    /**
     * The inserted range starts at the old size: with 10 rows and 5 new orders, it notifies
     * positions 10 to 14. An empty list notifies a range of zero.
     */
    fun add(sourceList: List<OrderInfo>) {
        dataList.addAll(sourceList)
        notifyItemRangeInserted(dataList.size - sourceList.size, sourceList.size)
    }

    override fun getItemCount(): Int = dataList.size

    /**
     * There is only one row type, so viewType is ignored.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.order_list_content, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast always holds because onCreateViewHolder only creates this ViewHolder.
        holder as ViewHolder
        holder.refresh(dataList[position], position)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val vLocationTip = itemView.findViewById<TextView>(R.id.vLocationTip)
        private val vAvatar = itemView.findViewById<ImageView>(R.id.vAvatar)
        private val tOtherName = itemView.findViewById<TextView>(R.id.vDisplayName)
        private val tStatus = itemView.findViewById<TextView>(R.id.vStatus)
        private val tTimeInfo = itemView.findViewById<TextView>(R.id.vTime)
        private val tCost = itemView.findViewById<TextView>(R.id.vCost)
        private val tCost2 = itemView.findViewById<TextView>(R.id.vCost2)
        private val vCostCar = itemView.findViewById<TextView>(R.id.vCostCar)
        private val vCostCarTip = itemView.findViewById<TextView>(R.id.vCostCarTip)
        private val vCarDay = itemView.findViewById<TextView>(R.id.vCarDay)
        private val vCarDayTip = itemView.findViewById<TextView>(R.id.vCarDayTip)
        private val tLocation = itemView.findViewById<TextView>(R.id.vLocationImage)
        private val lFlowMenu = itemView.findViewById<OrderFlowMenuLayout>(R.id.layFlowMenu)

        /**
         * Assigned at the start of refresh; reading it through the callback before the first bind
         * would throw UninitializedPropertyAccessException.
         */
        private lateinit var o: OrderInfo

        /**
         * Gives the flow menu the hosting activity, resolved from itemView, and the order
         * currently bound to this holder.
         */
        private val funCallback = object : OrderFlowMenuLayout.SimpleCallbackImpl() {
            override fun getContext(): Activity {
                return activity(itemView)
            }

            override fun getOrderInfo(): OrderInfo {
                return o
            }
        }

        var pos = -1

        /**
         * Runs once per holder, not once per bind, so the listeners and the menu setup carry over
         * to every order the recycled view shows later.
         */
        init {
            itemView.setOnClickListener {
                funCallback.guideOpenDetail()
            }

            lFlowMenu.cb = funCallback
            lFlowMenu.setView("list")

            vLocationTip.text = AlignedTextUtils.justifyString("目的地", 4)
        }

        fun refresh(orderInfo: OrderInfo, position: Int) {
            o = orderInfo
            pos = position

            // Any buyUserType other than 1, 3 or 10 keeps both values empty, which blanks the name
            // on a reused row. Type 10 shows a fixed name with the shared app logo.
            var otherNickname: String? = ""
            var otherAvatarUrl: String? = ""
            when {
                o.buyUserType == 1 -> {
                    otherNickname = orderInfo.visitorName
                    otherAvatarUrl = orderInfo.visitorIcon
                }
                o.buyUserType == 3 -> {
                    otherNickname = orderInfo.TAName
                    otherAvatarUrl = orderInfo.TAIcon
                }
                o.buyUserType == 10 -> {
                    otherNickname = "旅游桔"
                    otherAvatarUrl = Linker.getShareAppLogo()
                }
            }
            tOtherName.text = otherNickname
            otherAvatarUrl.asImageInto(vAvatar, GlideOptions.Circle, R.drawable.b_gray_e3e3e3_oval)

            // Both ends use the yyyy-MM-dd pattern, joined by 至.
            tTimeInfo.text = "" + o.startTime.secondsDayTimeInfo("yyyy-MM-dd") + '至' + o.endTime.secondsDayTimeInfo("yyyy-MM-dd")
            val intervalDay = Candy.timeInterval(o.startTime.calendar(), o.endTime.calendar())
            // With an interval of 3 and a charge of 200, this shows the price followed by "/天 *3".
            // An interval of 1 or less shows the bare price.
            tCost.text = "￥" + o.serverCharge.zeroTrim() + "" + (if (intervalDay > 1) "/天 *$intervalDay" else "")
            tCost2.text = "￥" + o.additionalCosts.zeroTrim()
            // Cleared first so that a recycled row never keeps the previous order's destinations
            // when endLocation is empty or its JSON fails to parse.
            tLocation.text = ""
            try {
                if (!o.endLocation.isNullOrEmpty()) {
                    val endLocationList: List<DestinationEntity> = fromJson(o.endLocation!!, object : TypeToken<List<DestinationEntity>>() {}.type)
                    // Each DestinationEntity is turned into text with toString and separated by
                    // spaces.
                    tLocation.text = endLocationList.joinToString(" ")
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Only isCar == 1 shows the four car views. Any other value hides all four, so a
            // reused row doesn't keep them visible.
            if (o.isCar == 1) {
                vCostCar.visibility = View.VISIBLE
                vCostCarTip.visibility = View.VISIBLE
                vCarDay.visibility = View.VISIBLE
                vCarDayTip.visibility = View.VISIBLE

                vCostCar.text = "￥" + o.carServerPrice.zeroTrim()
                // The day count is the number of carTimeInfo entries; null or empty gives 0天.
                if (o.carTimeInfo != null && !o.carTimeInfo.isNullOrEmpty()) {
                    try {
                        vCarDay.text = "" + o.carTimeInfo!!.size + '天'
                    } catch (e: Exception) {
                        vCarDay.text = "0天"
                    }
                } else {
                    vCarDay.text = "0天"
                }
            } else {
                vCostCar.visibility = View.GONE
                vCostCarTip.visibility = View.GONE
                vCarDay.visibility = View.GONE
                vCarDayTip.visibility = View.GONE
            }

            tStatus.text = o.orderStatusDesc()

            // A null orderStatus is passed to the menu as 0.
            lFlowMenu.refreshByOrderStatus(
                    o.orderStatus ?: 0,
                    o.refundNum)
        }
    }
}
