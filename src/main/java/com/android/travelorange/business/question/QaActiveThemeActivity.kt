/*
 * Shows the detail screen for one quiz activity. It loads the activity by the id passed in the
 * intent, fills in the title, cover, rules, booking label and prize area, and then loads the day's
 * top three ranking rows with like buttons. The loaded QuestionActiveInfo in qai and the rows in
 * rankTop3List are shared state that the click handlers and bus handlers read, and most actions do
 * nothing until qai has loaded. Starting a challenge first checks the time windows in
 * isRunningActiveTheme, then calls a front endpoint before opening QaActiveActivity, and shows the
 * share dialog when the server answers 419. Sharing asks for share rewards and passes a link to
 * ShareHelper, while like toggles and bus events update the ranking rows in place.
 */
package com.android.travelorange.business.question

import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import android.view.View

import com.android.travelorange.BaseActivity
import com.android.travelorange.Bus
import com.android.travelorange.BusEvent
import com.android.travelorange.Candy
import com.android.travelorange.Linker
import com.android.travelorange.analyticsOnEvent
import com.android.travelorange.animBackgroundColor
import com.android.travelorange.asImageInto
import com.android.travelorange.asyncTask
import com.android.travelorange.compatGetColor
import com.android.travelorange.logd
import com.android.travelorange.postEvent
import com.android.travelorange.secondsDaySecondsStartTimeStamp
import com.android.travelorange.startActivity
import com.android.travelorange.toJson
import com.android.travelorange.toast2
import com.android.travelorange.todayElapsedSeconds
import com.android.travelorange.zeroTrim
import com.android.travelorange.anim
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.UnexpectedCodeException
import com.android.travelorange.api.apiEmptyObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.ArenaRankInfo
import com.android.travelorange.api.resp.EmptyEntity
import com.android.travelorange.api.resp.QuestionActiveInfo
import com.android.travelorange.api.resp.QuestionArenaResultInfo
import com.android.travelorange.api.resp.SelfKnowledgeInfo
import com.android.travelorange.utils.GlideOptions
import com.android.travelorange.utils.ShareHelper
import com.garbelor.guide.question.R
import kotlinx.android.synthetic.main.qa_active_theme_activity.*

class QaActiveThemeActivity : BaseActivity() {

    // Id of the activity to show, parsed from the string intent extra in onCreate. It is only used
    // for the initial detail query; later requests use qai.id instead.
    private var questionActivityId: Long = 0

    // Activity details from the last successful detail query. It stays null until then, so the
    // start, book, share, praise and rank-refresh paths all check it before acting.
    private var qai: QuestionActiveInfo? = null

    // Text toasted when the start request fails for a reason other than 419. If it is still null
    // or empty at that point, the error path fills it with a generic retry message and keeps it.
    var sneakerResultMessage : String? = null

    // Rows shown in the three ranking slots, with index 0 to 2 mapping to slot 1 to 3. It is one
    // list object for the screen's lifetime and is refilled or edited in place. The praise
    // listeners and top3Refresh read it by index, and they check its size before each access.
    private var rankTop3List: MutableList<ArenaRankInfo> = mutableListOf<ArenaRankInfo>()

    override fun onCreate(savedInstanceState: Bundle?) {
        setAnalyticsPageName("答题活动详情")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.qa_active_theme_activity)
        // The id arrives as a string extra and is converted here, so the detail request below has
        // a numeric id.
        questionActivityId = intent.getStringExtra("questionActivityId").toLong()

        // The title menu opens the share flow. Through showShareRewardDialog it does nothing until
        // qai has loaded.
        layTitle?.vMenu?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                showShareRewardDialog()
            }
        })

        // Starting a challenge goes through three gates in order: the activity's time windows, a
        // positive question count, and a successful front request. Only after all three pass is
        // QaActiveActivity opened, with the activity passed as JSON.
        vStart.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (isRunningActiveTheme()) {
                    qai?.let {
                        // A question count of zero or less means the activity cannot be played, so
                        // a toast is shown and no request is sent.
                        if (it.questionNum <= 0) {
                            this@QaActiveThemeActivity.toast2("此活动题目数量配置有误")
                        } else {
                            requester().challengerActiveThemeFront(qai!!.id)
                                .requestSchedulers().attach(this@QaActiveThemeActivity).subscribe(object: SimpleObserver<EmptyEntity, EmptyEntity>() {
                                    override fun onSuccess(o: EmptyEntity) {
                                        this@QaActiveThemeActivity.startActivity(
                                            QaActiveActivity::class.java,
                                            mapOf("questionActiveInfo" to toJson(qai))
                                        )
                                    }

                                    override fun onError(e: Throwable) {
                                        super.onError(e)
                                        // For this exception type the message carries the server
                                        // status code as text. A message that is not numeric makes
                                        // toInt throw, and the empty catch below absorbs that
                                        // without showing any toast.
                                        if (e is UnexpectedCodeException) {
                                            try {
                                                val statusCode = e.message?.toInt()
                                                logd("QaActiveThemeActivity challengerActiveThemeFront onError ${statusCode}")
                                                when(statusCode) {
                                                    // Status 419 sends the user into the share flow
                                                    // instead of showing an error toast.
                                                    419 -> {
                                                        // 分享答题相关
                                                        showShareRewardDialog()
                                                    }
                                                    else -> {
                                                        // Falls back to a generic retry message the first
                                                        // time, and every later failure reuses that stored
                                                        // text.
                                                        if (sneakerResultMessage.isNullOrEmpty()) {
                                                            sneakerResultMessage = "请求遇到了问题，请稍后再试"
                                                        }
                                                        // With no network a fixed no-network message is
                                                        // shown instead of the stored one.
                                                        toast2(if (Candy.hasNetwork()) sneakerResultMessage!! else "暂无网络环境")
                                                    }
                                                }
                                            } catch (e: Exception) {
                                            }
                                        } else {
                                            // Errors of any other exception type use the same
                                            // fallback message and the same network check as the
                                            // non-419 branch above.
                                            if (sneakerResultMessage.isNullOrEmpty()) {
                                                sneakerResultMessage = "请求遇到了问题，请稍后再试"
                                            }
                                            toast2(if (Candy.hasNetwork()) sneakerResultMessage!! else "暂无网络环境")
                                        }

                                    }
                                })
                        }
                    }
                }
            }
        })

        // Opens the full ranking list with the activity as JSON. The join analytics event is sent
        // only for type 1 or type 2, each with its own label, and the list opens whatever the type
        // is.
        vRankAll.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                qai?.let {
                    it.type?.let { t ->
                        when (t) {
                            1 -> this@QaActiveThemeActivity.analyticsOnEvent("question_activity_join", arrayOf("activity_type"), arrayOf("每日活动"))
                            2 -> this@QaActiveThemeActivity.analyticsOnEvent("question_activity_join", arrayOf("activity_type"), arrayOf("主题活动"))
                        }
                    }
                }
                this@QaActiveThemeActivity.startActivity(
                    QaActiveThemeRankListActivity::class.java,
                    mapOf("questionActiveInfo" to this@QaActiveThemeActivity.toJson(qai))
                )
            }
        });

        vBook.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The reserve analytics event is sent on every tap, before any check on qai or on
                // the booking state.
                this@QaActiveThemeActivity.analyticsOnEvent("question_activity_reserve")
                qai?.let {
                    // A value of 0 from isBespeak() means not yet booked, so only then is the
                    // booking request sent. Any other value only shows the already-booked toast.
                    if (it.isBespeak() == 0) {
                        requestBookQuestionActiveTheme()
                    } else {
                        it.toast2("你已经预约了该活动")
                    }
                }
            }
        })

        // The praise listeners are attached before any ranking data exists. Each one checks the
        // list size when tapped, so taps before the ranking loads do nothing.
        initPraiseClickEvent()
        // Everything that needs activity data starts from this request, including the fade-in of
        // the menu and content and the top three query.
        requestQueryQuestionActivityInfo()
    }

    /**
     * 分享打开对话框
     * 先请求分享前置接口
     * 然后展示对话框
     */
    private fun showShareRewardDialog() {
        // Without loaded activity data nothing happens. Otherwise the share front endpoint is
        // called behind a loading dialog, and the platform dialog opens only if that call
        // succeeds.
        qai?.let {
            requester().questionShareActivityFront(it.id)
                .requestSchedulers().attach(this).subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                override fun onSuccess(o: EmptyEntity) {
                    QaActiveThemeShareDialog.Builder(this@QaActiveThemeActivity)
                        .setListener(object : QaActiveThemeShareDialog.Callback {
                            // For each platform pick, this logs the share event for type 1 or 2,
                            // requests the share rewards, closes the dialog and then shares. A
                            // platform key other than the two handled below still triggers the
                            // reward request but shares nothing.
                            override fun onClick(dialog: Dialog, platform: String) {
                                it.type?.let { t ->
                                    when (t) {
                                        1 -> analyticsOnEvent("question_share", arrayOf("share_type"), arrayOf("每日活动"))
                                        2 -> analyticsOnEvent("question_share", arrayOf("share_type"), arrayOf("主题活动"))
                                    }
                                }
                                requestShareRewards()
                                dialog.dismiss()
                                // Share fields fall back when the activity leaves them null: empty
                                // title and description, and the app logo as the image.
                                val shareUrl = Linker.shareQuestionActiveTheme(it.id)
                                val title = it.name ?: ""
                                val content = it.desc ?: ""
                                val image = it.image ?: Linker.shareAppLogo
                                when (platform) {
                                    "wechat" -> ShareHelper.wechat(
                                        this@QaActiveThemeActivity,
                                        shareUrl,
                                        title,
                                        content,
                                        image
                                    )
                                    "wechat_circle" -> ShareHelper.wechatCircle(
                                        this@QaActiveThemeActivity,
                                        shareUrl,
                                        title,
                                        content,
                                        image
                                    )
                                }
                            }
                        })
                        .create().show()
                }
            }.ui(ReqUi().loadingDialog(this, "加载中..")))
        }
    }

    // Loads the activity detail, keeps its nested activityInfo as qai and draws the page from it.
    // If activityInfo is null, qai becomes null and nothing is drawn or revealed.
    private fun requestQueryQuestionActivityInfo() {
        logd("requestQueryQuestionActivityInfo questionActivityId ${questionActivityId}")
        requester().queryQuestionActivityInfo(questionActivityId)
            .requestSchedulers().attach(this).subscribe(object : SimpleObserver<QuestionActiveInfo, QuestionActiveInfo>() {
                override fun onSuccess(o: QuestionActiveInfo) {
                    // The response object wraps the real data, so only its activityInfo field is
                    // kept.
                    qai = o.activityInfo
                    qai?.let {
                        // The menu and content areas fade in only once data has arrived.
                        this@QaActiveThemeActivity.asyncTask(Runnable {
                            layMenu.anim(R.anim.fade_in, 0)
                            layContent.anim(R.anim.fade_in, 0)
                        })
                        // The ranking query needs the activity id, so it can only start after this
                        // load.
                        requestActiveRankTop3(it.id)
                        layTitle?.title(it.name ?: "")

                        try {
                            // The background animates from the default gray to the activity's
                            // color. Color.parseColor throws on a string it cannot parse, and the
                            // catch then leaves the current background unchanged.
                            if (!it.bgColor.isNullOrEmpty()) {
                                layRoot.animBackgroundColor(
                                    it.compatGetColor(R.color.background_gray),
                                    Color.parseColor(it.bgColor!!)
                                )
                            }
                        } catch (e: Exception) { }

                        it.imageDesc.asImageInto(vCover);
                        vRule.text = it.desc
                        // Sets the booking label from the same isBespeak() flag that the vBook
                        // click handler checks.
                        vBook.text = if (it.isBespeak() == 0) "预约" else "已预约"
                        val prizeList = it.prizeConfig ?: mutableListOf()
                        // Three or more prizes use the combined prize layout with the whole list,
                        // and the two single-prize slots are hidden. With one or two prizes, the
                        // single slots are filled in order instead. With no prizes neither single
                        // slot is touched, so both keep the visibility they already had.
                        if (prizeList.size >= 3) {
                            layPrize.visibility = View.VISIBLE
                            layPrize.set(it.prizeConfig ?: mutableListOf())
                            layPrize1.visibility = View.GONE
                            layPrize2.visibility = View.GONE
                        } else {
                            layPrize.visibility = View.GONE
                            if (prizeList.size > 0) {
                                layPrize1.visibility = View.VISIBLE
                                // A prize entry whose prize is null leaves its slot visible but
                                // not filled in.
                                prizeList[0].prize?.let { g ->
                                    vPrizeTitle1.text = g.name
                                    vPrizeCount1.text = "库存${g.num}"
                                    g.icon.asImageInto(vPrizeCover1);
                                }
                            }

                            if (prizeList.size > 1) {
                                layPrize2.visibility = View.VISIBLE
                                prizeList[1].prize?.let { g ->
                                    vPrizeTitle2.text = g.name
                                    vPrizeCount2.text = "库存${g.num}"
                                    g.icon.asImageInto(vPrizeCover2);
                                }
                            }
                        }
                    }
                }
            }.ui(ReqUi().toast2()))
    }

    // Books the loaded activity. While the request runs, vBook is passed to ReqUi's disable, and
    // any error goes through ReqUi's toast.
    private fun requestBookQuestionActiveTheme() {
        qai?.let {
            requester().questionBookActiveTheme(qai!!.id)
                .requestSchedulers().attach(this).subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                    override fun onSuccess(o: EmptyEntity) {
                        // The local flag is updated on success, so the next tap on vBook shows the
                        // already-booked toast instead of sending another request.
                        qai!!.isBespeak = 1
                        vBook.text = "已预约"
                        // Broadcasts the updated activity on the bus so other listeners can
                        // refresh their booking state.
                        postEvent(Bus.QUESTION_ACTIVE_BOOK_STATE_CHANGED, qai)
                    }
                }.ui(ReqUi().toast2().disable(vBook)))
        }
    }

    // Queries ranking rows for the activity over one day. The end time is the start time plus
    // 86399 seconds, so a start of 1,000,000 gives an end of 1,086,399, which covers the whole day
    // including both ends. The start comes from secondsDaySecondsStartTimeStamp applied to the
    // current epoch seconds.
    private fun requestActiveRankTop3(activityId: Long) {
        val timestamp = System.currentTimeMillis() / 1000
        val startTime = timestamp.secondsDaySecondsStartTimeStamp()
        val endTime = startTime + (60 * 60 * 24) - 1
        requester().queryActiveQuestionsRankList(0,3,activityId, startTime, endTime)
            .requestSchedulers().attach(this).subscribe(object : SimpleObserver<ArenaRankInfo, ArenaRankInfo>() {
                override fun onSuccess(o: ArenaRankInfo) {
                    // The list is replaced in place because the praise listeners and top3Refresh
                    // index into it. Slots without a row in this response are cleared and their
                    // praise area hidden.
                    rankTop3List.clear()
                    // Only the first three rows are read below, so any extra rows in the response
                    // are kept in the list but never drawn.
                    rankTop3List.addAll(o.arenaInfo)

                    // Each slot is filled when the list has a row for it and cleared otherwise.
                    // The name, avatar and level come from userObj, so a row without a user still
                    // shows its score and praise state but keeps that slot's previous name and
                    // avatar.
                    if (rankTop3List.size > 0) {
                        rankTop3List[0].userObj?.let{
                            vRankDisplayName1.text = it.displayName()
                            it.icon.asImageInto(vRankAvatar1, GlideOptions.Circle)
                            vRankAvatarBorder1.setImageResource(R.mipmap.question_rank_avatar_1)
                            // The level image is found by converting challengerScore to a level
                            // with lvArena, then using that level as the index into
                            // lvArenaDisplay2.
                            vRankLevel1.setImageResource(SelfKnowledgeInfo.lvArenaDisplay2[SelfKnowledgeInfo.lvArena(it.challengerScore)])
                            vRankLevel1.visibility = View.VISIBLE
                        }
                        // The score is turned to a string and passed through zeroTrim before the
                        // points suffix is added.
                        vRankTip1.text = zeroTrim(rankTop3List[0].score.toString()) + "分"
                        layPraise1.visibility = View.VISIBLE
                        // A praise flag of 0 shows the empty heart, and any other value shows the
                        // filled heart.
                        vPraiseImg1.setImageResource(if (rankTop3List[0].isPraise() == 0) R.mipmap.question_heart_normal else R.mipmap.question_heart_pressed)
                        vPraiseCount1.text = rankTop3List[0].praiseNum.toString()
                    } else {
                        vRankDisplayName1.text = ""
                        // When clearing a slot the avatar border image is left as it was. The
                        // level and praise views are made INVISIBLE instead of GONE, which keeps
                        // their space in the layout.
                        vRankAvatar1.setImageDrawable(null)
                        vRankLevel1.visibility = View.INVISIBLE
                        vRankTip1.text = ""
                        layPraise1.visibility = View.INVISIBLE
                    }

                    if (rankTop3List.size > 1) {
                        rankTop3List[1].userObj?.let{
                            vRankDisplayName2.text = it.displayName()
                            it.icon.asImageInto(vRankAvatar2, GlideOptions.Circle)
                            vRankAvatarBorder2.setImageResource(R.mipmap.question_rank_avatar_2)
                            vRankLevel2.setImageResource(SelfKnowledgeInfo.lvArenaDisplay2[SelfKnowledgeInfo.lvArena(it.challengerScore)])
                            vRankLevel2.visibility = View.VISIBLE
                        }
                        vRankTip2.text = zeroTrim(rankTop3List[1].score.toString()) + "分"
                        layPraise2.visibility = View.VISIBLE
                        vPraiseImg2.setImageResource(if (rankTop3List[1].isPraise() == 0) R.mipmap.question_heart_normal else R.mipmap.question_heart_pressed)
                        vPraiseCount2.text = rankTop3List[1].praiseNum.toString()
                    } else {
                        vRankDisplayName2.text = ""
                        vRankAvatar2.setImageDrawable(null)
                        vRankLevel2.visibility = View.INVISIBLE
                        vRankTip2.text = ""
                        layPraise2.visibility = View.INVISIBLE
                    }

                    if (rankTop3List.size > 2) {
                        rankTop3List[2].userObj?.let{
                            vRankDisplayName3.text = it.displayName()
                            it.icon.asImageInto(vRankAvatar3, GlideOptions.Circle)
                            vRankAvatarBorder3.setImageResource(R.mipmap.question_rank_avatar_3)
                            vRankLevel3.setImageResource(SelfKnowledgeInfo.lvArenaDisplay2[SelfKnowledgeInfo.lvArena(it.challengerScore)])
                            vRankLevel3.visibility = View.VISIBLE
                        }
                        vRankTip3.text = zeroTrim(rankTop3List[2].score.toString()) + "分"
                        layPraise3.visibility = View.VISIBLE
                        vPraiseImg3.setImageResource(if (rankTop3List[2].isPraise() == 0) R.mipmap.question_heart_normal else R.mipmap.question_heart_pressed)
                        vPraiseCount3.text = rankTop3List[2].praiseNum.toString()
                    } else {
                        vRankDisplayName3.text = ""
                        vRankAvatar3.setImageDrawable(null)
                        vRankLevel3.visibility = View.INVISIBLE
                        vRankTip3.text = ""
                        layPraise3.visibility = View.INVISIBLE
                    }
                }
            }.ui(ReqUi().toast2()))
    }

    // Handles three bus actions: re-querying the top three, updating one row's praise state, and
    // showing the result share dialog.
    override fun handleBusEventImpl(event: BusEvent) {
        super.handleBusEventImpl(event)
        when (event.act) {
            Bus.QUESTION_ACTIVE_RANK_LIST_REFRESH -> {
                // The refresh is ignored until qai has loaded, because the query needs the
                // activity id.
                qai?.let { requestActiveRankTop3(it.id) }
            }
            Bus.QUESTION_ACTIVE_ARENA_PRAISE_STATE_CHANGED -> {
                // The event object is cast directly, so an object of any other type would throw a
                // ClassCastException here.
                top3Refresh((event.obj as ArenaRankInfo))
            }
            Bus.QUESTION_ACTIVE_RANK_RESULT_REFRESH -> {
                val s = event.obj as QuestionArenaResultInfo
                // Shows the result dialog built from the event's QuestionArenaResultInfo. Missing
                // values fall back to empty text, an accuracy of 0f and a question count of 1.
                // Unlike the menu flow, the share front request here runs after a platform is
                // picked, not before the dialog opens.
                QaActiveThemeShareResultDialog.Builder(this)
                    .setListener(object : QaActiveThemeShareResultDialog.Callback {
                        override fun onClick(dialog: Dialog, platform: String) {
                            qai?.let {
                                requester().questionShareActivityFront(it.id)
                                    .requestSchedulers().attach(this@QaActiveThemeActivity).subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                                        override fun onSuccess(o: EmptyEntity) {
                                            it.type?.let {iit ->
                                                when (iit) {
                                                    1 -> analyticsOnEvent("question_share", arrayOf("share_type"), arrayOf("每日活动"))
                                                    2 -> analyticsOnEvent("question_share", arrayOf("share_type"), arrayOf("主题活动"))
                                                }
                                            }
                                            // In this flow the dialog is closed before the reward
                                            // request. Sharing then follows the same rules as the
                                            // menu flow, including the same field fallbacks and
                                            // the same two platform keys.
                                            dialog.dismiss()
                                            requestShareRewards()

                                            val shareUrl = Linker.shareQuestionActiveTheme(it.id)
                                            val title = it.name ?: ""
                                            val content = it.desc ?: ""
                                            val image = it.image ?: Linker.shareAppLogo
                                            when (platform) {
                                                "wechat" -> ShareHelper.wechat(
                                                    this@QaActiveThemeActivity,
                                                    shareUrl,
                                                    title,
                                                    content,
                                                    image
                                                )
                                                "wechat_circle" -> ShareHelper.wechatCircle(
                                                    this@QaActiveThemeActivity,
                                                    shareUrl,
                                                    title,
                                                    content,
                                                    image
                                                )
                                            }
                                        }

                                    }.ui(ReqUi().loadingDialog(this@QaActiveThemeActivity, "加载中")))
                            }
                        }
                    })
                    .setDefaultValue(
                        s.rankingNum.toString(),
                        s.totalPoint ?: "",
                        s.accuracy ?: 0f,
                        s.time ?: "",
                        qai?.questionNum ?: 1
                    ).create().show()

            }
        }
    }

    // Returns true only when qai is loaded and the current time falls within both windows, with
    // both ends of each window counted as inside. The toast explains which window failed. A window
    // whose two ends are both zero is treated as no limit.
    private fun isRunningActiveTheme(): Boolean {
        // The daily check compares todayElapsedSeconds() to the effective start and end. For
        // example, with effective times of 1000 and 2000, a current value of 999 toasts not
        // started, 1500 passes, and 2001 toasts ended.
        qai?.let { i ->
            val dailyLogic = {
                if (!(i.effectiveStartTime == 0L && i.effectiveEndTime == 0L)) {
                    val current = todayElapsedSeconds()
                    if (current < i.effectiveStartTime) {
                        toast2("活动未开始")
                        false
                    } else if (current > i.effectiveEndTime) {
                        toast2("活动已结束")
                        false
                    } else {
                        true
                    }
                } else {
                    true
                }
            }
            // The overall window is compared to epoch seconds. If either bound is nonzero, both
            // bounds are checked, so a start of 0 with an end of 5000 passes any current time up
            // to 5000. When the current time is outside the window, a toast is shown and control
            // falls through to return false.
            if (i.startTime != 0L || i.endTime != 0L) {
                val current = System.currentTimeMillis() / 1000
                if (current < i.startTime) {
                    toast2("活动未开始")
                } else if (current > i.endTime) {
                    toast2("活动已结束")
                } else {
                    return dailyLogic()
                }
            } else {
                return dailyLogic()
            }
        }
        // This is reached when qai is null or the overall window check fails.
        return false
    }

    // Fire-and-forget reward request for sharing the loaded activity. The empty observer means
    // success shows no UI, and the call is skipped when qai is null.
    private fun requestShareRewards() {
        qai?.let { i ->
            requester().shareQuestionActiveThemeRewards(i.id)
                .requestSchedulers().attach(this)
                .subscribe(apiEmptyObserver())
        }
    }

    // Binds each praise area to its ranking slot. A tap reads the row at that index when it
    // happens, sends a like (last argument 1) or an unlike (last argument 2) depending on the
    // current flag, and changes that row and its views only after the server succeeds. A flag
    // other than 0 or 1, a row without a user, or qai still being null all result in no request.
    private fun initPraiseClickEvent() {
        layPraise1.setOnClickListener {
            if (!rankTop3List.isEmpty()) {
                val i1 = rankTop3List[0]
                if (i1.isPraise() == 0) {
                    // 点赞
                    if (i1.userObj != null && qai != null) {
                        requester()
                            .praiseQuestionRank(
                                i1.userObj!!.userId,
                                i1.userObj!!.userType,
                                qai!!.id,
                                1,
                                1
                            ).requestSchedulers().attach(this)
                            .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                                override fun onSuccess(o: EmptyEntity) {
                                    // This changes the row object held in rankTop3List, so the
                                    // next tap sees the new flag and sends the opposite action.
                                    i1.setPraise(1)
                                    i1.praiseNum += 1
                                    vPraiseImg1.setImageResource(R.mipmap.question_heart_pressed)
                                    vPraiseCount1.text = i1.praiseNum.toString()
                                }
                            }.ui(ReqUi().toast2().disable(layPraise1)))
                    }
                } else if (i1.isPraise() == 1) {
                    // 取消点赞
                    if (i1.userObj != null && qai != null) {
                        requester()
                            .praiseQuestionRank(
                                i1.userObj!!.userId,
                                i1.userObj!!.userType,
                                qai!!.id,
                                1,
                                2
                            ).requestSchedulers().attach(this)
                            .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                                override fun onSuccess(o: EmptyEntity) {
                                    i1.setPraise(0)
                                    // The count is clamped at zero, so an unlike on a row whose
                                    // count is already 0 shows 0 instead of -1.
                                    i1.praiseNum -= 1
                                    if (i1.praiseNum < 0) {
                                        i1.praiseNum = 0
                                    }
                                    vPraiseImg1.setImageResource(R.mipmap.question_heart_normal)
                                    vPraiseCount1.text = i1.praiseNum.toString()
                                }
                            }.ui(ReqUi().toast2().disable(layPraise1)))
                    }
                }
            }
        }
        // Same like and unlike flow as slot 1, for the row at index 1 and its own views. It only
        // runs when the list has at least two rows.
        layPraise2.setOnClickListener {
            if (rankTop3List.size > 1) {
                val i2 = rankTop3List[1]
                if (i2.isPraise() == 0) {
                    // 点赞
                    if (i2.userObj != null && qai != null) {
                        requester()
                            .praiseQuestionRank(
                                i2.userObj!!.userId,
                                i2.userObj!!.userType,
                                qai!!.id,
                                1,
                                1
                            ).requestSchedulers().attach(this)
                            .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                                override fun onSuccess(o: EmptyEntity) {
                                    i2.setPraise(1)
                                    i2.praiseNum += 1
                                    vPraiseImg2.setImageResource(R.mipmap.question_heart_pressed)
                                    vPraiseCount2.text = i2.praiseNum.toString()
                                }
                            }.ui(ReqUi().toast2().disable(layPraise2)))
                    }
                } else if (i2.isPraise() == 1) {
                    // 取消点赞
                    if (i2.userObj != null && qai != null) {
                        requester()
                            .praiseQuestionRank(
                                i2.userObj!!.userId,
                                i2.userObj!!.userType,
                                qai!!.id,
                                1,
                                2
                            ).requestSchedulers().attach(this)
                            .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                                override fun onSuccess(o: EmptyEntity) {
                                    i2.setPraise(0)
                                    i2.praiseNum -= 1
                                    if (i2.praiseNum < 0) {
                                        i2.praiseNum = 0
                                    }
                                    vPraiseImg2.setImageResource(R.mipmap.question_heart_normal)
                                    vPraiseCount2.text = i2.praiseNum.toString()
                                }
                            }.ui(ReqUi().toast2().disable(layPraise2)))
                    }
                }
            }
        }
        // Same like and unlike flow as slot 1, for the row at index 2 and its own views. It only
        // runs when the list has at least three rows.
        layPraise3.setOnClickListener {
            if (rankTop3List.size > 2) {
                val i3 = rankTop3List[2]
                if (i3.isPraise() == 0) {
                    // 点赞
                    if (i3.userObj != null && qai != null) {
                        requester()
                            .praiseQuestionRank(
                                i3.userObj!!.userId,
                                i3.userObj!!.userType,
                                qai!!.id,
                                1,
                                1
                            ).requestSchedulers().attach(this)
                            .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                                override fun onSuccess(o: EmptyEntity) {
                                    i3.setPraise(1)
                                    i3.praiseNum += 1
                                    vPraiseImg3.setImageResource(R.mipmap.question_heart_pressed)
                                    vPraiseCount3.text = i3.praiseNum.toString()
                                }
                            }.ui(ReqUi().toast2().disable(layPraise3)))
                    }
                } else if (i3.isPraise() == 1) {
                    // 取消点赞
                    if (i3.userObj != null && qai != null) {
                        requester()
                            .praiseQuestionRank(
                                i3.userObj!!.userId,
                                i3.userObj!!.userType,
                                qai!!.id,
                                1,
                                2
                            ).requestSchedulers().attach(this)
                            .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                                override fun onSuccess(o: EmptyEntity) {
                                    i3.setPraise(0)
                                    i3.praiseNum -= 1
                                    if (i3.praiseNum < 0) {
                                        i3.praiseNum = 0
                                    }
                                    vPraiseImg3.setImageResource(R.mipmap.question_heart_normal)
                                    vPraiseCount3.text = i3.praiseNum.toString()
                                }
                            }.ui(ReqUi().toast2().disable(layPraise3)))
                    }
                }
            }
        }
    }

    // Applies a praise change made elsewhere. Each row whose user id equals the event row's user
    // id is swapped for the event row, and that slot's heart image and count are redrawn. Name,
    // avatar and score are left as they are. Setting an element by index does not change the
    // list's size, so it can be done during this forEachIndexed loop.
    private fun top3Refresh(ri: ArenaRankInfo) {
        rankTop3List.forEachIndexed { index, info ->
            // 如果是当前的数据，就刷新
            val uId = info.userObj?.userId
            if (uId == ri.userObj?.userId) {
                when (index) {
                    0 -> {
                        rankTop3List[0] = ri
                        vPraiseImg1.setImageResource(if (ri.isPraise() == 0) R.mipmap.question_heart_normal else R.mipmap.question_heart_pressed)
                        vPraiseCount1.text = ri.praiseNum.toString()
                    }
                    1 -> {
                        rankTop3List[1] = ri
                        vPraiseImg2.setImageResource(if (ri.isPraise() == 0) R.mipmap.question_heart_normal else R.mipmap.question_heart_pressed)
                        vPraiseCount2.text = ri.praiseNum.toString()
                    }
                    2 -> {
                        rankTop3List[2] = ri
                        vPraiseImg3.setImageResource(if (ri.isPraise() == 0) R.mipmap.question_heart_normal else R.mipmap.question_heart_pressed)
                        vPraiseCount3.text = ri.praiseNum.toString()
                    }
                }
            }
        }
    }

}
