/*
 * Lists arenas from queryMyArenaList page by page for the "status" given in the arguments, with
 * pull-to-refresh and automatic loading at the bottom. The pull and scroll handlers set
 * currentIndex and fetchOver, then call requestQueryMyChallengeList. That method captures the
 * offset, and its success callback either resets or extends questionArenaAdapter before updating
 * the count text, the empty view and the loadMoreAdapter footer. A QUESTION_ARENA_REFRESH bus
 * event hands its ArenaInfo to the row adapter directly.
 */
package com.android.travelorange.business.question

import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.android.travelorange.BaseFragment
import com.android.travelorange.Bus
import com.android.travelorange.BusEvent
import com.android.travelorange.Candy
import com.android.travelorange.addScrollToBottomListener
import com.android.travelorange.anim
import com.android.travelorange.compatGetColor
import com.android.travelorange.convertDpToPx
import com.android.travelorange.initialAdapter
import com.android.travelorange.initialPullEvent
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.resp.ArenaInfo
import com.android.travelorange.view.recyclerview.adapter.LoadMoreAdapter
import com.garbelor.guide.question.R

import `in`.srain.cube.views.ptr.PtrFrameLayout

class QaArenaSelfHistoryChampionFragment : BaseFragment() {

    /**
     * Filter sent with every queryMyArenaList call; it is set only in onCreate.
     */
    private var status = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Requires an arguments bundle, or the !! throws; a missing "status" key reads as 0.
        status = arguments!!.getInt("status")
    }

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.qa_arena_self_history_champion_fragment, parent, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        view!!.findViewById<LinearLayout>(R.id.layEmpty).setBackgroundColor(compatGetColor(R.color.blue_47A2FB))
        // The row adapter precedes the footer adapter, which keeps the footer at the end of the
        // list.
        view!!.findViewById<RecyclerView>(R.id.vRecycler).initialAdapter(listOf(questionArenaAdapter, loadMoreAdapter))
        view!!.findViewById<RecyclerView>(R.id.vRecycler).addScrollToBottomListener(Runnable {
            // Scroll loads are blocked after the last short page until a pull clears fetchOver.
            if (!fetchOver) {
                // The offset equals the rows already present; for example, 40 loaded rows make the
                // next request start at 40.
                currentIndex = questionArenaAdapter.itemCount
                requestQueryMyChallengeList()
            }
        })
        view!!.findViewById<PtrFrameLayout>(R.id.layRefresh).initialPullEvent(Runnable {
            // Resets paging so the next response replaces all rows and scrolling may fetch again.
            currentIndex = 0
            fetchOver = false
            requestQueryMyChallengeList()
        }, view!!.findViewById(R.id.vRecycler))
        // First fetch at offset 0 when the activity is ready.
        requestQueryMyChallengeList()
    }

    /**
     * Offset of the next page request, written by the scroll and pull handlers.
     */
    var currentIndex = 0
    /**
     * Set once a response carries fewer than FETCH_SIZE rows.
     */
    var fetchOver = false
    private val questionArenaAdapter = QaArenaAdapter()
    private val loadMoreAdapter = LoadMoreAdapter()

    private fun requestQueryMyChallengeList() {
        loadMoreAdapter.refresh(true)
        // The footer content is hidden for the first page and visible when a further page is being
        // appended.
        loadMoreAdapter.contentVisibility(if (currentIndex == 0) View.GONE else View.VISIBLE, loadMoreAdapter.convertDpToPx(12f), null, -1)
        // Kept apart from currentIndex so a response that arrives after another scroll or pull is
        // matched against the offset it was requested with.
        val requestIndex = currentIndex
        // The request is bound to this fragment by attach(this), and the pull layout is given to
        // the observer through ReqUi().pull.
        requester().queryMyArenaList(requestIndex, Candy.FETCH_SIZE, status)
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<ArenaInfo, ArenaInfo>() {
                    override fun onSuccess(arenaInfo: ArenaInfo) {
                        val arenaList = arenaInfo.arenaList
                        // Offset 0 replaces all rows; any other offset appends the page to them. A
                        // page that no longer starts at the end of the rows was requested twice or
                        // before a refresh, so it is dropped.
                        if (requestIndex != 0 && requestIndex != questionArenaAdapter.itemCount) return
                        if (requestIndex == 0) {
                            questionArenaAdapter.set(arenaList)
                        } else {
                            questionArenaAdapter.add(arenaList)
                        }
                        // The text uses the server total arenaInfo.count, which can exceed the
                        // rows currently loaded.
                        view!!.findViewById<TextView>(R.id.vCount).setText("已创建" + arenaInfo.count + "个擂台")
                        // Shown only when the adapter holds no rows after this update.
                        view!!.findViewById<LinearLayout>(R.id.layEmpty).visibility = if (questionArenaAdapter.itemCount < 1) View.VISIBLE else View.GONE
                        // The footer is visible only with at least FETCH_SIZE rows loaded, so a
                        // single short first page never shows it.
                        loadMoreAdapter.contentVisibility(if (questionArenaAdapter.itemCount >= Candy.FETCH_SIZE) View.VISIBLE else View.GONE, convertDpToPx(12f), null, -1)
                        // Any page below FETCH_SIZE rows, an empty one included, ends paging.
                        if (arenaList.size < Candy.FETCH_SIZE) {
                            fetchOver = true
                            loadMoreAdapter.refresh(false)
                        }
                        view!!.findViewById<RecyclerView>(R.id.vRecycler).anim(R.anim.fade_in, 0)
                    }
                }.ui(ReqUi().pull(view!!.findViewById<PtrFrameLayout>(R.id.layRefresh))))
    }

    override fun handleBusEventImpl(event: BusEvent) {
        super.handleBusEventImpl(event)
        // Updates existing rows from the event object with no request; a non-ArenaInfo obj makes
        // the cast throw.
        if (event.act == Bus.QUESTION_ARENA_REFRESH) {
            val arenaInfo = event.obj as ArenaInfo
            questionArenaAdapter.refresh(arenaInfo)
        }
    }
}
