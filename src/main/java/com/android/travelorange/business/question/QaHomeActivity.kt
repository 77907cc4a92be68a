/*
 * Runs the question-and-answer home screen. onCreate wires click handlers that open the
 * sub-screens, schedules silent uploads of cached answers, and fires requests that fill the
 * header, the unread badge, the prize dialog and the home counters. Fetched self-knowledge info is
 * saved locally and then drawn by refreshSelfInfo, which other steps reach by posting
 * QUESTION_SELF_INFO_REFRESH through the bus. The daily sign-in runs only after that info arrives.
 * The daily-activity countdown ticker starts once the home list returns and stops when the day's
 * activities end or the screen is destroyed.
 */
package com.android.travelorange.business.question

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.annotation.SuppressLint
import android.content.DialogInterface
import android.app.Dialog
import android.os.Bundle
import android.view.View

import com.android.travelorange.App
import com.android.travelorange.BaseActivity
import com.android.travelorange.Bus
import com.android.travelorange.BusEvent
import com.android.travelorange.Linker
import com.android.travelorange.activity
import com.android.travelorange.analyticsOnEvent
import com.android.travelorange.anim
import com.android.travelorange.asImageInto
import com.android.travelorange.asyncInterval
import com.android.travelorange.asyncTask
import com.android.travelorange.compatGetColor
import com.android.travelorange.convertDpToPx
import com.android.travelorange.currUser
import com.android.travelorange.fromJson
import com.android.travelorange.isQALoaded
import com.android.travelorange.logd
import com.android.travelorange.loge
import com.android.travelorange.postEvent
import com.android.travelorange.secondsDayTimeInfo
import com.android.travelorange.spReadString
import com.android.travelorange.spWrite
import com.android.travelorange.startActivity
import com.android.travelorange.todayElapsedSeconds
import com.android.travelorange.todaySecondsTimeStamp
import com.android.travelorange.toJson
import com.android.travelorange.toast2
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.UnexpectedCodeException
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.EmptyEntity
import com.android.travelorange.api.resp.GuideInfo
import com.android.travelorange.api.resp.QAInfo
import com.android.travelorange.api.resp.QuestionActiveInfo
import com.android.travelorange.api.resp.QuestionHomeInfo
import com.android.travelorange.api.resp.QuestionInfo
import com.android.travelorange.api.resp.QuestionMsgAllInfo
import com.android.travelorange.api.resp.QuestionPrizeInfo
import com.android.travelorange.api.resp.SelfKnowledgeInfo
import com.android.travelorange.business.WebActivity
import com.android.travelorange.business.profile.AuditActivity
import com.android.travelorange.business.profile.AuditResultActivity
import com.android.travelorange.utils.GlideOptions
import com.android.travelorange.utils.HzUtil
import com.android.travelorange.utils.PtrHeaderHelper
import com.android.travelorange.utils.TimeUtils
import com.android.travelorange.view.SimpleImageDialog
import com.google.gson.reflect.TypeToken
import com.pelnovik.hezisdk.HzSDK
import com.garbelor.guide.question.R

import `in`.srain.cube.views.ptr.PtrDefaultHandler
import `in`.srain.cube.views.ptr.PtrFrameLayout
import `in`.srain.cube.views.ptr.PtrHandler

import io.reactivex.disposables.Disposable

import kotlinx.android.synthetic.main.qa_home_activity.*

/**
 * 答题首页
 */

class QaHomeActivity : BaseActivity() {

    // analyticsPageName and statusBackgroundColor are assigned before super.onCreate so they are
    // already set when BaseActivity's onCreate runs. The layout must be set before any synthetic
    // view below is touched.
    override fun onCreate(savedInstanceState: Bundle?) {
        analyticsPageName = "答题首页"
        statusBackgroundColor = compatGetColor(R.color.blue_47A2FB)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.qa_home_activity)

        layMessage?.setOnClickListener {
            analyticsOnEvent("question_notice")
            // The two unread flags are passed as the strings "true" or "false", so the message
            // screen receives the state last computed by hasUnreadMessage or the bus handler.
            startActivity(QaMsgActivity::class.java, mapOf("unreadSys" to unreadSys.toString(), "unreadArena" to unreadArena.toString()))
        }

        layTitle?.vMenu?.setOnClickListener { v ->
            startActivity(WebActivity::class.java, mapOf("title" to "等级规则", "url" to Linker.ruleQuestionArenaLv))
        }

        // vExchange uses its tag as a small state machine: "animating" while a slide runs,
        // "display" when fully shown, "hide" after sliding away. A null tag on first click falls
        // into the slide-in branch, the same as "hide".
        vExchange?.run {
            // The view slides 114dp to the right when hidden, so this offset is its hidden
            // position and 0 is its shown position.
            val staticPositionX = convertDpToPx(114f).toFloat()
            // The slide-out is scheduled with a 2_000 delay via asyncTask. The returned Disposable
            // is not kept, so a pending dismiss cannot be cancelled.
            fun delayDismiss(): Disposable {
                return asyncTask(Runnable {
                    // Setting "animating" before the animation starts makes clicks during the
                    // slide do nothing.
                    tag = "animating"
                    val animator = this.animate()
                    animator.translationX(staticPositionX)
                    animator.duration = 400
                    animator.setListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator?) {
                            super.onAnimationEnd(animation)
                            // Only after the slide ends does the tag become "hide", which makes
                            // the next click slide the view back in.
                            vExchange.tag = "hide"
                        }
                    })
                    animator.start()
                }, 2_000)
            }

            // The first dismiss is scheduled at creation, so the button shows briefly and then
            // hides itself.
            delayDismiss()
            setOnClickListener {
                // Only a fully shown button opens the exchange dialog. Clicks on a hidden button
                // just bring it back.
                if (tag == "display") {
                    analyticsOnEvent("question_get_orange_gold")
                    QaExchangeMoneyDialog.Builder(this@QaHomeActivity).create().show()
                } else if (tag == "animating") {

                } else {
                    tag = "animating"
                    val animator = animate()
                    animator.translationX(0f)
                    animator.duration = 400
                    animator.setListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator?) {
                            super.onAnimationEnd(animation)
                            vExchange.tag = "display"
                            // Each slide-in schedules a new delayed dismiss, so the button hides
                            // again after every reveal.
                            delayDismiss()
                        }
                    })
                    animator.start()
                }
            }
        }

        layGuideLearn?.setOnClickListener {
            // Each entry below first checks isQALoaded. If it returns false, the click is ignored
            // and nothing is logged or opened.
            if (isQALoaded(this@QaHomeActivity)) {
                analyticsOnEvent("question_profession_knowledge")
                startActivity(QaActiveGuideLearnActivity::class.java)
            }
        }

        layRank?.setOnClickListener {
            if (isQALoaded(this@QaHomeActivity)) {
                analyticsOnEvent("question_arena_list")
                startActivity(QaArenaWeeklyRankActivity::class.java)
            }
        }

        layActiveTheme?.setOnClickListener {
            if (isQALoaded(this@QaHomeActivity)) {
                analyticsOnEvent("question_activity_theme")
                startActivity(QaActiveThemeListActivity::class.java)
            }
        }

        layActiveDaily?.setOnClickListener {
            if (isQALoaded(this@QaHomeActivity)) {
                analyticsOnEvent("question_activity_everyday")
                startActivity(QaActiveDailyListActivity::class.java)
            }
        }

        layArena?.setOnClickListener {
            if (isQALoaded(this@QaHomeActivity)) {
                analyticsOnEvent("question_arena")
                startActivity(QaArenaListActivity::class.java)
            }
        }

        laySelfInfo?.setOnClickListener {
            if (isQALoaded(this@QaHomeActivity)) {
                // The user status goes to analytics only when a current user exists. The screen
                // opens either way.
                App.get().currentUser?.let {
                    analyticsOnEvent("question_user_info", arrayOf("user_status"), arrayOf(it.status.toString()))
                }
                startActivity(QaArenaSelfActivity::class.java)
            }
        }

        // The pull-to-refresh frame reloads nothing. A started refresh is completed at once, so
        // only the header bounce is visible.
        layRefresh?.run refresh@{
            PtrHeaderHelper.initBlank(this@QaHomeActivity, this@refresh)
            this.setPtrHandler(object : PtrHandler {
                override fun onRefreshBegin(frame: PtrFrameLayout?) {
                    if (this@refresh.isRefreshing) {
                        this@refresh.refreshComplete()
                    }
                }

                override fun checkCanDoRefresh(frame: PtrFrameLayout?, content: View?, header: View?): Boolean {
                    // Pulling is allowed only when layScroll cannot scroll further up, so the
                    // gesture does not fight normal scrolling.
                    return PtrDefaultHandler.checkContentCanBePulledDown(frame, layScroll, header)
                }
            })
        }

        // Upload types 1 to 3 each get their own delayed attempt, each sending the cached answers
        // of its own type.
        for (i in 1..3) {
            // Each call schedules its own delayed task, so the three types upload independently
            // and may finish in any order.
            tryToUploadAnswerSilently(i)
        }

        // The cached info is drawn first, then fresh info is requested. The sign-in step runs only
        // after that request succeeds.
        refreshSelfInfo()
        requestQuerySelfKnowledgeInfo()
        requestQueryQuestionMessageListState()
        requestQuestionPrizeListInfo()
        requestQueryQuestionHomeList()
    }

    private fun tryToUploadAnswerSilently(type: Int) {
        logd(this@QaHomeActivity, "tryToUploadAnswerSilently [$type]")
        // The whole read-and-upload runs after a 5_000 delay passed to asyncTask, not during
        // onCreate.
        asyncTask(Runnable {

            // One key per user holds the answers for all three types. A successful upload of any
            // type removes only the records it sent; an empty string means nothing pending.
            val sp = spReadString(this@QaHomeActivity, "question", "tmpAnswer#${currUser(this@QaHomeActivity).userId}")
            var arr: List<QAInfo> = arrayListOf()
            if (sp.isNotEmpty()) {
                // Only records of the requested type are kept for this upload. Records of other
                // types stay stored for their own calls.
                arr = fromJson<List<QAInfo>>(this@QaHomeActivity, sp, object : TypeToken<List<QAInfo>>() {}.type).filter { it.type == type }
            }

            if (arr.isNotEmpty()) {
                logd(this@QaHomeActivity, "tryToUploadAnswerSilently [type:$type] real upload size [${arr.size}]")
                // Each cached answer becomes one upload item. isTrue is 1 only when answerResult
                // is exactly true, so null or false give 0.
                val reqArr = arr.map {
                    QuestionAnswerForUpload().apply {
                        questionId = it.questionId
                        isTrue = if (it.answerResult == true) 1 else 0
                        if (!it.results.isNullOrEmpty()) {
                            // results holds a JSON list of answer options. The content of the
                            // first option with isAnswer == 1 is sent. If no option matches,
                            // content keeps its default.
                            val ansStuArr = fromJson<List<QuestionInfo.Answer>>(this@QaHomeActivity, it.results!!, object : TypeToken<List<QuestionInfo.Answer>>() {}.type)
                            ansStuArr.firstOrNull { it.isAnswer == 1 }?.run {
                                this@apply.content = this.content ?: ""
                            }
                        }
                    }
                }
                // The type goes with the request, so the server can tell which of the three answer
                // kinds the JSON list belongs to.
                requester().uploadGuideAnswer(type, toJson(this@QaHomeActivity, reqArr)).requestSchedulers()
                        .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                            override fun onSuccess(o: EmptyEntity) {
                                // Answers saved after arr was read stay for the next upload.
                                val now = spReadString(this, "question", "tmpAnswer#${currUser(this).userId}")
                                val rest: List<QAInfo> = if (now.isEmpty()) listOf() else fromJson<List<QAInfo>>(this, now, object : TypeToken<List<QAInfo>>() {}.type)
                                // The first arr.size records of this type are treated as the ones
                                // just sent. For example, with 3 type-1 records sent and 2 type-2
                                // records stored, only the 2 type-2 records remain.
                                val sent = rest.filter { it.type == type }.take(arr.size)
                                // When nothing is left, an empty string is written, which the next
                                // read treats as no pending answers.
                                spWrite(this, "question", "tmpAnswer#${currUser(this).userId}", if (rest.size > sent.size) toJson(this, rest - sent) else "")
                            }
                        })
            } else {
                loge(this@QaHomeActivity, "tryToUploadAnswerSilently nothing need update")
            }
        }, 5_000)
    }

    // Sign-in is tried at most once per calendar day per user. Today's "yyyyMMdd" string is
    // compared with the last stored sign date.
    private fun tryToSignQuestion() {
        App.get().currentUser?.let { user->
            val todaySign = secondsDayTimeInfo(System.currentTimeMillis() / 1000, "yyyyMMdd")
            if (todaySign == spReadString(user, "account", "daily_sign_question_${user.userId}")) {
                // This return leaves tryToSignQuestion itself, because let is inline, so no
                // request is sent on a day already signed.
                return
            }
            asyncTask(Runnable {
                // The sign request is sent after a 2_000 delay, after the self-info refresh posted
                // by the caller.
                attach(user.requester().signQuestion().requestSchedulers(), this@QaHomeActivity)
                        .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                            @SuppressLint("InflateParams")
                            override fun onSuccess(o: EmptyEntity) {
                                // The date is stored before the dialog shows, so later calls on
                                // the same day skip the request.
                                spWrite(this, "account", "daily_sign_question_${user.userId}", todaySign)
                                val observer = this
                                SimpleImageDialog.Builder(this@QaHomeActivity).setImage(R.mipmap.question_sign)
                                        .setOnClickListener { dialog, which -> dialog.dismiss() }
                                        .create().run {
                                            setOnDismissListener(object : DialogInterface.OnDismissListener {
                                                override fun onDismiss(dialog: DialogInterface) {
                                                    // Closing the sign dialog posts
                                                    // QUESTION_SELF_INFO_REFRESH, and handleBusEventImpl
                                                    // then redraws the header with the bonus added
                                                    // below.
                                                    this@QaHomeActivity.asyncTask(Runnable {
                                                        observer.postEvent(Bus.QUESTION_SELF_INFO_REFRESH)
                                                    })
                                                }
                                            })
                                            show()
                                        }
                                try {
                                    // The local copy gets 20 added without a new fetch. For
                                    // example, a balance of 100 is saved as 120, and that value
                                    // appears when the dialog is dismissed.
                                    SelfKnowledgeInfo.load()?.apply {
                                        orangeMoney += 20
                                        saveOrUpdate()
                                        logd(this, "tryToSignQuestion 签到增加20橘瓣")
                                    }
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }

                            override fun onError(e: Throwable) {
                                super.onError(e)
                                // An UnexpectedCodeException also stores today's date, so a
                                // rejected sign-in is not retried until the next day. Other errors
                                // leave it unset.
                                if (e is UnexpectedCodeException) {
                                    spWrite(this, "account", "daily_sign_question_${user.userId}", todaySign)
                                }
                            }
                        })
            }, 2_000)

        }
    }

    private fun requestQueryQuestionMessageListState() {
        attach(requester().queryQuestionMessageListState().requestSchedulers(), this@QaHomeActivity)
                .subscribe(object : SimpleObserver<QuestionMsgAllInfo, QuestionMsgAllInfo>() {
                    override fun onSuccess(o: QuestionMsgAllInfo) {
                        // The badge shows if either unread flag is set. hasUnreadMessage also
                        // updates both flags as a side effect.
                        vUnread.visibility = if (hasUnreadMessage(o)) View.VISIBLE else View.GONE
                    }
                })
    }

    private fun requestQuestionPrizeListInfo() {
        // Offset 0 with Int.MAX_VALUE as the size asks for the whole prize list in one page.
        attach(requester().queryQuestionPrizeList(0, Int.MAX_VALUE).requestSchedulers(), this@QaHomeActivity)
                .subscribe(object : SimpleObserver<List<QuestionPrizeInfo>, List<QuestionPrizeInfo>>() {
                    override fun onSuccess(o: List<QuestionPrizeInfo>) {
                        // An empty list returns early, so neither the chance calls nor the prize
                        // dialog happen.
                        if (o.isEmpty()) {
                            return
                        }
                        o.forEach {
                            val chanceKey = it.prize?.trigger
                            // Prizes without a trigger key cannot create SDK chances and are
                            // skipped. Their entries still appear in the dialog below.
                            if (chanceKey.isNullOrEmpty()) {
                                //不能生成机会
                            } else {
                                (0..(it.useStatusNum - 1)).forEach { no ->
                                    attach(requester().questionPrizeChanceDown(it.prizeId).requestSchedulers(), this@QaHomeActivity)
                                            .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                                                override fun onSuccess(o: EmptyEntity) {
                                                    logd(this, "hz sdk add chance ")
                                                    val host = activity(this@QaHomeActivity)
                                                    // Each confirmed chance fires the trigger key into
                                                    // HzSDK, with this activity as host. If HzUtil
                                                    // returns null, nothing is triggered.
                                                    HzUtil.generateTriggerEvent(chanceKey!!)?.let { bean ->
                                                        HzSDK.getInstance().trigger(host, bean)
                                                    }
                                                }
                                            })
                                }
                            }
                        }

                        this@QaHomeActivity.asyncTask(Runnable {
                            // The dialog lists all prizes, including those skipped above, and is
                            // shown after a 2_000 delay.
                            QaPrizeDialog.Builder(this@QaHomeActivity).setData(o)
                                    .setListener(object : QaPrizeDialog.OnPrizeClickListener {
                                        override fun onPrizeClick(dialog: Dialog, prize: QuestionPrizeInfo, pos: Int) {
                                            dialog.dismiss()
                                            App.get().currentUser?.let {
                                                val status = it.status
                                                // The prize click depends on the user's status.
                                                // Normal or failed users are sent to verification,
                                                // users under review get a notice, and verified
                                                // users open the prize through its token.
                                                if (status == GuideInfo.STATUS_NORMAL || status == GuideInfo.STATUS_FAILURE) {
                                                    //需要答题-认证
                                                    QaPrizeAuditDialog.Builder(this@QaHomeActivity)
                                                            .setListener(object : QaPrizeAuditDialog.Callback {
                                                                override fun onClick(d: Dialog) {
                                                                    d.dismiss()
                                                                    // isUnAuditState picks between starting verification
                                                                    // and viewing the earlier audit result.
                                                                    val clazz = if (it.isUnAuditState()) {
                                                                        AuditActivity::class.java
                                                                    } else {
                                                                        AuditResultActivity::class.java
                                                                    }
                                                                    startActivity(clazz)

                                                                }
                                                            }).create().show()
                                                } else if (status == GuideInfo.STATUS_AUDIT_ING) {
                                                    //认证中
                                                    toast2("你的认证资料已提交，正在等待审核..")
                                                } else if (status == GuideInfo.STATUS_AUDITED) {
                                                    //审核-触发
                                                    prize.prize?.token?.let { token ->
                                                        logd(this, "hz sdk open activity ")
                                                        // Unlike the chance trigger, this uses the prize
                                                        // token, not the trigger key, to open the SDK
                                                        // activity.
                                                        val host = activity(this@QaHomeActivity)
                                                        HzUtil.generateTriggerEvent(token)?.let { bean ->
                                                            HzSDK.getInstance().trigger(host, bean)
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }).create().show()
                        }, 2_000)
                    }
                })
    }

    override fun onResume() {
        super.onResume()
        // Resume and pause are relayed on the bus so listeners elsewhere can follow the visibility
        // of this screen.
        postEvent(Bus.QUESTION_ACTIVE_FRAGMENT_RESUME)
    }

    override fun onPause() {
        super.onPause()
        postEvent(Bus.QUESTION_ACTIVE_FRAGMENT_PAUSE)
    }

    // Both flags are shared by the message request, the bus handler and the message button. They
    // start false until the first response.
    var unreadArena = false
    var unreadSys = false

    // Only the newest entry of each list decides its flag. A null or empty list leaves the earlier
    // value unchanged.
    private fun hasUnreadMessage(it: QuestionMsgAllInfo): Boolean {
        it.arenaMessageList?.firstOrNull()?.run {
            unreadArena = this.isRead == 0
        }

        it.arenaSystemMessageList?.firstOrNull()?.run {
            unreadSys = this.isRead == 0
        }
        return unreadSys || unreadArena
    }

    override fun handleBusEventImpl(event: BusEvent) {
        super.handleBusEventImpl(event)
        when (event.act) {
            // A "read" event carries a String naming the channel. Clearing one flag hides the
            // badge only if the other is also clear.
            Bus.QUESTION_READ_PUSH_MESSAGE -> {
                val type = event.obj as String
                if (type == "arena") {
                    unreadArena = false
                    vUnread.visibility = if (unreadArena || unreadSys) View.VISIBLE else View.GONE
                } else if (type == "sys") {
                    unreadSys = false
                    vUnread.visibility = if (unreadArena || unreadSys) View.VISIBLE else View.GONE
                }
            }
            // A new-message event carries an Int: 1 marks the arena channel and 0 the system
            // channel as unread. Other values are ignored.
            Bus.QUESTION_MESSAGE_REQUEST -> {
                val type = event.obj
                if (type == 1) {
                    unreadArena = true
                    vUnread.visibility = if (unreadArena || unreadSys) View.VISIBLE else View.GONE
                } else if (type == 0) {
                    unreadSys = true
                    vUnread.visibility = if (unreadArena || unreadSys) View.VISIBLE else View.GONE
                }
            }

            // This is the common redraw path for locally changed info, for example after sign-in.
            Bus.QUESTION_SELF_INFO_REFRESH -> {
                refreshSelfInfo()
            }
            Bus.QUESTION_SELF_INFO_REMOTE_REQUEST -> {
                requestQuerySelfKnowledgeInfo()
            }
        }
    }

    private fun requestQuerySelfKnowledgeInfo() {
        // A logged-in user is required here. The !! operator throws if currentUser is null.
        val currentUser = App.get().currentUser!!
        val uid = currentUser.userId

        attach(requester().querySelfKnowledgeInfo(uid).requestSchedulers(), this@QaHomeActivity)
                .subscribe(object : SimpleObserver<SelfKnowledgeInfo, SelfKnowledgeInfo>() {
                    override fun onSuccess(o: SelfKnowledgeInfo) {
                        // The fetched info is saved first, because refreshSelfInfo reads only the
                        // stored copy.
                        o.saveOrUpdate()
                        postEvent(Bus.QUESTION_SELF_INFO_REFRESH)
                        // Sign-in is chained here so that its local +20 lands on the freshly saved
                        // record.
                        tryToSignQuestion()
                    }
                })
    }

    private fun refreshSelfInfo() {
        // With nothing stored yet, the header is left as it is.
        val info = SelfKnowledgeInfo.load() ?: return

        val total = info.orangeMoney
        // Negative values are clamped only in the in-memory copy used for drawing. Nothing is
        // saved.
        if (total < 0) info.orangeMoney = 0
        if (info.challengerScore < 0) info.challengerScore = 0

        vMoney?.apply {
            visibility = View.VISIBLE
            setDuration(500)
            notifyNum(info.orangeMoney.toString())
        }
        vDisplayName?.text = info.displayName()
        val icon = info.icon
        val options = GlideOptions.Circle
        icon.asImageInto(vAvatar, options, R.drawable.b_gray_e3e3e3_oval)

        info.run {
            val currentExp = this.challengerScore
            // The level bar spans from the start of the current level to the threshold of the next
            // one, both derived from challengerScore.
            val currLvStartExp = SelfKnowledgeInfo.lvArenaStartExp(this.challengerScore)
            val currLvNextExp = SelfKnowledgeInfo.lvArenaNextExp(this.challengerScore)

            vLevel.setImageResource(SelfKnowledgeInfo.lvArenaDisplay2[SelfKnowledgeInfo.lvArena(this.challengerScore)])

            // A next-level value of 0 marks the top level, and the bar is drawn full.
            if (currLvNextExp == 0) {
                //已到达满级
                vProgress?.setMax(1f)
                vProgress?.setProgress(1f)
                vProgress?.setSecondaryProgress(1f)


            } else {
                // Worked example: a level start of 100, next level at 300 and a score of 150 give
                // a max of 200 and a progress of 50, so the bar is one quarter full.
                val totalExp = currLvNextExp - currLvStartExp
                val currentLvExp = currentExp - currLvStartExp

                vProgress?.setMax(totalExp.toFloat())
                vProgress?.setSecondaryProgress(totalExp.toFloat())
                vProgress?.setProgress(currentLvExp.toFloat())
            }
        }
    }

    private fun requestQueryQuestionHomeList() {
        attach(requester().queryQuestionHomeList().requestSchedulers(), this@QaHomeActivity)
                .subscribe(object : SimpleObserver<QuestionHomeInfo, QuestionHomeInfo>() {
                    override fun onSuccess(o: QuestionHomeInfo) {
                        o.trainList?.answerConfig?.run {
                            vGuideLearn.text = this.title
                            // The guide-learn title is also written to preferences, with an empty
                            // string when it is null.
                            spWrite(this, "question", "guideLearnTitle", this.title ?: "")
                        }
                        o.arenaArr?.arenaNum?.run {
                            val arenaCount = this
                            vArenaCount.setDuration(500)
                            vArenaCount.notifyNum(arenaCount.toString())
                        }
                        val activeCount = (o.themeActivityList?.activityNum ?: 0)
                        // The tip and pulse animations run only when at least one themed activity
                        // exists. Otherwise the views keep their layout defaults.
                        if (activeCount > 0) {
                            vActiveCountTip.text = "${activeCount}个活动可以参加"
                            vActiveCountTip.anim(R.anim.fade_in, 0)
                            layArenaCount.anim(R.anim.pulse)
                        }
                        // The list is kept in a field because the ticker reads it on every tick.
                        dailyActiveList = o.oneActivityList

                        if (dailyActiveList != null) {
                            // A null list starts no ticker, and vDailyCountdown keeps its layout
                            // text.
                            startDisplayTask()
                        }

                    }
                }.ui(ReqUi().toast()))

    }

    var dailyActiveList: List<QuestionActiveInfo>? = null

    var countdownTask: Disposable? = null
    // Any running ticker is disposed first, so repeated home responses never leave two tickers
    // updating the same text.
    private fun startDisplayTask() {
        if (countdownTask?.isDisposed == false) {
            countdownTask?.dispose()
        }
        logd(this@QaHomeActivity, "QaHomeActivity startDisplayTask")
        // nextDisplay runs on every tick of this interval, recomputing the text from the current
        // time of day.
        countdownTask = asyncInterval(1, 1, Runnable {
            nextDisplay()
        })
    }

    private fun releaseDisplayTask() {
        logd(this@QaHomeActivity, "QaHomeActivity releaseDisplayTask")
        if (countdownTask?.isDisposed == false) {
            countdownTask?.dispose()
        }
    }

    // Computes the daily-activity text. An activity counts as live when its time-of-day window
    // holds the current elapsed seconds and its date window holds today's start stamp. A window
    // whose start and end are both 0 always passes.
    private fun nextDisplay() {

        var activeCount: Int = 0
        var nextTimeSecond: Long = -1

        val (todaySPAtStartOfDay, seconds) = Pair(todaySecondsTimeStamp(), todayElapsedSeconds())

        // The first live activity found sets nextTimeSecond to 0, which selects the "n activities"
        // text.
        val info = dailyActiveList?.find { it -> ((it.effectiveStartTime == 0L && it.effectiveEndTime == 0L) || (it.effectiveStartTime <= seconds && it.effectiveEndTime > seconds)) && ((it.startTime == 0L && it.endTime == 0L) || (it.startTime <= todaySPAtStartOfDay && it.endTime > todaySPAtStartOfDay)) }
        if (info != null) {
            nextTimeSecond = 0
        } else {
            // With none live, the first activity in list order that starts later today sets the
            // countdown. For example, a start of 36000 at 30000 seconds gives 6000.
            val next = dailyActiveList?.find { it.effectiveStartTime > seconds }
            if (next != null) {

                nextTimeSecond = next.effectiveStartTime - seconds
            }
        }

        // Live activities are counted again with the same condition, so the count shown matches
        // what the find above accepts.
        dailyActiveList?.forEach {
            if (((it.effectiveStartTime == 0L && it.effectiveEndTime == 0L) || (it.effectiveStartTime <= seconds && it.effectiveEndTime > seconds)) && ((it.startTime == 0L && it.endTime == 0L) || (it.startTime <= todaySPAtStartOfDay && it.endTime > todaySPAtStartOfDay))) {
                activeCount += 1
            }
        }

        vDailyCountdown.anim(R.anim.fade_in, 0)
        if (nextTimeSecond == 0L) {
            vDailyCountdown.text = "${activeCount}个活动等你参加"
        } else if (nextTimeSecond == -1L) {
            // When nothing is live and nothing starts later today, the ticker stops, and the
            // closing text remains until a new home list restarts it.
            vDailyCountdown.text = "今日活动已结束"
            releaseDisplayTask()
        } else if (nextTimeSecond > 0L) {
            vDailyCountdown.text = "倒计时 ${TimeUtils.countdownDisplay(nextTimeSecond)}"
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The interval is disposed here so it does not keep ticking after the screen is gone.
        releaseDisplayTask()
    }

}
