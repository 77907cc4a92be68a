/*
 * Shows a paged, pull-to-refresh list of arenas, filtered by a numeric "type" passed as a string
 * intent extra. onCreate stacks the arena adapter above a load-more footer in one RecyclerView. It
 * then wires the bottom-scroll and pull-refresh handlers, which set currentIndex and call
 * requestQueryArenaList. currentIndex and fetchOver are the shared paging state: a short page sets
 * fetchOver, which blocks bottom loads until a pull refresh clears it. Bus events update single
 * arenas in place, either from the event's object or by fetching the arena by id.
 */
package com.android.travelorange.business.question

import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.android.travelorange.BaseActivity
import com.android.travelorange.Bus
import com.android.travelorange.BusEvent
import com.android.travelorange.Candy
import com.android.travelorange.addScrollToBottomListener
import com.android.travelorange.compatGetColor
import com.android.travelorange.convertDpToPx
import com.android.travelorange.initialAdapter
import com.android.travelorange.initialPullEvent
import com.android.travelorange.startActivity
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.resp.ArenaInfo
import com.android.travelorange.view.recyclerview.adapter.LoadMoreAdapter
import com.garbelor.guide.question.R

import `in`.srain.cube.views.ptr.PtrFrameLayout

class QaArenaListAllActivity : BaseActivity() {
    /**
     * Chooses the end flag and sort order sent with each query; parsed once in onCreate.
     */
    private var type: Int = 0
    /**
     * Offset of the next page request; 0 means load a fresh first page that replaces the list.
     */
    private var currentIndex: Int = 0
    /**
     * Set when a page comes back shorter than FETCH_SIZE; while true, reaching the bottom requests
     * nothing.
     */
    private var fetchOver: Boolean = false
    private val questionArenaAdapter = QaArenaAdapter()
    private val loadMoreAdapter = LoadMoreAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        setAnalyticsPageName("擂台全部列表")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.qa_arena_list_activity)

        // The extra must be a decimal string such as "1"; it is parsed once here.
        this.type = intent.getStringExtra("type").toInt()

        findViewById<LinearLayout>(R.id.layEmpty)
                .setBackgroundColor(compatGetColor(R.color.blue_47A2FB))
        findViewById<TextView>(R.id.vArenaCreate).setOnClickListener { startActivity(QaArenaCreateActivity::class.java) }

        // Starts hidden; the query's ReqUi is handed this view to fade in.
        findViewById<RecyclerView>(R.id.vRecycler).visibility = View.INVISIBLE
        findViewById<RecyclerView>(R.id.vRecycler)
                .initialAdapter(listOf(questionArenaAdapter, loadMoreAdapter))
        findViewById<RecyclerView>(R.id.vRecycler)
                .addScrollToBottomListener {
                    if (!fetchOver) {
                        // The next offset is the count already shown, e.g. 20 arenas listed means
                        // the next request starts at 20.
                        currentIndex = questionArenaAdapter.itemCount
                        this@QaArenaListAllActivity.requestQueryArenaList()
                    }
                }
        findViewById<PtrFrameLayout>(R.id.layRefresh)
                .initialPullEvent(
                        {
                            // A pull refresh restarts at offset 0 and clears fetchOver so that
                            // bottom loading works again.
                            currentIndex = 0
                            fetchOver = false
                            this@QaArenaListAllActivity.requestQueryArenaList()
                        },
                        findViewById<RecyclerView>(R.id.vRecycler))

        requestQueryArenaList()
    }

    private fun requestQueryArenaList() {
        loadMoreAdapter.refresh(true)
        // The footer content is hidden for a first page and shown with 12dp for later pages.
        loadMoreAdapter.contentVisibility(if (currentIndex == 0) View.GONE else View.VISIBLE,
                loadMoreAdapter.convertDpToPx(12F), null, -1)

        // Map the list type to the query's end flag and sort order
        var isEnd = when(type) {
            0 -> 1
            1 -> 2
            2 -> 2
            else -> 0
        }
        // For example, type 1 sends end flag 2 with order 2, and type 2 sends 2 with order 1; an
        // unknown type sends 0 for both.
        var order = when (type) {
            0 -> 1
            1 -> 2
            2 -> 1
            else -> 0
       }

        // Captured at send time because currentIndex can change before the response arrives, and
        // the callback must compare against the offset actually asked for.
        val requestIndex = currentIndex
        requester(this)
                .queryArenaList(currentIndex, Candy.FETCH_SIZE, isEnd, order)
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<ArenaInfo, ArenaInfo>() {
                    override fun onSuccess(o: ArenaInfo) {
                        // An offset of 0 replaces the list; any other offset appends to it. A page
                        // that no longer starts at the end of the list (asked twice, or before a
                        // refresh) is dropped.
                        if (requestIndex != 0 && requestIndex != questionArenaAdapter.itemCount) return
                        if (requestIndex == 0) {
                            questionArenaAdapter.set(o.arenaList)
                        } else {
                            questionArenaAdapter.add(o.arenaList)
                        }

                        // Evaluated after the set or add, so a refresh that returns nothing shows
                        // the empty view.
                        findViewById<LinearLayout>(R.id.layEmpty)
                                .visibility = if (questionArenaAdapter.itemCount < 1) View.VISIBLE else View.GONE
                        // The footer stays visible only once a full page is listed; e.g. with
                        // fewer than FETCH_SIZE arenas in total, it is hidden.
                        loadMoreAdapter.contentVisibility(
                                if (questionArenaAdapter.itemCount >= Candy.FETCH_SIZE) View.VISIBLE else View.GONE,
                                convertDpToPx(12F), null, -1)

                        // Only a short page ends paging, so an exactly full last page leads to one
                        // more request, which returns fewer and stops.
                        if (o.arenaList.size < Candy.FETCH_SIZE) {
                            fetchOver = true
                            loadMoreAdapter.refresh(false)
                        }
                    }
                }
                .ui(ReqUi()
                        .pull(findViewById(R.id.layRefresh))
                        .fadeIn(findViewById<RecyclerView>(R.id.vRecycler))))
    }

    /**
     * Fetches one arena by id and passes the arena inside the response to the adapter's refresh.
     */
    private fun requestRefreshArenaInfo(arenaId: Long) {
        requester(this)
                .queryArenaInfo(arenaId)
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<ArenaInfo, ArenaInfo>() {
                    override fun onSuccess(o: ArenaInfo) {
                        questionArenaAdapter.refresh(o.arenaInfo)
                    }
                })
    }

    /**
     * Only these two actions are handled here; every event still reaches the base class first.
     */
    override fun handleBusEventImpl(event: BusEvent) {
        super.handleBusEventImpl(event)

        when (event.act) {
            Bus.QUESTION_ARENA_REFRESH -> {
                val ai = event.obj as ArenaInfo
                questionArenaAdapter.refresh(ai)
            }
            Bus.QUESTION_ARENA_REMOTE_REQUEST -> {
                val arenaId = event.obj as Long
                requestRefreshArenaInfo(arenaId)
            }
        }
    }
}
