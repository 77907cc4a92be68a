/*
 * Shows one filterable page of demand records, loaded in pages into a DemandAdapter with a
 * LoadMoreAdapter footer after it. currentIndex is both the offset of the next request and its
 * mode: 0 replaces the list, anything else appends to it. Three paths start a load: a new filter
 * call, pull-to-refresh and scrolling to the bottom. All of them end in the private
 * requestQueryDemandList, and its success sets fetchOver, which stops further bottom loads.
 */
package com.android.travelorange.business.demand

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.android.travelorange.Candy
import com.android.travelorange.addScrollToBottomListener
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.DemandInfo
import com.android.travelorange.initialAdapter
import com.android.travelorange.initialPullEvent
import com.android.travelorange.view.recyclerview.adapter.LoadMoreAdapter
import com.garbelor.guide.question.R
import `in`.srain.cube.views.ptr.PtrFrameLayout

/**
 * 全部需求的一页（最新/热门/近期），带筛选条件
 */
class DemandListLayout(context: Context) : FrameLayout(context) {

    private val demandAdapter = DemandAdapter()
    private val loadMoreAdapter = LoadMoreAdapter()
    private val vRecycler: RecyclerView
    private val layRefresh: PtrFrameLayout
    private val layEmpty: LinearLayout

    private var currentIndex = 0
    private var fetchOver = false
    /**
     * Sent as the last query argument; 2 is used until a caller passes another value.
     */
    private var queryType = 2
    /**
     * These filters are sent only with the next request; changing them alone reloads nothing.
     */
    var mGender: Int? = null
    var mType: Int? = null
    var mFood: Int? = null
    var mLv: Int? = null

    init {
        val v = LayoutInflater.from(context).inflate(R.layout.concern_list_layout, this)
        vRecycler = v.findViewById(R.id.vRecycler)
        layRefresh = v.findViewById(R.id.layRefresh)
        layEmpty = v.findViewById(R.id.layEmpty)
        vRecycler.initialAdapter(listOf(demandAdapter, loadMoreAdapter))
        vRecycler.addScrollToBottomListener(Runnable {
            if (!fetchOver) {
                // The next offset is the count already loaded, e.g. after 20 rows the request asks
                // from 20.
                currentIndex = demandAdapter.itemCount
                requestQueryDemandList()
            }
        })
        layRefresh.initialPullEvent(Runnable {
            currentIndex = 0
            fetchOver = false
            requestQueryDemandList()
        }, vRecycler)
    }

    fun requestQueryDemandList(queryType: Int, gender: Int?, type: Int?, food: Int?, demandClass: Int?) {
        this.queryType = queryType
        mGender = gender
        mType = type
        mFood = food
        mLv = demandClass
        // New filters restart from offset 0 so the result replaces the old list instead of being
        // appended to it.
        currentIndex = 0
        fetchOver = false
        requestQueryDemandList()
    }

    private fun requestQueryDemandList() {
        loadMoreAdapter.refresh(true)
        // The footer content is shown only when appending a later page, not for a first-page load.
        loadMoreAdapter.contentVisibility(if (currentIndex == 0) View.GONE else View.VISIBLE)
        requester().queryDemandList(currentIndex, Candy.FETCH_SIZE, null, mType, mGender, mFood, mLv, queryType)
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<DemandInfo, DemandInfo>() {
                    override fun onSuccess(o: DemandInfo) {
                        if (currentIndex == 0) demandAdapter.set(o.demandList) else demandAdapter.add(o.demandList)
                        layEmpty.visibility = if (demandAdapter.itemCount < 1) View.VISIBLE else View.GONE
                        // fetchOver takes whatever hideRefreshing returns for the total and this
                        // page's size; while it is true, scrolling to the bottom requests nothing
                        // until a refresh or a new filter resets it.
                        fetchOver = loadMoreAdapter.hideRefreshing(demandAdapter.itemCount, o.demandList.size)
                    }
                }.ui(ReqUi().pull(layRefresh)))
    }
}
