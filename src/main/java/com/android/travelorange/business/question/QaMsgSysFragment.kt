/*
 * Shows the system question messages as a paged, pull-to-refresh list, with a load-more footer
 * adapter placed after the message adapter. A pull, a pager-slide event for position 0 and a
 * scroll to the bottom all call queryQuestionMsgSysList. These share currentIndex as the offset
 * and fetchOver as the end-of-data flag. That call's success handler either replaces or appends
 * rows, then updates the empty view and the footer. Rows are sorted by message type into reward
 * rows (types 1–3), praise rows (types 4–8) and an empty holder for anything else. Tapping a
 * type-1 reward row fetches the prizes, sends chance-down requests, and opens a prize dialog whose
 * outcome depends on the user's audit status.
 */
package com.android.travelorange.business.question

import android.app.Dialog
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.LayoutHelper
import com.alibaba.android.vlayout.layout.LinearLayoutHelper
import com.android.travelorange.App
import com.android.travelorange.BaseFragment
import com.android.travelorange.Bus
import com.android.travelorange.BusEvent
import com.android.travelorange.Candy
import com.android.travelorange.activity
import com.android.travelorange.addScrollToBottomListener
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.EmptyEntity
import com.android.travelorange.api.resp.GuideInfo
import com.android.travelorange.api.resp.QuestionActiveInfo
import com.android.travelorange.api.resp.QuestionMsgSysInfo
import com.android.travelorange.api.resp.QuestionPrizeInfo
import com.android.travelorange.asImageInto
import com.android.travelorange.asyncTask
import com.android.travelorange.business.profile.AuditActivity
import com.android.travelorange.business.profile.AuditResultActivity
import com.android.travelorange.compatGetColor
import com.android.travelorange.convertDpToPx
import com.android.travelorange.initialAdapter
import com.android.travelorange.initialPullEvent
import com.android.travelorange.logd
import com.android.travelorange.postEvent
import com.android.travelorange.rx
import com.android.travelorange.secondsDayTimeInfo
import com.android.travelorange.spReadString
import com.android.travelorange.startActivity
import com.android.travelorange.toast2
import com.android.travelorange.toJson
import com.android.travelorange.utils.GlideOptions
import com.android.travelorange.utils.HzUtil
import com.android.travelorange.view.recyclerview.NoneViewHolder
import com.android.travelorange.view.recyclerview.adapter.LoadMoreAdapter
import com.android.travelorange.zeroTrim
import com.pelnovik.hezisdk.HzSDK
import com.garbelor.guide.question.R
import kotlinx.android.synthetic.main.refresh_list_layout.*

class QaMsgSysFragment : BaseFragment() {


    // Offset sent with the next page request, where 0 means a fresh load. Before a load-more it is
    // set to the number of rows already shown, so with 20 rows displayed the next request starts
    // at 20.
    private var currentIndex = 0

    // Inflates with attachToRoot false, because the fragment adds the returned view to its
    // container itself.
    override fun onCreateView(inflater: LayoutInflater, convertView: ViewGroup?, savedInstanceState: Bundle?): View {
        return LayoutInflater.from(convertView!!.context).inflate(R.layout.refresh_list_layout, convertView, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        layEmpty.setBackgroundColor(compatGetColor(R.color.blue_47A2FB))
        // The order of adapters sets the row order: messages first, then the load-more footer
        // underneath them.
        vRecycler.initialAdapter(listOf(questionMsgSysAdapter, loadMoreAdapter))
        // Once fetchOver is true, reaching the bottom sends no more requests until a pull or a
        // pager event clears it.
        vRecycler.addScrollToBottomListener(Runnable {
            if (!fetchOver) {
                currentIndex = questionMsgSysAdapter.itemCount
                queryQuestionMsgSysList()
            }
        })

        // A pull resets the offset to 0, so the next success replaces the whole list through
        // set(), and clears fetchOver so paging works again.
        layRefresh.initialPullEvent(Runnable {
            currentIndex = 0
            fetchOver = false
            queryQuestionMsgSysList()
        }, vRecycler)
    }

    override fun handleBusEventImpl(event: BusEvent) {
        super.handleBusEventImpl(event)
        when (event.act) {
            Bus.QUESTION_MESSAGE_PAGER_SLIDE -> {
                val pos = event.obj
                // Only a slide to pager position 0 reloads; every other position is ignored here.
                if (pos == 0) {
                    logd("QaMsgArenaFragment QUESTION_MESSAGE_REQUEST queryQuestionMsgSysList ")
                    currentIndex = 0
                    fetchOver = false
                    queryQuestionMsgSysList()
                }
            }
        }
    }

    // Set to true when a page comes back shorter than FETCH_SIZE; cleared again by a pull or by
    // the pager event for position 0.
    private var fetchOver = false

    private fun queryQuestionMsgSysList() {
        // The offset is captured for this request, so the success handler compares the offset this
        // page was asked for, not whatever currentIndex holds when the response arrives.
        val requestIndex = currentIndex
        // Each page asks for FETCH_SIZE rows starting at requestIndex.
        requester().queryQuestionMsgSysList(requestIndex, Candy.FETCH_SIZE)
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<List<QuestionMsgSysInfo>, List<QuestionMsgSysInfo>>() {
                    override fun onSuccess(data: List<QuestionMsgSysInfo>) {
                        // An offset of 0 means a fresh load and replaces the list; any other
                        // offset appends, and a page that no longer starts at the end of the list
                        // (asked twice, or before a refresh) is dropped. The pager event resets
                        // the offset and fetchOver, like a pull.
                        if (requestIndex != 0 && requestIndex != questionMsgSysAdapter.itemCount) return
                        if (requestIndex == 0) {
                            questionMsgSysAdapter.set(data)
                        } else {
                            questionMsgSysAdapter.add(data)
                        }
                        // The empty view appears only when the adapter holds no rows after this
                        // page has been applied.
                        layEmpty.visibility = if (questionMsgSysAdapter.itemCount < 1) View.VISIBLE else View.GONE
                        // The footer appears only once at least one full page is shown. If fewer
                        // rows than FETCH_SIZE are shown in total, it stays hidden.
                        loadMoreAdapter.contentVisibility(
                                if (questionMsgSysAdapter.itemCount >= Candy.FETCH_SIZE) View.VISIBLE else View.GONE,
                                convertDpToPx(12f), null, -1)
                        // A short page marks the end. With a page size of 20, a page of 7 sets
                        // fetchOver. A full page of 20 leaves it false, so the end is only
                        // detected when a later page comes back short or empty.
                        if (data.size < Candy.FETCH_SIZE) {
                            fetchOver = true
                            loadMoreAdapter.refresh(false)
                        }
                        // Posted after every successful page, with "sys" as the payload.
                        postEvent(Bus.QUESTION_READ_PUSH_MESSAGE, "sys")
                    }
                }.ui(ReqUi().pull(layRefresh)))
    }

    // Property initializers run when the fragment is constructed, so both adapters exist before
    // onActivityCreated hands them to the RecyclerView.
    private val questionMsgSysAdapter = QuestionMsgSysAdapter()
    private val loadMoreAdapter = LoadMoreAdapter()

    // Holds the message rows for the delegate adapter and picks a holder class from each message's
    // type.
    inner class QuestionMsgSysAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {
        private val dataList = arrayListOf<QuestionMsgSysInfo>()

        // A single linear helper is created once and returned from onCreateLayoutHelper every
        // time.
        val layoutHelper = LinearLayoutHelper()

        // Replaces every row and calls a full notifyDataSetChanged, which is used for offset-0
        // loads.
        fun set(sourceList: List<QuestionMsgSysInfo>) {
            dataList.clear()
            dataList.addAll(sourceList)
            notifyDataSetChanged()
        }

        // Appends rows and notifies only the new range, which starts at the old size. For example,
        // 20 rows plus 10 new ones notifies 10 inserted items starting at position 20.
        fun add(sourceList: List<QuestionMsgSysInfo>) {
            dataList.addAll(sourceList)
            notifyItemRangeInserted(dataList.size - sourceList.size, sourceList.size)
        }

        override fun onCreateLayoutHelper(): LayoutHelper = layoutHelper

        // Rows whose type maps to -1 get a NoneViewHolder and are deliberately left unbound.
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val viewType = getItemViewType(position)
            when (viewType) {
                1 -> (holder as ViewHolder).refresh(dataList[position], position)
                2 -> (holder as TextViewHolder).refresh(dataList[position], position)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val holder: RecyclerView.ViewHolder
            when (viewType) {
                1 -> {
                    holder = ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.qa_msg_sys_list_content, parent, false))
                }
                2 -> {
                    holder = TextViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.qa_msg_arena_list_content, parent, false))
                }
                else -> {
                    holder = NoneViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.view_none, parent, false))
                }
            }
            return holder
        }

        // Types 1–3 become view type 1 (reward rows), and types 4–8 become view type 2 (praise
        // rows). Any other type becomes -1, which onCreateViewHolder turns into an empty view.
        override fun getItemViewType(position: Int): Int {
            return when (dataList[position].type) {
                1, 2, 3 -> 1
                4, 5, 6, 7, 8 -> 2
                else -> -1
            }
        }

        override fun getItemCount() = dataList.size

        // Row for praise messages, types 4 to 8.
        inner class TextViewHolder : RecyclerView.ViewHolder {
            private val layContent: View = itemView.findViewById(R.id.layContent)
            private val vCover: ImageView = itemView.findViewById(R.id.vCover)
            private val vTime: TextView = itemView.findViewById(R.id.vTime)
            private val vContent: TextView = itemView.findViewById(R.id.vContent)
            var pos: Int = -1
            /**
             * Assigned in refresh. The click listener reads it, which is only possible once the
             * row has been bound.
             */
            lateinit var qai: QuestionMsgSysInfo

            constructor(itemView: View) : super(itemView) {
                // The action depends on the message type: 4 opens the activity rank list, 5 and 6
                // open the weekly rank, 7 the guide-learn rank and 8 the guide-learn percentage
                // list.
                layContent.setOnClickListener(View.OnClickListener {
                    when (qai.type) {
                        4 -> {
                            // Type 4 needs messageId to fetch the activity info. The rank list
                            // then receives that activityInfo as JSON under the key
                            // "questionActiveInfo". Without a messageId, the click does nothing.
                            if (qai.messageId != null) {
                                layContent.requester().queryQuestionActivityInfo(qai.messageId!!).requestSchedulers().attach(itemView)
                                        .subscribe(object : SimpleObserver<QuestionActiveInfo, QuestionActiveInfo>() {
                                            override fun onSuccess(data: QuestionActiveInfo) {
                                                layContent.startActivity(QaActiveThemeRankListActivity::class.java,
                                                        mapOf("questionActiveInfo" to toJson(data.activityInfo)))
                                            }
                                        }.ui(ReqUi().toast2()))
                            }
                        }
                        5 -> layContent.startActivity(QaArenaWeeklyRankActivity::class.java)
                        // Type 6 opens the same screen as type 5 but passes "position" as "1".
                        6 -> layContent.startActivity(QaArenaWeeklyRankActivity::class.java, mapOf("position" to "1"))
                        7 -> layContent.startActivity(QaGuideLearnRankListActivity::class.java)
                        8 -> layContent.startActivity(QaGuideLearnPercentListActivity::class.java)
                    }
                })
            }

            fun refresh(questionMsgArenaInfo: QuestionMsgSysInfo, position: Int) {
                this.qai = questionMsgArenaInfo
                this.pos = position
                // The time label is built from createTime using the "comments" format.
                vTime.text = secondsDayTimeInfo(qai.createTime, "comments")
                val user = qai.praiseUserObj
                // With no praising user, the avatar and text are cleared so nothing from a
                // previous binding remains.
                if (user == null) {
                    // A null URL is passed so the image call still runs on vCover for this
                    // binding.
                    val noAvatar: String? = null
                    noAvatar.asImageInto(vCover, GlideOptions.Circle)
                    vContent.text = ""
                } else {
                    val avatar = user.icon
                    avatar.asImageInto(vCover, GlideOptions.Circle)

                    // getItemViewType only routes types 4–8 to this holder, so one of these
                    // branches sets the text whenever a praising user exists.
                    when (qai.type) {
                        4 -> {
                            vContent.text = "${user.displayName()}对你在${qai.activityName}活动排行榜中的好成绩点赞啦"
                        }
                        5 -> {
                            vContent.text = "${user.displayName()}对你在每周擂主排行榜中的好成绩点赞啦"
                        }
                        6 -> {
                            vContent.text = "${user.displayName()}对你在每周挑战排行榜中的好成绩点赞啦"
                        }
                        7 -> {
                            // The ranking title comes from the "guideLearnTitle" entry in the
                            // "question" store. An empty value falls back to the guide_learn
                            // string resource. Type 8 repeats this logic for the progress-ranking
                            // wording.
                            var guideLearnTitle = qai.spReadString("question", "guideLearnTitle", "")
                            if (guideLearnTitle.isEmpty()) {
                                guideLearnTitle = App.get().getString(R.string.guide_learn)
                            }
                            vContent.text = "${user.displayName()}对你在${guideLearnTitle}排行榜中的好成绩点赞啦"
                        }
                        8 -> {
                            var guideLearnTitle = qai.spReadString("question", "guideLearnTitle", "")
                            if (guideLearnTitle.isEmpty()) {
                                guideLearnTitle = App.get().getString(R.string.guide_learn)
                            }
                            vContent.text = "${user.displayName()}对你在${guideLearnTitle}进度排行榜中的好成绩点赞啦"
                        }
                    }
                }
            }
        }

        // Row for reward messages: type 1 is an activity prize, type 2 a title upgrade and type 3
        // a challenge-rank upgrade.
        inner class ViewHolder : RecyclerView.ViewHolder {
            private val vTime: TextView = itemView.findViewById(R.id.vTime)
            private val vContent: TextView = itemView.findViewById(R.id.vContent)
            private val vTip2: TextView = itemView.findViewById(R.id.vTip2)
            private val vTip1: TextView = itemView.findViewById(R.id.vTip1)
            private val vCover: ImageView = itemView.findViewById(R.id.vCover)
            private val vAvatar: ImageView = itemView.findViewById(R.id.vAvatar)
            var pos: Int = -1
            lateinit var c: QuestionMsgSysInfo

            constructor(itemView: View) : super(itemView) {
                // Only type-1 rows react to a tap; taps on types 2 and 3 do nothing.
                itemView.setOnClickListener {
                    if (c.type == 1) {
                        requestQueryQuestionPrizeList()
                    }
                }
            }

            private fun requestQueryQuestionPrizeList() {
                // Every request in this flow is attached to the hosting activity's rx object
                // rather than to the fragment.
                val activity = itemView.activity().rx()
                // Asks for all prizes in one request, from offset 0 with Int.MAX_VALUE as the
                // size.
                itemView.requester().queryQuestionPrizeList(0, Int.MAX_VALUE)
                        .requestSchedulers()
                        .attach(activity)
                        .subscribe(object : SimpleObserver<MutableList<QuestionPrizeInfo>, MutableList<QuestionPrizeInfo>>() {
                            override fun onSuccess(data: MutableList<QuestionPrizeInfo>) {
                                // An empty prize list only shows a toast saying the prize has been
                                // redeemed. No dialog opens.
                                if (data.isNotEmpty()) {
                                    for (item in data) {
                                        // Only prizes with a non-empty trigger key get chance-down
                                        // requests.
                                        val chanceKey = item.prize?.trigger
                                        if (!chanceKey.isNullOrEmpty()) {
                                            // one chance-down request per unused prize chance
                                            val chance = item.useStatusNum
                                            // The loop runs useStatusNum times, so 0 sends nothing
                                            // and 3 sends three separate requests. Each success
                                            // builds a trigger event from the same key and passes
                                            // it to HzSDK. If generateTriggerEvent returns null,
                                            // that trigger is skipped.
                                            for (i in 0 until chance) {
                                                requester().questionPrizeChanceDown(item.prizeId)
                                                        .requestSchedulers()
                                                        .attach(activity)
                                                        .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                                                            override fun onSuccess(data: EmptyEntity) {
                                                                logd("hz sdk add chance ")
                                                                // chanceKey was checked to be neither null nor empty
                                                                // before the loop, so the !! here holds.
                                                                val bean = HzUtil.generateTriggerEvent(chanceKey!!)
                                                                if (bean != null) {
                                                                    HzSDK.getInstance().trigger(itemView.activity(), bean)
                                                                }
                                                            }
                                                        })
                                            }
                                        }

                                    }
                                    // The dialog is built inside the Runnable given to asyncTask
                                    // with 400 as the delay. It does not wait for the chance-down
                                    // responses above.
                                    itemView.asyncTask(Runnable {
                                        QaPrizeDialog.Builder(activity).setData(data)
                                                .setListener(object : QaPrizeDialog.OnPrizeClickListener {
                                                    override fun onPrizeClick(dialog: Dialog, prize: QuestionPrizeInfo, pos: Int) {
                                                        // The prize dialog is dismissed before any follow-up
                                                        // dialog, toast or SDK call.
                                                        dialog.dismiss()

                                                        // With no current user, choosing a prize does
                                                        // nothing.
                                                        val user = App.get().currentUser
                                                        if (user != null) {
                                                            when {
                                                                // Users with normal or failed status see an audit
                                                                // prompt. Its button opens AuditActivity if
                                                                // isUnAuditState() is true, and AuditResultActivity
                                                                // otherwise.
                                                                user.status == GuideInfo.STATUS_NORMAL || user.status == GuideInfo.STATUS_FAILURE -> {
                                                                    QaPrizeAuditDialog.Builder(activity)
                                                                            .setListener(object : QaPrizeAuditDialog.Callback {
                                                                                override fun onClick(d: Dialog) {
                                                                                    d.dismiss()
                                                                                    itemView.startActivity(if (user.isUnAuditState()) AuditActivity::class.java else AuditResultActivity::class.java)
                                                                                }
                                                                            }).create().show()
                                                                }
                                                                // While an audit is pending, the user only sees a
                                                                // toast saying the documents are awaiting review.
                                                                user.status == GuideInfo.STATUS_AUDIT_ING -> {
                                                                    toast2("你的认证资料已提交，正在等待审核..")
                                                                }
                                                                // Only audited users redeem. The prize token becomes
                                                                // a trigger event for HzSDK, and a missing prize,
                                                                // token or event leaves the tap without effect.
                                                                user.status == GuideInfo.STATUS_AUDITED -> {
                                                                    val rewardPrize = prize.prize
                                                                    if (rewardPrize != null) {
                                                                        val token = rewardPrize.token
                                                                        if (token != null) {
                                                                            logd("hz sdk open activity ")
                                                                            val act = itemView.activity()
                                                                            HzUtil.generateTriggerEvent(token)?.let {
                                                                                HzSDK.getInstance().trigger(act, it)
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }).create().show()
                                    }, 400)

                                } else {
                                    toast2("奖品已兑")
                                }
                            }
                        }.ui(ReqUi().toast2()))
            }

            /**
             * Stores the message and position for the click handler, then fills the views from the
             * part of the message that matches its type.
             */
            fun refresh(questionMsgSysInfo: QuestionMsgSysInfo, position: Int) {
                c = questionMsgSysInfo
                pos = position
                vTime.text = secondsDayTimeInfo(c.createTime, "comments")

                if (c.type == 1) {
                    // Type 1 builds every label from activityInfo.prizeConfig.prize: the
                    // congratulation text, the icon, the prize name and the stock count.
                    vContent.text = "恭喜你在\"${c.activityInfo?.name}\"活动中获得${c.activityInfo?.prizeConfig?.prize?.name}！点击领奖>>"

                    val prizeIcon = c.activityInfo?.prizeConfig?.prize?.icon
                    // Loaded without the Circle option that the praise rows use.
                    prizeIcon.asImageInto(vCover)

                    vTip1.text = c.activityInfo?.prizeConfig?.prize?.name
                    vTip2.text = "库存：${c.activityInfo?.prizeConfig?.prize?.num}"
                } else if (c.type == 2) {
                    // Type 2 takes its name and orange-money amount from title, passing the amount
                    // through zeroTrim before it is shown.
                    vContent.text = "恭喜你称号提升到${c.title?.name}，获得${c.title?.orangeMoney.zeroTrim()}桔瓣>>"

                    // Types 2 and 3 use a fixed money icon and clear vTip2, so stock text from a
                    // recycled type-1 row does not remain.
                    vCover.setImageResource(R.mipmap.question_msg_money)

                    vTip1.text = "${c.title?.orangeMoney.zeroTrim()}桔瓣"
                    vTip2.text = ""
                } else if (c.type == 3) {
                    // Type 3 follows the same pattern as type 2, but reads from challenge instead
                    // of title.
                    vContent.text = "恭喜你段位提升到${c.challenge?.name}，获得${c.challenge?.orangeMoney.zeroTrim()}桔瓣>>"

                    vCover.setImageResource(R.mipmap.question_msg_money)

                    vTip1.text = "${c.challenge?.orangeMoney.zeroTrim()}桔瓣"
                    vTip2.text = ""
                }
            }
        }
    }
}
