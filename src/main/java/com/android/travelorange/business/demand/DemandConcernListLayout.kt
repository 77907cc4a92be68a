/*
 * Shows a paged, pull-to-refresh list of followed demands loaded from the server. Paging state is
 * an offset (currentIndex) and a stop flag (fetchOver). Pull-to-refresh resets both and starts
 * over. Reaching the bottom sets the offset to the current row count and asks for the next page,
 * unless the flag is set. requestQueryConcernList sends the request with that offset, and its
 * success handler replaces the rows when the offset is 0 and appends them otherwise, then updates
 * the empty view and the stop flag. DemandAdapter holds the rows, and its ViewHolder draws each
 * row and opens the detail screen on tap.
 */
package com.android.travelorange.business.demand

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.LayoutHelper
import com.alibaba.android.vlayout.layout.LinearLayoutHelper
import com.android.travelorange.Candy
import com.android.travelorange.addScrollToBottomListener
import com.android.travelorange.analyticsOnEvent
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
import com.android.travelorange.api.resp.DemandConcernInfo
import com.android.travelorange.view.recyclerview.adapter.LoadMoreAdapter
import com.garbelor.guide.question.R

import `in`.srain.cube.views.ptr.PtrFrameLayout

class DemandConcernListLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    // array
    private val demandAdapter = DemandAdapter()
    /**
     * Footer adapter placed after demandAdapter in the same RecyclerView; it shows the loading
     * state, and its hideRefreshing result feeds fetchOver.
     */
    private val loadMoreAdapter = LoadMoreAdapter()
    // other
    var currentIndex = 0
    /**
     * currentIndex above always equals the rows already loaded when a request is sent. Once
     * fetchOver is true, the bottom-scroll listener skips requests until a pull-to-refresh clears
     * it.
     */
    var fetchOver = false

    init {
        val v = LayoutInflater.from(context).inflate(R.layout.concern_list_layout, this)

        // [空白页]
        v.findViewById<LinearLayout>(R.id.layEmpty).setBackgroundColor(compatGetColor(R.color.background_gray))

        // [列表区域]
        v.findViewById<RecyclerView>(R.id.vRecycler).initialAdapter(listOf(demandAdapter, loadMoreAdapter))
        // 滚动到底部，触发加载更多 event
        v.findViewById<RecyclerView>(R.id.vRecycler).addScrollToBottomListener(Runnable {
            if (!fetchOver) {
                // The offset is the loaded row count: with 20 rows shown, the next call asks for
                // rows from index 20, FETCH_SIZE at a time.
                currentIndex = demandAdapter.itemCount
                requestQueryConcernList()
            }
        })
        // 下拉刷新
        v.findViewById<PtrFrameLayout>(R.id.layRefresh).initialPullEvent(Runnable {
            // refresh event
            currentIndex = 0
            // Clearing fetchOver here turns scroll paging back on after a list that had reached
            // its end.
            fetchOver = false
            requestQueryConcernList()
        }, v.findViewById<RecyclerView>(R.id.vRecycler))

        // 初始状态
        v.findViewById<RecyclerView>(R.id.vRecycler).visibility = View.INVISIBLE
        // 发送初始化请求
        requestQueryConcernList()
    }

    private fun requestQueryConcernList() {
        // A zero offset tells the footer this is the first page.
        loadMoreAdapter.displayRefreshing(firstPage = (currentIndex == 0))
        requester(this).queryDemandConcernList(currentIndex, Candy.FETCH_SIZE)
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<List<DemandConcernInfo>, DemandConcernInfo>() {
                    override fun onSuccess(mdl: List<DemandConcernInfo>) {
                        // Offset 0 means a first load or a refresh, so the old rows are replaced
                        // rather than extended.
                        if (currentIndex == 0) {
                            demandAdapter.set(mdl)
                        } else {
                            demandAdapter.add(mdl)
                        }

                        // The empty view shows only when no rows are present after this page is
                        // merged in.
                        findViewById<LinearLayout>(R.id.layEmpty).visibility = if (demandAdapter.itemCount < 1) View.VISIBLE else View.GONE
                        // Gets the total row count and this page's size, and its result becomes
                        // fetchOver, which controls later bottom-scroll loads.
                        fetchOver = loadMoreAdapter.hideRefreshing(demandAdapter.itemCount, mdl.size)
                    }
                }
                        .ui(ReqUi()
                                .pull(findViewById(R.id.layRefresh))
                                .fadeIn(findViewById(R.id.vRecycler)))
                )
    }

    class DemandAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {
        // array
        val dataList = arrayListOf<DemandConcernInfo>()
        // other
        val layoutHelper = LinearLayoutHelper()

        fun set(sourceList: List<DemandConcernInfo>) {
            dataList.clear()
            dataList.addAll(sourceList)
            notifyDataSetChanged()
        }

        fun add(sourceList: List<DemandConcernInfo>) {
            dataList.addAll(sourceList)
            // The range starts at the old size: with 20 rows and a page of 10, rows 20 through 29
            // are reported as inserted.
            notifyItemRangeInserted(dataList.size - sourceList.size, sourceList.size)
        }

        /**
         * Returns the same LinearLayoutHelper instance on each call, so this delegate lays its
         * rows out as a vertical list.
         */
        override fun onCreateLayoutHelper(): LayoutHelper = layoutHelper

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.main_home_list_demand_content, parent, false))
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // The cast holds because onCreateViewHolder only creates this ViewHolder type.
            val h = holder as ViewHolder
            h.refresh(dataList[position], position)
        }

        override fun getItemCount() = dataList.size

        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val vTime = itemView.findViewById<TextView>(R.id.vTime)
            private val vSeeCount = itemView.findViewById<TextView>(R.id.vSeeCount)
            private val vPraiseCount = itemView.findViewById<TextView>(R.id.vPraiseCount)
            private val vValue = itemView.findViewById<TextView>(R.id.vValue)

            private val vCover = itemView.findViewById<ImageView>(R.id.vCover)
            private val vStatus = itemView.findViewById<TextView>(R.id.vStatus)

            // cache
            private lateinit var dci: DemandConcernInfo
            private var pos = -1

            init {
                // The listener is set once per holder and reads dci at click time, so after the
                // holder is rebound it opens the item now shown.
                itemView.setOnClickListener { _ ->
                    itemView.analyticsOnEvent("main_demand_detail_id", keys = arrayOf("pageName"), values = arrayOf("关注"))

                    itemView.startActivity(DemandDetailActivity::class.java, params = mapOf(
                            "demandInfoId" to dci.demandObj.id.toString(),
                            "mode" to "关注"))
                }
            }

            /**
             * Called on each bind. It stores the item for the click handler and fills every view
             * from its demandObj.
             */
            fun refresh(demandConcernInfo: DemandConcernInfo, position: Int) {
                dci = demandConcernInfo
                pos = position

                dci.demandObj.image.asImageInto(vCover)
                vStatus.text = dci.demandObj.appStatus()
                // A status text of "已结束" gets the normal shape and white text; any other status
                // gets the pressed shape and the normal color.
                vStatus.setBackgroundResource(if (vStatus.text == "已结束") R.drawable.demand_flag_normal_shape else R.drawable.demand_flag_pressed_shape)
                vStatus.setTextColor(if (vStatus.text == "已结束") compatGetColor(com.keyboard.view.R.color.white) else compatGetColor(R.color.normal))
                vValue.text = dci.demandObj.title
                vTime.text = dci.demandObj.createTime.secondsDayTimeInfo("messageList")
                // Prefixing an empty string turns the numeric counts into text.
                vSeeCount.text = "" + dci.demandObj.seeNum
                vPraiseCount.text = "" + dci.demandObj.collectionNum
            }
        }
    }
}
