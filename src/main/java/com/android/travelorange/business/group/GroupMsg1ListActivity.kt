/*
 * Lists a group's notices of one content type, page by page. onCreate reads groupId and
 * contentType, stacks the content adapter above a load-more footer, and starts the first request.
 * Scrolling to the bottom asks for the next page, while pull-to-refresh and a MSG_CONTENT_CREATED
 * bus event start again from offset 0. currentIndex and fetchOver are the paging state shared by
 * those triggers and by the response handler, which replaces the list for offset 0 and appends
 * otherwise.
 */
package com.android.travelorange.business.group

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
import com.android.travelorange.BaseActivity
import com.android.travelorange.Bus
import com.android.travelorange.BusEvent
import com.android.travelorange.Candy
import com.android.travelorange.addScrollToBottomListener
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.MsgContentInfo
import com.android.travelorange.asImageInto
import com.android.travelorange.business.message.chat.MsgTextImageMessage
import com.android.travelorange.initialAdapter
import com.android.travelorange.initialPullEvent
import com.android.travelorange.secondsDayTimeInfo
import com.android.travelorange.startActivity
import com.android.travelorange.utils.GlideOptions
import com.android.travelorange.view.recyclerview.adapter.LoadMoreAdapter
import com.garbelor.guide.question.R
import kotlinx.android.synthetic.main.group_msg_1_list_activity.*

/**
 * 团的行程通知 / 安全提醒列表
 */
class GroupMsg1ListActivity : BaseActivity() {

    private val msgContentAdapter = MsgContentAdapter()
    private val loadMoreAdapter = LoadMoreAdapter()

    // Offset sent with each request: 0 for a fresh load, otherwise the number of rows already
    // shown, so with 20 rows loaded the next page starts at 20.
    private var currentIndex = 0
    // Set from hideRefreshing after each page; while true, reaching the bottom sends nothing until
    // a refresh or bus event clears it.
    private var fetchOver = false
    private lateinit var groupId: String
    private var contentType: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.group_msg_1_list_activity)
        // Both extras must be present, and contentType must be a decimal integer string, or toInt
        // throws.
        groupId = intent.getStringExtra("groupId")
        contentType = intent.getStringExtra("contentType").toInt()
        // TYPE_SAFETY picks the safety reminder title; every other value gets the trip notice
        // title.
        layTitle?.title(if (contentType == MsgTextImageMessage.TYPE_SAFETY) "安全提醒" else "行程通知")
        layTitle?.vMenu?.setOnClickListener {
            startActivity(GroupMsg1CreateActivity::class.java, mapOf("groupId" to groupId, "contentType" to contentType.toString()))
        }
        // Copied into the adapter so each row's click can pass it on to the detail screen.
        msgContentAdapter.contentType = contentType

        vRecycler.initialAdapter(listOf(msgContentAdapter, loadMoreAdapter))
        vRecycler.addScrollToBottomListener(Runnable {
            if (fetchOver) return@Runnable
            currentIndex = msgContentAdapter.itemCount
            requestQueryMsgContentList()
        })
        layRefresh.initialPullEvent(Runnable {
            currentIndex = 0
            fetchOver = false
            requestQueryMsgContentList()
        }, vRecycler)
        requestQueryMsgContentList()
    }

    override fun handleBusEventImpl(event: BusEvent) {
        when (event.act) {
            // A newly created message reloads the list from the first page; other events are
            // ignored here.
            Bus.MSG_CONTENT_CREATED -> {
                currentIndex = 0
                fetchOver = false
                requestQueryMsgContentList()
            }
        }
    }

    private fun requestQueryMsgContentList() {
        // The flag is true only for a first-page load.
        loadMoreAdapter.displayRefreshing(currentIndex == 0)
        requester().queryMsgContentList(currentIndex, Candy.FETCH_SIZE, contentType, groupId)
                .requestSchedulers().attach(this)
                .subscribe(object : SimpleObserver<MsgContentInfo, MsgContentInfo>() {
                    override fun onSuccess(o: MsgContentInfo) {
                        // currentIndex is read when the response arrives, and 0 means the whole
                        // list is replaced rather than extended.
                        if (currentIndex == 0)
                            msgContentAdapter.set(o.noticeList)
                        else msgContentAdapter.add(o.noticeList)
                        // The empty view appears only when no rows remain after the merge.
                        layEmpty.visibility = if (msgContentAdapter.itemCount < 1) View.VISIBLE else View.GONE
                        // hideRefreshing gets the total row count and this page's size, and its
                        // result decides whether bottom scrolls keep fetching.
                        fetchOver = loadMoreAdapter.hideRefreshing(msgContentAdapter.itemCount, o.noticeList.size)
                    }
                }.ui(ReqUi().pull(layRefresh)))
    }

    // Sub-adapter for the vlayout DelegateAdapter that lays its rows out in one linear column
    // above the load-more footer.
    class MsgContentAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {

        private val layoutHelper = LinearLayoutHelper()
        val dataList = ArrayList<MsgContentInfo>()
        var contentType = 0

        fun set(sourceList: List<MsgContentInfo>) {
            dataList.clear()
            dataList.addAll(sourceList)
            notifyDataSetChanged()
        }

        fun add(sourceList: List<MsgContentInfo>) {
            dataList.addAll(sourceList)
            // Notifies only the new tail: with 20 old rows and 10 new, the range starts at 30 - 10
            // = 20 and spans 10.
            notifyItemRangeInserted(dataList.size - sourceList.size, sourceList.size)
        }

        override fun onCreateLayoutHelper(): LayoutHelper = layoutHelper

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
                ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.group_msg_1_list_content, parent, false))

        /**
         * The cast holds because onCreateViewHolder only creates this ViewHolder.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ViewHolder).refresh(dataList[position])
        }

        override fun getItemCount(): Int = dataList.size

        /**
         * Inner, so the click reads the adapter's contentType as it is at click time.
         */
        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val vAvatar = itemView.findViewById<ImageView>(R.id.vAvatar)
            private val vDisplayName = itemView.findViewById<TextView>(R.id.vDisplayName)
            private val vTime = itemView.findViewById<TextView>(R.id.vTime)
            private val vValue = itemView.findViewById<TextView>(R.id.vValue)
            /**
             * Set by refresh; the click handler uses whichever item was bound last, so a recycled
             * row opens its current item.
             */
            private lateinit var mci: MsgContentInfo

            init {
                itemView.setOnClickListener {
                    itemView.startActivity(GroupMsg1DetailActivity::class.java, mapOf(
                            "contentType" to contentType.toString(),
                            "msgContentInfoId" to mci.id.toString()))
                }
            }

            fun refresh(msgContentInfo: MsgContentInfo) {
                mci = msgContentInfo
                mci.icon.asImageInto(vAvatar, GlideOptions.Circle, R.drawable.b_gray_e3e3e3_oval)
                vDisplayName.text = mci.displayName()
                vTime.text = mci.publishTime.secondsDayTimeInfo()
                vValue.text = mci.noticeContent
            }
        }
    }
}
