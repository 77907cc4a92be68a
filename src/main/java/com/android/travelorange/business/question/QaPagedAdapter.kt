package com.android.travelorange.business.question

import android.support.v7.widget.RecyclerView
import android.view.View
import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.LayoutHelper
import com.alibaba.android.vlayout.layout.LinearLayoutHelper
import com.android.travelorange.Candy
import com.android.travelorange.addScrollToBottomListener
import com.android.travelorange.initialAdapter
import com.android.travelorange.initialPullEvent
import com.android.travelorange.view.recyclerview.adapter.LoadMoreAdapter
import com.garbelor.guide.question.R
import `in`.srain.cube.views.ptr.PtrFrameLayout

/**
 * Rows of a paged Q&A list shown in refresh_list_layout's views. Each page is requested at an
 * offset equal to the rows already loaded; a pull reloads from offset 0.
 */
abstract class QaPagedAdapter<T> : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {

    val dataList = mutableListOf<T>()
    var currentIndex = 0
    private var fetchOver = false
    private val layoutHelper = LinearLayoutHelper()
    private val loadMoreAdapter = LoadMoreAdapter()
    lateinit var layRefresh: PtrFrameLayout
    private lateinit var layEmpty: View
    private lateinit var request: Runnable

    override fun onCreateLayoutHelper(): LayoutHelper = layoutHelper

    override fun getItemCount() = dataList.size

    /**
     * Wires the list views found in [root] and loads the first page. [request] queries the page at
     * currentIndex and passes it to show().
     */
    fun attach(root: View, request: Runnable) {
        this.request = request
        layRefresh = root.findViewById(R.id.layRefresh)
        layEmpty = root.findViewById(R.id.layEmpty)
        val vRecycler = root.findViewById<RecyclerView>(R.id.vRecycler)
        vRecycler.initialAdapter(listOf(this, loadMoreAdapter))
        vRecycler.addScrollToBottomListener(Runnable { if (!fetchOver) fetch(itemCount) })
        layRefresh.initialPullEvent(Runnable {
            fetchOver = false
            fetch(0)
        }, vRecycler)
        fetch(0)
    }

    private fun fetch(index: Int) {
        currentIndex = index
        loadMoreAdapter.refresh(true)
        loadMoreAdapter.contentVisibility(if (index == 0) View.GONE else View.VISIBLE)
        request.run()
    }

    /**
     * Shows the page asked for at [index]. Offset 0 replaces the rows, any other offset appends
     * the page, and a page that no longer starts at the end of the rows (asked twice, or before a
     * pull) is dropped. A page shorter than FETCH_SIZE ends paging until the next pull.
     */
    fun show(page: List<T>, index: Int) {
        if (index != 0 && index != dataList.size) return
        if (index == 0) dataList.clear()
        dataList.addAll(page)
        notifyDataSetChanged()
        layEmpty.visibility = if (dataList.isEmpty()) View.VISIBLE else View.GONE
        loadMoreAdapter.contentVisibility(if (dataList.size >= Candy.FETCH_SIZE) View.VISIBLE else View.GONE)
        if (page.size < Candy.FETCH_SIZE) {
            fetchOver = true
            loadMoreAdapter.refresh(false)
        }
    }
}
