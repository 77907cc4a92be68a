/*
 * Shows the user's concern messages as a paged, pull-to-refresh list. onCreate wires the initial
 * load, scroll-to-bottom and pull-to-refresh to requestQueryMsgConcernList. These share the
 * currentIndex and fetchOver fields to decide which offset to fetch and when to stop. Results feed
 * MsgConcernAdapter, which sits ahead of a load-more footer adapter. Tapping a row opens the
 * guide's info screen only for guide users; guides flagged as dishonest get a notice dialog
 * instead.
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
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.GuideInfo
import com.android.travelorange.api.resp.MsgConcernInfo
import com.android.travelorange.business.guide.GuideInfoActivity
import com.android.travelorange.utils.GlideOptions
import com.android.travelorange.view.AlertDialog
import com.android.travelorange.view.recyclerview.adapter.LoadMoreAdapter
import com.garbelor.guide.question.R

import kotlinx.android.synthetic.main.msg_concern_list_activity.*

class MsgConcernListActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Assigned before super.onCreate, so the value is already set while the base class's
        // onCreate runs.
        analyticsPageName = "消息(关注)"
        super.onCreate(savedInstanceState)
        setContentView(R.layout.msg_concern_list_activity)
        // Order matters: message rows come first and the load-more footer follows them.
        vRecycler.initialAdapter(listOf(msgConcernAdapter, loadMoreAdapter))
        vRecycler.addScrollToBottomListener {
            // Once fetchOver is true, reaching the bottom sends no request; only a pull refresh
            // clears it.
            if (fetchOver) return@addScrollToBottomListener
            // The next page starts at the number of rows already loaded; with 20 rows shown, the
            // request asks from index 20.
            currentIndex = msgConcernAdapter.itemCount
            requestQueryMsgConcernList()
        }

        layRefresh.initialPullEvent(Runnable {
            // A refresh restarts from offset 0 and re-enables paging, so the response replaces the
            // whole list.
            currentIndex = 0
            fetchOver = false
            requestQueryMsgConcernList()
        }, vRecycler)
        requestQueryMsgConcernList()
    }

    private fun requestQueryMsgConcernList() {
        // Captures the offset at request time so onSuccess decides replace versus append by this
        // request's own offset, even if currentIndex changes before the response arrives.
        val requestIndex = currentIndex
        // Passes whether this request is for the first page.
        loadMoreAdapter.displayRefreshing(currentIndex == 0)
        requester(this)
                .queryMsgConcernList(currentIndex, Candy.FETCH_SIZE)
                .requestSchedulers()
                .attach(this)
                .subscribe(
                        object : SimpleObserver<List<MsgConcernInfo>, MsgConcernInfo>() {
                            override fun onSuccess(o: List<MsgConcernInfo>) {
                                // A response for offset 0 replaces all rows; any other offset
                                // appends after the existing ones.
                                if (requestIndex == 0) msgConcernAdapter.set(o)
                                else msgConcernAdapter.add(o)

                                // The empty layout is visible only when no rows remain after the
                                // update.
                                layEmpty.visibility = if (msgConcernAdapter.itemCount < 1) View.VISIBLE else View.GONE
                                // fetchOver takes the footer's verdict from the total row count
                                // and this page's size; it then gates later scroll-to-bottom
                                // loads.
                                fetchOver = loadMoreAdapter.hideRefreshing(msgConcernAdapter.itemCount, o.size)
                            }
                        }.ui(ReqUi().pull(layRefresh))
                )
    }


    // Holds the loaded messages in dataList and lays them out as a single linear section of the
    // delegate layout.
    class MsgConcernAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {

        private val layoutHelper = LinearLayoutHelper()

        val dataList = ArrayList<MsgConcernInfo>()

        /**
         * Replaces every row and redraws the whole list.
         */
        fun set(sourceList: List<MsgConcernInfo>) {
            dataList.clear()
            dataList.addAll(sourceList)
            notifyDataSetChanged()
        }

        fun add(sourceList: List<MsgConcernInfo>) {
            dataList.addAll(sourceList)
            // The inserted range starts at the old size; with 20 rows and 10 new ones, size
            // becomes 30 and the range is 20 to 29.
            notifyItemRangeInserted(dataList.size - sourceList.size, sourceList.size)
        }

        override fun onCreateLayoutHelper(): LayoutHelper {
            return layoutHelper
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.msg_concern_list_content, parent, false))
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val mci = dataList[position]
            // The cast succeeds because onCreateViewHolder only ever creates this ViewHolder type.
            holder as ViewHolder
            holder.refresh(mci, position)
        }

        override fun getItemCount() = dataList.size

        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            private val vAvatar = itemView.findViewById<ImageView>(R.id.vAvatar)
            private val vDisplayName = itemView.findViewById<TextView>(R.id.vDisplayName)
            private val vTime = itemView.findViewById<TextView>(R.id.vTime)

            /**
             * Stays -1 until refresh binds the holder to a position.
             */
            var pos = -1
            /**
             * The click listener reads this, so a tap depends on refresh having run first.
             */
            private lateinit var mci: MsgConcernInfo

            init {
                itemView.setOnClickListener {
                    val guideType = GuideInfo.USER_TYPE_GUIDE
                    val userType = mci.userObj.userType
                    // Taps on rows whose user is not a guide, or whose userType is null, do
                    // nothing.
                    if (userType != null && guideType == userType) {
                        val dishonesty = mci.userObj.isDishonesty
                        // Guides marked as dishonest are not opened; a notice is shown instead
                        if (dishonesty != null && dishonesty == 1) {
                            AlertDialog.Builder(itemView.context)
                                    .setMessage("这个导游已经失信，为避免更多用户被欺骗，我们将不再公开这个导游的信息！")
                                    .setPositiveButton("好的") { dialog, _ -> dialog.dismiss() }
                                    .create().show()
                        } else {
                            // Sends the row user's userId under the "guideId" key.
                            itemView.startActivity(GuideInfoActivity::class.java, mapOf("guideId" to mci.userObj.userId))
                        }
                    }
                }
            }

            fun refresh(msgConcernInfo: MsgConcernInfo, position: Int) {
                mci = msgConcernInfo
                pos = position

                // Loads the avatar as a circle, with the oval drawable as the placeholder.
                mci.userObj.icon.asImageInto(vAvatar, GlideOptions.Circle, R.drawable.b_gray_e3e3e3_oval)
                vDisplayName.text = mci.userObj.displayName()
                vTime.text = mci.createTime.secondsDayTimeInfo()
            }

        }

    }


    // Offset for the next request; it is set by scrolling, reset by refresh and read by
    // requestQueryMsgConcernList.
    private var currentIndex = 0
    private var fetchOver = false
    private val msgConcernAdapter = MsgConcernAdapter()
    private val loadMoreAdapter = LoadMoreAdapter()

}
