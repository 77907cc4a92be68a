/*
 * Shows a paged list of demand messages whose rows open a demand detail screen. onCreate wires the
 * list to a row adapter followed by a load-more footer, and it starts the first request. A
 * pull-to-refresh, a scroll to the bottom or the first load all go through
 * requestQueryMsgDemandList, which fetches from offset currentIndex. The reply either replaces or
 * extends the row data. The activity and its callbacks share currentIndex and fetchOver, which
 * decide which offset is asked for and whether further scroll loads are ignored.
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
import com.android.travelorange.compatGetColor
import com.android.travelorange.initialAdapter
import com.android.travelorange.initialPullEvent
import com.android.travelorange.secondsDayTimeInfo
import com.android.travelorange.startActivity
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.MsgDemandInfo
import com.android.travelorange.business.demand.DemandDetailActivity
import com.android.travelorange.business.demand.WxDemandDetailActivity
import com.android.travelorange.view.recyclerview.adapter.LoadMoreAdapter
import com.garbelor.guide.question.R
import kotlinx.android.synthetic.main.msg_demand_list_activity.*

class MsgDemandListActivity : BaseActivity() {

    // Holds the message rows; its item count also serves as the offset for the next page.
    private val msgDemandAdapter = MsgDemandAdapter()

    // Footer adapter placed after the rows; it shows the loading state and reports when paging has
    // ended.
    private val loadMoreAdapter = LoadMoreAdapter()

    // Offset sent with the next request; 0 means a first-page load whose result replaces all rows.
    private var currentIndex = 0

    // Set from the footer's report after each reply; while true, scroll-to-bottom loads are
    // skipped until a pull refresh clears it.
    private var fetchOver = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate so the name is already set when the base class's onCreate
        // runs.
        setAnalyticsPageName("消息(需求)")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.msg_demand_list_activity)
        layEmpty.setBackgroundColor(compatGetColor(R.color.background_gray))
        // Order matters: rows come first and the footer is last, so the footer sits below the
        // messages.
        vRecycler.initialAdapter(listOf(msgDemandAdapter, loadMoreAdapter))
        vRecycler.addScrollToBottomListener {
            if (fetchOver) {
                return@addScrollToBottomListener
            }
            // The next page starts right after the rows already loaded; with 20 rows shown, the
            // request asks from offset 20.
            currentIndex = msgDemandAdapter.itemCount
            requestQueryMsgDemandList()
        }
        layRefresh.initialPullEvent({
            // A refresh restarts from offset 0 and re-enables paging, so the reply replaces the
            // list instead of appending.
            currentIndex = 0
            fetchOver = false
            requestQueryMsgDemandList()
        }, vRecycler)
        requestQueryMsgDemandList()
    }

    private fun requestQueryMsgDemandList() {
        // Passes true only for a first-page load, so the footer knows whether this is a fresh load
        // or a page append.
        loadMoreAdapter.displayRefreshing(currentIndex == 0)
        requester().queryMsgDemandList(currentIndex, Candy.FETCH_SIZE).requestSchedulers()
                .attach(this).subscribe(object : SimpleObserver<List<MsgDemandInfo>, MsgDemandInfo>() {
            override fun onSuccess(o: List<MsgDemandInfo>) {
                // currentIndex is read when the reply arrives, so a value changed by a later
                // trigger decides between replace and append.
                if (currentIndex == 0) {
                    msgDemandAdapter.set(o)
                } else {
                    msgDemandAdapter.add(o)
                }
                // The empty view shows only when no rows remain after the set or add.
                layEmpty.visibility = if (msgDemandAdapter.itemCount < 1) View.VISIBLE else View.GONE
                // The footer compares the total rows with this page's size; its answer stops or
                // allows further scroll loads.
                fetchOver = loadMoreAdapter.hideRefreshing(msgDemandAdapter.itemCount, o.size)
            }
        }.ui(ReqUi().pull(layRefresh)))
    }

    // Row adapter for the message list, laid out linearly inside the delegate adapter.
    internal class MsgDemandAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {

        private val layoutHelper = LinearLayoutHelper()

        val dataList: ArrayList<MsgDemandInfo> = ArrayList()

        fun set(sourceList: List<MsgDemandInfo>) {
            dataList.clear()
            dataList.addAll(sourceList)
            // A full replace can change every row, so the whole data set is reported as changed.
            notifyDataSetChanged()
        }

        fun add(sourceList: List<MsgDemandInfo>) {
            dataList.addAll(sourceList)
            // Start is the old size; with 20 rows plus 10 new ones, this reports 10 items inserted
            // at index 20.
            notifyItemRangeInserted(dataList.size - sourceList.size, sourceList.size)
        }

        override fun onCreateLayoutHelper(): LayoutHelper {
            return layoutHelper
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.msg_demand_list_content,
                    parent, false))
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ViewHolder).refresh(dataList[position], position)
        }

        override fun getItemCount(): Int {
            return dataList.size
        }

        internal class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val vCover = itemView.findViewById(R.id.vCover) as ImageView
            private val vTime = itemView.findViewById(R.id.vTime) as TextView
            private val vTitle = itemView.findViewById(R.id.vTitle) as TextView
            private val vContent = itemView.findViewById(R.id.vContent) as TextView
            private lateinit var mdi: MsgDemandInfo
            var pos: Int = -1
            init {
                itemView.setOnClickListener {
                    // Rows without a demand object have nowhere to go, so a click on them does
                    // nothing.
                    if (mdi.demandObj == null) {
                        return@setOnClickListener
                    }
                    // Types 1, 2, 3, 7 and 8 open DemandDetailActivity with the id as a string.
                    // Types 4, 5, 6, 9 and 10 open WxDemandDetailActivity with the raw id. A null
                    // type or any other value opens nothing.
                    if (mdi.type != null && mdi.type == 1
                            || mdi.type != null && mdi.type == 2
                            || mdi.type != null && mdi.type == 3
                            || mdi.type != null && mdi.type == 7
                            || mdi.type != null && mdi.type == 8
                            ) {
                        itemView.startActivity(DemandDetailActivity::class.java,
                                mapOf("demandInfoId" to mdi.demandObj!!.id.toString()))
                    } else if (mdi.type != null && mdi.type == 4
                            || mdi.type != null && mdi.type == 5
                            || mdi.type != null && mdi.type == 6
                            || mdi.type != null && mdi.type == 9
                            || mdi.type != null && mdi.type == 10
                            ) {
                        itemView.startActivity(WxDemandDetailActivity::class.java,
                                mapOf("demandId" to mdi.demandObj!!.id))
                    }
                }
            }

            fun refresh(msgDemandInfo: MsgDemandInfo, position: Int) {
                // Keeps the bound message so the click listener set in init reads the current
                // row's data.
                mdi = msgDemandInfo
                pos = position
                vTime.text = mdi.createTime.secondsDayTimeInfo()
                vContent.text = mdi.info()
                // Views are recycled, so the title and cover are cleared first; a row without a
                // demand object would otherwise show an earlier row's values.
                vTitle.text = ""
                vCover.setImageDrawable(null)
                mdi.demandObj?.let { demandObj ->
                    vTitle.text = demandObj.title
                    // A null type maps to -1, which is in neither group, so such rows keep an
                    // empty cover. The groups match the click routing above.
                    if (mdi.type?: -1 == 1
                            || mdi.type?: -1 == 2
                            || mdi.type?: -1 == 3
                            || mdi.type?: -1 == 7
                            || mdi.type?: -1 == 8
                            ) {
                        demandObj.image.asImageInto(vCover)
                    } else if (mdi.type?: -1 == 4
                            || mdi.type?: -1 == 5
                            || mdi.type?: -1 == 6
                            || mdi.type?: -1 == 9
                            || mdi.type?: -1 == 10
                            ) {
                        // cover is picked from the fixed share images by the current time
                        val arr = arrayOf("https://share.guideapp.example/image/findGuides/share/img1.jpg",
                                "https://share.guideapp.example/image/findGuides/share/img2.jpg",
                                "https://share.guideapp.example/image/findGuides/share/img3.jpg",
                                "https://share.guideapp.example/image/findGuides/share/img4.jpg")
                        // The remainder of the millisecond clock by 4 gives an index from 0 to 3;
                        // at a time ending in 1003 ms, index 3 is chosen, so the same row may show
                        // a different cover each time it is bound.
                        val rImage = arr[(System.currentTimeMillis() % arr.size).toInt()]
                        rImage.asImageInto(vCover)
                    }
                }
            }
        }
    }
}
