/*
 * Lists group update messages in pages of Candy.FETCH_SIZE, with pull-to-refresh and a load-more
 * footer. Each request captures its offset, so its response replaces the rows when that offset is
 * 0 and appends them otherwise. Pending rows show agree and refuse buttons. Pressing one sends the
 * decision to the endpoint for the message type and hands the result to an observer chosen by that
 * decision, while a sneaker shows progress.
 */
package com.android.travelorange.business.message

import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.LayoutHelper
import com.alibaba.android.vlayout.layout.LinearLayoutHelper
import com.android.travelorange.App
import com.android.travelorange.BaseActivity
import com.android.travelorange.Candy
import com.android.travelorange.addScrollToBottomListener
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.MsgGroupUpdateInfo
import com.android.travelorange.asImageInto
import com.android.travelorange.initialAdapter
import com.android.travelorange.initialPullEvent
import com.android.travelorange.secondsDayTimeInfo
import com.android.travelorange.utils.GlideOptions
import com.android.travelorange.view.recyclerview.adapter.LoadMoreAdapter
import com.garbelor.guide.question.R
import kotlinx.android.synthetic.main.msg_group_update_list_activity.*

/**
 * 消息：团更新（入团申请、转团申请的同意/拒绝）
 */
class MsgGroupUpdateListActivity : BaseActivity() {

    private val msgOperateAdapter = MsgOperateAdapter()
    private val loadMoreAdapter = LoadMoreAdapter()

    private var currentIndex = 0
    private var fetchOver = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.msg_group_update_list_activity)

        vRecycler.initialAdapter(listOf(msgOperateAdapter, loadMoreAdapter))
        vRecycler.addScrollToBottomListener(Runnable {
            // Once the footer reports the end, scrolling loads nothing until a pull refresh resets
            // fetchOver.
            if (fetchOver) return@Runnable
            // The next page starts at the row count; for example, 20 rows loads from offset 20.
            currentIndex = msgOperateAdapter.itemCount
            requestQueryGroupUpdateList()
        })
        layRefresh.initialPullEvent(Runnable {
            currentIndex = 0
            fetchOver = false
            requestQueryGroupUpdateList()
        }, vRecycler)
        requestQueryGroupUpdateList()
    }

    private fun requestQueryGroupUpdateList() {
        // Captured at send time so the response is applied by the offset it asked for, even if
        // currentIndex changes before it arrives.
        val requestIndex = currentIndex
        loadMoreAdapter.displayRefreshing(currentIndex == 0)
        requester().queryGroupUpdateMessageList(currentIndex, Candy.FETCH_SIZE)
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<List<MsgGroupUpdateInfo>, MsgGroupUpdateInfo>() {
                    override fun onSuccess(resp: List<MsgGroupUpdateInfo>) {
                        if (requestIndex == 0) msgOperateAdapter.set(resp) else msgOperateAdapter.add(resp)
                        layEmpty.visibility = if (msgOperateAdapter.itemCount < 1) View.VISIBLE else View.GONE
                        // The footer gets the row count and this page's size; its result decides
                        // whether later scrolls request more.
                        fetchOver = loadMoreAdapter.hideRefreshing(msgOperateAdapter.itemCount, resp.size)
                    }
                }.ui(ReqUi().pull(layRefresh)))
    }

    inner class MsgOperateAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {

        private val layoutHelper = LinearLayoutHelper()
        val dataList = ArrayList<MsgGroupUpdateInfo>()

        fun set(sourceList: List<MsgGroupUpdateInfo>) {
            dataList.clear()
            dataList.addAll(sourceList)
            notifyDataSetChanged()
        }

        fun add(sourceList: List<MsgGroupUpdateInfo>) {
            dataList.addAll(sourceList)
            // After addAll the first new position is the size minus the page size. For example, 20
            // rows plus 10 notifies positions 20..29.
            notifyItemRangeInserted(dataList.size - sourceList.size, sourceList.size)
        }

        override fun onCreateLayoutHelper(): LayoutHelper = layoutHelper

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.msg_group_update_list_content, parent, false))
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ViewHolder).refresh(dataList[position])
        }

        override fun getItemCount() = dataList.size

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val vAvatar = itemView.findViewById<ImageView>(R.id.vAvatar)
            private val vContent = itemView.findViewById<TextView>(R.id.vContent)
            private val vTime = itemView.findViewById<TextView>(R.id.vTime)
            private val vState = itemView.findViewById<TextView>(R.id.vState)
            private val vAgree = itemView.findViewById<TextView>(R.id.vAgree)
            private val vRefuse = itemView.findViewById<TextView>(R.id.vRefuse)

            private lateinit var mgui: MsgGroupUpdateInfo

            init {
                // The button's value is sent unchanged as the decision.
                vAgree.setOnClickListener { deal(1) }
                vRefuse.setOnClickListener { deal(2) }
            }

            // 0 入团申请 -> dealGroupApply，3 转团申请 -> dealGroupTransfer；1 同意 2 拒绝
            private fun deal(agreeStatus: Int) {
                // One sneaker UI per action: "正在处理" while the request runs, then "已处理".
                val ui = ReqUi().sneaker(this@MsgGroupUpdateListActivity, "正在处理", "已处理")
                // Only type 0 uses the apply endpoint; every other type goes to the transfer
                // endpoint.
                if (mgui.messageType == 0) {
                    requester().dealGroupApply(mgui.apply.id, agreeStatus).requestSchedulers().attach(itemView)
                            .subscribe((if (agreeStatus == 1) SetApplyOpType1Observer(this@MsgOperateAdapter, mgui) else SetApplyOpType2Observer(this@MsgOperateAdapter, mgui)).ui(ui))
                } else {
                    requester().dealGroupTransfer(mgui.transfer.id, agreeStatus).requestSchedulers().attach(itemView)
                            .subscribe((if (agreeStatus == 1) SetTransferStatus1Observer(this@MsgOperateAdapter, mgui) else SetTransferStatus2Observer(this@MsgOperateAdapter, mgui)).ui(ui))
                }
            }

            fun refresh(msgGroupUpdateInfo: MsgGroupUpdateInfo) {
                mgui = msgGroupUpdateInfo
                mgui.groupGuideIcon.asImageInto(vAvatar, GlideOptions.Circle, R.drawable.b_gray_e3e3e3_oval)
                vContent.text = mgui.info()
                vTime.text = mgui.createTime.secondsDayTimeInfo()
                // 待处理：入团申请 opType 为空或0；转给我的团 status 为0
                val state = when (mgui.messageType) {
                    0 -> mgui.apply.opType ?: 0
                    // For any user other than the new owner, the state is -1, which hides both the
                    // buttons and the label.
                    3 -> if (App.get().currentUser?.userId == mgui.transfer.userNewObj?.userId) mgui.transfer.status else -1
                    else -> -1
                }
                // State 0 shows agree and refuse; 1 shows 已同意; 2 shows 已拒绝; -1 or any other value
                // shows neither.
                vAgree.visibility = if (state == 0) View.VISIBLE else View.GONE
                // The refuse button always takes the agree button's visibility.
                vRefuse.visibility = vAgree.visibility
                vState.visibility = if (state == 1 || state == 2) View.VISIBLE else View.GONE
                vState.text = if (state == 1) "已同意" else "已拒绝"
            }
        }
    }
}
