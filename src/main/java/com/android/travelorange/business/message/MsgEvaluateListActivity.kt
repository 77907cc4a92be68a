/*
 * Shows a paged list of trip-evaluation messages in one RecyclerView built from two delegate
 * adapters: the evaluation rows and, after them, a load-more footer. The first page loads in
 * onCreate. Pull-to-refresh resets the offset to 0 and clears fetchOver before fetching again.
 * Reaching the bottom fetches from the current row count unless fetchOver is set. Each response
 * replaces the rows when its offset was 0 and appends them otherwise, then updates the empty view
 * and fetchOver. Tapping a row opens GroupEvaluationActivity for that evaluation.
 */
package com.android.travelorange.business.message

import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.LayoutHelper
import com.alibaba.android.vlayout.layout.LinearLayoutHelper
import com.android.travelorange.BaseActivity
import com.android.travelorange.Candy
import com.android.travelorange.addScrollToBottomListener
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.EmptyEntity
import com.android.travelorange.api.resp.MsgEvaInfo
import com.android.travelorange.asImageInto
import com.android.travelorange.business.group.GroupEvaluationActivity
import com.android.travelorange.business.guide.ScoreView
import com.android.travelorange.initialAdapter
import com.android.travelorange.initialPullEvent
import com.android.travelorange.secondsDayTimeInfo
import com.android.travelorange.startActivity
import com.android.travelorange.utils.GlideOptions
import com.android.travelorange.view.recyclerview.adapter.LoadMoreAdapter
import com.garbelor.guide.question.R
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import `in`.srain.cube.views.ptr.PtrFrameLayout
import kotlinx.android.synthetic.main.msg_evaluate_list_activity.*

/**
 * 消息：行程评价列表
 */
class MsgEvaluateListActivity : BaseActivity() {

    private val msgEvaluateAdapter = MsgEvaluateAdapter()
    private val loadMoreAdapter = LoadMoreAdapter()

    // 当前数据的 index（idx 正好从 0 开始）
    private var currentIndex = 0
    // Set from the footer's hideRefreshing result after each page. While true, bottom scrolls do
    // not request more, and only a pull refresh clears it.
    private var fetchOver = false
    private var guideId = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        setAnalyticsPageName("消息(行程评价)")

        super.onCreate(savedInstanceState)
        setContentView(R.layout.msg_evaluate_list_activity)
        // The extra must be present and parse as a Long, or toLong throws here.
        guideId = intent.getStringExtra("guideId").toLong()

        // The list order sets the section order, so the footer always sits below the evaluation
        // rows.
        vRecycler.initialAdapter(listOf(msgEvaluateAdapter, loadMoreAdapter))
        vRecycler.addScrollToBottomListener(Runnable {
            if (fetchOver) return@Runnable

            // The next page starts at the number of rows already shown. For example, after two
            // pages of 10 rows the next request uses offset 20.
            currentIndex = msgEvaluateAdapter.itemCount
            requestQueryMsgEvaluationList()
        })
        layRefresh.initialPullEvent(Runnable {
            currentIndex = 0
            fetchOver = false
            requestQueryMsgEvaluationList()
        }, vRecycler)
        requestQueryMsgEvaluationList()
    }

    private fun requestQueryMsgEvaluationList() {
        // The offset is captured so the response handler decides between replace and append by the
        // offset this request was sent with, even if a pull refresh resets currentIndex while it
        // is in flight.
        val requestIndex = currentIndex
        // Passes whether this is a first-page load, meaning offset 0.
        loadMoreAdapter.displayRefreshing(currentIndex == 0)
        requester().queryMsgEvaluationList(currentIndex, Candy.FETCH_SIZE)
                .requestSchedulers().attach(this)
                .subscribe(object : SimpleObserver<List<MsgEvaInfo>, MsgEvaInfo>() {
                    override fun onSuccess(resp: List<MsgEvaInfo>) {
                        // An offset of 0 means a fresh list (first load or refresh), so old rows
                        // are dropped; any other offset appends the page.
                        if (requestIndex == 0)
                            msgEvaluateAdapter.set(resp)
                        else msgEvaluateAdapter.add(resp)

                        // The empty layout shows only when no rows remain after the update,
                        // including after a refresh that returns nothing.
                        layEmpty.visibility = if (msgEvaluateAdapter.itemCount < 1) View.VISIBLE else View.GONE
                        // Gets the new total and this page's size, and its result marks that no
                        // further pages should be requested.
                        fetchOver = loadMoreAdapter.hideRefreshing(msgEvaluateAdapter.itemCount, resp.size)
                    }
                }.ui(ReqUi().pull(layRefresh)))

    }

    // Holds the evaluation rows for the delegate adapter and lays them out with a linear layout
    // helper.
    class MsgEvaluateAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {

        private val layoutHelper = LinearLayoutHelper()
        val dataList = ArrayList<MsgEvaInfo>()

        fun set(sourceList: List<MsgEvaInfo>) {
            dataList.clear()
            dataList.addAll(sourceList)
            // A full reset, because the old and new row counts can differ arbitrarily.
            notifyDataSetChanged()
        }

        fun add(sourceList: List<MsgEvaInfo>) {
            dataList.addAll(sourceList)
            // The insertion starts at the old size. For example, with 20 rows, adding 10 notifies
            // the range from 20 with a count of 10.
            notifyItemRangeInserted(dataList.size - sourceList.size, sourceList.size)
        }

        override fun onCreateLayoutHelper(): LayoutHelper = layoutHelper

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val layoutInflater = LayoutInflater.from(parent.context)
            return ViewHolder(layoutInflater.inflate(R.layout.msg_evaluate_list_content, parent, false))
        }

        /**
         * The cast holds because onCreateViewHolder only ever creates this ViewHolder type.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ViewHolder).refresh(dataList[position], position)
        }

        override fun getItemCount(): Int {
            return dataList.size
        }

        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val layContent = itemView.findViewById<View>(R.id.layContent)
            private val vAvatar = itemView.findViewById<ImageView>(R.id.vAvatar)
            private val vValue = itemView.findViewById<TextView>(R.id.vValue)
            private val vContent = itemView.findViewById<TextView>(R.id.vContent)
            private val vTime = itemView.findViewById<TextView>(R.id.vTime)
            private val vScore = itemView.findViewById<ScoreView>(R.id.vScore)

            init {
                // The listener is set once per holder, but it reads mei when the row is tapped. It
                // therefore opens whichever item the holder was most recently bound to.
                layContent.setOnClickListener {
                    layContent.startActivity(GroupEvaluationActivity::class.java, mapOf(
                            "evaluationId" to mei.id(),
                            "mode" to mei.mode()))
                }
            }

            /**
             * Assigned on every bind in refresh, before the row can be shown and tapped.
             */
            private lateinit var mei: MsgEvaInfo
            var pos: Int = -1

            fun refresh(msgEvaInfo: MsgEvaInfo, position: Int) {
                mei = msgEvaInfo
                pos = position

                vTime.text = mei.evaTime().secondsDayTimeInfo()
                val icon = mei.icon()
                // Loads the icon into a circular avatar, with the gray oval drawable as the
                // placeholder.
                icon.asImageInto(vAvatar, GlideOptions.Circle, R.drawable.b_gray_e3e3e3_oval)
                vContent.text = mei.info()
                vScore.set(mei.evaScore())
                vValue.text = mei.evaContent()
            }
        }
    }

}
