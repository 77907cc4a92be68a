/*
 * Shows a paged list of guides that match conditions picked in a popup. The condition manager's
 * listener copies each choice into request fields and analytics labels. Confirming logs an
 * analytics event, resets paging and calls requestQueryGuideListByFilter, which sends those fields
 * and fills guideAdapter by set or add. The paging state (currentIndex, fetchOver, totalCount) is
 * shared by the confirm, pull-to-refresh and scroll-to-bottom paths, and each of them sets
 * currentIndex before it requests. Bus events update concern state on guides already loaded.
 */
package com.android.travelorange.business.guide

import android.content.Intent
import android.os.Bundle
import android.view.View

import com.android.travelorange.App
import com.android.travelorange.BaseActivity
import com.android.travelorange.Bus
import com.android.travelorange.BusEvent
import com.android.travelorange.Candy
import com.android.travelorange.addScrollToBottomListener
import com.android.travelorange.analyticsOnEvent
import com.android.travelorange.asyncTask
import com.android.travelorange.calendar
import com.android.travelorange.initialAdapter
import com.android.travelorange.initialPullEvent
import com.android.travelorange.timeInSeconds
import com.android.travelorange.toJson
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.GuideFilterLevelInfo
import com.android.travelorange.api.resp.GuideFilterTimeInfo
import com.android.travelorange.api.resp.GuideInfo
import com.android.travelorange.view.recyclerview.adapter.LoadMoreAdapter
import com.garbelor.guide.question.R

import kotlinx.android.synthetic.main.guide_filter_activity.*

class GuideFilterActivity : BaseActivity() {

    // Assigned in onCreate after the menu click listener is registered; that listener and
    // onActivityResult read it, so it must be set before either runs.
    private lateinit var guideFilterConditionManger: GuideFilterConditionManager

    private val guideAdapter = GuideAdapter()
    private val loadMoreAdapter = LoadMoreAdapter()

    // Offset of the next request: 0 for a fresh list, otherwise the number of guides already in
    // guideAdapter.
    private var currentIndex = 0
    // Becomes true when hideRefreshing reports the last page; it stops scroll-to-bottom loads
    // until a refresh or confirm resets it.
    private var fetchOver = false
    // Holds -1 until the first response arrives.
    private var totalCount = -1L

    // Request parameters; each value, null included, is passed as it stands to
    // queryGuideListByFilter.
    private var tourTimeId: Int? = null
    private var gender: Int? = null
    private var grade: Int? = null
    private var region: String? = null
    private var language: String? = null
    private var startTime: Long? = null
    private var endTime: Long? = null
    private var isDriverCar: Int? = null

    // Labels for the filter analytics event, written in onItemChanged. onConfirmed reads all but
    // analyticsArea with !!, so onItemChanged must run before the first confirm.
    private var analyticsArea: String? = null
    private var analyticsGender: String? = null
    private var analyticsGuideTime: String? = null
    private var analyticsIdleTime: String? = null
    private var analyticsLv: String? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        // Assigned before super.onCreate, so it is already set while the base class's onCreate
        // runs.
        analyticsPageName = "桔子筛选"
        super.onCreate(savedInstanceState)
        setContentView(R.layout.guide_filter_activity)

        // Inside apply, this is the menu view, so the popup is anchored to it.
        layTitle!!.vMenu!!.apply {
            setOnClickListener {
                guideFilterConditionManger.showPopupWindow(this)
            }
        }

        guideFilterConditionManger = GuideFilterConditionManager(this)
        guideFilterConditionManger.listener = object : GuideFilterConditionManager.Listener {
            override fun onItemChanged(area: String?, lang: String?, freeTimeStart: String?, freeTimeEnd: String?, gender: Int?, level: GuideFilterLevelInfo?, workTime: GuideFilterTimeInfo?, isCar: Int?) {
                // Area goes out as a one-element JSON array string: area X gives ["X"]. A null or
                // empty area sends an empty string, not null.
                region = if (area.isNullOrEmpty()) "" else "[\"$area\"]"
                analyticsArea = if (area.isNullOrEmpty()) "不限" else area
                language = lang
                this@GuideFilterActivity.gender = gender
                isDriverCar = isCar
                analyticsGender = when (gender) {
                    0 -> "女"
                    1 -> "男"
                    else -> "不限"
                }
                tourTimeId = workTime?.id
                analyticsGuideTime = workTime?.tourTime ?: "不限"
                // Joins both dates with ~ and uses empty text for a missing side, so only a start
                // date gives start~.
                analyticsIdleTime = if (freeTimeStart.isNullOrEmpty() && freeTimeEnd.isNullOrEmpty()) "不限" else "${freeTimeStart ?: ""}~${freeTimeEnd ?: ""}"
                grade = level?.id
                analyticsLv = level?.name ?: "不限"
                // Missing dates stay null; present ones are parsed as yyyy-MM-dd and turned into
                // seconds.
                startTime = freeTimeStart?.calendar("yyyy-MM-dd")?.timeInSeconds()
                // The next step adds 86399 seconds, which is 24*60*60-1.
                endTime = freeTimeEnd?.calendar("yyyy-MM-dd")?.timeInSeconds()
                // extend the end date to its last second so the whole day is included
                endTime = endTime?.plus(24 * 60 * 60 - 1)
            }

            override fun onConfirmed() {
                analyticsOnEvent(
                        "orange_filter_id",
                        arrayOf("location", "language", "idleTime", "gender", "level", "guideTime", "userType"),
                        arrayOf(
                                if (analyticsArea.isNullOrEmpty()) "不限" else analyticsArea!!,
                                if (language.isNullOrEmpty()) "不限" else language!!,
                                analyticsIdleTime!!,
                                analyticsGender!!,
                                analyticsLv!!,
                                analyticsGuideTime!!,
                                "导游"
                        )
                )

                // Resetting currentIndex makes the response replace the list instead of appending
                // to it.
                guideFilterConditionManger.dismissPopupWindow()
                currentIndex = 0
                fetchOver = false

                requestQueryGuideListByFilter()
            }

        }

        vRecycler
                .setPadding((App.get().resources.getDimensionPixelSize(R.dimen.edge)), 0, 0, 0)
        vRecycler
                .initialAdapter(listOf(guideAdapter, loadMoreAdapter))
        vRecycler
                .addScrollToBottomListener(Runnable {
                    // The next page starts right after the last loaded guide; with 20 guides
                    // shown, the offset is 20.
                    if (!fetchOver) {
                        currentIndex = guideAdapter.itemCount
                        requestQueryGuideListByFilter()
                    }
                })
        layRefresh
                .initialPullEvent(Runnable {
                    currentIndex = 0
                    fetchOver = false
                    requestQueryGuideListByFilter()
                }, vRecycler)

        // Opens the filter popup once on entry, deferred through asyncTask instead of being called
        // directly in onCreate.
        asyncTask(Runnable {
            guideFilterConditionManger.showPopupWindow(layTitle!!.vMenu!!)
        })
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every activity result is forwarded to the condition manager without filtering.
        guideFilterConditionManger.handleActivityResult(requestCode, resultCode, data)
    }

    private fun requestQueryGuideListByFilter() {

        // The refreshing display is on only for a first-page request.
        loadMoreAdapter.displayRefreshing((currentIndex == 0))

        // Language is split by Candy.DOT_SEPARATOR used as a regex, trailing empty parts are
        // dropped, and the rest is sent as a JSON array. A null or empty language sends an empty
        // string.
        val languageString: String = if (!language.isNullOrEmpty()) {
            val languages = ArrayList<String>()
            languages.addAll(listOf(*language!!.split(Regex(Candy.DOT_SEPARATOR)).dropLastWhile { it.isEmpty() }.toTypedArray()))
            toJson(languages)
        } else ""

        // Captured so onSuccess can drop a stale reply: a page-2 response that arrives after a
        // refresh has reset currentIndex to 0 is ignored.
        val requestIndex = currentIndex
        requester()
                .queryGuideListByFilter(requestIndex,
                        Candy.FETCH_SIZE,
                        null,
                        gender,
                        grade,
                        tourTimeId,
                        null,
                        languageString,
                        region,
                        startTime,
                        endTime,
                        isDriverCar,
                        null)
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<GuideInfo, GuideInfo>() {
                    override fun onSuccess(o: GuideInfo) {
                        if (requestIndex != currentIndex) return
                        totalCount = o.count

                        notifyTotalCountChanged(totalCount = o.count)

                        // The first page replaces the adapter contents; later pages append to
                        // them.
                        if (currentIndex == 0)
                            guideAdapter.set(o.guideList)
                        else
                            guideAdapter.add(o.guideList)

                        // Overrides the empty view set by notifyTotalCountChanged, based on the
                        // items actually loaded.
                        layEmpty
                                .visibility = (if (guideAdapter.itemCount < 1) View.VISIBLE else View.GONE)

                        // hideRefreshing gets the total shown and the size of this page, and its
                        // result decides fetchOver.
                        fetchOver = loadMoreAdapter.hideRefreshing(guideAdapter.itemCount, o.guideList.size)
                    }
                }.ui(ReqUi().pull(layRefresh)))

    }

    private fun notifyTotalCountChanged(totalCount: Long?) {
        // The count label shows only for a non-negative total; the text below is set even when the
        // label is hidden.
        vCount
                .visibility = if (totalCount != null && totalCount >= 0) View.VISIBLE else View.GONE

        vCount.text = "已为你搜索出 " + totalCount + " 位桔子"
        // A total of 0 shows the empty view; null or 1 and above hides it.
        layEmpty
                .visibility = if (totalCount == null || totalCount >= 1) View.GONE else View.VISIBLE
    }

    override fun handleBusEventImpl(event: BusEvent) {
        super.handleBusEventImpl(event)

        // obj is cast to Long and obj2 to Boolean for notifyConcernChanged; a value of another
        // type throws ClassCastException.
        if (event.act == Bus.MAIN_ORANGE_CONCERN_REFRESH && event.obj != null) {
            guideAdapter.notifyConcernChanged(event.obj as Long, event.obj2 as Boolean)
        }

    }


}
