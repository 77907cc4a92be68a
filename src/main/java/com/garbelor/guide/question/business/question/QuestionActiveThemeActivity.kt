/*
 * Shows the detail screen for one quiz activity. It fetches the activity by the id in the
 * launching intent, fills in the title, background, cover, rules, booking state and prizes, then
 * loads a rank list for a one-day time window and draws its first three entries. The loaded
 * activity in qai and the entries in rankTop3List are the shared state. The start, booking, praise
 * and share paths return without acting while they are still empty. Each server call changes views
 * or local objects only in its success callback, and bus events refresh the rank list, sync a
 * praise change made elsewhere, or open a dialog with the user's own result.
 */
package com.garbelor.guide.question.business.question

import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.garbelor.guide.question.BaseActivity
import com.garbelor.guide.question.Bus
import com.garbelor.guide.question.BusEvent
import com.garbelor.guide.question.Candy
import com.garbelor.guide.question.R
import com.garbelor.guide.question.Rule
import com.garbelor.guide.question.analyticsOnEvent
import com.garbelor.guide.question.anim
import com.garbelor.guide.question.animBackgroundColor
import com.garbelor.guide.question.asImageInto
import com.garbelor.guide.question.compatGetColor
import com.garbelor.guide.question.logd
import com.garbelor.guide.question.postDelayedInLifecycle
import com.garbelor.guide.question.postEvent
import com.garbelor.guide.question.secondsDaySecondsStartTimeStamp
import com.garbelor.guide.question.startActivity
import com.garbelor.guide.question.todayElapsedSeconds
import com.garbelor.guide.question.toast
import com.garbelor.guide.question.toast2
import com.garbelor.guide.question.toJson
import com.garbelor.guide.question.zeroTrim
import com.garbelor.guide.question.api.ApiServiceImpl
import com.garbelor.guide.question.api.SimpleObserver
import com.garbelor.guide.question.api.UnexpectedCodeException
import com.garbelor.guide.question.api.resp.ArenaRankInfo
import com.garbelor.guide.question.api.resp.EmptyEntity
import com.garbelor.guide.question.api.resp.QuestionActiveInfo
import com.garbelor.guide.question.api.resp.QuestionArenaResultInfo
import com.garbelor.guide.question.api.resp.SelfKnowledgeInfo
import com.garbelor.guide.question.utils.GlideOptions
import com.garbelor.guide.question.view.RatioImageView

class QuestionActiveThemeActivity : BaseActivity() {

    /**
     * Set only by requestQueryQuestionActivityInfo and null until that request returns a non-null
     * activityInfo. Booking sets isBespeak on this same object, so later reads of qai and the
     * posted bus event see the booked state.
     */
    private var qai: QuestionActiveInfo? = null
    /**
     * Filled from the latest rank request, which passes 3 as a count argument. Only indexes 0 to 2
     * are drawn and clickable, and they map to the views whose ids end in 1, 2 and 3. Praise
     * clicks change entries in place, and top3Refresh replaces them.
     */
    private var rankTop3List = mutableListOf<ArenaRankInfo>()

    /**
     * All click listeners are wired before the load request starts. Start, booking and praise
     * check qai or rankTop3List when tapped, so taps before the data arrives send no request.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        setAnalyticsPageName("答题活动详情")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.question_active_theme_activity)
        // The menu button opens the same share flow that a start rejected with code 419 opens.
        layTitle?.vMenu?.setOnClickListener {
            showShareRewardDialog()
        }

        // Start goes ahead only when the activity is loaded, isRunningActiveTheme passes (it shows
        // its own toast when it fails) and questionNum is positive. The server must then accept
        // the challenge before the question screen opens.
        findViewById<TextView>(R.id.vStart).setOnClickListener {
            qai?.also { info ->
                if (isRunningActiveTheme()) {
                    if (info.questionNum <= 0) {
                        toast2("此活动题目数量配置有误")
                        return@setOnClickListener
                    }
                    ApiServiceImpl.get().challengerActiveThemeFront(this, info.id, object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                        override fun onSuccess(o: EmptyEntity) {
                            // Serializes qai as it is when the callback runs, so local changes
                            // made since loading, such as the booking flag, are included.
                            this@QuestionActiveThemeActivity.startActivity(QuestionActiveActivity::class.java, mapOf("questionActiveInfo" to toJson(qai)))
                        }

                        override fun onError(e: Throwable) {
                            super.onError(e)
                            // UnexpectedCodeException carries a numeric code in its message. If
                            // toInt cannot parse that message, the catch below drops the error and
                            // no toast is shown.
                            if (e is UnexpectedCodeException) {
                                try {
                                    val errCode = e.message?.toInt()
                                    logd("QuestionActiveThemeActivity challengerActiveThemeFront onError $errCode")
                                    // Code 419 opens the share-reward dialog instead of an error
                                    // toast. Every other code goes to the message choice below.
                                    if (errCode == 419) {
                                        showShareRewardDialog()
                                    } else {
                                        // Uses a generic retry message when the observer holds no
                                        // server message. When Candy.hasNetwork() is false, either
                                        // message is replaced by a no-network text.
                                        if (sneakerResultMessage.isNullOrEmpty()) {
                                            sneakerResultMessage = "请求遇到了问题，请稍后再试"
                                        }
                                        toast2(if (Candy.hasNetwork()) sneakerResultMessage!! else "暂无网络环境")
                                    }
                                } catch (ignored: Exception) {
                                }
                            } else {
                                // Errors without a code get the same message choice as the coded
                                // branch.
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

        findViewById<TextView>(R.id.vRankAll).setOnClickListener {
            // Only types 1 and 2 are logged, as daily and themed activities. Any other type, or a
            // null qai, opens the rank list without an event.
            when (qai?.type) {
                1 -> analyticsOnEvent("question_activity_join", arrayOf("activity_type"), arrayOf("每日活动"))
                2 -> analyticsOnEvent("question_activity_join", arrayOf("activity_type"), arrayOf("主题活动"))
            }
            startActivity(QuestionActiveThemeRankListActivity::class.java, mapOf("questionActiveInfo" to toJson(qai)))
        }
        // The reservation tap is logged even before qai is loaded. Booking is requested only when
        // isBespeak is 0; any other value shows the already-booked toast.
        findViewById<TextView>(R.id.vBook).setOnClickListener {
            analyticsOnEvent("question_activity_reserve")
            qai?.also { info ->
                if (info.isBespeak == 0) {
                    requestBookQuestionActiveTheme()
                } else {
                    toast2("你已经预约了该活动")
                }
            }
        }
        // Praise listeners are installed once and read rankTop3List when clicked, so they act on
        // whatever the latest rank request stored.
        initPraiseClickEvent()
        // Starts the loading chain: the rank request needs the activity id and runs from this
        // request's success callback.
        requestQueryQuestionActivityInfo()
    }

    /**
     * Asks the server first, and the share dialog is built only if that call succeeds. A platform
     * tap logs analytics by type, requests share rewards and dismisses the dialog before the
     * platform check below.
     */
    private fun showShareRewardDialog() {
        val info = qai ?: return
        ApiServiceImpl.get().questionShareActivityFront(this, info.id, object : SimpleObserver<EmptyEntity, EmptyEntity>() {
            override fun onSuccess(o: EmptyEntity) {
                QuestionActiveThemeShareDialog.Builder(this@QuestionActiveThemeActivity)
                        .setListener(object : QuestionActiveThemeShareDialog.Callback {
                            override fun onClick(dialog: Dialog, platform: String) {
                                when (info.type) {
                                    1 -> analyticsOnEvent("question_share", arrayOf("share_type"), arrayOf("每日活动"))
                                    2 -> analyticsOnEvent("question_share", arrayOf("share_type"), arrayOf("主题活动"))
                                }
                                requestShareRewards()
                                dialog.dismiss()
                                val shareUrl = Rule.questionActiveThemeShareUrl(info.id)
                                val shareTitle = info.name ?: ""
                                val shareDesc = info.desc ?: ""
                                val shareImage = info.image ?: Rule.APP_LOGO

                                // Only these two platform keys show a toast. Any other key ends
                                // after the reward request and the dismissal.
                                when (platform) {
                                    "wechat" -> {
                                        toast("请下载伴个桔子app操作")
                                    }
                                    "wechat_circle" -> {
                                        toast("请下载伴个桔子app操作")
                                    }
                                }
                            }
                        }).create().show()
            }
        }.showProgress(this, "加载中..").toast2())
    }

    private fun requestQueryQuestionActivityInfo() {
        // The id arrives as a string extra and is parsed with toLong, so it must be a decimal
        // number. Without the extra, no request is made.
        val questionActivityId = intent.getStringExtra("questionActivityId") ?: return
        ApiServiceImpl.get().queryQuestionActivityInfo(this, questionActivityId.toLong(), object : SimpleObserver<QuestionActiveInfo.Wrapper, QuestionActiveInfo>() {
            override fun onSuccess(o: QuestionActiveInfo.Wrapper) {
                qai = o.activityInfo
                // The wrapper may carry no activityInfo. In that case qai stays null and none of
                // the views below are filled.
                val info = qai ?: return
                // The menu and content fade in through postDelayedInLifecycle instead of changing
                // inline.
                postDelayedInLifecycle(Runnable {
                    findViewById<LinearLayout>(R.id.layMenu).anim(R.anim.fade_in, 0)
                    findViewById<LinearLayout>(R.id.layContent).anim(R.anim.fade_in, 0)
                })
                // Loads the top three only after the activity id is known.
                requestActiveRankTop3(info.id)
                layTitle?.title(info.name ?: "")
                try {
                    // Color.parseColor throws IllegalArgumentException for strings it cannot read,
                    // and the catch then leaves the background unchanged. A valid color is
                    // animated from the gray resource to the parsed value.
                    if (!info.bgColor.isNullOrEmpty()) {
                        findViewById<RelativeLayout>(R.id.layRoot).animBackgroundColor(
                                compatGetColor(R.color.background_gray),
                                Color.parseColor(info.bgColor)
                        )
                    }
                } catch (ignored: Exception) {
                }
                // The cover uses imageDesc, while the share flows use image and fall back to
                // Rule.APP_LOGO.
                info.imageDesc.asImageInto(findViewById<RatioImageView>(R.id.vCover))
                findViewById<TextView>(R.id.vRule).text = info.desc
                // Same rule as the booking click: 0 shows the book label, and any other value
                // shows the booked label.
                findViewById<TextView>(R.id.vBook).text = if (info.isBespeak == 0) {
                    "预约"
                } else {
                    "已预约"
                }
                // With three or more prizes, the horizontal layout is used and both stacked rows
                // are hidden. Otherwise, the horizontal layout is hidden and up to two stacked
                // rows are filled. Example: 2 prizes fill rows 1 and 2, 1 prize fills row 1 only,
                // and 0 prizes fill neither. A row is made visible even when its entry has no
                // prize object; its texts and image are then left as they were.
                val prizeList = info.prizeConfig ?: mutableListOf()
                if (prizeList.size >= 3) {
                    // 横向奖品
                    findViewById<HorizontalPrizeLayout>(R.id.layPrize).visibility = View.VISIBLE
                    // prizeConfig and prizeList are the same list here, because prizeList differs
                    // only when prizeConfig is null, and size 3 or more excludes that.
                    findViewById<HorizontalPrizeLayout>(R.id.layPrize).set(info.prizeConfig ?: mutableListOf())
                    findViewById<LinearLayout>(R.id.layPrize1).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.layPrize2).visibility = View.GONE
                } else {
                    findViewById<HorizontalPrizeLayout>(R.id.layPrize).visibility = View.GONE
                    // 上下排列的奖品
                    if (prizeList.isNotEmpty()) {
                        findViewById<LinearLayout>(R.id.layPrize1).visibility = View.VISIBLE
                        prizeList[0].prize?.also { prizeInfo ->
                            findViewById<TextView>(R.id.vPrizeTitle1).text = prizeInfo.name
                            // The stock label is the 库存 prefix followed by num, so num 5 shows
                            // 库存5.
                            findViewById<TextView>(R.id.vPrizeCount1).text = "库存${prizeInfo.num}"
                            prizeInfo.icon.asImageInto(findViewById<RatioImageView>(R.id.vPrizeCover1))
                        }
                    }
                    if (prizeList.size > 1) {
                        findViewById<LinearLayout>(R.id.layPrize2).visibility = View.VISIBLE
                        prizeList[1].prize?.also { prizeInfo ->
                            findViewById<TextView>(R.id.vPrizeTitle2).text = prizeInfo.name
                            findViewById<TextView>(R.id.vPrizeCount2).text = "库存${prizeInfo.num}"
                            prizeInfo.icon.asImageInto(findViewById<RatioImageView>(R.id.vPrizeCover2))
                        }
                    }
                }
            }
        }.toast2())
    }

    private fun requestBookQuestionActiveTheme() {
        // Does nothing when qai is null. On success it marks the same object held in qai as
        // booked, relabels the button, and posts QUESTION_ACTIVE_BOOK_STATE_CHANGED with that
        // object.
        qai?.also { info ->
            ApiServiceImpl.get().questionBookActiveTheme(this, info.id, object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                override fun onSuccess(o: EmptyEntity) {
                    info.isBespeak = 1
                    findViewById<TextView>(R.id.vBook).text = "已预约"
                    postEvent(Bus.QUESTION_ACTIVE_BOOK_STATE_CHANGED, qai)
                }
            }.toast2().disable(findViewById<TextView>(R.id.vBook)))
        }
    }

    /**
     * Requests the rank list for the given activity within a one-day window of epoch seconds and
     * draws the entries at indexes 0 to 2. It is called after loading and again on each rank
     * refresh event.
     */
    fun requestActiveRankTop3(activityId: Long) {
        // Converts epoch milliseconds to whole seconds, the unit the window and the server call
        // use.
        val currSec = System.currentTimeMillis() / 1000
        val startTime = secondsDaySecondsStartTimeStamp(currSec)
        // 86399 is 24 × 60 × 60 − 1, so the inclusive window [startTime, endTime] spans exactly
        // 86400 seconds. For example, startTime 1000 gives endTime 87399.
        val endTime = startTime + 86399
        ApiServiceImpl.get().queryActiveQuestionsRankList(this, 0, 3, activityId, startTime, endTime, object : SimpleObserver<ArenaRankInfo.Wrapper, ArenaRankInfo>() {
            override fun onSuccess(o: ArenaRankInfo.Wrapper) {
                // Replaces rather than appends, so repeated refreshes do not pile up old entries.
                rankTop3List.apply {
                    clear()
                    addAll(o.arenaInfo)
                }
                // For each place, the name, circular avatar, place border and level badge are
                // filled only when userObj is present; the score and praise views are filled
                // either way. The badge indexes lvArenaDisplay2 with the level that lvArena
                // returns for challengerScore.
                if (rankTop3List.isNotEmpty()) {
                    rankTop3List[0].userObj?.also {
                        (findViewById<TextView>(R.id.vRankDisplayName1)).text = it.displayName()
                        it.icon.asImageInto(findViewById<ImageView>(R.id.vRankAvatar1), GlideOptions.Circle)
                        findViewById<ImageView>(R.id.vRankAvatarBorder1).setImageResource(R.mipmap.question_rank_avatar_1)
                        findViewById<ImageView>(R.id.vRankLevel1).setImageResource(SelfKnowledgeInfo.lvArenaDisplay2[SelfKnowledgeInfo.lvArena(it.challengerScore)])
                        findViewById<ImageView>(R.id.vRankLevel1).visibility = View.VISIBLE
                    }
                    // 第1名
                    (findViewById<TextView>(R.id.vRankTip1)).text = "${rankTop3List[0].score.toString().zeroTrim()}分"
                    findViewById<LinearLayout>(R.id.layPraise1).visibility = View.VISIBLE
                    // isPraise 0 shows the empty heart, and any other value shows the filled one.
                    findViewById<ImageView>(R.id.vPraiseImg1).setImageResource(if (rankTop3List[0].isPraise == 0) R.mipmap.question_heart_normal else R.mipmap.question_heart_pressed)
                    (findViewById<TextView>(R.id.vPraiseCount1)).text = "${rankTop3List[0].praiseNum}"
                }

                // Places 2 and 3 repeat the steps for place 1 with their own view ids and border
                // images. Places with no entry are not reset here.
                if (rankTop3List.size > 1) {
                    // 第2名
                    rankTop3List[1].userObj?.also {
                        (findViewById<TextView>(R.id.vRankDisplayName2)).text = it.displayName()
                        it.icon.asImageInto(findViewById<ImageView>(R.id.vRankAvatar2), GlideOptions.Circle)
                        findViewById<ImageView>(R.id.vRankAvatarBorder2).setImageResource(R.mipmap.question_rank_avatar_2)
                        findViewById<ImageView>(R.id.vRankLevel2).setImageResource(SelfKnowledgeInfo.lvArenaDisplay2[SelfKnowledgeInfo.lvArena(it.challengerScore)])
                        findViewById<ImageView>(R.id.vRankLevel2).visibility = View.VISIBLE
                    }
                    (findViewById<TextView>(R.id.vRankTip2)).text = "${rankTop3List[1].score.toString().zeroTrim()}分"
                    findViewById<LinearLayout>(R.id.layPraise2).visibility = View.VISIBLE
                    findViewById<ImageView>(R.id.vPraiseImg2).setImageResource(if (rankTop3List[1].isPraise == 0) R.mipmap.question_heart_normal else R.mipmap.question_heart_pressed)
                    (findViewById<TextView>(R.id.vPraiseCount2)).text = "${rankTop3List[1].praiseNum}"
                }
                if (rankTop3List.size > 2) {
                    // 第3名
                    rankTop3List[2].userObj?.also {
                        (findViewById<TextView>(R.id.vRankDisplayName3)).text = it.displayName()
                        it.icon.asImageInto(findViewById<ImageView>(R.id.vRankAvatar3), GlideOptions.Circle)
                        findViewById<ImageView>(R.id.vRankAvatarBorder3).setImageResource(R.mipmap.question_rank_avatar_3)
                        findViewById<ImageView>(R.id.vRankLevel3).setImageResource(SelfKnowledgeInfo.lvArenaDisplay2[SelfKnowledgeInfo.lvArena(it.challengerScore)])
                        findViewById<ImageView>(R.id.vRankLevel3).visibility = View.VISIBLE

                    }
                    (findViewById<TextView>(R.id.vRankTip3)).text = "${rankTop3List[2].score.toString().zeroTrim()}分"
                    findViewById<LinearLayout>(R.id.layPraise3).visibility = View.VISIBLE
                    findViewById<ImageView>(R.id.vPraiseImg3).setImageResource(if (rankTop3List[2].isPraise == 0) R.mipmap.question_heart_normal else R.mipmap.question_heart_pressed)
                    (findViewById<TextView>(R.id.vPraiseCount3)).text = "${rankTop3List[2].praiseNum}"
                }
            }
        }.toast2())
    }

    override fun handleBusEventImpl(event: BusEvent) {
        // The base handler runs first for every event. Only three acts are handled below.
        super.handleBusEventImpl(event)
        when (event.act) {
            // 榜单刷新
            Bus.QUESTION_ACTIVE_RANK_LIST_REFRESH -> {
                // Reloads the top three for the loaded activity; while qai is null the event is
                // ignored.
                qai?.also { requestActiveRankTop3(it.id) }
            }
            // 刷新前3名点赞状态
            Bus.QUESTION_ACTIVE_ARENA_PRAISE_STATE_CHANGED -> {
                // Expects an ArenaRankInfo payload. top3Refresh applies it only if that user is
                // among the stored entries.
                val ri = event.obj as ArenaRankInfo
                top3Refresh(ri)
            }
            // 显示自己的排名信息
            Bus.QUESTION_ACTIVE_RANK_RESULT_REFRESH -> {
                // Expects a QuestionArenaResultInfo payload. The dialog gets the rank number as
                // text and defaults for missing fields: empty points and time strings, accuracy 0,
                // and question count 1 when qai is not loaded.
                val s = event.obj as QuestionArenaResultInfo
                QuestionActiveThemeShareResultDialog.Builder(this)
                        .setListener(object : QuestionActiveThemeShareResultDialog.Callback {
                            override fun onClick(dialog: Dialog, platform: String) {
                                qai?.let { info ->
                                    ApiServiceImpl.get().questionShareActivityFront(this@QuestionActiveThemeActivity, info.id, object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                                        override fun onSuccess(o: EmptyEntity) {
                                            when (info.type) {
                                                1 -> analyticsOnEvent("question_share", arrayOf("share_type"), arrayOf("每日活动"))
                                                2 -> analyticsOnEvent("question_share", arrayOf("share_type"), arrayOf("主题活动"))
                                            }
                                            dialog.dismiss()
                                            requestShareRewards()
                                            val shareUrl = Rule.questionActiveThemeShareUrl(info.id)
                                            val shareTitle = info.name ?: ""
                                            val shareDesc = info.desc ?: ""
                                            val shareImage = info.image ?: Rule.APP_LOGO
                                            when (platform) {
                                                "wechat" -> {
                                                    toast("请下载伴个桔子app操作")
                                                }
                                                "wechat_circle" -> {
                                                    toast("请下载伴个桔子app操作")
                                                }
                                            }
                                        }
                                    }.showProgress(this@QuestionActiveThemeActivity, "加载中").toast2())
                                }
                            }
                        })
                        .setDefaultValue(s.rankingNum.toString(), s.totalPoint ?: "", s.accuracy ?: 0F, s.time ?: "", qai?.questionNum
                                ?: 1)
                        .create().show()
            }
        }
    }

    /**
     * 是否在答题活动时间内
     */
    private fun isRunningActiveTheme(): Boolean {
        // Returns false when qai is null. If startTime and endTime are both 0, only the daily
        // window is checked. Otherwise the current epoch second must lie within [startTime,
        // endTime] inclusive, and then the daily window is checked as well. Each failing check
        // shows its own toast before returning false.
        qai?.also { info ->
            fun dailyLogic(): Boolean {
                // 每日入口的约束
                if (info.effectiveStartTime != 0L || info.effectiveEndTime != 0L) {
                    // The daily window applies only when effectiveStartTime or effectiveEndTime is
                    // nonzero, and it compares against todayElapsedSeconds(). Example: with 36000
                    // and 72000, a value of 30000 fails with the not-started toast, while 50000
                    // passes.
                    val now = todayElapsedSeconds()
                    if (now < info.effectiveStartTime) {
                        toast2("活动未开始")
                        return false
                    }
                    if (now > info.effectiveEndTime) {
                        toast2("活动已结束")
                        return false
                    }
                }
                return true
            }
            /**
             * 特殊情况: 每日入口的约束
             */
            if (info.startTime == 0L && info.endTime == 0L) {
                return dailyLogic()
            } else {
                // startTime and endTime are compared in seconds, so they must hold epoch seconds.
                val currSec = System.currentTimeMillis() / 1000
                // 要在活动时间内
                if (currSec < info.startTime) {
                    toast2("活动未开始")
                    return false
                }
                if (currSec > info.endTime) {
                    toast2("活动已结束")
                    return false
                }
                return dailyLogic()
            }
        }
        return false
    }

    /**
     * Sends the reward request for the loaded activity and is called from both share dialogs on a
     * platform tap. The success callback is empty, and no toast2 is attached to this observer.
     */
    fun requestShareRewards() {
        qai?.also { info ->
            ApiServiceImpl.get().shareQuestionActiveThemeRewards(this, info.id, object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                override fun onSuccess(o: EmptyEntity) {
                }
            })
        }
    }

    /**
     * Each of the three praise areas toggles its own place. isPraise 0 sends 1 as the last
     * argument, isPraise 1 sends 2, and any other value sends nothing. The entry is changed in
     * place and its heart and count redrawn only when the call succeeds.
     */
    private fun initPraiseClickEvent() {
        findViewById<LinearLayout>(R.id.layPraise1).setOnClickListener {
            // Taps before the rank list loads, or on a place without an entry, do nothing.
            if (rankTop3List.isNotEmpty()) {
                val top1 = rankTop3List[0]
                if (top1.isPraise == 0) {
                    top1.userObj?.also { uo -> qai?.also { info ->
                            // 给第1名点赞
                            ApiServiceImpl.get().praiseQuestionRank(this, uo.userId, uo.userType, info.id, 1, 1, object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                                override fun onSuccess(o: EmptyEntity) {
                                    top1.isPraise = 1
                                    // The count is adjusted locally instead of reloading the list,
                                    // so 7 becomes 8.
                                    top1.praiseNum++
                                    findViewById<ImageView>(R.id.vPraiseImg1).setImageResource(R.mipmap.question_heart_pressed)
                                    findViewById<TextView>(R.id.vPraiseCount1).text = "${top1.praiseNum}"
                                }
                            }.toast2().disable(findViewById<LinearLayout>(R.id.layPraise1)))
                        }
                    }
                } else if (top1.isPraise == 1) {
                    top1.userObj?.also { uo ->
                        qai?.also { info ->
                            // 给第1名取消点赞
                            ApiServiceImpl.get().praiseQuestionRank(this, uo.userId, uo.userType, info.id, 1, 2, object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                                override fun onSuccess(o: EmptyEntity) {
                                    top1.isPraise = 0
                                    // Clamped so the count never goes below zero: 0 would become
                                    // -1 and is reset to 0.
                                    top1.praiseNum--
                                    if (top1.praiseNum < 0) {
                                        top1.praiseNum = 0
                                    }
                                    findViewById<ImageView>(R.id.vPraiseImg1).setImageResource(R.mipmap.question_heart_normal)
                                    findViewById<TextView>(R.id.vPraiseCount1).text = "${top1.praiseNum}"
                                }
                            }.toast2().disable(findViewById<LinearLayout>(R.id.layPraise1)))
                        }
                    }
                }
            }
        }
        // Same toggle as the first place, for index 1 and its views.
        findViewById<LinearLayout>(R.id.layPraise2).setOnClickListener {
            if (rankTop3List.size > 1) {
                val top2 = rankTop3List[1]
                if (top2.isPraise == 0) {
                    top2.userObj?.also { uo ->
                        qai?.also { info ->
                            // 给第2名点赞
                            ApiServiceImpl.get().praiseQuestionRank(this, uo.userId, uo.userType, info.id, 1, 1, object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                                override fun onSuccess(o: EmptyEntity) {
                                    top2.isPraise = 1
                                    top2.praiseNum++
                                    findViewById<ImageView>(R.id.vPraiseImg2).setImageResource(R.mipmap.question_heart_pressed)
                                    findViewById<TextView>(R.id.vPraiseCount2).text = "${top2.praiseNum}"
                                }
                            }.toast2().disable(findViewById<LinearLayout>(R.id.layPraise2)))
                        }
                    }
                } else if (top2.isPraise == 1) {
                    top2.userObj?.also { uo ->
                        qai?.also { info ->
                            // 给第2名取消点赞
                            ApiServiceImpl.get().praiseQuestionRank(this, uo.userId, uo.userType, info.id, 1, 2, object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                                override fun onSuccess(o: EmptyEntity) {
                                    top2.isPraise = 0
                                    top2.praiseNum--
                                    if (top2.praiseNum < 0) {
                                        top2.praiseNum = 0
                                    }
                                    findViewById<ImageView>(R.id.vPraiseImg2).setImageResource(R.mipmap.question_heart_normal)
                                    findViewById<TextView>(R.id.vPraiseCount2).text = "${top2.praiseNum}"
                                }
                            }.toast2().disable(findViewById<LinearLayout>(R.id.layPraise2)))
                        }
                    }
                }
            }
        }
        // Same toggle as the first place, for index 2 and its views.
        findViewById<LinearLayout>(R.id.layPraise3).setOnClickListener {
            if (rankTop3List.size > 2) {
                val top3 = rankTop3List[2]
                if (top3.isPraise == 0) {
                    top3.userObj?.also { uo ->
                        qai?.also { info ->
                            // 给第3名点赞
                            ApiServiceImpl.get().praiseQuestionRank(this, uo.userId, uo.userType, info.id, 1, 1, object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                                override fun onSuccess(o: EmptyEntity) {
                                    top3.isPraise = 1
                                    top3.praiseNum++
                                    findViewById<ImageView>(R.id.vPraiseImg3).setImageResource(R.mipmap.question_heart_pressed)
                                    findViewById<TextView>(R.id.vPraiseCount3).text = "${top3.praiseNum}"
                                }
                            }.toast2().disable(findViewById<LinearLayout>(R.id.layPraise3)))
                        }
                    }
                } else if (top3.isPraise == 1) {
                    top3.userObj?.also { uo ->
                        qai?.also { info ->
                            // 给第3名取消点赞
                            ApiServiceImpl.get().praiseQuestionRank(this, uo.userId, uo.userType, info.id, 1, 2, object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                                override fun onSuccess(o: EmptyEntity) {
                                    top3.isPraise = 0
                                    top3.praiseNum--
                                    if (top3.praiseNum < 0) {
                                        top3.praiseNum = 0
                                    }
                                    findViewById<ImageView>(R.id.vPraiseImg3).setImageResource(R.mipmap.question_heart_normal)
                                    findViewById<TextView>(R.id.vPraiseCount3).text = "${top3.praiseNum}"
                                }
                            }.toast2().disable(findViewById<LinearLayout>(R.id.layPraise3)))
                        }
                    }
                }
            }
        }
    }

    /**
     * Finds stored entries whose userObj userId equals ri's and replaces them with ri, then
     * redraws that place's heart and count; the name, avatar and score are not redrawn. A null
     * userObj on both sides also counts as equal. Replacing by index does not change the list's
     * size, so doing it while iterating is allowed.
     */
    private fun top3Refresh(ri: ArenaRankInfo) {
        rankTop3List.forEachIndexed { i, arenaRankInfo ->
            if (arenaRankInfo.userObj?.userId == ri.userObj?.userId) {
                when (i) {
                    0 -> {
                        rankTop3List[0] = ri
                        findViewById<ImageView>(R.id.vPraiseImg1).setImageResource(if (ri.isPraise == 0) R.mipmap.question_heart_normal else R.mipmap.question_heart_pressed)
                        findViewById<TextView>(R.id.vPraiseCount1).text = "${ri.praiseNum}"
                    }
                    1 -> {
                        rankTop3List[1] = ri
                        findViewById<ImageView>(R.id.vPraiseImg2).setImageResource(if (ri.isPraise == 0) R.mipmap.question_heart_normal else R.mipmap.question_heart_pressed)
                        findViewById<TextView>(R.id.vPraiseCount2).text = "${ri.praiseNum}"
                    }
                    2 -> {
                        rankTop3List[2] = ri
                        findViewById<ImageView>(R.id.vPraiseImg3).setImageResource(if (ri.isPraise == 0) R.mipmap.question_heart_normal else R.mipmap.question_heart_pressed)
                        findViewById<TextView>(R.id.vPraiseCount3).text = "${ri.praiseNum}"
                    }
                }
            }
        }
    }
}
