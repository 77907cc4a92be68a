/*
 * Shows a paged list of demands for one city. Tapping the title opens a city picker, and a picked
 * city reloads the list from the start. Pull-to-refresh and scroll-to-bottom both go through
 * requestQueryLocationWXDemandList. They share three fields: locationCity, currentIndex (the
 * offset sent to the server) and fetchOver (whether paging has ended). A response is dropped if
 * the city has changed since its request was sent.
 */
package com.android.travelorange.business.demand

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.android.travelorange.BaseActivity
import com.android.travelorange.Candy
import com.android.travelorange.RequestCode
import com.android.travelorange.addScrollToBottomListener
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.resp.DemandInfo
import com.android.travelorange.api.attach
import com.android.travelorange.api.requester
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.business.search.SearchCityAndScenicSpotResultAdapter
import com.android.travelorange.business.search.SwitchCityActivity
import com.android.travelorange.fromJson
import com.android.travelorange.initialAdapter
import com.android.travelorange.initialPullEvent
import com.android.travelorange.setDrawableRight
import com.android.travelorange.startActivityForResult
import com.android.travelorange.view.recyclerview.adapter.LoadMoreAdapter
import com.garbelor.guide.question.R

import `in`.srain.cube.views.ptr.PtrFrameLayout

class WxDemandLocationListActivity : BaseActivity() {
    /**
     * Read by every request, so it is assigned from the "locationCity" intent extra before the
     * first request in onCreate.
     */
    lateinit var locationCity: String
    private val wxDemandAdapter = WxDemandAdapter()
    private val loadMoreAdapter = LoadMoreAdapter()
    /**
     * Set from hideRefreshing after each response. While true, scroll-to-bottom sends no request;
     * only pull-to-refresh clears it.
     */
    var fetchOver: Boolean = false
    /**
     * 0 means the response replaces the list; any other value appends to it.
     */
    var currentIndex: Int = 0
    private lateinit var vLocationTitle: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.wx_demand_location_list_activity)
        locationCity = intent.getStringExtra("locationCity")
        vLocationTitle = layTitle!!.findViewById(R.id.vTitle)
        vLocationTitle.setDrawableRight(R.mipmap.demand_location_tip)
        vLocationTitle.setOnClickListener {
            startActivityForResult(SwitchCityActivity::class.java, RequestCode.AREA)
        }
        findViewById<LinearLayout>(R.id.layEmpty).setBackgroundColor(0xFFF0F0F0.toInt())
        initialAdapter(findViewById<RecyclerView>(R.id.vRecycler), listOf(wxDemandAdapter, loadMoreAdapter))
        findViewById<RecyclerView>(R.id.vRecycler).addScrollToBottomListener(Runnable {
            if (!fetchOver) {
                // The next page starts after the loaded items. For example, with 20 items in the
                // adapter the request asks from offset 20.
                currentIndex = wxDemandAdapter.itemCount
                requestQueryLocationWXDemandList()
            }
        })
        findViewById<PtrFrameLayout>(R.id.layRefresh).initialPullEvent(Runnable {
            currentIndex = 0
            fetchOver = false
            requestQueryLocationWXDemandList()
        }, findViewById<RecyclerView>(R.id.vRecycler))
        // Hidden until the first request, whose ReqUi receives this RecyclerView through fadeIn.
        findViewById<RecyclerView>(R.id.vRecycler).visibility = View.INVISIBLE
        requestQueryLocationWXDemandList()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RequestCode.AREA && resultCode == Activity.RESULT_OK) {
            val result = data?.getStringExtra("result")
            // A missing or empty picker result leaves the current city and list unchanged.
            if (result.isNullOrEmpty()) return
            val city = fromJson(result!!, SearchCityAndScenicSpotResultAdapter.Item::class.java).content!!.name
            if (!city.isNullOrEmpty()) {
                locationCity = city!!
                // Resetting the offset makes the response replace the old city's items instead of
                // appending to them.
                currentIndex = 0
                requestQueryLocationWXDemandList()
            }
        }
    }

    fun requestQueryLocationWXDemandList() {
        vLocationTitle.text = "$locationCity" + "最近发布"
        loadMoreAdapter.displayRefreshing(currentIndex == 0)
        // Captured at send time so the success callback can tell whether the city changed while
        // this request was in flight.
        val requestCity = locationCity
        requester(this)
                .demandGetWxDemandListByPlace(currentIndex, Candy.FETCH_SIZE, locationCity)
                .requestSchedulers()
                .attach(this@WxDemandLocationListActivity)
                .subscribe(object : SimpleObserver<DemandInfo, DemandInfo>() {
                    override fun onSuccess(o: DemandInfo) {
                        // Drops a stale response, such as a page for the old city that arrives
                        // after the user picked a new one.
                        if (requestCity != locationCity) return
                        val demandList = o.demandList
                        // currentIndex is read when the response arrives, not when the request was
                        // sent.
                        if (currentIndex == 0) {
                            wxDemandAdapter.set(demandList)
                        } else {
                            wxDemandAdapter.add(demandList)
                        }
                        // Shows the empty layout only when the adapter holds no items after this
                        // page is applied.
                        findViewById<LinearLayout>(R.id.layEmpty).visibility = if (wxDemandAdapter.itemCount < 1) View.VISIBLE else View.GONE
                        // Gets its value from the total item count and this page's size, so it
                        // decides whether further scrolls request more.
                        fetchOver = loadMoreAdapter.hideRefreshing(wxDemandAdapter.itemCount, demandList.size)
                    }
                }.ui(ReqUi()
                        .pull(findViewById<PtrFrameLayout>(R.id.layRefresh))
                        .fadeIn(findViewById<RecyclerView>(R.id.vRecycler))
                ))
    }
}
