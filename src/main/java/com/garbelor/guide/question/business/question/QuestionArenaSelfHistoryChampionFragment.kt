/*
 * Shows a paged list of the user's arenas filtered by the "status" argument, with pull-to-refresh
 * and load-on-scroll. onActivityCreated sets up a VirtualLayoutManager and a DelegateAdapter that
 * holds the arena adapter followed by a load-more footer, then runs the first fetch. Every fetch
 * goes through requestQueryMyChallengeList, which uses currentIndex as the offset. Pull-to-refresh
 * resets currentIndex and fetchOver to start again. Reaching the bottom sets currentIndex to the
 * number of rows already shown. Bus events update single arenas in place.
 */
package com.garbelor.guide.question.business.question

import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.VirtualLayoutManager
import com.garbelor.guide.question.BaseFragment
import com.garbelor.guide.question.Bus
import com.garbelor.guide.question.BusEvent
import com.garbelor.guide.question.Candy
import com.garbelor.guide.question.R
import com.garbelor.guide.question.anim
import com.garbelor.guide.question.compatGetColor
import com.garbelor.guide.question.convertDpToPx
import com.garbelor.guide.question.api.ApiServiceImpl
import com.garbelor.guide.question.api.SimpleObserver
import com.garbelor.guide.question.api.resp.ArenaInfo
import com.garbelor.guide.question.utils.PtrHeaderHelper
import com.garbelor.guide.question.view.recyclerview.ScrollHelper
import com.garbelor.guide.question.view.recyclerview.adapter.LoadMoreAdapter
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity

import `in`.srain.cube.views.ptr.PtrDefaultHandler
import `in`.srain.cube.views.ptr.PtrFrameLayout
import `in`.srain.cube.views.ptr.PtrHandler

class QuestionArenaSelfHistoryChampionFragment : BaseFragment() {

    /**
     * Read once from the arguments in onCreate and passed unchanged to every list query.
     */
    private var status = 0
    var currentIndex = 0
    /**
     * Set to true once a page comes back shorter than FETCH_SIZE. While it is set, bottom-scroll
     * loads are blocked; only pull-to-refresh clears it.
     */
    var fetchOver = false
    private lateinit var delegateAdapter: DelegateAdapter
    private lateinit var loadMoreAdapter: LoadMoreAdapter
    private lateinit var questionArenaAdapter: QuestionArenaAdapter
    private lateinit var virtualLayoutManager: VirtualLayoutManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws if the fragment was created without arguments. A bundle without the key gives 0.
        status = arguments!!.getInt("status")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.question_arena_self_history_champion_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        requireView().findViewById<LinearLayout>(R.id.layEmpty)
            .setBackgroundColor(compatGetColor(R.color.colorPrimaryBlue))

        // The adapters are added in order, so arena rows come first and the load-more footer
        // always sits below them.
        with(requireView().findViewById<RecyclerView>(R.id.vRecycler)) {
            virtualLayoutManager = VirtualLayoutManager(this.context)
            layoutManager = virtualLayoutManager

            delegateAdapter = DelegateAdapter(virtualLayoutManager)
            adapter = delegateAdapter

            questionArenaAdapter = QuestionArenaAdapter()
            delegateAdapter.addAdapter(questionArenaAdapter)

            loadMoreAdapter = LoadMoreAdapter()
            delegateAdapter.addAdapter(loadMoreAdapter)
        }

        PtrHeaderHelper.initDefault(activity, requireView().findViewById(R.id.layRefresh))
        requireView().findViewById<PtrFrameLayout>(R.id.layRefresh).setPtrHandler(object : PtrHandler {
            override fun checkCanDoRefresh(frame: PtrFrameLayout, content: View, header: View): Boolean {
                // Tests the RecyclerView itself rather than the passed content view, so a pull
                // starts a refresh only when the list is scrolled to its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, requireView().findViewById(R.id.vRecycler), header)
            }

            override fun onRefreshBegin(frame: PtrFrameLayout) {
                currentIndex = 0
                fetchOver = false
                requestQueryMyChallengeList()
            }
        })

        ScrollHelper.init(requireView().findViewById(R.id.vRecycler), virtualLayoutManager, object : ScrollHelper.OnScrollStateChangedListener {
            override fun onScrollToBottom() {
                if (!fetchOver) {
                    // The next offset equals the number of rows already shown. For example, after
                    // 20 loaded items the request starts at offset 20.
                    currentIndex = questionArenaAdapter.itemCount
                    requestQueryMyChallengeList()
                }
            }
        })

        requestQueryMyChallengeList()
    }

    private fun requestQueryMyChallengeList() {
        // The offset is captured before the request, so the callback compares the list against
        // this request's offset even if currentIndex changes while it is in flight.
        val offset = currentIndex
        loadMoreAdapter.refresh(true)
        // The footer is hidden for a first-page or refresh request and shown with its loading
        // state for later pages.
        loadMoreAdapter.contentVisibility(
            if (currentIndex == 0) View.GONE else View.VISIBLE,
            convertDpToPx(12f),
            null, -1
        )
        ApiServiceImpl.get().queryMyArenaList(
            activity as RxAppCompatActivity,
            offset,
            Candy.FETCH_SIZE,
            status,
            object : SimpleObserver<ArenaInfo.Wrapper, ArenaInfo>() {
                override fun onSuccess(o: ArenaInfo.Wrapper) {
                    val arenaList = o.arenaList
                    // A response is applied only if it still fits the list. Offset 0 replaces the
                    // list, and an offset equal to the current row count appends. Anything else,
                    // such as a later page arriving after a refresh has replaced the list, is
                    // dropped without touching the count, the empty view or the footer.
                    if (offset == 0) {
                        questionArenaAdapter.set(arenaList)
                    } else if (offset == questionArenaAdapter.itemCount) {
                        questionArenaAdapter.add(arenaList)
                    } else {
                        return
                    }
                    requireView().findViewById<TextView>(R.id.vCount)
                        .text = "已创建${o.count}个擂台"
                    requireView().findViewById<LinearLayout>(R.id.layEmpty)
                        .visibility = if (questionArenaAdapter.itemCount < 1) View.VISIBLE else View.GONE
                    loadMoreAdapter.contentVisibility(
                        if (questionArenaAdapter.itemCount >= Candy.FETCH_SIZE) View.VISIBLE else View.GONE,
                        convertDpToPx(12f),
                        null, -1
                    )
                    // A short page marks the end. For example, with a FETCH_SIZE of 20, receiving
                    // 7 items stops further loading and turns off the footer's loading state.
                    if (arenaList.size < Candy.FETCH_SIZE) {
                        fetchOver = true
                        loadMoreAdapter.refresh(false)
                    }

                    requireView().findViewById<RecyclerView>(R.id.vRecycler).anim(R.anim.fade_in, 0)
                }
            }.pull(requireView().findViewById(R.id.layRefresh))
                .toast2()
        )
    }

    override fun handleBusEventImpl(event: BusEvent) {
        super.handleBusEventImpl(event)
        // The event object is cast to ArenaInfo, so any other type under this action throws
        // ClassCastException.
        if (event.act == Bus.QUESTION_ARENA_REFRESH) {
            val ai = event.obj as ArenaInfo
            questionArenaAdapter.refresh(ai)
        }
    }
}
