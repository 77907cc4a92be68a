/*
 * Shows a paged list of system messages in a pull-to-refresh RecyclerView and reacts to taps on
 * its rows. queryQuestionMsgSysList loads one page, using currentIndex as the offset and fetchOver
 * to stop further paging. Pull-to-refresh and the pager bus event reset both values to start over,
 * while scrolling to the bottom sets the offset to the number of rows already shown. Each response
 * either replaces or extends the inner QuestionMsgSysAdapter, which picks one of two row holders
 * by message type. Reward rows fetch a prize list, request chances and show a prize dialog; praise
 * rows open a ranking screen.
 */
package com.garbelor.guide.question.business.question

import android.app.Dialog
import android.graphics.Color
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
import com.pelnovik.hezisdk.HzSDK
import com.garbelor.guide.question.App
import com.garbelor.guide.question.BaseFragment
import com.garbelor.guide.question.Bus
import com.garbelor.guide.question.BusEvent
import com.garbelor.guide.question.Candy
import com.garbelor.guide.question.R
import com.garbelor.guide.question.activity
import com.garbelor.guide.question.api.ApiServiceImpl
import com.garbelor.guide.question.api.SimpleObserver
import com.garbelor.guide.question.api.resp.EmptyEntity
import com.garbelor.guide.question.api.resp.QuestionActiveInfo
import com.garbelor.guide.question.api.resp.QuestionMsgSysInfo
import com.garbelor.guide.question.api.resp.QuestionPrizeInfo
import com.garbelor.guide.question.asImageInto
import com.garbelor.guide.question.compatGetColor
import com.garbelor.guide.question.convertDpToPx
import com.garbelor.guide.question.db.PersonInfo
import com.garbelor.guide.question.logd
import com.garbelor.guide.question.postDelayedInLifecycle
import com.garbelor.guide.question.postEvent
import com.garbelor.guide.question.rx
import com.garbelor.guide.question.secondsDayTimeInfo
import com.garbelor.guide.question.spReadString
import com.garbelor.guide.question.startActivity
import com.garbelor.guide.question.toJson
import com.garbelor.guide.question.toast
import com.garbelor.guide.question.toast2
import com.garbelor.guide.question.utils.GlideOptions
import com.garbelor.guide.question.utils.HzUtil
import com.garbelor.guide.question.utils.PtrHeaderHelper
import com.garbelor.guide.question.view.recyclerview.NoneViewHolder
import com.garbelor.guide.question.view.recyclerview.ScrollHelper
import com.garbelor.guide.question.view.recyclerview.adapter.LoadMoreAdapter
import com.garbelor.guide.question.zeroTrim
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import `in`.srain.cube.views.ptr.PtrDefaultHandler
import `in`.srain.cube.views.ptr.PtrFrameLayout
import `in`.srain.cube.views.ptr.PtrHandler

/**
 * Two sub-adapters share one DelegateAdapter, messages first and the load-more footer second, so
 * the footer is always laid out after the last message.
 */
class QuestionMsgSysFragment : BaseFragment() {


    /**
     * Offset for the next request: 0 for a fresh load, otherwise the number of messages already
     * shown. For example, with 15 rows shown the next page is asked for from offset 15.
     */
    private var currentIndex = 0;
    /**
     * Becomes true once a page comes back shorter than Candy.FETCH_SIZE. While it is true,
     * reaching the bottom sends no request. Only a refresh or the pager event sets it back to
     * false.
     */
    private var fetchOver = false
    /**
     * These lateinit fields are assigned in onActivityCreated and must not be read before it runs;
     * the scroll and response callbacks depend on them.
     */
    private lateinit var virtualLayoutManager: VirtualLayoutManager
    private lateinit var delegateAdapter: DelegateAdapter
    private lateinit var questionMsgSysAdapter: QuestionMsgSysAdapter
    private lateinit var loadMoreAdapter: LoadMoreAdapter


    /**
     * The container is asserted non-null. The layout is inflated with attachToRoot false, so the
     * fragment machinery adds it to the container.
     */
    override fun onCreateView(inflater: LayoutInflater, convertView: ViewGroup?, savedInstanceState: Bundle?): View {
        return LayoutInflater.from(convertView!!.context)
                .inflate(R.layout.refresh_list_layout, convertView, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Colours the empty-state layout that queryQuestionMsgSysList shows or hides after each
        // response.
        vEmpty@ requireView().findViewById<LinearLayout>(R.id.layEmpty).setBackgroundColor(compatGetColor(R.color.colorPrimaryBlue))

        vRecycler@ requireView().findViewById<RecyclerView>(R.id.vRecycler).apply {
            layoutManager = LinearLayoutManager(context)
            virtualLayoutManager = VirtualLayoutManager(context)
            // The VirtualLayoutManager replaces the LinearLayoutManager set just above, so the
            // delegate adapter below is built on the manager that is actually in use.
            layoutManager = virtualLayoutManager
            delegateAdapter = DelegateAdapter(virtualLayoutManager)
            adapter = delegateAdapter

            questionMsgSysAdapter = QuestionMsgSysAdapter()
            // The order of addAdapter calls sets the order on screen: message rows first, then the
            // single load-more footer.
            delegateAdapter.addAdapter(questionMsgSysAdapter)
            loadMoreAdapter = LoadMoreAdapter()
            delegateAdapter.addAdapter(loadMoreAdapter)

            delegateAdapter.notifyDataSetChanged()
        }


        vRefresh@ requireView().findViewById<PtrFrameLayout>(R.id.layRefresh).apply {
            PtrHeaderHelper.initDefault(context, this)
            setPtrHandler(object : PtrHandler {
                override fun onRefreshBegin(frame: PtrFrameLayout?) {
                    // A pull resets paging to the first page, and the response to offset 0
                    // replaces the whole list.
                    currentIndex = 0
                    fetchOver = false
                    queryQuestionMsgSysList()
                }

                override fun checkCanDoRefresh(frame: PtrFrameLayout?, content: View?, header: View?): Boolean {
                    // A pull is allowed only while the RecyclerView cannot scroll further up, so
                    // pulling in mid-list scrolls instead of refreshing.
                    return PtrDefaultHandler.checkContentCanBePulledDown(frame, requireView().findViewById<RecyclerView>(R.id.vRecycler), header)
                }

            })
        }


        ScrollHelper.init(requireView().findViewById(R.id.vRecycler), virtualLayoutManager, object : ScrollHelper.OnScrollStateChangedListener{
            override fun onScrollToBottom() {
                if (!fetchOver) {
                    // The next offset is the current row count. After a response at offset 20, for
                    // example, a 10-row page leaves 30 rows, and the next request starts at 30.
                    currentIndex = questionMsgSysAdapter.itemCount
                    queryQuestionMsgSysList()
                }
            }
        })

    }

    /**
     * Reacts to the message pager's slide event; any other event goes only to the base class.
     */
    override fun handleBusEventImpl(event: BusEvent) {
        super.handleBusEventImpl(event)
        if (Bus.QUESTION_MESSAGE_PAGER_SLIDE == event.act) {
            val pos = event.obj
            if (pos == 0){ // 系统消息
                logd("QuestionMsgArenaFragment QUESTION_MESSAGE_REQUEST queryQuestionMsgSysList ")
                // Only pager position 0 reloads this list. It restarts from the first page, so the
                // response replaces the list.
                currentIndex = 0
                fetchOver = false
                queryQuestionMsgSysList()
            }
        }
    }


    private fun queryQuestionMsgSysList() {
        // The offset is captured here so the callback checks the value this request was made with,
        // not a currentIndex changed by a later scroll or refresh.
        val offset = currentIndex
        ApiServiceImpl.get().queryQuestionMsgSysList(activity as RxAppCompatActivity, offset, Candy.FETCH_SIZE, object : SimpleObserver<List<QuestionMsgSysInfo>, QuestionMsgSysInfo>() {
            override fun onSuccess(t: List<QuestionMsgSysInfo>) {
                // A page that no longer starts at the end of the list (asked twice, or before a
                // refresh) is dropped.
                if (offset != 0 && offset != questionMsgSysAdapter.itemCount) return
                // The offset is the one the request was made with: a zero offset replaces the
                // list, anything else appends to it.
                if (0 == offset) {
                    questionMsgSysAdapter.set(t)
                } else {
                    questionMsgSysAdapter.add(t)
                }
                // The empty view is visible only while the adapter holds no rows, including after
                // a refresh that returns an empty page.
                requireView().findViewById<LinearLayout>(R.id.layEmpty).visibility = if (questionMsgSysAdapter.itemCount >= 1) View.GONE else View.VISIBLE
                // The footer shows only once at least one full page of rows is present, so a short
                // first list has no footer. The 12dp value is converted to pixels before it
                // reaches the footer.
                loadMoreAdapter.contentVisibility(if (questionMsgSysAdapter.itemCount >= Candy.FETCH_SIZE) View.VISIBLE else View.GONE, convertDpToPx(12f), action = null, bgColor = Color.WHITE)
                // A page shorter than the requested size is taken as the end of the data. Paging
                // stops until the next reset, and the footer is told there is nothing more to
                // load.
                if (t.size < Candy.FETCH_SIZE) {
                    fetchOver = true
                    loadMoreAdapter.refresh(false)
                }
                // Fires after every successful page, whether it replaced the list or extended it,
                // with the tag "sys" naming this list.
                postEvent(Bus.QUESTION_READ_PUSH_MESSAGE,"sys")
            }
        }.pull(requireView().findViewById(R.id.layRefresh)).toast2())

    }



    /**
     * 系统消息
     */
    inner class QuestionMsgSysAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {

        /**
         * One LinearLayoutHelper instance is kept and returned by onCreateLayoutHelper, so the
         * delegate adapter always lays this section out as a single vertical column.
         */
        val layoutHelper = LinearLayoutHelper()

        private val dataList = ArrayList<QuestionMsgSysInfo>()

        /**
         * Replaces all rows and redraws the whole section; this is used for responses at offset 0.
         */
        fun set(sourceList: List<QuestionMsgSysInfo>) {
            dataList.clear()
            dataList.addAll(sourceList)
            notifyDataSetChanged()
        }

        fun add(sourceList: List<QuestionMsgSysInfo>) {
            dataList.addAll(sourceList)
            // The inserted range starts at the old size. For example, 20 existing rows plus 10 new
            // ones give start 20 and count 10, so only the new rows are bound.
            notifyItemRangeInserted(dataList.size - sourceList.size, sourceList.size)
        }

        override fun onCreateLayoutHelper(): LayoutHelper {
            return layoutHelper
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // View type 1 gets the reward row, 2 the praise row, and anything else an empty
            // placeholder from view_none.
            return when (viewType) {
                1 -> ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.question_msg_sys_list_content, parent, false))
                2 -> TextViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.question_msg_arena_list_content, parent, false))
                else -> NoneViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.view_none, parent, false))
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // Placeholder rows (type -1) have nothing to bind; the holder cast matches the type
            // that onCreateViewHolder produced for the same value.
            when (getItemViewType(position)) {
                1 -> {
                    val vh = holder as ViewHolder
                    val i = dataList[position]
                    vh.refresh(i,position)
                }
                2 -> {
                    val vh = holder as TextViewHolder
                    val i = dataList[position]
                    vh.refresh(i,position)
                }
            }
        }

        /**
         * Message types 1 to 3 map to reward rows and 4 to 8 to praise rows; any other type, such
         * as 0 or 9, maps to -1.
         */
        override fun getItemViewType(position: Int): Int {
            return when (dataList[position].type) {
                1,2,3 -> 1
                4,5,6,7,8 -> 2
                else -> -1
            }
        }


        override fun getItemCount(): Int {
            return dataList.size
        }

        /**
         * Row holder for message types 1 to 3. c and pos are filled by refresh on every bind, and
         * the click handler reads c.
         */
        internal inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val vTime = itemView.findViewById(R.id.vTime) as TextView
            private val vContent = itemView.findViewById(R.id.vContent) as TextView
            private val vTip2 = itemView.findViewById(R.id.vTip2) as TextView
            private val vTip1 = itemView.findViewById(R.id.vTip1) as TextView
            private val vCover = itemView.findViewById(R.id.vCover) as ImageView
            private val vAvatar = itemView.findViewById(R.id.vAvatar) as ImageView
            lateinit var c: QuestionMsgSysInfo
            var pos = -1

            fun refresh(questionMsgSysInfo: QuestionMsgSysInfo, position: Int) {
                c = questionMsgSysInfo
                pos = position
                // Only three type values are handled below; for any other type the row keeps
                // whatever text and images it showed for its previous message.
                vTime.text = c.createTime.secondsDayTimeInfo("comments")
                if (c.type == 1) { // 冲刺一等奖
                    vContent.text = "恭喜你在\"${c.activityInfo?.name}\"活动中获得${c.activityInfo?.prizeConfig?.prize?.name}！点击领奖>>"
                    c.activityInfo?.prizeConfig?.prize?.icon.asImageInto(vCover)
                    vTip1.text = c.activityInfo?.prizeConfig?.prize?.name
                    vTip2.text = "库存：${c.activityInfo?.prizeConfig?.prize?.num}"
                } else if (c.type == 2) {
                    // Types 2 and 3 both show a fixed money icon and the trimmed orangeMoney
                    // amount, taken from the title for type 2 and from the challenge for type 3,
                    // and they clear the second tip.
                    vContent.text = "恭喜你称号提升到${c.title?.name}，获得${(c.title?.orangeMoney).zeroTrim()}桔瓣>>"
                    vCover.setImageResource(R.mipmap.question_msg_money)
                    vTip1.text = "${(c.title?.orangeMoney).zeroTrim()}桔瓣"
                    vTip2.text = ""
                } else if (c.type == 3) {
                    vContent.text = "恭喜你段位提升到${c.challenge?.name}，获得${(c.challenge?.orangeMoney).zeroTrim()}桔瓣>>"
                    vCover.setImageResource(R.mipmap.question_msg_money)
                    vTip1.text = "${(c.challenge?.orangeMoney).zeroTrim()}桔瓣"
                    vTip2.text = ""
                }
            }

            /**
             * The click listener is installed once per holder but reads c at tap time, so it
             * always acts on the message most recently bound. Only type 1 rows respond.
             */
            init {
                // 领奖
                itemView.setOnClickListener {
                    if (c.type ==1) {
                        requestQueryQuestionPrizeList()
                    }
                }
            }

            /**
             * 获取奖品列表
             */
            private fun requestQueryQuestionPrizeList() {
                // If the view is not attached to an activity, or that activity offers no rx
                // lifecycle, the tap does nothing.
                val act = itemView.activity() ?: return
                val rxActivity = act.rx() ?: return
                ApiServiceImpl.get().queryQuestionPrizeList(rxActivity, object : SimpleObserver<List<QuestionPrizeInfo>, QuestionPrizeInfo>() {
                    override fun onSuccess(t: List<QuestionPrizeInfo>) {
                        if (t.isNotEmpty()) {
                            // 发放抽奖机会
                            for (prizeInfo in t) {
                                // Only prizes whose trigger string is non-empty get chance
                                // requests; the other prizes still appear in the dialog.
                                val trigger = prizeInfo.prize?.trigger
                                if (!trigger.isNullOrEmpty()) {
                                    val useStatusNum = prizeInfo.useStatusNum
                                    // One request is sent per unit of useStatusNum. With 3, for
                                    // example, three requests go out, and each success fires one
                                    // HzSDK trigger event. With 0 or less the loop does not run.
                                    for (i in 0 until useStatusNum) {
                                        ApiServiceImpl.get().questionPrizeChanceDown(rxActivity,prizeInfo.prizeId, object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                                            override fun onSuccess(t: EmptyEntity) {
                                                logd("hz sdk add chance ")
                                                itemView.activity()?.let {
                                                    // trigger was checked non-empty before the loop, and
                                                    // it is a local val, so the assertion refers to that
                                                    // checked value.
                                                    val bean = HzUtil.generateTriggerEvent(trigger!!)
                                                    if (bean != null) {
                                                        HzSDK.getInstance().trigger(it, bean)
                                                    }
                                                }

                                            }
                                        })
                                    }
                                }

                            }


                                    // 奖品list对话框
                                itemView.postDelayedInLifecycle(Runnable {
                                    QuestionPrizeDialog.Builder(rxActivity)
                                            .setData(t)
                                            .setListener(object : QuestionPrizeDialog.OnPrizeClickListener {
                                                override fun onPrizeClick(dialog: Dialog, prize: QuestionPrizeInfo, pos: Int) {
                                                    dialog.dismiss();
                                                    // The dialog is dismissed before the user check, so
                                                    // if there is no current user the tap simply closes
                                                    // it.
                                                    val user = App.get().currentUser ?: return;
                                                    // 领取奖品
                                                    when (user.status) {
                                                        PersonInfo.STATUS_NORMAL,
                                                        PersonInfo.STATUS_FAILURE -> {
                                                            // 打开提示框
                                                            QuestionPrizeAuditDialog.Builder(rxActivity)
                                                                    .setListener(object : QuestionPrizeAuditDialog.Callback {
                                                                        override fun onClick(d: Dialog) {
                                                                            d.dismiss()
                                                                            toast("请下载伴个桔子app操作")
                                                                        }
                                                                    })
                                                                    .create().show()
                                                        }
                                                        PersonInfo.STATUS_AUDIT_ING -> {
                                                            "你的认证资料已提交，正在等待审核..".toast2()
                                                        }
                                                        PersonInfo.STATUS_AUDITED -> {
                                                            // 打开活动
                                                            prize.prize?.token?.let {
                                                                logd("hz sdk open activity ")
                                                                itemView.activity()?.let { act ->
                                                                    val bean = HzUtil.generateTriggerEvent(it)
                                                                    if (bean != null) {
                                                                        HzSDK.getInstance().trigger(act, bean)
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }

                                                }
                                            })
                                            .create().show()
                                },400)
                        } else {
                            "奖品已兑".toast2()
                        }
                    }
                }.toast2())
            }
        }


        /**
         * Row holder for message types 4 to 8, the praise notices. qai is set by refresh and read
         * by the click handler on layContent.
         */
        internal inner class TextViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val layContent = itemView.findViewById(R.id.layContent) as View
            private val vTime = itemView.findViewById(R.id.vTime) as TextView
            private val vContent = itemView.findViewById(R.id.vContent) as TextView
            private val vCover = itemView.findViewById(R.id.vCover) as ImageView
            lateinit var qai: QuestionMsgSysInfo
            var pos = -1

            init {
                layContent.setOnClickListener {
                    when (qai.type) {
                        4 -> {
                            // For type 4, messageId is used as the activity id to fetch. The
                            // ranking screen opens only after that request succeeds, and nothing
                            // happens if messageId is null.
                            qai.messageId?.let { activinyId ->
                                layContent.activity()?.let { act ->
                                    ApiServiceImpl.get().queryQuestionActivityInfo(act as RxAppCompatActivity, activinyId, object : SimpleObserver<QuestionActiveInfo.Wrapper, QuestionActiveInfo>() {
                                        override fun onSuccess(t: QuestionActiveInfo.Wrapper) {
                                            // The fetched activity info is passed to the ranking
                                            // screen as a JSON string under the key
                                            // questionActiveInfo.
                                            layContent.startActivity(QuestionActiveThemeRankListActivity::class.java, mapOf("questionActiveInfo" to t.activityInfo.toJson()))
                                        }
                                    }.toast2())
                                }
                            }
                        }
                        5 -> {
                            layContent.startActivity(QuestionArenaWeeklyRankActivity::class.java)
                        }
                        6 -> {
                            // Type 6 opens the same weekly ranking screen as type 5 but passes
                            // position "1", while type 5 passes no extras.
                            layContent.startActivity(QuestionArenaWeeklyRankActivity::class.java, mapOf("position" to "1"))
                        }
                        7 -> {
                            layContent.startActivity(QuestionGuideLearnRankListActivity::class.java)
                        }
                        8 -> {
                            layContent.startActivity(QuestionGuideLearnPercentListActivity::class.java)
                        }
                    }
                }
            }

            fun refresh(questionMsgArenaInfo: QuestionMsgSysInfo, position: Int) {
                qai = questionMsgArenaInfo
                pos = position

                // Time is formatted from createTime with the "comments" style, the same formatting
                // the reward rows use.
                vTime.text = qai.createTime.secondsDayTimeInfo("comments")
                // Text and avatar are cleared first and set only when praiseUserObj is present.
                vContent.text = ""
                vCover.setImageDrawable(null)
                qai.praiseUserObj?.let {
                    // The avatar is loaded with the circle Glide option from the praising user's
                    // icon.
                    it.icon.asImageInto(vCover, GlideOptions.Circle)
                    when (qai.type) {
                        4 -> {
                            vContent.text = "${it.displayName()}对你在${qai.activityName}活动排行榜中的好成绩点赞啦"
                        }
                        5 -> {
                            vContent.text = "${it.displayName()}对你在每周擂主排行榜中的好成绩点赞啦"
                        }
                        6 -> {
                            vContent.text = "${it.displayName()}对你在每周挑战排行榜中的好成绩点赞啦"
                        }
                        7 -> {
                            // The ranking title comes from the "guideLearnTitle" preference and
                            // falls back to the guide_learn string resource when that preference
                            // is empty. Type 8 uses the same lookup with a different sentence.
                            var title = spReadString("question","guideLearnTitle","")
                            if (title.isEmpty()) {
                                title = App.get().getString(R.string.guide_learn)
                            }
                            vContent.text = "${it.displayName()}对你在${title}排行榜中的好成绩点赞啦"
                        }
                        8 -> {
                            var title = spReadString("question","guideLearnTitle","")
                            if (title.isEmpty()) {
                                title = App.get().getString(R.string.guide_learn)
                            }
                            vContent.text = "${it.displayName()}对你在${title}进度排行榜中的好成绩点赞啦"

                        }
                    }
                }
            }
        }
    }


}
