/*
 * Shows one TA's demand list in pages inside a RecyclerView, with an empty-state adapter and a
 * load-more footer after the demand rows. A caller starts it with requestTaWxDemandList, which
 * stores the id and fetches from offset 0. After that, the scroll-to-bottom listener reuses the
 * stored id with the current row count as offset. fetchOver, currentIndex and mTaId are shared
 * between the listener and each response.
 */
package com.android.travelorange.business.ta

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.android.travelorange.Candy
import com.android.travelorange.addScrollToBottomListener
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.DemandInfo
import com.android.travelorange.business.demand.WxDemandAdapter
import com.android.travelorange.initialAdapter
import com.android.travelorange.view.recyclerview.adapter.EmptyAdapter
import com.android.travelorange.view.recyclerview.adapter.LoadMoreAdapter
import com.garbelor.guide.question.R
import kotlinx.android.synthetic.main.ta_detail_page_cell_list.view.*

class TaWxDemandListLayout(context: Context) : FrameLayout(context),
        TaDetailPageLayout.ScrollableViewProvider {

    // Set from hideRefreshing after each page. Once true, the scroll listener stops requesting
    // more.
    private var fetchOver = false
    // Offset sent to taWxDemandList. Zero means the first page, whose result replaces the rows
    // instead of appending.
    private var currentIndex = 0
    // Null until requestTaWxDemandList first runs, so scrolling to the bottom before then fetches
    // nothing.
    private var mTaId: Long? = null
    val wxDemandAdapter = WxDemandAdapter()
    val loadMoreAdapter = LoadMoreAdapter()
    val emptyAdapter = EmptyAdapter()

    init {
        LayoutInflater.from(context).inflate(R.layout.ta_detail_page_cell_list, this)
        // Adapter order puts demand rows first, then the empty placeholder, then the load-more
        // footer.
        vRecycler.initialAdapter(listOf(wxDemandAdapter, emptyAdapter, loadMoreAdapter))
        vRecycler.addScrollToBottomListener(Runnable {
            if (fetchOver) {
                return@Runnable
            }
            // The next offset is the number of rows already shown, e.g. 20 loaded rows means the
            // next request starts at 20.
            currentIndex = wxDemandAdapter.itemCount
            mTaId?.apply {
                requestTaWxDemandList(this)
            }
        })
    }


    /** 分页加载找导游需求，reInitial 为 true 时从第一页重新加载 */
    fun requestTaWxDemandList(taId: Long, reInitial: Boolean = false) {
        if (reInitial) {
            currentIndex = 0
        }
        mTaId = taId
        // The footer gets true only when loading the first page.
        loadMoreAdapter.displayRefreshing(currentIndex == 0)
        requester().taWxDemandList(currentIndex, Candy.FETCH_SIZE, taId)
                .requestSchedulers()
                .attach(this@TaWxDemandListLayout)
                .subscribe(object : SimpleObserver<DemandInfo, DemandInfo>() {
                    override fun onSuccess(info: DemandInfo) {
                        val demandList = info.demandList
                        if (currentIndex == 0) {
                            wxDemandAdapter.set(demandList)
                        } else {
                            wxDemandAdapter.add(demandList)
                        }

                        // The summary tip shows the server's total count and is hidden while no
                        // rows are loaded.
                        vTip.setVisibility(if (wxDemandAdapter.itemCount < 1) View.GONE else View.VISIBLE)
                        vTip.text = "共发布" + info.count + "个找导游需求"

                        emptyAdapter.contentVisibility(if (wxDemandAdapter.itemCount == 0) View.VISIBLE else View.GONE)
                        // Given the total row count and this page's size, hideRefreshing's result
                        // decides whether further pages may be fetched.
                        fetchOver = loadMoreAdapter.hideRefreshing(wxDemandAdapter.itemCount, demandList.size)
                    }
                })
    }


    // Hands the recycler to TaDetailPageLayout as this panel's scrolling child.
    override fun getScrollableView(): View {
        return vRecycler
    }
}
