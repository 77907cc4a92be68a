/*
 * Shows the user's community messages as a paged list, with a pull-to-refresh layout around it.
 * The list adapter and a trailing load-more adapter share one RecyclerView. Pull-to-refresh and
 * reaching the bottom of the list both go through requestQueryMsgCommunityList. currentIndex and
 * fetchOver carry the paging state between those calls and its success handler. Each row binds one
 * message and, when tapped, opens a screen chosen by the message type.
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
import com.android.travelorange.BaseActivity
import com.android.travelorange.Candy
import com.android.travelorange.addScrollToBottomListener
import com.android.travelorange.asImageInto
import com.android.travelorange.initialAdapter
import com.android.travelorange.initialPullEvent
import com.android.travelorange.secondsDayTimeInfo
import com.android.travelorange.startActivity
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.resp.MsgCommunityInfo
import com.android.travelorange.business.community.CommunityPostActivity
import com.android.travelorange.business.community.MsgCommentsInfoActivity
import com.android.travelorange.utils.GlideOptions
import com.android.travelorange.view.recyclerview.adapter.LoadMoreAdapter
import com.garbelor.guide.question.R

import kotlinx.android.synthetic.main.msg_community_list_activity.*

class MsgCommunityListActivity: BaseActivity() {

    private val msgCommunityAdapter = MsgCommunityAdapter()
    private val loadMoreAdapter = LoadMoreAdapter()

    // Offset sent with each request. A value of 0 makes the response replace the list, and any
    // other value makes it append; after 20 rows are loaded, the next bottom scroll sets it to 20.
    private var currentIndex = 0
    // Stays true after a success reports no more pages, and while it is true scrolling to the
    // bottom sends no request; only pull-to-refresh sets it back to false.
    private var fetchOver = false

    override fun onCreate(savedInstanceState: Bundle?) {
        setAnalyticsPageName("消息(社区)")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.msg_community_list_activity)
        vRecycler.initialAdapter(listOf(msgCommunityAdapter, loadMoreAdapter))
        vRecycler.addScrollToBottomListener(Runnable {
            if (!fetchOver) {
                // The offset equals the number of rows already held, so the next page starts right
                // after the last loaded row.
                currentIndex = msgCommunityAdapter.dataList.size
                requestQueryMsgCommunityList()
            }
        })
        layRefresh.initialPullEvent(Runnable {
            // Both values are reset before the request so the response replaces the list and later
            // bottom scrolls can load pages again.
            currentIndex = 0
            fetchOver = false
            requestQueryMsgCommunityList()
        }, vRecycler)
        requestQueryMsgCommunityList()
    }

    private fun requestQueryMsgCommunityList() {
        // The flag tells the footer whether this is a first-page load or a next-page load.
        loadMoreAdapter.displayRefreshing(currentIndex == 0)
        requester(this).queryMsgCommunityList(currentIndex, Candy.FETCH_SIZE)
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<MsgCommunityInfo, MsgCommunityInfo>() {
                    override fun onSuccess(o: MsgCommunityInfo) {
                        // currentIndex is read here at response time, so it picks replace or
                        // append for this page.
                        if (currentIndex == 0) {
                            msgCommunityAdapter.set(o.messageList)
                        } else {
                            msgCommunityAdapter.add(o.messageList)
                        }
                        // Checks the whole list rather than this page, so an empty later page
                        // keeps the rows visible and the empty view hidden.
                        layEmpty.visibility = if (msgCommunityAdapter.dataList.size < 1) View.VISIBLE else View.GONE
                        // The value returned by hideRefreshing for the total row count and this
                        // page's size becomes the new fetchOver.
                        fetchOver = loadMoreAdapter.hideRefreshing(msgCommunityAdapter.dataList.size, o.messageList.size)
                    }
                }.ui(ReqUi().pull(layRefresh)))
    }

    class MsgCommunityAdapter: DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {

        private val layoutHelper = LinearLayoutHelper()

        val dataList = ArrayList<MsgCommunityInfo>()

        fun set(sourceList: List<MsgCommunityInfo>) {
            dataList.clear()
            dataList.addAll(sourceList)
            notifyDataSetChanged()
        }

        fun add(sourceList: List<MsgCommunityInfo>) {
            dataList.addAll(sourceList)
            // The start index is computed after addAll. For example, 20 rows plus 10 new ones
            // gives size 30, so 10 insertions are reported from index 20.
            notifyItemRangeInserted(dataList.size - sourceList.size, sourceList.size)
        }

        override fun onCreateLayoutHelper(): LayoutHelper = layoutHelper

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int):  ViewHolder {
            val vContent = LayoutInflater.from(parent.context).inflate(R.layout.msg_community_list_content, parent, false)
            return ViewHolder(vContent)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // The cast cannot fail, because onCreateViewHolder only ever creates this ViewHolder
            // type.
            holder as ViewHolder
            val o = dataList[position]
            holder.refresh(o, position)
        }

        override fun getItemCount(): Int = dataList.size

        class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

            private val vAvatar = itemView.findViewById<ImageView>(R.id.vAvatar)
            private val vDisplayName = itemView.findViewById<TextView>(R.id.vDisplayName)
            private val vTime = itemView.findViewById<TextView>(R.id.vTime)
            private val vContent = itemView.findViewById<TextView>(R.id.vContent)

            /**
             * Assigned on every bind. The click listener is created once per holder, so it reads
             * the item currently shown as holders are recycled.
             */
            private lateinit var mci: MsgCommunityInfo
            var pos = -1

            init {
                itemView.setOnClickListener {
                    // Types 1-4 and 6 open the comment details, type 5 opens the post itself
                    when (mci.type) {
                        // Message types outside 1 to 6 match no branch, so tapping them does
                        // nothing.
                        1, 2, 3, 4, 6 -> itemView.startActivity(MsgCommentsInfoActivity::class.java, mapOf("type" to mci.type, "contentId" to mci.contentId,
                                "messageId" to mci.messageId, "commentId" to mci.commentId))
                        5 -> itemView.startActivity(CommunityPostActivity::class.java, mapOf("msgContentId" to mci.contentId))
                    }
                }
            }

            fun refresh(msgCommunityInfo: MsgCommunityInfo, position: Int) {
                mci = msgCommunityInfo
                pos = position
                mci.sendUserObj?.let {
                    it.icon.asImageInto(vAvatar, GlideOptions.Circle, R.drawable.b_gray_e3e3e3_oval)
                    vDisplayName.text = it.displayName()
                }
                // Clears the avatar and name when there is no sender. Without this, a recycled
                // holder would keep showing the previous item's sender.
                if (mci.sendUserObj == null) {
                    vAvatar.setImageResource(R.drawable.b_gray_e3e3e3_oval)
                    vDisplayName.text = null
                }
                vContent.text = mci.infoDesc()
                vTime.text = mci.createTime.secondsDayTimeInfo()
            }
        }
    }
}
