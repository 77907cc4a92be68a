/*
 * Shows a paged list of guides for one guide type, with pull-to-refresh and loading of more rows
 * at the bottom. currentIndex is the offset for the next request, and fetchOver stops further
 * paging once hideRefreshing reports the end. setGuideTypeInfo must be called before any request,
 * because guideType is lateinit and init only wires listeners. While the view is attached,
 * EventBus events reload the list on login or logout and update a row's concern state.
 */
package com.android.travelorange.business.guide

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.android.travelorange.Bus
import com.android.travelorange.BusEvent
import com.android.travelorange.Candy
import com.android.travelorange.addScrollToBottomListener
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.GuideInfo
import com.android.travelorange.api.resp.GuideTypeInfo
import com.android.travelorange.convertDpToPx
import com.android.travelorange.initialAdapter
import com.android.travelorange.initialPullEvent
import com.android.travelorange.view.recyclerview.adapter.LoadMoreAdapter
import com.garbelor.guide.question.R
import `in`.srain.cube.views.ptr.PtrFrameLayout
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class GuideListLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null)
    : FrameLayout(context, attrs) {

    /**
     * The guide rows come first, followed by the load-more footer.
     */
    private val guideAdapter = GuideAdapter()
    private val loadMoreAdapter = LoadMoreAdapter()
    /**
     * Once true, bottom scrolling makes no requests until a pull, login or logout resets it.
     */
    private var fetchOver = false

    private var currentIndex = 0

    private lateinit var guideType: GuideTypeInfo

    var pos = -1

    init {
        LayoutInflater.from(context).inflate(R.layout.refresh_list_layout, this)
        findViewById<RecyclerView>(R.id.vRecycler).setPadding(convertDpToPx(12f), 0, 0, 0)

        findViewById<RecyclerView>(R.id.vRecycler).initialAdapter(listOf(guideAdapter, loadMoreAdapter))
        // The next offset is the number of rows already loaded, so 20 loaded rows request from
        // offset 20.
        findViewById<RecyclerView>(R.id.vRecycler).addScrollToBottomListener(Runnable {
            if (!fetchOver) {
                currentIndex = guideAdapter.itemCount
                requestQueryGuideListByType()
            }
        })

        // A pull resets paging to the first page before reloading.
        findViewById<PtrFrameLayout>(R.id.layRefresh).initialPullEvent(
                Runnable {
                    currentIndex = 0
                    fetchOver = false
                    requestQueryGuideListByType()
                }, findViewById<RecyclerView>(R.id.vRecycler))

    }

    fun setGuideTypeInfo(gt: GuideTypeInfo) {
        this.guideType = gt
    }

    /**
     * The footer spinner always shows. The footer content stays hidden on the first page and is
     * shown with 12dp on later pages.
     */
    fun requestQueryGuideListByType() {
        loadMoreAdapter.apply {
            refresh(true)
            contentVisibility(if (currentIndex == 0) View.GONE else View.VISIBLE, convertDpToPx(12f))
        }

        // requestIndex is captured here so replies can be checked when they arrive. If a pull
        // resets currentIndex to 0 while an offset-20 request is in flight, that request's reply
        // is dropped.
        val requestIndex = currentIndex
        // A negative type id sends a null type filter.
        requester(this).queryGuideListByType(requestIndex, Candy.FETCH_SIZE, if (guideType.id >= 0) guideType.id else null)
                .requestSchedulers<GuideInfo>()
                .attach(this)
                .subscribe(object : SimpleObserver<GuideInfo, GuideInfo>() {
                    override fun onSuccess(o: GuideInfo) {
                        if (requestIndex != currentIndex) return
                        val guideList = o.guideList
                        // Offset 0 replaces the list and any other offset appends to it.
                        if (requestIndex == 0) {
                            guideAdapter.set(guideList)
                        } else {
                            guideAdapter.add(guideList)
                        }

                        // The empty view is shown only when the adapter has no rows at all.
                        findViewById<LinearLayout>(R.id.layEmpty).visibility = if (guideAdapter.itemCount < 1) View.VISIBLE else View.GONE
                        fetchOver = loadMoreAdapter.hideRefreshing(guideAdapter.itemCount, guideList.size)
                    }
                }.ui(ReqUi().pull(findViewById<PtrFrameLayout>(R.id.layRefresh))))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun handleBusEvent(event: BusEvent) {
        val act = event.act
        when (act) {
            Bus.MAIN_ORANGE_CONCERN_REFRESH -> {
                // event.obj is cast to a Long id and event.obj2 to a Boolean, and the casts throw
                // on other types. A null obj skips the update.
                event.obj?.let { guideAdapter.notifyConcernChanged(event.obj as Long, event.obj2 as Boolean) }
            }
            // Login and logout both reset paging and reload from offset 0.
            Bus.LOGIN -> {
                currentIndex = 0
                fetchOver = false
                requestQueryGuideListByType()
            }
            Bus.LOGOUT -> {
                currentIndex = 0
                fetchOver = false
                requestQueryGuideListByType()
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Registration follows attachment, so events arrive only while the view is in a window,
        // and they are delivered on the main thread.
        EventBus.getDefault().register(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        EventBus.getDefault().unregister(this)
    }
}
