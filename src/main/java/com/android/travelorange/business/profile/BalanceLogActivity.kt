/*
 * Pages through the balance log in a RecyclerView built from the log adapter followed by a
 * load-more footer. currentIndex is the offset of the next query. It is 0 on first load and on
 * pull-to-refresh, and it is the current row count when the list is scrolled to the bottom and
 * fetchOver is false. Each request takes a new sequence number, and responses from older requests
 * are dropped. A response for offset 0 replaces the rows, any other offset appends them, and the
 * footer then decides fetchOver.
 */
package com.android.travelorange.business.profile

import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.LayoutHelper
import com.alibaba.android.vlayout.layout.SingleLayoutHelper
import com.android.travelorange.BaseActivity
import com.android.travelorange.Candy
import com.android.travelorange.addScrollToBottomListener
import com.android.travelorange.compatGetColor
import com.android.travelorange.initialAdapter
import com.android.travelorange.initialPullEvent
import com.android.travelorange.secondsDayTimeInfo
import com.android.travelorange.zeroTrim
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.BalanceLogInfo
import com.android.travelorange.view.recyclerview.adapter.LoadMoreAdapter
import com.garbelor.guide.question.R
import kotlinx.android.synthetic.main.balance_log_activity.*

class BalanceLogActivity : BaseActivity() {
    // The footer sits after the log adapter in the adapter list passed to initialAdapter.
    private val loadMoreAdapter = LoadMoreAdapter()
    private val withdrawLogAdapter = WithdrawLogAdapter()

    // input
    private var currentIndex = 0

    // output
    private var fetchOver = false

    // Only the response to the latest request is applied.
    private var requestSeq = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.balance_log_activity)

        vRecycler.initialAdapter(listOf(
                withdrawLogAdapter,
                loadMoreAdapter
        ))

        vRecycler.addScrollToBottomListener(Runnable {
            if (!fetchOver) {
                // Example: with 20 rows loaded, the next request asks for offset 20 and
                // Candy.FETCH_SIZE rows.
                currentIndex = withdrawLogAdapter.itemCount
                requestQueryWithdrawLog()
            }
        })

        layRefresh.initialPullEvent(Runnable {
            // Resets paging before the request. The new sequence number also invalidates any page
            // load still in flight.
            currentIndex = 0
            fetchOver = false
            requestQueryWithdrawLog()
        }, vRecycler)

        // 查询取现记录
        requestQueryWithdrawLog()
    }

    /**
     * 查询取现记录
     */
    private fun requestQueryWithdrawLog() {
        // Tells the footer whether this is a fresh load (offset 0) or a follow-on page.
        loadMoreAdapter.displayRefreshing(currentIndex == 0)
        // The number is incremented before subscribing and captured by the observer below.
        val seq = ++requestSeq
        requester().queryBalanceLog(currentIndex, Candy.FETCH_SIZE)
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<List<BalanceLogInfo>, List<BalanceLogInfo>>() {
                    override fun onSuccess(o: List<BalanceLogInfo>) {
                        // Example: a scroll load takes seq 3, then a pull refresh takes seq 4.
                        // When seq 3 returns, 3 != 4, so the stale page is not appended to the
                        // refreshed list.
                        if (seq != requestSeq) return
                        // currentIndex only changes right before a new request bumps requestSeq,
                        // so a response that passes the check above still sees its own offset.
                        if (currentIndex == 0) {
                            withdrawLogAdapter.set(o)
                        } else {
                            withdrawLogAdapter.add(o)
                        }
                        // 空列表提示;判断能否加载更多
                        layEmpty.visibility = if (withdrawLogAdapter.itemCount < 1) View.VISIBLE else View.GONE
                        // fetchOver takes the footer's return value for the total row count and
                        // this page's size. When it is true, further scroll-to-bottom loads stop.
                        fetchOver = loadMoreAdapter.hideRefreshing(withdrawLogAdapter.itemCount, o.size)
                    }
                }.ui(ReqUi().pull(layRefresh)))
    }


    // Keeps every loaded row in one list under a single SingleLayoutHelper.
    class WithdrawLogAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {

        private val singleLayoutHelper = SingleLayoutHelper()

        private val dataList = arrayListOf<BalanceLogInfo>()

        /**
         * Replaces the rows, so an empty source clears the list.
         */
        fun set(sourceList: List<BalanceLogInfo>) {
            dataList.clear()
            if (sourceList.isNotEmpty()) {
                dataList.addAll(sourceList)
            }
            notifyDataSetChanged()
        }

        /**
         * Appends the rows and notifies a full data change even when the source is empty.
         */
        fun add(sourceList: List<BalanceLogInfo>) {
            if (sourceList.isNotEmpty()) {
                dataList.addAll(sourceList)
            }
            notifyDataSetChanged()
        }

        override fun onCreateLayoutHelper(): LayoutHelper {
            return singleLayoutHelper
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val itemView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.withdraw_log_list_content, parent, false)
            return NoticeViewHolder(itemView)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val noticeViewHolder = holder as NoticeViewHolder
            // The adapter position is used directly as the index into dataList.
            noticeViewHolder.refresh(dataList[position], position)
        }

        override fun getItemCount(): Int {
            return dataList.size
        }

        private inner class NoticeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val vValue: TextView = itemView.findViewById(R.id.vValue)
            val vTime: TextView = itemView.findViewById(R.id.vTime)
            val vContent: TextView = itemView.findViewById(R.id.vContent)

            // 辅助变量
            var pos = -1
            lateinit var bli: BalanceLogInfo

            fun refresh(balanceLogInfo: BalanceLogInfo, position: Int) {
                bli = balanceLogInfo
                pos = position

                vContent.text = bli.content
                vTime.text = bli.createTime.secondsDayTimeInfo()
                // The prefix depends on type: 1 gives "-", 2 gives "+", and anything else gives
                // none. The trimmed balance follows, so type 1 shows "-" then the amount.
                vValue.text = ""+(when (bli.type) {
                    1 -> {
                        "-"
                    }
                    2 -> {
                        "+"
                    }
                    else -> {
                        ""
                    }
                })+(""+bli.balance.zeroTrim())

                // Only type 2 uses the primary colour. Every other type sets the normal colour
                // explicitly, so a recycled holder does not keep the previous row's colour.
                when (bli.type) {
                    2 -> {
                        vValue.setTextColor(compatGetColor(R.color.colorPrimary))
                    }
                    else -> {
                        vValue.setTextColor(compatGetColor(R.color.normal))
                    }
                }
            }
        }
    }
}
