/*
 * Shows three stacked arena sections in one RecyclerView through vlayout's DelegateAdapter, each
 * made of a title image, an arena list, an empty-data placeholder and a "more" row.
 * requestQueryArenaList sends three independent queries, on create and on every pull-to-refresh.
 * Each query fills one list adapter and shows its placeholder only when the result is empty. Bus
 * events either push an ArenaInfo into all three lists or first fetch one arena by id and then
 * push that result the same way.
 */
package com.android.travelorange.business.question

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
import com.alibaba.android.vlayout.layout.LinearLayoutHelper
import com.android.travelorange.BaseActivity
import com.android.travelorange.Bus
import com.android.travelorange.BusEvent
import com.android.travelorange.analyticsOnEvent
import com.android.travelorange.compatGetColor
import com.android.travelorange.initialAdapter
import com.android.travelorange.initialPullEvent
import com.android.travelorange.logd
import com.android.travelorange.startActivity
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.ArenaInfo
import com.garbelor.guide.question.R

import `in`.srain.cube.views.ptr.PtrFrameLayout

class QaArenaListActivity:BaseActivity() {

    /**
     * Kept as fields rather than built inline so the request callbacks and bus handlers can reach
     * them later; index 1, 2 and 3 each pair with the query of the same position in
     * requestQueryArenaList.
     */
    private val questionArenaEmptyData1Adapter = QaArenaListActivity.QuestionArenaEmptyDataAdapter()
    private val questionArenaEmptyData2Adapter = QaArenaListActivity.QuestionArenaEmptyDataAdapter()
    private val questionArenaEmptyData3Adapter = QaArenaListActivity.QuestionArenaEmptyDataAdapter()

    private val questionArena1Adapter = QaArenaAdapter()
    private val questionArena2Adapter = QaArenaAdapter()
    private val questionArena3Adapter = QaArenaAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate, so the name is already in place while BaseActivity.onCreate
        // runs.
        setAnalyticsPageName("擂台列表首页")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.qa_arena_list_activity)

        // 背景设置
        findViewById<LinearLayout>(R.id.layEmpty).setBackgroundColor(compatGetColor(R.color.background_gray))


        findViewById<TextView>(R.id.vArenaCreate).setOnClickListener {
            startActivity(cls = QaArenaCreateActivity::class.java)
        }
        // Starts INVISIBLE and nothing in this class makes it visible again; each request below
        // hands this view to ReqUi.fadeIn.
        findViewById<RecyclerView>(R.id.vRecycler).visibility = View.INVISIBLE
        findViewById<RecyclerView>(R.id.vRecycler).apply {
            // The list order is the on-screen order: title, list, placeholder, more row, repeated
            // for three sections.
            this.initialAdapter(listOf(
                    QuestionTitleAdapter().apply {
                        this.set(R.mipmap.question_arena_list_able)
                    },
                    questionArena1Adapter,
                    questionArenaEmptyData1Adapter,
                    QuestionMoreAdapter().apply {
                        // The value passed to set picks the branch the more row takes when clicked
                        // (0, 1 or 2).
                        this.set(0)
                    },
                    QuestionTitleAdapter().apply {
                        this.set(R.mipmap.question_arena_list_success_1)
                    },
                    questionArena2Adapter,
                    questionArenaEmptyData2Adapter,
                    QuestionMoreAdapter().apply {
                        this.set(1)
                    },
                    QuestionTitleAdapter().apply {
                        this.set(R.mipmap.question_arena_list_success_2)
                    },
                    questionArena3Adapter,
                    questionArenaEmptyData3Adapter,
                    QuestionMoreAdapter().apply {
                        this.set(2)
                    }
            ))
        }

        // Pull-to-refresh reruns the same three queries that the next line sends for the first
        // load.
        findViewById<PtrFrameLayout>(R.id.layRefresh).initialPullEvent(Runnable { this.requestQueryArenaList() }, findViewById<RecyclerView>(R.id.vRecycler))
        this.requestQueryArenaList()
    }

    /**
     * The three requests run concurrently and may finish in any order. Each onSuccess touches only
     * its own list and placeholder pair, so no ordering between them is needed. Every request is
     * tied to the same pull layout through ReqUi.
     */
    private fun requestQueryArenaList() {

        // 可参加的擂台
        requester().queryArenaList(0, 6, 1, 1).requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<ArenaInfo, ArenaInfo>() {
                    override fun onSuccess(o: ArenaInfo) {

                        questionArena1Adapter.set(o.arenaList)
                        // Example: an empty arenaList gives VISIBLE, so the placeholder gets back
                        // its captured height; a list of 3 arenas gives GONE, so its height drops
                        // to 0.
                        questionArenaEmptyData1Adapter.contentVisibility(if (o.arenaList.isEmpty()) View.VISIBLE else View.GONE)
                    }
                }.ui(ReqUi().pull(findViewById<PtrFrameLayout>(R.id.layRefresh))
                        .fadeIn(findViewById<RecyclerView>(R.id.vRecycler))))

        requester().queryArenaList(0, 6, 2, 2).requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<ArenaInfo, ArenaInfo>() {
                    override fun onSuccess(o: ArenaInfo) {
                        questionArena2Adapter.set(o.arenaList)
                        questionArenaEmptyData2Adapter.contentVisibility(if (o.arenaList.isEmpty()) View.VISIBLE else View.GONE)
                    }
                }.ui(ReqUi().pull(findViewById<PtrFrameLayout>(R.id.layRefresh))
                        .fadeIn(findViewById<RecyclerView>(R.id.vRecycler))))

        requester().queryArenaList(0, 6, 2, 1).requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<ArenaInfo, ArenaInfo>() {
                    override fun onSuccess(o: ArenaInfo) {
                        questionArena3Adapter.set(o.arenaList)
                        questionArenaEmptyData3Adapter.contentVisibility(if (o.arenaList.isEmpty()) View.VISIBLE else View.GONE)
                    }
                }.ui(ReqUi().pull(findViewById<PtrFrameLayout>(R.id.layRefresh))
                        .fadeIn(findViewById<RecyclerView>(R.id.vRecycler))))


    }

    /**
     * super runs first so the base class still sees every event. The casts throw
     * ClassCastException if obj is not the expected type for that action. The activity does not
     * track which section holds an arena, so every update is offered to all three lists.
     */
    override fun handleBusEventImpl(event: BusEvent) {
        super.handleBusEventImpl(event)
        when(event.act) {
            Bus.QUESTION_ARENA_REFRESH -> {
                val ai = event.obj as ArenaInfo

                questionArena1Adapter.refresh(ai)
                questionArena2Adapter.refresh(ai)
                questionArena3Adapter.refresh(ai)
            }
            Bus.QUESTION_ARENA_REMOTE_REQUEST -> {
                val arenaId = event.obj as Long
                this.requestRefreshArenaInfo(arenaId)
            }
        }
    }

    /**
     * Unlike QUESTION_ARENA_REFRESH, which forwards the event object itself, this forwards the
     * nested o.arenaInfo of the fetched response to all three lists.
     */
    private fun requestRefreshArenaInfo(arenaId: Long) {
        requester().queryArenaInfo(arenaId).requestSchedulers().attach(this).subscribe(object: SimpleObserver<ArenaInfo, ArenaInfo>() {
            override fun onSuccess(o: ArenaInfo) {

                questionArena1Adapter.refresh(o.arenaInfo)
                questionArena2Adapter.refresh(o.arenaInfo)
                questionArena3Adapter.refresh(o.arenaInfo)
            }
        })
    }

    /**
     * One-item section header. type holds a drawable resource id; while it is null, the bound
     * image keeps whatever the layout gives it.
     */
    inner class QuestionTitleAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {

        val layoutHelper = LinearLayoutHelper()

        var type: Int? = null

        override fun onCreateLayoutHelper(): LayoutHelper {
            return layoutHelper
        }

        fun set(t: Int) {
            type = t
            notifyDataSetChanged()
        }

        override fun getItemCount(): Int {
            return 1
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.qa_arena_list_title, parent, false))
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ViewHolder).refresh()
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            private val vTitleImage: ImageView = itemView.findViewById(R.id.vTitleImage)

            fun refresh() {
                this@QuestionTitleAdapter.type?.let { vTitleImage.setImageResource(it) }
            }

        }


    }

    /**
     * One-row link opening QaArenaListAllActivity for a section. Example: type 1 logs arena_status
     * "2" and passes "type" to "1". Any other type, including null, makes the click do nothing.
     */
    inner class QuestionMoreAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {


        val layoutHelper = LinearLayoutHelper()

        var type: Int? = null

        override fun onCreateLayoutHelper(): LayoutHelper {
            return layoutHelper
        }

        fun set(t: Int) {
            type = t
            notifyDataSetChanged()
        }

        override fun getItemCount(): Int {
            return 1
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.qa_arena_list_more, parent, false))
        }


        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ViewHolder).refresh()
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            private val layAll: View = itemView.findViewById(R.id.layAll)

            /**
             * The listener is installed once per holder and reads type at click time, so a later
             * set call changes the target without rebinding.
             */
            init {
                layAll.apply {
                    setOnClickListener {
                        when(this@QuestionMoreAdapter.type){
                            0 -> {
                                analyticsOnEvent("question_arena_more", arrayOf("arena_status"), arrayOf("1"))
                                startActivity(cls = QaArenaListAllActivity::class.java,
                                        params = mapOf("type" to "0"))
                            }
                            1 -> {
                                analyticsOnEvent("question_arena_more", arrayOf("arena_status"), arrayOf("2"))
                                startActivity(cls = QaArenaListAllActivity::class.java,
                                        params = mapOf("type" to "1"))
                            }
                            2 -> {
                                analyticsOnEvent("question_arena_more", arrayOf("arena_status"), arrayOf("3"))
                                startActivity(cls = QaArenaListAllActivity::class.java,
                                        params = mapOf("type" to "2"))
                            }
                        }

                    }
                }
            }

            fun refresh() {

            }


        }


    }

    /**
     * One-item placeholder whose visibility may be requested before its view exists.
     * contentVisibility records each request in contentVis and contentSpace. When a holder binds,
     * refresh replays the last request on the view. It is a nested class, not an inner one, so all
     * this state belongs to each adapter instance.
     */
    class QuestionArenaEmptyDataAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {

        private val singleLayoutHelper = LinearLayoutHelper()


        /**
         * Read from layContent on the first call that finds the view attached. After that it is
         * never re-read, so it stays the height to restore when the view is shown again.
         */
        var contentHeight: Int? = null
        /**
         * The holder's itemView, set in ViewHolder init; a newly created holder replaces it.
         */
        var layContent: View? = null

        /**
         * The last requested visibility and GONE height, kept so refresh can apply them again to a
         * freshly bound view.
         */
        private var contentVis: Int? = null
        private var contentSpace = 0

        /**
         * If no view holder exists yet, layContent is null and the view is set when bound. A GONE view is
         * shrunk to `space` pixels (0 by default). Any other visibility restores the height
         * captured first.
         */
        fun contentVisibility(visibility: Int, space: Int = 0) {
            contentVis = visibility
            contentSpace = space

            if (contentHeight == null) {
                contentHeight = layContent?.height
            }

            layContent?.visibility = visibility

            // Example: a GONE request with the default space of 0 collapses the row to 0 px so it
            // takes no room in the section. A VISIBLE request sets the height back to
            // contentHeight.
            if (visibility == View.GONE) {
                layContent?.layoutParams?.height = space
            } else {
                layContent?.layoutParams?.height = contentHeight!!
            }

            // Changing layoutParams height alone does not resize the view; requestLayout makes the
            // new height take effect.
            layContent?.requestLayout()

        }

        override fun onCreateLayoutHelper(): LayoutHelper {
            return singleLayoutHelper
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.qa_arena_list_empty_data, parent, false))
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ViewHolder).refresh()
        }

        override fun getItemCount(): Int {
            return 1
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            /**
             * Registers this view with the adapter and hides it, so the placeholder stays hidden
             * until a query reports an empty list.
             */
            init {
                layContent = itemView
                itemView.visibility = View.GONE
            }

            fun refresh() {
                logd("QuestionArenaEmptyDataAdapter refresh content !!")
                // Posted rather than called directly, so it runs after the current bind completes.
                // If no visibility has been requested yet, contentVis is null and the view stays
                // GONE.
                contentVis?.let { v -> itemView.post { contentVisibility(v, contentSpace) } }
            }

        }


    }

}
