/*
 * Pages the travel agencies of one city into a vlayout list followed by a load-more footer.
 * currentIndex is the offset of the page being requested: 0 on start and on pull, and the current
 * row count when the list scrolls to the bottom. requestQueryTaList reads currentIndex both when
 * sending and in its callback, where offset 0 replaces the rows and any other offset appends them.
 * fetchOver comes from the footer's hideRefreshing and stops scroll loads until the next pull.
 */
package com.android.travelorange.business.ta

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
import com.android.travelorange.api.resp.TaInfo
import com.android.travelorange.asImageInto
import com.android.travelorange.initialAdapter
import com.android.travelorange.initialPullEvent
import com.android.travelorange.startActivity
import com.android.travelorange.utils.GlideOptions
import com.android.travelorange.view.recyclerview.adapter.LoadMoreAdapter
import com.garbelor.guide.question.R

import `in`.srain.cube.views.ptr.PtrFrameLayout

/**
 * The travel agencies of one city (extra "locationCity"); a row opens the agency's profile.
 */
class TaLocationListActivity : BaseActivity() {
    /**
     * The city name comes from the extra, or is empty if the extra is missing. It is used both in
     * the title and in the query.
     */
    private lateinit var locationCity: String
    private val taAdapter = TaAdapter()
    private val loadMoreAdapter = LoadMoreAdapter()
    private var fetchOver = false
    private var currentIndex = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ta_location_list_activity)
        locationCity = intent.getStringExtra("locationCity") ?: ""
        // The layout must provide a title bar, or the !! throws here.
        layTitle!!.title("${locationCity}旅行社")
        val vRecycler = findViewById<RecyclerView>(R.id.vRecycler)
        vRecycler.initialAdapter(listOf(taAdapter, loadMoreAdapter))
        // For example, with 20 rows loaded the next page is requested from offset 20.
        vRecycler.addScrollToBottomListener(Runnable {
            if (!fetchOver) {
                currentIndex = taAdapter.itemCount
                requestQueryTaList()
            }
        })
        findViewById<PtrFrameLayout>(R.id.layRefresh).initialPullEvent(Runnable {
            // A pull resets both the offset and fetchOver, so scroll paging can start again after
            // a list has ended.
            currentIndex = 0
            fetchOver = false
            requestQueryTaList()
        }, vRecycler)
        requestQueryTaList()
    }

    private fun requestQueryTaList() {
        // The footer is told whether this request is for the first page.
        loadMoreAdapter.displayRefreshing(currentIndex == 0)
        // Each request asks for Candy.FETCH_SIZE rows from currentIndex, and ReqUi.pull ties the
        // request to the pull-to-refresh layout.
        requester().taListByPlace(currentIndex, Candy.FETCH_SIZE, locationCity)
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<TaInfo, TaInfo>() {
                    override fun onSuccess(entity: TaInfo) {
                        val taList = entity.taList
                        if (currentIndex == 0) taAdapter.set(taList) else taAdapter.add(taList)
                        // The empty view shows only when no rows are loaded.
                        findViewById<LinearLayout>(R.id.layEmpty).visibility = if (taAdapter.itemCount < 1) View.VISIBLE else View.GONE
                        // hideRefreshing receives the total row count and this page's size, and
                        // its result decides whether scroll loads stop.
                        fetchOver = loadMoreAdapter.hideRefreshing(taAdapter.itemCount, taList.size)
                    }
                }.ui(ReqUi().pull(findViewById<PtrFrameLayout>(R.id.layRefresh))))
    }

    class TaAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {
        private val dataList = ArrayList<TaInfo>()

        fun set(sourceList: List<TaInfo>) {
            dataList.clear()
            dataList.addAll(sourceList)
            notifyDataSetChanged()
        }

        /**
         * Only the new range is reported, so existing rows are not rebound. For example, adding 10
         * to 20 rows reports an insert at position 20 with count 10.
         */
        fun add(sourceList: List<TaInfo>) {
            val start = dataList.size
            dataList.addAll(sourceList)
            notifyItemRangeInserted(start, sourceList.size)
        }

        override fun onCreateLayoutHelper(): LayoutHelper = LinearLayoutHelper()

        override fun getItemCount() = dataList.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
                ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.ta_location_list_content, parent, false))

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ViewHolder).refresh(dataList[position])
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val vAvatar: ImageView = itemView.findViewById(R.id.vAvatar)
            private val vDisplayName: TextView = itemView.findViewById(R.id.vDisplayName)
            private val vContent: TextView = itemView.findViewById(R.id.vContent)
            private lateinit var ta: TaInfo

            init {
                itemView.setOnClickListener {
                    // The agency's userId is passed on as "taId".
                    itemView.startActivity(TaDetailActivity::class.java, mapOf("taId" to ta.userId))
                }
            }

            fun refresh(info: TaInfo) {
                ta = info
                info.icon.asImageInto(vAvatar, GlideOptions.Circle)
                vDisplayName.text = info.displayName()
                // A null demandNum is shown as 0.
                vContent.text = "共发布${info.demandNum ?: 0}个找导游需求"
            }
        }
    }
}
