/*
 * Shows a paged list of demands in a recycler made of demandAdapter followed by a loadMoreAdapter
 * footer. Three triggers all call requestQueryDemandList: the first load in onCreate,
 * pull-to-refresh, and scrolling to the bottom. They share currentIndex and fetchOver. A
 * currentIndex of 0 means the response replaces the list, and any other value means it is
 * appended. fetchOver is set from the footer after each response and stops further bottom loads.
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
import kotlinx.android.synthetic.main.demand_list_activity.*

class DemandListActivity : BaseActivity() {

    private val demandAdapter = DemandAdapter()
    private val loadMoreAdapter = LoadMoreAdapter()

    // Offset sent with each query, taken from the number of items already shown, so 20 loaded
    // items asks for the next page starting at 20.
    var currentIndex = 0
    var fetchOver = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.demand_list_activity)

        layEmpty.setBackgroundColor(0xFFF0F0F0.toInt())

        vRecycler.initialAdapter(listOf(demandAdapter, loadMoreAdapter))
        vRecycler.addScrollToBottomListener(Runnable {
            if (!fetchOver) {
                // The offset is read just before the request, so it counts every item the adapter
                // holds at that moment.
                currentIndex = demandAdapter.itemCount
                requestQueryDemandList()
            }
        })

        layRefresh.initialPullEvent(Runnable {
            // Both fields are reset so the next response replaces the list, and scrolling to the
            // bottom can page again.
            currentIndex = 0
            fetchOver = false
            requestQueryDemandList()
        }, vRecycler)

        vRecycler.visibility = View.INVISIBLE
        requestQueryDemandList()
    }

    private fun requestQueryDemandList() {
        loadMoreAdapter.refresh(true)
        // The footer content is hidden while the first page loads and shown while further pages
        // load.
        loadMoreAdapter.contentVisibility(if (currentIndex == 0) View.GONE else View.VISIBLE)
        requester(this).queryDemandList(currentIndex, Candy.FETCH_SIZE, 2, null, null, null, null, null).requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<DemandInfo, DemandInfo>() {
                    override fun onSuccess(o: DemandInfo) {
                        val newList = o.demandList
                        if (currentIndex == 0) {
                            demandAdapter.set(newList)
                        } else {
                            demandAdapter.add(newList)
                        }

                        layEmpty.visibility = if (demandAdapter.itemCount < 1) View.VISIBLE else View.GONE
                        // Whatever the footer reports after seeing the total count and the page
                        // size becomes the stop flag for later bottom scrolls.
                        fetchOver = loadMoreAdapter.hideRefreshing(demandAdapter.itemCount, newList.size)
                    }
                }.ui(ReqUi().pull(layRefresh).fadeIn(vRecycler)))
    }
}
