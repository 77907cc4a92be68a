/*
 * Lists a group's votes page by page with the same paging scheme as the notice list. currentIndex
 * is 0 for the first load, a pull or a MSG_CONTENT_CREATED bus event, and is the current row count
 * when the bottom is reached, while fetchOver blocks bottom loads once hideRefreshing reports the
 * end. The title menu opens vote creation for this group, and each row opens that vote's detail by
 * id.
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
import com.android.travelorange.api.resp.VoteInfo
import com.android.travelorange.asImageInto
import com.android.travelorange.initialAdapter
import com.android.travelorange.initialPullEvent
import com.android.travelorange.secondsDayTimeInfo
import com.android.travelorange.startActivity
import com.android.travelorange.utils.GlideOptions
import com.android.travelorange.view.recyclerview.adapter.LoadMoreAdapter
import com.garbelor.guide.question.R
import kotlinx.android.synthetic.main.group_msg_vote_list_activity.*

/**
 * 团的调整行程（投票）列表
 */
class GroupMsgVoteListActivity : BaseActivity() {

    private val voteAdapter = VoteAdapter()
    private val loadMoreAdapter = LoadMoreAdapter()

    // Offset of the next request; 0 means replace, otherwise it equals the rows already shown.
    private var currentIndex = 0
    private var fetchOver = false
    private lateinit var groupId: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.group_msg_vote_list_activity)
        // The groupId extra must be present.
        groupId = intent.getStringExtra("groupId")
        layTitle?.vMenu?.setOnClickListener {
            // Only the groupId is passed; votes carry no content type.
            startActivity(GroupMsgVoteCreateActivity::class.java, mapOf("groupId" to groupId))
        }

        vRecycler.initialAdapter(listOf(voteAdapter, loadMoreAdapter))
        vRecycler.addScrollToBottomListener(Runnable {
            if (fetchOver) return@Runnable
            currentIndex = voteAdapter.itemCount
            requestQueryMsgVoteList()
        })
        layRefresh.initialPullEvent(Runnable {
            currentIndex = 0
            fetchOver = false
            requestQueryMsgVoteList()
        }, vRecycler)
        requestQueryMsgVoteList()
    }

    override fun handleBusEventImpl(event: BusEvent) {
        when (event.act) {
            // Same event the notice list listens to; here it reloads votes from offset 0.
            Bus.MSG_CONTENT_CREATED -> {
                currentIndex = 0
                fetchOver = false
                requestQueryMsgVoteList()
            }
        }
    }

    private fun requestQueryMsgVoteList() {
        loadMoreAdapter.displayRefreshing(currentIndex == 0)
        // Unlike the notice request, this query is keyed only by offset, page size and groupId.
        requester().queryMsgVoteList(currentIndex, Candy.FETCH_SIZE, groupId)
                .requestSchedulers().attach(this)
                .subscribe(object : SimpleObserver<VoteInfo, VoteInfo>() {
                    override fun onSuccess(o: VoteInfo) {
                        if (currentIndex == 0)
                            voteAdapter.set(o.voteList)
                        else voteAdapter.add(o.voteList)
                        // The empty view shows only when the merged list has no rows.
                        layEmpty.visibility = if (voteAdapter.itemCount < 1) View.VISIBLE else View.GONE
                        // Total rows and this page's size decide, through hideRefreshing, whether
                        // bottom scrolls keep fetching.
                        fetchOver = loadMoreAdapter.hideRefreshing(voteAdapter.itemCount, o.voteList.size)
                    }
                }.ui(ReqUi().pull(layRefresh)))
    }

    // Linear sub-adapter for the DelegateAdapter, placed above the load-more footer in the list
    // built in onCreate.
    class VoteAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {

        private val layoutHelper = LinearLayoutHelper()
        val dataList = ArrayList<VoteInfo>()

        fun set(sourceList: List<VoteInfo>) {
            dataList.clear()
            dataList.addAll(sourceList)
            notifyDataSetChanged()
        }

        fun add(sourceList: List<VoteInfo>) {
            dataList.addAll(sourceList)
            // Range starts at the old size: 10 old rows and 10 new gives start 10, count 10.
            notifyItemRangeInserted(dataList.size - sourceList.size, sourceList.size)
        }

        override fun onCreateLayoutHelper(): LayoutHelper = layoutHelper

        /**
         * Reuses the notice row layout, so ViewHolder looks up the same view ids.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
                ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.group_msg_1_list_content, parent, false))

        /**
         * The cast holds because onCreateViewHolder only returns this ViewHolder.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ViewHolder).refresh(dataList[position])
        }

        override fun getItemCount(): Int = dataList.size

        /**
         * Nested class; the click needs only the bound vote's id.
         */
        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val vAvatar = itemView.findViewById<ImageView>(R.id.vAvatar)
            private val vDisplayName = itemView.findViewById<TextView>(R.id.vDisplayName)
            private val vTime = itemView.findViewById<TextView>(R.id.vTime)
            private val vValue = itemView.findViewById<TextView>(R.id.vValue)
            /**
             * Assigned in refresh; a recycled row opens the vote bound to it last.
             */
            private lateinit var vi: VoteInfo

            init {
                itemView.setOnClickListener {
                    itemView.startActivity(GroupMsgVoteDetailActivity::class.java, mapOf("msgVoteInfoId" to vi.id.toString()))
                }
            }

            fun refresh(voteInfo: VoteInfo) {
                vi = voteInfo
                vi.icon.asImageInto(vAvatar, GlideOptions.Circle, R.drawable.b_gray_e3e3e3_oval)
                vDisplayName.text = vi.displayName()
                vTime.text = vi.publishTime.secondsDayTimeInfo()
                // The vote's theme fills the text slot that the notice list uses for notice
                // content.
                vValue.text = vi.theme
            }
        }
    }
}
