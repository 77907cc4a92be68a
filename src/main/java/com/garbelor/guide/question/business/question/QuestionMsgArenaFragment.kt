/*
 * Shows a paged list of arena message entries in a pull-to-refresh RecyclerView, requesting
 * Candy.FETCH_SIZE entries at a time from an offset. Pull-to-refresh and the pager-slide bus event
 * reset the offset to 0, while scrolling to the bottom sets it to the current item count.
 * currentIndex and fetchOver are shared by these triggers and the response handler, and a short
 * page sets fetchOver so bottom scrolls stop loading until the next reset. A response for offset 0
 * replaces the list and any other offset appends to it. After either, the empty view and load-more
 * footer are updated and a read event is posted.
 */
package com.garbelor.guide.question.business.question

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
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
import com.garbelor.guide.question.BaseFragment
import com.garbelor.guide.question.Bus
import com.garbelor.guide.question.BusEvent
import com.garbelor.guide.question.Candy
import com.garbelor.guide.question.R
import com.garbelor.guide.question.api.ApiServiceImpl
import com.garbelor.guide.question.api.SimpleObserver
import com.garbelor.guide.question.api.resp.QuestionMsgArenaInfo
import com.garbelor.guide.question.asImageInto
import com.garbelor.guide.question.compatGetColor
import com.garbelor.guide.question.convertDpToPx
import com.garbelor.guide.question.logd
import com.garbelor.guide.question.postEvent
import com.garbelor.guide.question.secondsDayTimeInfo
import com.garbelor.guide.question.startActivity
import com.garbelor.guide.question.toJson
import com.garbelor.guide.question.utils.GlideOptions
import com.garbelor.guide.question.utils.PtrHeaderHelper
import com.garbelor.guide.question.view.recyclerview.ScrollHelper
import com.garbelor.guide.question.view.recyclerview.adapter.LoadMoreAdapter
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity

import `in`.srain.cube.views.ptr.PtrDefaultHandler
import `in`.srain.cube.views.ptr.PtrFrameLayout
import `in`.srain.cube.views.ptr.PtrHandler

class QuestionMsgArenaFragment: BaseFragment() {
    private lateinit var delegateAdapter: DelegateAdapter
    private lateinit var virtualLayoutManager: VirtualLayoutManager
    private lateinit var questionMsgSysAdapter: QuestionMsgSysAdapter
    private lateinit var loadMoreAdapter: LoadMoreAdapter

    /**
     * Start offset of the next request; 0 means the first page.
     */
    private var currentIndex = 0
    /**
     * Set once a page comes back with fewer than FETCH_SIZE entries; bottom-scroll loads are
     * skipped until a refresh or the bus event clears it.
     */
    private var fetchOver: Boolean = false

    override fun onCreateView(inflater: LayoutInflater, convertView: ViewGroup?, savedInstanceState: Bundle?): View {
        // The container is force-unwrapped, so this fragment must be inflated into a parent view.
        return LayoutInflater.from(convertView!!.context).inflate(R.layout.refresh_list_layout, convertView, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        view!!.findViewById<LinearLayout>(R.id.layEmpty).setBackgroundColor(compatGetColor(R.color.colorPrimaryBlue))

        view!!.findViewById<RecyclerView>(R.id.vRecycler).also {
            it.layoutManager = LinearLayoutManager(it.context)
            virtualLayoutManager = VirtualLayoutManager(it.context)
            it.layoutManager = virtualLayoutManager
            delegateAdapter = DelegateAdapter(virtualLayoutManager)
            it.adapter = delegateAdapter

            questionMsgSysAdapter = QuestionMsgSysAdapter()
            // DelegateAdapter lays out its sub-adapters in the order they are added, so the
            // entries come first and the load-more footer stays below them.
            delegateAdapter.addAdapter(questionMsgSysAdapter)
            loadMoreAdapter = LoadMoreAdapter()
            delegateAdapter.addAdapter(loadMoreAdapter)
            delegateAdapter.notifyDataSetChanged()
        }

        view!!.findViewById<PtrFrameLayout>(R.id.layRefresh).also {
            PtrHeaderHelper.initDefault(it.context, it)
            it.ptrHandler = object : PtrHandler {
                override fun onRefreshBegin(frame: PtrFrameLayout?) {
                    currentIndex = 0
                    fetchOver = false
                    queryQuestionMsgArenaList()
                }

                override fun checkCanDoRefresh(frame: PtrFrameLayout?, content: View?, header: View?): Boolean {
                    // Checks the RecyclerView itself rather than the content argument, so a pull
                    // only starts a refresh when the list is scrolled to its top.
                    return PtrDefaultHandler.checkContentCanBePulledDown(frame, view!!.findViewById<RecyclerView>(R.id.vRecycler), header)
                }
            }
        }

        ScrollHelper.init(view!!.findViewById(R.id.vRecycler), virtualLayoutManager, object : ScrollHelper.OnScrollStateChangedListener {
            override fun onScrollToBottom() {
                if (fetchOver) return
                // The next page starts right after the last loaded entry: with 20 entries shown,
                // the request asks from offset 20.
                currentIndex = questionMsgSysAdapter.itemCount
                queryQuestionMsgArenaList()
            }
        })
    }

    override fun handleBusEventImpl(event: BusEvent) {
        super.handleBusEventImpl(event)
        if (event.act == Bus.QUESTION_MESSAGE_PAGER_SLIDE) {
            val pos = event.obj
            // Reloads only when the event object equals 1. It restarts from the first page, so the
            // response replaces the list.
            if (pos == 1) {
                logd("QuestionMsgArenaFragment QUESTION_MESSAGE_REQUEST queryQuestionMsgArenaList ")
                currentIndex = 0
                fetchOver = false
                queryQuestionMsgArenaList()
            }
        }
    }

    private fun queryQuestionMsgArenaList() {
        // The offset is captured when the request is sent, so the response is checked against the
        // offset it was actually requested for, even if currentIndex changes before it arrives.
        val requestIndex = currentIndex
        ApiServiceImpl.get().queryQuestionMsgArenaList(activity as RxAppCompatActivity, currentIndex, Candy.FETCH_SIZE, object : SimpleObserver<List<QuestionMsgArenaInfo>>() {
            override fun onSuccess(data: List<QuestionMsgArenaInfo>) {
                // A page that no longer starts at the end of the list has already been added.
                if (requestIndex != 0 && requestIndex != questionMsgSysAdapter.itemCount) return
                if (requestIndex == 0) {
                    questionMsgSysAdapter.set(data)
                } else {
                    questionMsgSysAdapter.add(data)
                }
                view!!.findViewById<LinearLayout>(R.id.layEmpty).also {
                    it.visibility = if (questionMsgSysAdapter.itemCount < 1) View.VISIBLE else View.GONE
                }

                // The footer is hidden while the whole list holds fewer than FETCH_SIZE entries,
                // so a short first page shows no footer.
                loadMoreAdapter.contentVisibility(if (questionMsgSysAdapter.itemCount < Candy.FETCH_SIZE) View.GONE else View.VISIBLE, convertDpToPx(12f), null, -1)
                // A page shorter than FETCH_SIZE is taken as the end of the data.
                if (data.size < Candy.FETCH_SIZE) {
                    fetchOver = true
                    loadMoreAdapter.refresh(false)
                }

                // Posted after every successful page, including empty ones, with "arena" as the
                // event object.
                postEvent(Bus.QUESTION_READ_PUSH_MESSAGE, "arena")
            }
        }.pull(view!!.findViewById(R.id.layRefresh)).toast2())
    }

    /**
     * Holds the loaded entries in memory. Its LinearLayoutHelper stacks them as a single vertical
     * column inside the DelegateAdapter.
     */
    inner class QuestionMsgSysAdapter: DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {
        val layoutHelper = LinearLayoutHelper()
        override fun onCreateLayoutHelper(): LayoutHelper = layoutHelper
        private val dataList = arrayListOf<QuestionMsgArenaInfo>()

        fun set(sourceList: List<QuestionMsgArenaInfo>) {
            dataList.clear()
            dataList.addAll(sourceList)
            notifyDataSetChanged()
        }
        fun add(sourceList: List<QuestionMsgArenaInfo>) {
            dataList.addAll(sourceList)
            // Only the appended range is announced. For example, 20 existing entries plus 10 new
            // ones gives an insert at position 20 with a count of 10.
            notifyItemRangeInserted(dataList.size - sourceList.size, sourceList.size)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.question_msg_arena_list_content, parent, false))
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // onCreateViewHolder only creates this ViewHolder type, so the cast holds.
            holder as ViewHolder
            val qmai = dataList[position]
            holder.refresh(qmai, position)
        }

        override fun getItemCount(): Int = dataList.size

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            /**
             * Set in refresh. The click listener in init reads it, so it relies on the row having
             * been bound before it is clicked.
             */
            lateinit var qai: QuestionMsgArenaInfo

            private val layContent = itemView.findViewById<View>(R.id.layContent)
            private val vTime = itemView.findViewById<TextView>(R.id.vTime)
            private val vContent = itemView.findViewById<TextView>(R.id.vContent)
            private val vCover = itemView.findViewById<ImageView>(R.id.vCover)

            var pos = -1

            init {
                layContent.setOnClickListener {
                    // Opens the detail screen only when the entry has an arena object, which is
                    // passed as JSON under "arenaInfo".
                    if (qai.arenaObj != null) {
                        this@QuestionMsgArenaFragment.startActivity(QuestionArenaDetailActivity::class.java, mapOf("arenaInfo" to toJson(qai.arenaObj)))
                    }
                }
            }

            fun refresh(questionMsgArenaInfo: QuestionMsgArenaInfo, position: Int) {
                this.qai = questionMsgArenaInfo
                this.pos = position

                val item = qai
                vTime.text = secondsDayTimeInfo(item.createTime, "comments")
                vContent.text = item.info()
                // Types 4 and 5 show the avatar as a circle. All other types set the app logo,
                // which also replaces any avatar left on a recycled row.
                if (item.type == 4 || item.type == 5) {
                    qai.avatar().asImageInto(vCover, GlideOptions.Circle)
                } else {
                    vCover.setImageResource(R.mipmap.app_logo_t)
                }
            }
        }
    }

}
