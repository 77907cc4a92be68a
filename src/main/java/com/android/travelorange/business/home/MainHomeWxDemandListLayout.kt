/*
 * A paged list of demand items for one type string, shown in a RecyclerView with a load-more
 * footer and an empty-state view. requestQueryWXDemandList fetches Candy.FETCH_SIZE items starting
 * at currentIndex, then either replaces or appends the adapter content. A scroll-to-bottom
 * listener calls it again with the last type, but only while fetchOver is false and requesting is
 * false; those flags are shared with the response handler. A first call must set the type before
 * scrolling can load more.
 */
package com.android.travelorange.business.home

import android.content.Context
import android.view.View
import android.widget.FrameLayout

import com.android.travelorange.Candy
import com.android.travelorange.addScrollToBottomListener
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.DemandInfo
import com.android.travelorange.business.demand.WxDemandAdapter
import com.android.travelorange.initialAdapter
import com.android.travelorange.view.recyclerview.adapter.LoadMoreAdapter
import com.garbelor.guide.question.R
import kotlinx.android.synthetic.main.main_home_page_layout.view.*
import kotlinx.android.synthetic.main.main_home_page_wxdemand_list.view.*

class MainHomeWxDemandListLayout(context: Context) : FrameLayout(context), MainHomePageLayout.ScrollableViewProvider {

    // Lets the host pager ask whether this list can scroll up.
    override val scrollableView: View
        get() = vRecycler

    val wxDemandAdapter = WxDemandAdapter()
    val loadMoreAdapter = LoadMoreAdapter()

    // Offset of the next page to fetch, where 0 means a fresh load.
    private var currentIndex = 0
    // Set from hideRefreshing after each response; once it is true, the scroll listener stops
    // paging.
    private var fetchOver = false
    // True from the start of a request until doFinally runs, whether the request succeeds or
    // fails.
    private var requesting = false

    private var mType: String? = null
    var pageLayout:MainHomePageLayout? = null

    init {
        View.inflate(context, R.layout.main_home_page_wxdemand_list, this)

        vRecycler.initialAdapter(listOf(wxDemandAdapter, loadMoreAdapter))
        vRecycler.addScrollToBottomListener(object : Runnable {
            override fun run() {
                if (!fetchOver && !requesting) {
                    // For example, with 20 items shown the next request starts at offset 20 and
                    // uses the same type.
                    currentIndex = wxDemandAdapter.itemCount
                    mType?.let { requestQueryWXDemandList(it) }
                }
            }
        })
    }

    // With reInitial set the offset goes back to 0, so the response replaces the list instead of
    // appending to it.
    fun requestQueryWXDemandList(type: String, reInitial: Boolean = false) {
        currentIndex = if (reInitial) 0 else currentIndex

        mType = type
        // Captured so the response handler chooses replace or append by the offset this request
        // used, even if currentIndex changes before the response arrives.
        val requestIndex = currentIndex

        // Tells the footer whether this is a first-page load.
        loadMoreAdapter.displayRefreshing(currentIndex == 0)
        requesting = true
        requester().demandGetWxDemandList(
            currentIndex, Candy.FETCH_SIZE, "", type, "", "", "",
            "", "", "", "", "", "")
            .requestSchedulers().doFinally { requesting = false }.attach(this).subscribe(object : SimpleObserver<DemandInfo, DemandInfo>() {
                override fun onSuccess(o: DemandInfo) {
                    val demandList = o.demandList
                    if (requestIndex == 0) wxDemandAdapter.set(demandList) else wxDemandAdapter.add(demandList)
                    layEmpty.visibility = (if (wxDemandAdapter.itemCount < 1) View.VISIBLE else View.GONE)
                    // Uses the total count and the size of this page to decide whether further
                    // paging stops.
                    fetchOver = loadMoreAdapter.hideRefreshing(wxDemandAdapter.itemCount, demandList.size)
                    // Empty list: switch the host pager to the second tab
                    if (wxDemandAdapter.itemCount < 1 && pageLayout != null) {
                        pageLayout?.vPager?.setCurrentItem(1, false)
                    }
                }
            })
    }
}
