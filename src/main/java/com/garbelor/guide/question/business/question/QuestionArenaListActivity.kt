/*
 * Builds a single scrolling screen with three arena sections, each a title image, an arena list,
 * an empty-data placeholder and a "more" row, all stacked through one vlayout DelegateAdapter.
 * onCreate wires the adapters and pull-to-refresh, then requestQueryArenaList fires three
 * independent queries whose callbacks fill their own section's list and placeholder. Bus events
 * update a single arena in all three lists, either from an ArenaInfo carried in the event or by
 * fetching it by id first. The list adapter fields are lateinit and only valid after onCreate, so
 * query callbacks and bus handling rely on onCreate having run.
 */
package com.garbelor.guide.question.business.question

import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.LayoutHelper
import com.alibaba.android.vlayout.VirtualLayoutManager
import com.alibaba.android.vlayout.layout.LinearLayoutHelper
import com.garbelor.guide.question.BaseActivity
import com.garbelor.guide.question.Bus
import com.garbelor.guide.question.BusEvent
import com.garbelor.guide.question.R
import com.garbelor.guide.question.analyticsOnEvent
import com.garbelor.guide.question.anim
import com.garbelor.guide.question.compatGetColor
import com.garbelor.guide.question.logd
import com.garbelor.guide.question.startActivity
import com.garbelor.guide.question.api.ApiServiceImpl
import com.garbelor.guide.question.api.SimpleObserver
import com.garbelor.guide.question.api.resp.ArenaInfo
import com.garbelor.guide.question.utils.PtrHeaderHelper

import `in`.srain.cube.views.ptr.PtrDefaultHandler
import `in`.srain.cube.views.ptr.PtrFrameLayout
import `in`.srain.cube.views.ptr.PtrHandler

class QuestionArenaListActivity : BaseActivity() {
    private lateinit var virtualLayoutManager: VirtualLayoutManager
    private lateinit var delegateAdapter: DelegateAdapter
    /**
     * One arena adapter per section; each query callback and each single-arena refresh reaches its
     * section only through these handles.
     */
    private lateinit var questionArena1Adapter: QuestionArenaAdapter
    private lateinit var questionArena2Adapter: QuestionArenaAdapter
    private lateinit var questionArena3Adapter: QuestionArenaAdapter
    /**
     * Placeholder adapters paired one-to-one with the arena adapters above, toggled from the same
     * query callbacks.
     */
    private lateinit var questionArenaEmptyData1Adapter: QuestionArenaEmptyDataAdapter
    private lateinit var questionArenaEmptyData2Adapter: QuestionArenaEmptyDataAdapter
    private lateinit var questionArenaEmptyData3Adapter: QuestionArenaEmptyDataAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        setAnalyticsPageName("擂台列表首页")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.question_arena_list_activity)

        findViewById<LinearLayout>(R.id.layEmpty).setBackgroundColor(compatGetColor(R.color.background_gray))
        findViewById<TextView>(R.id.vArenaCreate).setOnClickListener { startActivity(QuestionArenaCreateActivity::class.java) }

        val recycler = findViewById<RecyclerView>(R.id.vRecycler)
        // Kept invisible until the first successful query callback runs its fade-in animation on
        // the recycler.
        recycler.visibility = View.INVISIBLE
        virtualLayoutManager = VirtualLayoutManager(recycler.context)
        recycler.layoutManager = virtualLayoutManager
        // Sections appear top to bottom in the order adapters are added; each section adds title,
        // arena list, placeholder, then a more row whose set(0), set(1) or set(2) picks which
        // all-list type it opens.
        delegateAdapter = DelegateAdapter(virtualLayoutManager)
        recycler.adapter = delegateAdapter

        // 可挑战
        delegateAdapter.addAdapter(QuestionTitleAdapter().apply { set(R.mipmap.question_arena_list_able) })
        questionArena1Adapter = QuestionArenaAdapter()
        delegateAdapter.addAdapter(questionArena1Adapter)
        questionArenaEmptyData1Adapter = QuestionArenaEmptyDataAdapter()
        delegateAdapter.addAdapter(questionArenaEmptyData1Adapter)
        delegateAdapter.addAdapter(QuestionMoreAdapter().apply { set(0) })

        // 挑战成功
        delegateAdapter.addAdapter(QuestionTitleAdapter().apply { set(R.mipmap.question_arena_list_success_1) })
        questionArena2Adapter = QuestionArenaAdapter()
        delegateAdapter.addAdapter(questionArena2Adapter)
        questionArenaEmptyData2Adapter = QuestionArenaEmptyDataAdapter()
        delegateAdapter.addAdapter(questionArenaEmptyData2Adapter)
        delegateAdapter.addAdapter(QuestionMoreAdapter().apply { set(1) })

        delegateAdapter.addAdapter(QuestionTitleAdapter().apply { set(R.mipmap.question_arena_list_success_2) })
        questionArena3Adapter = QuestionArenaAdapter()
        delegateAdapter.addAdapter(questionArena3Adapter)
        questionArenaEmptyData3Adapter = QuestionArenaEmptyDataAdapter()
        delegateAdapter.addAdapter(questionArenaEmptyData3Adapter)
        delegateAdapter.addAdapter(QuestionMoreAdapter().apply { set(2) })

        findViewById<PtrFrameLayout>(R.id.layRefresh).apply {
            PtrHeaderHelper.initDefault(this@QuestionArenaListActivity, this)
            setPtrHandler(object : PtrHandler {
                override fun checkCanDoRefresh(frame: PtrFrameLayout, content: View, header: View): Boolean {
                    // The check uses the recycler rather than the content argument, so a pull
                    // starts a refresh only when the recycler cannot scroll further up.
                    return PtrDefaultHandler.checkContentCanBePulledDown(frame, this@QuestionArenaListActivity.findViewById<RecyclerView>(R.id.vRecycler), header)
                }

                override fun onRefreshBegin(frame: PtrFrameLayout) {
                    requestQueryArenaList()
                }
            })
        }
        // Initial load; later reloads come only from the pull-to-refresh handler above.
        requestQueryArenaList()
    }

    /**
     * Sends three requests at once with no ordering between their responses; each callback writes
     * only to its own section's adapters, so arrival order does not matter. Each observer is
     * attached to the refresh layout through pull, and only the first also has toast2 applied.
     */
    private fun requestQueryArenaList() {
        // 可挑战
        ApiServiceImpl.get().queryArenaList(this, 0, 6, 1, 1,
                object : SimpleObserver<ArenaInfo.Wrapper, ArenaInfo>() {
                    override fun onSuccess(o: ArenaInfo.Wrapper) {
                        questionArena1Adapter.set(o.arenaList)
                        // An empty list shows the placeholder; any result with items collapses it
                        // to zero height through contentVisibility.
                        questionArenaEmptyData1Adapter.contentVisibility(if (o.arenaList.isEmpty()) View.VISIBLE else View.GONE)
                        // Runs on every successful response, so the recycler may fade in up to
                        // three times per load.
                        findViewById<RecyclerView>(R.id.vRecycler).anim(R.anim.fade_in, 0)
                    }
                }.pull(findViewById(R.id.layRefresh)).toast2())
        // 挑战成功
        ApiServiceImpl.get().queryArenaList(this, 0, 6, 2, 2,
                object : SimpleObserver<ArenaInfo.Wrapper, ArenaInfo>() {
                    override fun onSuccess(o: ArenaInfo.Wrapper) {
                        questionArena2Adapter.set(o.arenaList)
                        questionArenaEmptyData2Adapter.contentVisibility(if (o.arenaList.isEmpty()) View.VISIBLE else View.GONE)
                        findViewById<RecyclerView>(R.id.vRecycler).anim(R.anim.fade_in, 0)
                    }
                }.pull(findViewById(R.id.layRefresh)))
        ApiServiceImpl.get().queryArenaList(this, 0, 6, 2, 1,
                object : SimpleObserver<ArenaInfo.Wrapper, ArenaInfo>() {
                    override fun onSuccess(o: ArenaInfo.Wrapper) {
                        questionArena3Adapter.set(o.arenaList)
                        questionArenaEmptyData3Adapter.contentVisibility(if (o.arenaList.isEmpty()) View.VISIBLE else View.GONE)
                        findViewById<RecyclerView>(R.id.vRecycler).anim(R.anim.fade_in, 0)
                    }
                }.pull(findViewById(R.id.layRefresh)))
    }

    /**
     * Fetches one arena by id and hands it to all three list adapters; how an arena that is not in
     * a given list is treated is decided by QuestionArenaAdapter.refresh.
     */
    private fun requestRefreshArenaInfo(arenaId: Long) {
        ApiServiceImpl.get().queryArenaInfo(this, arenaId, object : SimpleObserver<ArenaInfo.Wrapper, ArenaInfo>() {
            override fun onSuccess(o: ArenaInfo.Wrapper) {
                questionArena1Adapter.refresh(o.arenaInfo)
                questionArena2Adapter.refresh(o.arenaInfo)
                questionArena3Adapter.refresh(o.arenaInfo)
            }
        })
    }

    /**
     * Two bus actions are handled: QUESTION_ARENA_REFRESH expects an ArenaInfo in event.obj,
     * QUESTION_ARENA_REMOTE_REQUEST expects a Long id; any other payload type makes the unchecked
     * cast throw.
     */
    override fun handleBusEventImpl(event: BusEvent) {
        super.handleBusEventImpl(event)
        val act = event.act
        if (act == Bus.QUESTION_ARENA_REFRESH) {
            val ai = event.obj as ArenaInfo
            questionArena1Adapter.refresh(ai)
            questionArena2Adapter.refresh(ai)
            questionArena3Adapter.refresh(ai)
        } else if (act == Bus.QUESTION_ARENA_REMOTE_REQUEST) {
            val arenaId = event.obj as Long
            requestRefreshArenaInfo(arenaId)
        }
    }

    /**
     * Single-row footer for a section; type is fixed once through set and read when the row is
     * clicked.
     */
    inner class QuestionMoreAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {
        val layoutHelper = LinearLayoutHelper()
        var type: Int? = null

        override fun onCreateLayoutHelper(): LayoutHelper = layoutHelper

        fun set(t: Int) {
            type = t
            notifyDataSetChanged()
        }

        override fun getItemCount(): Int = 1

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.question_arena_list_more, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ViewHolder).refresh()
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val layAll: View = itemView.findViewById(R.id.layAll)

            init {
                layAll.setOnClickListener(object : View.OnClickListener{
                    override fun onClick(v: View?) {
                        // Type 0, 1 or 2 logs arena_status "1", "2" or "3" respectively and opens
                        // QuestionArenaListAllActivity with the same number as the "type" extra; a
                        // null or other type ignores the click.
                        when(type) {
                            0 -> {
                                analyticsOnEvent("question_arena_more", arrayOf("arena_status"),arrayOf("1") )
                                layAll.startActivity(QuestionArenaListAllActivity::class.java, mapOf("type" to "0")) }
                            1 -> {
                                analyticsOnEvent("question_arena_more", arrayOf("arena_status"),arrayOf("2") )
                                layAll.startActivity(QuestionArenaListAllActivity::class.java, mapOf("type" to "1")) }
                            2 ->  {
                                analyticsOnEvent("question_arena_more", arrayOf("arena_status"),arrayOf("3") )
                                layAll.startActivity(QuestionArenaListAllActivity::class.java, mapOf("type" to "2")) }
                        }
                    }
                })

            }

            fun refresh() {

            }

        }

    }

    /**
     * Nested rather than inner, so it has no access to the activity; it keeps its own item view in
     * layContent so contentVisibility can resize it from outside binding.
     */
    class QuestionArenaEmptyDataAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {
        private val singleLayoutHelper = LinearLayoutHelper()
        var layContent: View? = null
        var contentHeight: Int? = null

        /**
         * The first call caches the view's current height in contentHeight, and that cached value
         * is never updated later. GONE sets the height to space, default 0; any other visibility
         * restores the cached height. Example: a view 300 px tall gets height 0 when hidden and
         * 300 again when shown.
         */
        fun contentVisibility(visibility: Int, space: Int = 0) {
            if (contentHeight == null) contentHeight = layContent?.height
            layContent?.visibility = visibility
            if (visibility == View.GONE) {
                layContent?.layoutParams?.height = space
            } else {
                layContent?.layoutParams?.height = contentHeight!!
            }
            // Changing layoutParams height alone does not re-measure the row; requestLayout makes
            // the new height take effect.
            layContent?.requestLayout()
        }

        override fun onCreateLayoutHelper(): LayoutHelper = singleLayoutHelper

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.question_arena_list_empty_data, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ViewHolder).refresh()
        }

        override fun getItemCount(): Int = 1

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            /**
             * Each new holder overwrites layContent, so contentVisibility always acts on the most
             * recently created placeholder view.
             */
            init {
                layContent = itemView
                // Starts hidden so no placeholder shows before a query reports an empty list.
                itemView.visibility = View.GONE
            }

            fun refresh() {
                logd("QuestionArenaEmptyDataAdapter refresh content !!")
            }
        }
    }

    /**
     * Single-row header that shows the image resource passed to set as its type.
     */
    inner class QuestionTitleAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {
        var type: Int? = null
        val layoutHelper = LinearLayoutHelper()

        fun set(t: Int) {
            type = t
            notifyDataSetChanged()
        }

        override fun onCreateLayoutHelper(): LayoutHelper = layoutHelper

        override fun getItemCount() = 1

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.question_arena_list_title, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ViewHolder).refresh()
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val vTitleImage: ImageView = itemView.findViewById(R.id.vTitleImage)

            fun refresh() {
                // While type is still null the image view keeps whatever the layout inflated.
                type?.also { vTitleImage.setImageResource(it) }
            }
        }
    }
}
