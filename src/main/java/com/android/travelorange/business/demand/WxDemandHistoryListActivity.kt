/*
 * Shows the user's paged demand history in a recycler made of wxDemandAdapter followed by a
 * loadMoreAdapter footer. The first load, pull-to-refresh and scrolling to the bottom all call
 * requestDemandGetWxDemandListByHistory. They share currentIndex and fetchOver. A currentIndex of
 * 0 replaces the list, and any other value appends the response. fetchOver is set from the footer
 * after each response and stops further bottom loads. Unlike the plain demand list, the footer's
 * refreshing state is switched by displayRefreshing.
 */
package com.android.travelorange.business.demand

import android.os.Bundle
import android.view.View
import com.alibaba.android.vlayout.DelegateAdapter
import com.android.travelorange.BaseActivity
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
import kotlinx.android.synthetic.main.wx_demand_history_list_activity.*

class WxDemandHistoryListActivity : BaseActivity() {

    private val wxDemandAdapter = WxDemandAdapter()
    private val loadMoreAdapter = LoadMoreAdapter()

    // Offset for the next page, equal to the number of items already loaded when paging, so 40
    // items requests from 40.
    private var currentIndex = 0
    private var fetchOver = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.wx_demand_history_list_activity)

        layEmpty.setBackgroundColor(0xFFF0F0F0.toInt())

        // Hidden before any data arrives. The request's ReqUi receives vRecycler through fadeIn.
        vRecycler.visibility = View.INVISIBLE

        vRecycler.initialAdapter(listOf(wxDemandAdapter, loadMoreAdapter))
        vRecycler.addScrollToBottomListener(Runnable {
            if (!fetchOver) {
                currentIndex = wxDemandAdapter.itemCount
                requestDemandGetWxDemandListByHistory()
            }
        })

        layRefresh.initialPullEvent(Runnable {
            // Resetting both fields makes the next response replace the list and lets bottom
            // scrolling page again.
            currentIndex = 0
            fetchOver = false
            requestDemandGetWxDemandListByHistory()
        }, vRecycler)

        requestDemandGetWxDemandListByHistory()
    }

    private fun requestDemandGetWxDemandListByHistory() {
        // Passes whether this is a first-page load, so the footer is treated differently for
        // refreshes and for appends.
        loadMoreAdapter.displayRefreshing(currentIndex == 0)
        requester(this).demandGetWxDemandListByHistory(currentIndex, Candy.FETCH_SIZE).requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<DemandInfo, DemandInfo>() {
                    override fun onSuccess(o: DemandInfo) {
                        val newList = o.demandList
                        if (currentIndex == 0) {
                            wxDemandAdapter.set(newList)
                        } else {
                            wxDemandAdapter.add(newList)
                        }

                        layEmpty.visibility = if (wxDemandAdapter.itemCount < 1) View.VISIBLE else View.GONE
                        // Whatever the footer reports from the total count and the page size
                        // becomes the flag that ends paging.
                        fetchOver = loadMoreAdapter.hideRefreshing(wxDemandAdapter.itemCount, newList.size)
                    }
                }.ui(ReqUi().pull(layRefresh).fadeIn(vRecycler)))
    }
}
