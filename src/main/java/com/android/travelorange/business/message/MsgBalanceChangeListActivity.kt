/*
 * Shows a paged list of balance-change messages in a RecyclerView built from a row adapter
 * followed by a load-more footer adapter. The first load, pull-to-refresh and reaching the bottom
 * all call the same request method. They differ only in the offset they put in currentIndex
 * beforehand. On success, an offset of 0 replaces the rows and any other offset appends them; the
 * empty view and the fetchOver flag are then updated. Each row is inflated and bound by its
 * messageType, with cash-info and group-money layouts and an empty holder for any other type.
 */
package com.android.travelorange.business.message

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.LayoutHelper
import com.alibaba.android.vlayout.layout.LinearLayoutHelper
import com.android.travelorange.BaseActivity
import com.android.travelorange.Candy
import com.android.travelorange.addScrollToBottomListener
import com.android.travelorange.initialAdapter
import com.android.travelorange.initialPullEvent
import com.android.travelorange.secondsDayTimeInfo
import com.android.travelorange.zeroTrim
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.resp.MsgBalanceInfo
import com.android.travelorange.utils.AlignedTextUtils
import com.android.travelorange.view.recyclerview.NoneViewHolder
import com.android.travelorange.view.recyclerview.adapter.LoadMoreAdapter
import com.garbelor.guide.question.R

import kotlinx.android.synthetic.main.msg_balance_change_list_activity.*

class MsgBalanceChangeListActivity : BaseActivity() {
    private val msgBalanceChangeAdapter = MsgBalanceChangeAdapter()

    private val loadMoreAdapter = LoadMoreAdapter()

    // Offset sent with the next request. onSuccess also reads it to choose between replacing and
    // appending, so it must not change while a request is in flight.
    private var currentIndex = 0
    // Holds the result of hideRefreshing and blocks bottom-scroll loads until a pull-to-refresh
    // clears it.
    private var fetchOver = false

    override fun onCreate(savedInstanceState: Bundle?) {
        setAnalyticsPageName("消息(金额变动通知)")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.msg_balance_change_list_activity)

        // Order matters: message rows come first and the load-more footer is placed after them.
        vRecycler.initialAdapter(listOf(msgBalanceChangeAdapter, loadMoreAdapter))

        vRecycler.addScrollToBottomListener(Runnable {
            if (!fetchOver) {
                // The next page starts after the rows already shown; with 20 rows loaded, the
                // request asks from offset 20.
                currentIndex = msgBalanceChangeAdapter.itemCount
                requestQueryMsgBalanceList()
            }
        })

        // Refresh resets both paging fields so the response replaces the list and later bottom
        // scrolls can load again.
        layRefresh.initialPullEvent(Runnable {
            currentIndex = 0
            fetchOver = false
            requestQueryMsgBalanceList()
        }, vRecycler)

        requestQueryMsgBalanceList()
    }

    @SuppressLint("CheckResult")
    private fun requestQueryMsgBalanceList() {
        // Passes true only when loading from offset 0.
        loadMoreAdapter.displayRefreshing(currentIndex == 0)

        // Asks for Candy.FETCH_SIZE items from currentIndex; the observer is attached to this
        // activity and its UI is tied to the pull layout.
        requester().queryMsgBalanceList(currentIndex, Candy.FETCH_SIZE)
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<List<MsgBalanceInfo>, MsgBalanceInfo>() {
                    override fun onSuccess(o: List<MsgBalanceInfo>) {
                        if (currentIndex == 0) {
                            msgBalanceChangeAdapter.set(o)
                        } else {
                            msgBalanceChangeAdapter.add(o)
                        }
                        // Decided on the merged list, so an empty later page does not show the
                        // empty view while earlier rows remain.
                        layEmpty.visibility = if (msgBalanceChangeAdapter.itemCount < 1) View.VISIBLE else View.GONE
                        // Receives the total row count and this page's size; its return value
                        // decides whether more pages are fetched.
                        fetchOver = loadMoreAdapter.hideRefreshing(msgBalanceChangeAdapter.itemCount, o.size)
                    }
                }.ui(ReqUi().pull(layRefresh)))
    }

    class MsgBalanceChangeAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {
        private val layoutHelper = LinearLayoutHelper()
        val dataList = arrayListOf<MsgBalanceInfo>()

        fun set(sourceList: List<MsgBalanceInfo>) {
            // Clears before adding so a refresh never keeps stale rows; the whole list is then
            // redrawn.
            dataList.clear()
            dataList.addAll(sourceList)
            notifyDataSetChanged()
        }

        fun add(sourceList: List<MsgBalanceInfo>) {
            // Size is taken before the append so the notified range is exact: 20 existing plus 10
            // new notifies positions 20 to 29.
            val start = dataList.size
            dataList.addAll(sourceList)
            notifyItemRangeInserted(start, sourceList.size)
        }

        override fun onCreateLayoutHelper(): LayoutHelper = layoutHelper

        /**
         * A null messageType is treated as 0 and then matched like any other value in
         * onCreateViewHolder.
         */
        override fun getItemViewType(position: Int) = dataList[position].messageType ?: 0

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
                when (viewType) {
                    MsgBalanceInfo.TYPE_CASH_INFO ->
                        CashInfoViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.msg_balance_change_cash_info_list_content, parent, false))
                    MsgBalanceInfo.TYPE_GROUP_MONEY ->
                        GroupMoneyViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.msg_balance_change_group_money_list_content, parent, false))
                    else -> NoneViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.view_none, parent, false))
                }

        /**
         * The casts depend on onCreateViewHolder mapping the same type to the same holder class;
         * rows of any other type are left unbound.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val viewType = getItemViewType(position)
            if (viewType == MsgBalanceInfo.TYPE_CASH_INFO) {
                (holder as CashInfoViewHolder).refresh(dataList[position].cashInfo, position, dataList[position])
            } else if (viewType == MsgBalanceInfo.TYPE_GROUP_MONEY) {
                (holder as GroupMoneyViewHolder).refresh(dataList[position].groupMoney, position, dataList[position])
            }
        }

        override fun getItemCount() = dataList.size

        /**
         * Binds one cash-info message: state, amount, creation time, bank info and message text,
         * plus an arrival time shown only for an OK status.
         */
        class CashInfoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private lateinit var ci: MsgBalanceInfo.CashInfo

            private val vState: TextView = itemView.findViewById(R.id.vState)
            private val vMoney: TextView = itemView.findViewById(R.id.vMoney)
            private val vTime: TextView = itemView.findViewById(R.id.vTime)

            private val vArrivalTime: TextView = itemView.findViewById(R.id.vArrivalTime)
            private val vArrivalTimeTip: TextView = itemView.findViewById(R.id.vArrivalTimeTip)

            private val vBankInfo: TextView = itemView.findViewById(R.id.vBankInfo)
            private val vMsg: TextView = itemView.findViewById(R.id.vMsg)

            /**
             * Position of the last bind, or -1 before the first one.
             */
            var pos = -1

            @SuppressLint("SetTextI18n")
            fun refresh(cashInfo: MsgBalanceInfo.CashInfo, position: Int, msgInfo: MsgBalanceInfo) {
                ci = cashInfo
                pos = position

                vState.text = msgInfo.status()
                vMoney.text = ci.amount.zeroTrim()
                vTime.text = ci.createTime.secondsDayTimeInfo()

                if (ci.isStatusOk()) {
                    vArrivalTimeTip.visibility = View.VISIBLE
                    vArrivalTime.visibility = View.VISIBLE
                    vArrivalTime.text = ci.arrivalTime.secondsDayTimeInfo()
                } else {
                    vArrivalTimeTip.visibility = View.GONE
                    vArrivalTime.visibility = View.GONE
                }

                vBankInfo.text = ci.bankInfo()
                vMsg.text = msgInfo.info()
            }
        }

        /**
         * Binds one group-money message: state, balance, bonus, creation time and message text.
         */
        class GroupMoneyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private lateinit var gm: MsgBalanceInfo.GroupMoney

            private val vState: TextView = itemView.findViewById(R.id.vState)
            private val vMoney: TextView = itemView.findViewById(R.id.vMoney)

            private val vBonusTip: TextView = itemView.findViewById(R.id.vBonusTip)
            private val vBonus: TextView = itemView.findViewById(R.id.vBonus)

            private val vTime: TextView = itemView.findViewById(R.id.vTime)
            private val vMsg: TextView = itemView.findViewById(R.id.vMsg)

            var pos = -1

            /**
             * Runs once per holder, since the bonus label is the same on every row; justifyString
             * gets 4 as its width argument.
             */
            init {
                vBonusTip.text = AlignedTextUtils.justifyString("奖励金", 4)
            }

            @SuppressLint("SetTextI18n")
            fun refresh(groupMoney: MsgBalanceInfo.GroupMoney, position: Int, msgInfo: MsgBalanceInfo) {
                gm = groupMoney
                pos = position

                vState.text = msgInfo.status()
                vMoney.text = gm.balance.zeroTrim()
                vBonus.text = gm.bonus.zeroTrim()
                vTime.text = gm.createTime.secondsDayTimeInfo()
                vMsg.text = msgInfo.info()
            }
        }
    }
}
