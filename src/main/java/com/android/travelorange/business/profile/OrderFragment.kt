/*
 * Shows the order list for one status and loads it from the server in pages. The status comes from
 * the fragment arguments and goes both to the request and to OrderAdapter. The first load,
 * pull-to-refresh and the order-refresh bus event all restart at offset 0 and replace the list.
 * Scrolling to the bottom asks for the next page at the current item count and appends it.
 * isRequesting, fetchOver and currentIndex are the shared state that keeps these paths from
 * overlapping and tells each response where its rows belong.
 */
package com.android.travelorange.business.profile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.alibaba.android.vlayout.DelegateAdapter
import com.android.travelorange.BaseFragment
import com.android.travelorange.Bus
import com.android.travelorange.BusEvent
import com.android.travelorange.Candy
import com.android.travelorange.addScrollToBottomListener
import com.android.travelorange.compatGetColor
import com.android.travelorange.convertDpToPx
import com.android.travelorange.initialAdapter
import com.android.travelorange.initialPullEvent
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.OrderInfo
import com.android.travelorange.view.recyclerview.adapter.LoadMoreAdapter
import com.garbelor.guide.question.R
import kotlinx.android.synthetic.main.refresh_list_layout.*

class OrderFragment : BaseFragment() {

    // Set at the start of every request and cleared on success or error; while it is true, the
    // scroll listener starts no further page.
    var isRequesting = false
    // Holds the load-more footer's verdict from the last successful page; once it is true, only a
    // pull-to-refresh clears it so that paging can resume.
    var fetchOver = false

    // Offset of the next request: 0 for a reload, otherwise the number of rows already shown, e.g.
    // 20 after two pages of 10.
    var currentIndex = 0
    private var status = 0

    private val orderAdapter = OrderAdapter()
    private val loadMoreAdapter = LoadMoreAdapter()

    /**
     * 0：全部，1：待付款，2：已付款，4：退款
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws if the fragment has no arguments; OrderListActivity supplies a status for every
        // tab.
        status = arguments!!.getInt("status")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.refresh_list_layout, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        layEmpty.setBackgroundColor(compatGetColor(R.color.background_gray))
        orderAdapter.status = status
        vRecycler.initialAdapter(listOf(orderAdapter, loadMoreAdapter))
        vRecycler.addScrollToBottomListener(Runnable {
            if (!isRequesting && !fetchOver) {
                currentIndex = orderAdapter.itemCount
                requestGetOrderList()
            }
        })
        layRefresh.initialPullEvent(Runnable {
            fetchOver = false
            currentIndex = 0
            requestGetOrderList()
        }, vRecycler)
        requestGetOrderList()
    }

    private fun requestGetOrderList() {
        isRequesting = true
        loadMoreAdapter.refresh(true)
        // On a first-page load the footer content is set to GONE; on later pages it is made
        // visible, with a 12dp value passed along.
        loadMoreAdapter.contentVisibility(if (currentIndex == 0) View.GONE else View.VISIBLE, loadMoreAdapter.convertDpToPx(12f))
        // Captured so that the response is set or appended by the offset it asked for, even if a
        // refresh resets currentIndex before it arrives.
        val requestIndex = currentIndex
        requester().queryOrderList(currentIndex, Candy.FETCH_SIZE, status)
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<OrderInfo, OrderInfo>() {
                    override fun onSuccess(o: OrderInfo) {
                        isRequesting = false
                        if (requestIndex == 0) orderAdapter.set(o.orderList) else orderAdapter.add(o.orderList)
                        // The empty view appears only when no rows remain after the set or add.
                        layEmpty.visibility = if (orderAdapter.itemCount < 1) View.VISIBLE else View.GONE
                        fetchOver = loadMoreAdapter.hideRefreshing(orderAdapter.itemCount, o.orderList.size)
                    }

                    override fun onError(e: Throwable) {
                        super.onError(e)
                        isRequesting = false
                    }
                }.ui(ReqUi().pull(layRefresh)))
    }

    override fun handleBusEventImpl(event: BusEvent) {
        super.handleBusEventImpl(event)
        if (event.act == Bus.PUSH_REFRESH_ORDER_INFO) {
            // Reloads when another screen posts an order change. It starts again from the first
            // page.
            currentIndex = 0
            requestGetOrderList()
        }
    }
}
