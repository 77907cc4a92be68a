/*
 * Shows a paged list of arenas in a RecyclerView, using a VirtualLayoutManager and a
 * DelegateAdapter that stack the arena adapter above a load-more footer. Loading starts in
 * onCreate. Pull-to-refresh restarts it from index 0, and scrolling to the bottom continues it
 * from the current item count, until a page shorter than Candy.FETCH_SIZE sets fetchOver.
 * currentIndex and fetchOver are the paging state shared by the refresh handler, the scroll
 * listener and requestQueryArenaList's success callback, which replaces the list when currentIndex
 * is 0 and appends otherwise. Bus events update single arenas in place, either from the object
 * carried by the event or by fetching the arena by id.
 */
package com.garbelor.guide.question.business.question

import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.VirtualLayoutManager
import com.garbelor.guide.question.BaseActivity
import com.garbelor.guide.question.Bus
import com.garbelor.guide.question.BusEvent
import com.garbelor.guide.question.Candy
import com.garbelor.guide.question.R
import com.garbelor.guide.question.anim
import com.garbelor.guide.question.compatGetColor
import com.garbelor.guide.question.convertDpToPx
import com.garbelor.guide.question.startActivity
import com.garbelor.guide.question.api.ApiServiceImpl
import com.garbelor.guide.question.api.SimpleObserver
import com.garbelor.guide.question.api.resp.ArenaInfo
import com.garbelor.guide.question.utils.PtrHeaderHelper
import com.garbelor.guide.question.view.recyclerview.ScrollHelper
import com.garbelor.guide.question.view.recyclerview.adapter.LoadMoreAdapter

import `in`.srain.cube.views.ptr.PtrDefaultHandler
import `in`.srain.cube.views.ptr.PtrFrameLayout
import `in`.srain.cube.views.ptr.PtrHandler

class QuestionArenaListAllActivity : BaseActivity() {

    /**
     * Read from the "type" intent extra in onCreate, and used only to choose the query parameters
     * in requestQueryArenaList.
     */
    private var type: Int = 0

    private lateinit var virtualLayoutManager: VirtualLayoutManager
    private lateinit var delegateAdapter: DelegateAdapter
    private lateinit var questionArenaAdapter: QuestionArenaAdapter
    private lateinit var loadMoreAdapter: LoadMoreAdapter

    /**
     * Offset sent as start to the list query; 0 marks the first page, which makes the response
     * replace the list instead of appending to it.
     */
    private var currentIndex: Int = 0
    /**
     * Set once a page comes back shorter than Candy.FETCH_SIZE, which stops bottom-scroll loads
     * until pull-to-refresh clears it again.
     */
    private var fetchOver: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        analyticsPageName = "擂台全部列表"
        super.onCreate(savedInstanceState)
        setContentView(R.layout.question_arena_list_activity)

        // The extra arrives as a string, so it is parsed to an Int here before
        // requestQueryArenaList reads it.
        type = intent.getStringExtra("type").toInt()

        findViewById<LinearLayout>(R.id.layEmpty).setBackgroundColor(compatGetColor(R.color.colorPrimaryBlue))

        findViewById<TextView>(R.id.vArenaCreate).setOnClickListener { startActivity(QuestionArenaCreateActivity::class.java) }

        //region Recycler
        findViewById<RecyclerView>(R.id.vRecycler).let {
            // Kept hidden until the first successful response fades the list in.
            it.visibility = View.INVISIBLE

            virtualLayoutManager = VirtualLayoutManager(it.context)
            it.layoutManager = virtualLayoutManager

            delegateAdapter = DelegateAdapter(virtualLayoutManager)
            it.adapter = delegateAdapter

            // --- 擂台
            questionArenaAdapter = QuestionArenaAdapter()
            // The order of addAdapter calls sets the order of the sections, so arenas come first
            // and the load-more footer sits below them.
            delegateAdapter.addAdapter(questionArenaAdapter)

            // --- 更多
            loadMoreAdapter = LoadMoreAdapter()
            delegateAdapter.addAdapter(loadMoreAdapter)

            // 更新
            delegateAdapter.notifyDataSetChanged()
        }
        //endregion

        //region 下拉刷新
        PtrHeaderHelper.initDefault(this, findViewById<PtrFrameLayout>(R.id.layRefresh))
        findViewById<PtrFrameLayout>(R.id.layRefresh).setPtrHandler(object : PtrHandler {
            override fun checkCanDoRefresh(frame: PtrFrameLayout, content: View, header: View): Boolean {
                // Whether the pull gesture may start depends only on the RecyclerView's scroll
                // position, not on the content view passed in.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, findViewById<RecyclerView>(R.id.vRecycler), header)
            }

            override fun onRefreshBegin(frame: PtrFrameLayout) {
                // Resetting both fields makes the next response replace the list and lets
                // bottom-scroll loading run again.
                currentIndex = 0
                fetchOver = false
                requestQueryArenaList()
            }
        })

        // 滚动监听, 触底事件
        ScrollHelper.init(
                findViewById<RecyclerView>(R.id.vRecycler),
                virtualLayoutManager,
                object : ScrollHelper.OnScrollStateChangedListener {
                    override fun onScrollToBottom() {
                        if (!fetchOver) {
                            // The next offset is the number of arenas already shown, so with 20
                            // items loaded the next request asks from start 20.
                            currentIndex = questionArenaAdapter.itemCount

                            requestQueryArenaList()
                        }
                    }
                }
        )
        //endregion

        requestQueryArenaList()
    }

    /**
     * Shows the footer in its loading state, maps the screen type to the query's arenaStatus and
     * type, and requests one page at currentIndex.
     */
    private fun requestQueryArenaList() {
        loadMoreAdapter.refresh(true)
        // On the first page the footer stays hidden, so the loading footer appears only for later
        // pages.
        loadMoreAdapter.contentVisibility(if (currentIndex == 0) View.GONE else View.VISIBLE
                , convertDpToPx(12f), null, -1)

        // 列表类型对应的查询参数
        var arenaStatus = when (type) {
            0 -> 1
            1 -> 2
            2 -> 2
            else -> 0
        }

        // From here on, type means the query value and no longer the field. Screen types 0 and 2
        // both send type 1 and differ only in arenaStatus, 1 versus 2.
        val type = when (type) {
            0 -> 1
            1 -> 2
            2 -> 1
            else -> 0
        }

        ApiServiceImpl.get().queryArenaList(
                context = this,
                start = currentIndex,
                limit = Candy.FETCH_SIZE,
                arenaStatus = arenaStatus,
                type = type,
                observer = object : SimpleObserver<ArenaInfo.Wrapper, ArenaInfo>() {
                    override fun onSuccess(o: ArenaInfo.Wrapper) {
                        anim(findViewById<RecyclerView>(R.id.vRecycler), R.anim.fade_in)

                        // currentIndex is 0 after a refresh or the initial load, so those
                        // responses replace the list and all later pages are appended.
                        if (currentIndex == 0) {
                            questionArenaAdapter.set(o.arenaList)
                        } else {
                            questionArenaAdapter.add(o.arenaList)
                        }

                        // Empty
                        findViewById<LinearLayout>(R.id.layEmpty).visibility = if (questionArenaAdapter.itemCount < 1) View.VISIBLE else View.GONE

                        // 更多
                        loadMoreAdapter.contentVisibility(if (questionArenaAdapter.itemCount >= Candy.FETCH_SIZE) View.VISIBLE else View.GONE
                                , convertDpToPx(12f), null, -1)

                        // A short page ends paging. For example, if 7 items come back when
                        // FETCH_SIZE is 20, fetchOver becomes true and the footer is refreshed
                        // with false.
                        if (o.arenaList.size < Candy.FETCH_SIZE) {
                            fetchOver = true

                            loadMoreAdapter.refresh(false)
                        }
                    }
                }.pull(findViewById<PtrFrameLayout>(R.id.layRefresh)).toast2())
    }

    /**
     * Fetches one arena by id and hands it to the adapter's refresh, leaving the rest of the list
     * and the paging state untouched.
     */
    private fun requestRefreshArenaInfo(arenaId: Long) {
        ApiServiceImpl.get().queryArenaInfo(context = this, arenaId = arenaId, observer = object : SimpleObserver<ArenaInfo.Wrapper, ArenaInfo>() {
            override fun onSuccess(o: ArenaInfo.Wrapper) {
                questionArenaAdapter.refresh(o.arenaInfo)
            }
        })
    }

    /**
     * For QUESTION_ARENA_REFRESH, event.obj is cast to an ArenaInfo. For
     * QUESTION_ARENA_REMOTE_REQUEST, it is cast to a Long arena id. Other acts are handled only by
     * the superclass.
     */
    override fun handleBusEventImpl(event: BusEvent) {
        super.handleBusEventImpl(event)
        val act = event.act
        if (act == Bus.QUESTION_ARENA_REFRESH) {
            val arenaInfo = event.obj as ArenaInfo
            questionArenaAdapter.refresh(arenaInfo)
        } else if (act == Bus.QUESTION_ARENA_REMOTE_REQUEST) {
            val arenaId = event.obj as Long
            requestRefreshArenaInfo(arenaId)
        }
    }
}
