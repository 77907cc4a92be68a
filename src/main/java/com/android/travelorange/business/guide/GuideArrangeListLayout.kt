/*
 * Shows a guide's active arrangements as a paged list below a one-row header. A single
 * RecyclerView stacks four delegate adapters in order: header, arrangement rows, an empty-state
 * view and a load-more footer. requestGuideArrangeTime must be called with a guide id first; it
 * stores the id and fetches a page. The bottom-scroll listener then reuses that id to fetch
 * further pages, starting from the number of rows already loaded. The fields currentIndex,
 * fetchOver and mGuideId carry the paging state between those two paths.
 */
package com.android.travelorange.business.guide

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.LayoutHelper
import com.alibaba.android.vlayout.layout.LinearLayoutHelper
import com.android.travelorange.App
import com.android.travelorange.Candy
import com.android.travelorange.addScrollToBottomListener
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.GuideArrangeInfo
import com.android.travelorange.initialAdapter
import com.android.travelorange.isLogined
import com.android.travelorange.startActivity
import com.android.travelorange.view.recyclerview.adapter.EmptyAdapter
import com.android.travelorange.view.recyclerview.adapter.LoadMoreAdapter
import com.garbelor.guide.question.R

class GuideArrangeListLayout(context: Context) : FrameLayout(context), GuideInfoPageLayout.ScrollableViewProvider {

    private val arrangeTopAdapter: GuideArrangeTopAdapter
    private val arrangeAdapter: GuideArrangeAllAdapter
    private val loadMoreAdapter: LoadMoreAdapter
    private val emptyAdapter: EmptyAdapter

    /**
     * Offset sent with the request; 0 means the response replaces the rows instead of being
     * appended to them.
     */
    private var currentIndex: Int = 0
    /**
     * Set from the footer after each page; once true, reaching the bottom no longer requests
     * anything.
     */
    private var fetchOver: Boolean = false
    /**
     * Null until the first requestGuideArrangeTime call; while null the scroll listener does
     * nothing and the header hides the calendar entry.
     */
    private var mGuideId: Long? = null

    init {
        arrangeTopAdapter = GuideArrangeTopAdapter()
        arrangeAdapter = GuideArrangeAllAdapter()
        loadMoreAdapter = LoadMoreAdapter()
        emptyAdapter = EmptyAdapter()
        LayoutInflater.from(context).inflate(R.layout.guide_info_time_list_layout, this)
        // Adapter order is on-screen order, so the empty view sits below the rows and above the
        // footer.
        findViewById<RecyclerView>(R.id.vRecycler).initialAdapter(listOf(arrangeTopAdapter, arrangeAdapter, emptyAdapter, loadMoreAdapter))
        findViewById<RecyclerView>(R.id.vRecycler).addScrollToBottomListener(Runnable {
            if (!fetchOver) {
                // The offset equals the rows already loaded: with 20 rows shown, the next request
                // starts at index 20.
                currentIndex = arrangeAdapter.itemCount
                mGuideId?.run { requestGuideArrangeTime(false, this) }
            }
        })
    }

    fun requestGuideArrangeTime(reInitial: Boolean, guideId: Long) {
        // reInitial only resets the offset; without it, the call continues from the offset last
        // set by scrolling.
        if (reInitial) currentIndex = 0
        mGuideId = guideId
        // The footer is told whether this is a first load (offset 0) or a further page.
        loadMoreAdapter.displayRefreshing(currentIndex == 0)
        requester().guideArrangeActive(currentIndex, Candy.FETCH_SIZE, mGuideId!!).requestSchedulers().attach(this).subscribe(object : SimpleObserver<List<GuideArrangeInfo>, List<GuideArrangeInfo>>() {
            override fun onSuccess(o: List<GuideArrangeInfo>) {
                // currentIndex == 0 makes the adapter replace its rows on a first page and append
                // them otherwise; the empty view shows only when no rows are left after that.
                arrangeAdapter.append(o, currentIndex == 0, mGuideId)
                emptyAdapter.contentVisibility(if (arrangeAdapter.itemCount == 0) View.VISIBLE else View.GONE)
                // hideRefreshing receives the total row count and this page's size, and its result
                // decides whether paging is finished.
                fetchOver = loadMoreAdapter.hideRefreshing(arrangeAdapter.itemCount, o.size)
            }
        })
    }

    /**
     * Gives GuideInfoPageLayout the inner RecyclerView, looked up again on each call.
     */
    override fun getScrollableView(): View {
        return findViewById<RecyclerView>(R.id.vRecycler)
    }

    inner class GuideArrangeTopAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {

        val layoutHelper = LinearLayoutHelper()

        override fun onCreateLayoutHelper(): LayoutHelper {
            return layoutHelper
        }

        /**
         * Only forces a rebind, so refresh() recomputes the calendar entry's visibility against
         * the current mGuideId.
         */
        fun set() {
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return LayoutInflater.from(parent.context).inflate(R.layout.guide_info_time_top_list_content, parent, false).run(::ViewHolder)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ViewHolder).refresh()
        }

        /**
         * The header is always exactly one row, whatever the data.
         */
        override fun getItemCount(): Int {
            return 1
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val vRecently: TextView

            init {
                vRecently = itemView.findViewById(R.id.vRecently)
                // Opens the calendar screen only when vRecently.isLogined() returns true.
                vRecently.setOnClickListener { if (vRecently.isLogined()) vRecently.startActivity(GuideArrangeCalendarActivity::class.java) }
            }

            // The calendar entry is only shown on the logged-in guide's own page.
            fun refresh() {
                // The null check matters: with no guide id and no logged-in user, both sides would
                // be null and compare equal.
                if (mGuideId != null && mGuideId == App.get().currentUser?.userId) {
                    vRecently.visibility = View.VISIBLE
                } else {
                    vRecently.visibility = View.GONE
                }
            }
        }
    }

}
