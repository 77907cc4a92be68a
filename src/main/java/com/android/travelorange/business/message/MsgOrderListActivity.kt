/*
 * Shows a paged list of order messages in one RecyclerView, through a vlayout DelegateAdapter that
 * joins the message adapter and a load-more footer. Each page is requested with an offset
 * (currentIndex) and Candy.FETCH_SIZE. A response for offset 0 replaces the list, and any other
 * offset appends to it. Pull-to-refresh resets the offset and fetchOver. Scrolling to the bottom
 * asks for the next page, starting at the current item count, until the footer reports there is no
 * more. Tapping a row opens OrderDetailActivity with that row's orderInfo passed as JSON.
 */
package com.android.travelorange.business.message

import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.LayoutHelper
import com.alibaba.android.vlayout.layout.LinearLayoutHelper
import com.android.travelorange.BaseActivity
import com.android.travelorange.Candy
import com.android.travelorange.addScrollToBottomListener
import com.android.travelorange.compatGetColor
import com.android.travelorange.initialAdapter
import com.android.travelorange.initialPullEvent
import com.android.travelorange.secondsDayTimeInfo
import com.android.travelorange.startActivity
import com.android.travelorange.toJson
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.resp.MsgOrderInfo
import com.android.travelorange.utils.AlignedTextUtils
import com.android.travelorange.view.recyclerview.adapter.LoadMoreAdapter
import com.android.travelorange.business.profile.OrderDetailActivity
import com.garbelor.guide.question.R

import `in`.srain.cube.views.ptr.PtrFrameLayout

class MsgOrderListActivity: BaseActivity() {

    private val msgOrderAdapter = MsgOrderAdapter()
    private val loadMoreAdapter = LoadMoreAdapter()
    /**
     * Offset of the page being requested; 0 means a fresh load whose result replaces the list
     * instead of extending it.
     */
    private var currentIndex: Int = 0
    /**
     * Updated from hideRefreshing after every page; while true, reaching the bottom fetches
     * nothing, and only pull-to-refresh clears it.
     */
    private var fetchOver: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // Assigned before super.onCreate so the value is already set when the base class's
        // onCreate runs.
        analyticsPageName = "消息(订单)"
        super.onCreate(savedInstanceState)
        setContentView(R.layout.msg_order_list_activity)

        findViewById<LinearLayout>(R.id.layEmpty).setBackgroundColor(compatGetColor(R.color.background_gray))

        initialAdapter(findViewById(R.id.vRecycler), listOf(
                msgOrderAdapter, loadMoreAdapter
        ))

        findViewById<RecyclerView>(R.id.vRecycler).addScrollToBottomListener {
            if (!fetchOver) {
                // The next offset is the number of rows already loaded; for example, with 20 rows
                // shown, the request starts at offset 20.
                currentIndex = msgOrderAdapter.itemCount
                requestQueryMsgOrderList()
            }
        }

        findViewById<PtrFrameLayout>(R.id.layRefresh).initialPullEvent({
            // Both flags are reset before the request so the response is treated as a first page
            // and paging is enabled again.
            currentIndex = 0
            fetchOver = false

            requestQueryMsgOrderList()
        }, findViewById(R.id.vRecycler))

        requestQueryMsgOrderList()
    }

    private fun requestQueryMsgOrderList() {
        // Tells the footer whether this is a first-page load (offset 0) or a next-page load.
        loadMoreAdapter.displayRefreshing(currentIndex == 0)
        // Captured so a late response can be recognised: if a refresh or another page changed
        // currentIndex in the meantime, onSuccess discards this result.
        val requestIndex = currentIndex
        requester(this)
                .queryMsgOrderList(currentIndex, Candy.FETCH_SIZE)
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<List<MsgOrderInfo>, MsgOrderInfo>() {
                    override fun onSuccess(o: List<MsgOrderInfo>) {
                        if (requestIndex != currentIndex) return
                        if (currentIndex == 0)
                            msgOrderAdapter.set(o)
                        else
                            msgOrderAdapter.add(o)

                        // The empty placeholder is shown only when no rows remain after this page
                        // is applied.
                        findViewById<LinearLayout>(R.id.layEmpty).visibility =
                                if (msgOrderAdapter.itemCount < 1) View.VISIBLE else View.GONE

                        // hideRefreshing receives the total row count and this page's size, and
                        // its result decides whether later scrolls request more.
                        fetchOver = loadMoreAdapter.hideRefreshing(msgOrderAdapter.itemCount, o.size)
                    }
                }.ui(ReqUi().pull(findViewById(R.id.layRefresh))))
    }

    class MsgOrderAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {

        /**
         * Backing list; set replaces it and redraws everything, while add appends and notifies
         * only the inserted range.
         */
        val dataList = arrayListOf<MsgOrderInfo>()
        fun set(sourceList: List<MsgOrderInfo>) {
            dataList.clear()
            dataList.addAll(sourceList)
            notifyDataSetChanged()
        }
        fun add(sourceList: List<MsgOrderInfo>) {
            dataList.addAll(sourceList)
            // The range starts at the old size; for example, 20 existing rows plus 5 new ones give
            // an insertion at 20 for 5 items.
            notifyItemRangeInserted(dataList.size - sourceList.size, sourceList.size)
        }

        /**
         * A single helper is created per adapter and returned on every onCreateLayoutHelper call.
         */
        private val layoutHelper = LinearLayoutHelper()

        override fun onCreateLayoutHelper(): LayoutHelper {
            return layoutHelper
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.msg_order_list_content, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            with(holder as ViewHolder) {
                val o = dataList[position]
                holder.refresh(o, position)
            }
        }

        override fun getItemCount(): Int {
            return dataList.size
        }

        class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
            private val vTime = itemView.findViewById<TextView>(R.id.vTime)
            private val vOrderNo = itemView.findViewById<TextView>(R.id.vOrderNo)
            private val vContent = itemView.findViewById<TextView>(R.id.vContent)

            private val vOrderNoTip = itemView.findViewById<TextView>(R.id.vOrderNoTip)
            init {
                vOrderNoTip.text = AlignedTextUtils.justifyString("订单号", 4)
                // Registered once per holder; it reads moi when clicked, so it uses whichever row
                // was last bound to this recycled holder.
                itemView.setOnClickListener {
                    itemView.startActivity(OrderDetailActivity::class.java, mapOf(
                            "orderInfo" to itemView.toJson(moi.orderInfo)
                    ))
                }
            }

            /**
             * Reassigned by refresh on every bind, so the click listener always sees the current
             * row.
             */
            private lateinit var moi: MsgOrderInfo
            var pos = -1
            fun refresh(msgOrderInfo: MsgOrderInfo, position: Int) {
                moi = msgOrderInfo
                pos = position
                vTime.text= moi.createTime.secondsDayTimeInfo()
                vOrderNo.text = moi.order_no
                vContent.text = moi.info()
            }
        }
    }
}
