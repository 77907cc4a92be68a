/*
 * Shows the current user's schedule entries in a paged list with pull-to-refresh. Paging state
 * lives in currentIndex, the offset sent with each request, and fetchOver, the end flag returned
 * by the load-more footer. Scroll-to-bottom, pull-to-refresh, the first load and a bus refresh
 * event each set currentIndex and then call requestArrangeFreeTimeList. An offset of zero makes
 * the reply replace the adapter's contents instead of being appended.
 */
package com.android.travelorange.business.guide

import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.LinearLayout
import com.android.travelorange.BaseActivity
import com.android.travelorange.Bus
import com.android.travelorange.BusEvent
import com.android.travelorange.Candy
import com.android.travelorange.addScrollToBottomListener
import com.android.travelorange.currUser
import com.android.travelorange.initialAdapter
import com.android.travelorange.initialPullEvent
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.GuideArrangeInfo
import com.android.travelorange.view.recyclerview.adapter.LoadMoreAdapter
import com.garbelor.guide.question.R
import `in`.srain.cube.views.ptr.PtrFrameLayout

class GuideArrangeListActivity : BaseActivity() {

    private val guideArrangeFreeAdapter = GuideArrangeFreeAdapter()
    private val loadMoreAdapter = LoadMoreAdapter()

    /**
     * This flag is recomputed after every successful reply. It only gates the scroll-to-bottom
     * loader.
     */
    private var fetchOver = false
    private var currentIndex = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.guide_arrange_list_activity)

        // The schedule rows come first in the list, followed by the load-more footer.
        findViewById<RecyclerView>(R.id.vRecycler).initialAdapter(listOf(guideArrangeFreeAdapter, loadMoreAdapter))

        findViewById<RecyclerView>(R.id.vRecycler).addScrollToBottomListener(Runnable {
            if (!fetchOver) {
                // The next offset is the number of rows already held. For example, with 20 rows
                // loaded, the request starts at offset 20.
                currentIndex = guideArrangeFreeAdapter.itemCount
                requestArrangeFreeTimeList()
            }
        })

        findViewById<PtrFrameLayout>(R.id.layRefresh).initialPullEvent(Runnable {
            // Restarting at offset 0 makes the reply replace the list. fetchOver is left as it is
            // until that reply arrives.
            currentIndex = 0
            requestArrangeFreeTimeList()
        }, findViewById<RecyclerView>(R.id.vRecycler), "material", true)

        requestArrangeFreeTimeList()
    }

    private fun requestArrangeFreeTimeList() {
        // The footer is told whether this load starts from the first row.
        loadMoreAdapter.displayRefreshing(currentIndex == 0)
        requester().guideArrangeList(currentIndex, Candy.FETCH_SIZE, currUser().userId)
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<GuideArrangeInfo, GuideArrangeInfo>() {

                    override fun onSuccess(o: GuideArrangeInfo) {
                        val guideArrangeList = o.guideArrangeList.guideArrange
                        // currentIndex is read when the reply arrives, so the reset choice follows
                        // the offset at that moment. The user's own id is passed as the guide id
                        // that row clicks use.
                        guideArrangeFreeAdapter.append(guideArrangeList, currentIndex == 0, currUser().userId)
                        // The empty view is shown only when no rows remain after merging this
                        // page.
                        findViewById<LinearLayout>(R.id.layEmpty).visibility = if (guideArrangeFreeAdapter.itemCount < 1) View.VISIBLE else View.GONE
                        // The footer compares the total row count with this page's size. Its
                        // result decides whether scrolling to the bottom requests another page.
                        fetchOver = loadMoreAdapter.hideRefreshing(guideArrangeFreeAdapter.itemCount, guideArrangeList.size)
                    }
                }.ui(ReqUi().pull(findViewById<PtrFrameLayout>(R.id.layRefresh)).fadeIn(findViewById<RecyclerView>(R.id.vRecycler))))

    }

    override fun handleBusEventImpl(event: BusEvent) {
        super.handleBusEventImpl(event)

        if (event.act == Bus.GUIDE_ARRANGE_INFO_REFRESH) {
            // The offset is reset to 0, so the response replaces the list.
            currentIndex = 0
            requestArrangeFreeTimeList()
        }
    }

}
