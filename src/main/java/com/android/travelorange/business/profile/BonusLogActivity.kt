/*
 * Shows a paged list of bonus log entries with pull-to-refresh and load-on-scroll. The activity
 * keeps an offset (`currentIndex`) and a `fetchOver` flag, and both triggers funnel into
 * `requestQueryBonusLog`. A refresh resets the offset to 0, while a bottom scroll sets it to the
 * number of rows already shown. Each response replaces the list when it was requested at offset 0
 * and appends otherwise. It then updates the empty-state view and lets `loadMoreAdapter` decide
 * whether more pages remain.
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
import com.android.travelorange.initialAdapter
import com.android.travelorange.initialPullEvent
import com.android.travelorange.secondsDayTimeInfo
import com.android.travelorange.zeroTrim
import com.android.travelorange.compatGetColor
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.BonusLogInfo
import com.android.travelorange.view.recyclerview.adapter.LoadMoreAdapter
import com.garbelor.guide.question.R
import kotlinx.android.synthetic.main.bonus_log_activity.*

class BonusLogActivity : BaseActivity() {
    // Footer adapter placed after the log rows; its `hideRefreshing` result decides `fetchOver`.
    private val loadMoreAdapter = LoadMoreAdapter()
    private val withdrawLogAdapter = WithdrawLogAdapter()
    // Offset for the next request: 0 means first page or refresh, otherwise the current row count.
    private var currentIndex = 0
    // Once true, bottom-scroll loads are skipped until a pull-to-refresh clears it.
    private var fetchOver = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
                setContentView(R.layout.bonus_log_activity)
                // Log rows come first and the load-more footer second, so the footer always sits
                // below the entries.
                initialAdapter(vRecycler, listOf(withdrawLogAdapter, loadMoreAdapter))
                addScrollToBottomListener(vRecycler, Runnable{
            if(!fetchOver) {
                // Using the row count as the offset makes, for example, 20 loaded rows request the
                // page starting at 20.
                currentIndex = withdrawLogAdapter.itemCount
                requestQueryBonusLog()
            }
        })
        initialPullEvent(layRefresh, Runnable {
            //下拉刷新
            currentIndex = 0
            // Cleared before the request so that a list that had reached its end can page again
            // after a refresh.
            fetchOver = false
            requestQueryBonusLog()
        }, vRecycler)
        // First load at offset 0, which replaces the (empty) list.
        requestQueryBonusLog()
    }

    private fun requestQueryBonusLog() {
        val requestIndex = currentIndex
        // Tells the footer whether this is a full refresh (offset 0) or an appended page.
        loadMoreAdapter.displayRefreshing(requestIndex == 0)
        attach(requester(this).queryBonusLog(requestIndex, Candy.FETCH_SIZE)
                .requestSchedulers(), this)
                .subscribe(object : SimpleObserver<List<BonusLogInfo>, BonusLogInfo>() {
                    override fun onSuccess(payload: List<BonusLogInfo>) {
                        // The same offset check decides between replacing and appending.
                        // The offset captured when this request was sent is used, so later
                        // changes to currentIndex do not affect this response.
                        if (requestIndex == 0) {
                            withdrawLogAdapter.set(payload)
                        } else {
                            withdrawLogAdapter.add(payload)
                        }
                        // Empty-state view is shown only when nothing is loaded after this
                        // response, including an appended empty page on an empty list.
                        layEmpty.visibility = if (withdrawLogAdapter.itemCount < 1) View.VISIBLE else View.GONE
                        fetchOver = loadMoreAdapter.hideRefreshing(withdrawLogAdapter.itemCount, payload.size)
                    }
                }.ui(ReqUi().pull(layRefresh)))
    }

    // Holds the log rows in one list laid out by a single `SingleLayoutHelper`; rows are only
    // replaced or appended.
    class WithdrawLogAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {
        private val singleLayoutHelper = SingleLayoutHelper()
        private val dataList = ArrayList<BonusLogInfo>()

        override fun onCreateLayoutHelper(): LayoutHelper {
            return singleLayoutHelper
        }

        fun set(sourceList: List<BonusLogInfo>) {
            dataList.clear()
            if (sourceList.isNotEmpty())
                dataList.addAll(sourceList)
                    // Runs even for an empty source because it is outside the `if`, so an empty
                    // refresh still clears the rows on screen.
                    notifyDataSetChanged()
        }

        fun add(sourceList: List<BonusLogInfo>) {
            if (sourceList.isNotEmpty())
                dataList.addAll(sourceList)
                    // Also unconditional; an empty page still triggers a full rebind.
                    notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, type: Int): RecyclerView.ViewHolder =
                NoticeViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.withdraw_log_list_content, parent, false))

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as NoticeViewHolder).refresh(dataList[position], position)
        }

        override fun getItemCount(): Int = dataList.size

        private inner class NoticeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val vValue: TextView = itemView.findViewById(R.id.vValue)
            val vTime: TextView = itemView.findViewById(R.id.vTime)
            val vContent: TextView = itemView.findViewById(R.id.vContent)
            lateinit var bli: BonusLogInfo
            var pos = -1

            fun refresh(bonusLogInfo: BonusLogInfo, position: Int) {
                bli = bonusLogInfo
                pos = position
                vContent.text = bli.content
                vTime.text = bli.createTime.secondsDayTimeInfo()
                // Type 1 gets a "-" prefix, type 2 a "+" prefix, and any other type shows the bare
                // trimmed amount.
                vValue.text = "${if(bli.type == 1) "-" else if(bli.type == 2) "+" else ""}${bli.bonus.zeroTrim()}"
                // Only type 2 entries use the primary colour; every other type is reset to the
                // normal colour, which is needed because holders are recycled.
                if(bli.type == 2) {
                    vValue.setTextColor(compatGetColor(R.color.colorPrimary))
                } else {
                    vValue.setTextColor(compatGetColor(R.color.normal))
                }
            }
        }
    }
}
