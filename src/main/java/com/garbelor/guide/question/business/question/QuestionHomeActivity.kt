/*
 * Drives the quiz home screen. On create it wires navigation taps, a sliding exchange button and
 * pull-to-refresh, queues delayed uploads of locally stored unsent answers, shows the cached
 * profile, then fires four server requests. The responses update the unread badge, show prize
 * dialogs, and start a once-per-second ticker that rewrites the daily-activity line from
 * dailyActiveList. A successful profile load saves the data, posts a refresh event that
 * refreshSelfInfo handles, then tries the daily sign-in, which a per-user date string in shared
 * preferences gates. Bus events from other screens toggle the unread flags.
 */
package com.garbelor.guide.question.business.question

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.annotation.SuppressLint
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar
import com.google.gson.reflect.TypeToken
import com.pelnovik.hezisdk.HzSDK
import com.garbelor.guide.question.App
import com.garbelor.guide.question.BaseActivity
import com.garbelor.guide.question.Bus
import com.garbelor.guide.question.BusEvent
import com.garbelor.guide.question.R
import com.garbelor.guide.question.Rule
import com.garbelor.guide.question.activity
import com.garbelor.guide.question.analyticsOnEvent
import com.garbelor.guide.question.anim
import com.garbelor.guide.question.asImageInto
import com.garbelor.guide.question.compatGetColor
import com.garbelor.guide.question.convertDpToPx
import com.garbelor.guide.question.dbUser
import com.garbelor.guide.question.fromJson
import com.garbelor.guide.question.logd
import com.garbelor.guide.question.postDelayedInLifecycle
import com.garbelor.guide.question.postEvent
import com.garbelor.guide.question.secondsDayTimeInfo
import com.garbelor.guide.question.spReadString
import com.garbelor.guide.question.spWrite
import com.garbelor.guide.question.startActivity
import com.garbelor.guide.question.todayElapsedSeconds
import com.garbelor.guide.question.todaySecondsTimeStamp
import com.garbelor.guide.question.toast
import com.garbelor.guide.question.toast2
import com.garbelor.guide.question.toJson
import com.garbelor.guide.question.api.ApiServiceImpl
import com.garbelor.guide.question.api.SimpleObserver
import com.garbelor.guide.question.api.UnexpectedCodeException
import com.garbelor.guide.question.api.resp.EmptyEntity
import com.garbelor.guide.question.api.resp.QuestionActiveInfo
import com.garbelor.guide.question.api.resp.QuestionHomeInfo
import com.garbelor.guide.question.api.resp.QuestionInfo
import com.garbelor.guide.question.api.resp.QuestionMsgAllInfo
import com.garbelor.guide.question.api.resp.QuestionPrizeInfo
import com.garbelor.guide.question.api.resp.SelfKnowledgeInfo
import com.garbelor.guide.question.business.WebActivity
import com.garbelor.guide.question.db.PersonInfo
import com.garbelor.guide.question.db.QuestionAnswerInfoDao
import com.garbelor.guide.question.utils.GlideOptions
import com.garbelor.guide.question.utils.HzUtil
import com.garbelor.guide.question.utils.PtrHeaderHelper
import com.garbelor.guide.question.utils.TimeUtils
import com.garbelor.guide.question.view.NumberAnimTextView
import com.garbelor.guide.question.view.SimpleImageDialog

import `in`.srain.cube.views.ptr.PtrDefaultHandler
import `in`.srain.cube.views.ptr.PtrFrameLayout
import `in`.srain.cube.views.ptr.PtrHandler

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import java.util.concurrent.TimeUnit

class QuestionHomeActivity : BaseActivity() {
	
	/**
	 * Combined by OR into the vUnread badge visibility. Set from the first message of its list in
	 * hasUnreadMessage and by bus events, and passed as strings to the message screen.
	 */
	var unreadArena = false
	var unreadSys = false
	/**
	 * Handle to the one-second interval subscription: replaced in startDisplayTask and disposed in
	 * releaseDisplayTask and onDestroy.
	 */
	var countdownTask: Disposable? = null
	/**
	 * Last daily-activity list from the server. nextDisplay scans it in list order each tick, so
	 * the first matching entry decides the countdown.
	 */
	var dailyActiveList: List<QuestionActiveInfo>? = null
	
	override fun onCreate(savedInstanceState: Bundle?) {
		analyticsPageName = "答题首页"
		statusBackgroundColor = compatGetColor(R.color.colorPrimaryBlue)
		super.onCreate(savedInstanceState)
		setContentView(R.layout.question_home_activity)
		
		findViewById<View?>(R.id.layMessage)?.setOnClickListener {
			analyticsOnEvent("question_notice")
			// The flags are captured as "true"/"false" strings at tap time, not read live by the
			// next screen.
			startActivity(QuestionMsgActivity::class.java, mapOf(
				"unreadSys" to unreadSys.toString(),
				"unreadArena" to unreadArena.toString()
			))
		}
		
		layTitle?.vMenu?.setOnClickListener {
			startActivity(WebActivity::class.java, mapOf(
				"title" to "等级规则",
				"url" to Rule.QUESTION_ARENA_LV_RULE
			))
		}
		
		/****************** 兑换 S ******************/
		
		findViewById<ImageView>(R.id.vExchange)?.apply {
			// Horizontal offset of the hidden state: the button slides 114dp right to hide and
			// back to 0 to show.
			val staticPositionX = convertDpToPx(114f)
			// Hides the button 2 s after being called, over 400 ms. The view tag is the state:
			// "animating" while moving, then "hide" when the hide finishes.
			fun delayedHide() {
				postDelayedInLifecycle(Runnable {
					tag = "animating"
					animate()
					.translationX(staticPositionX)
						.setDuration(400L)
						.setListener(object : AnimatorListenerAdapter() {
							override fun onAnimationEnd(animation: Animator?) {
								super.onAnimationEnd(animation)
								this@QuestionHomeActivity.findViewById<ImageView>(R.id.vExchange).tag = "hide"
							}
						})
						.start()
					
				}, 2000L)
			}
			delayedHide()
			// "display" opens the exchange dialog, "animating" ignores the tap, and any other tag
			// slides the button in. For the first 2 s the tag is still null, so a tap runs the
			// show animation rather than opening the dialog.
			setOnClickListener {
				if (tag == "display") {
					analyticsOnEvent("question_get_orange_gold")
					QuestionExchangeMoneyDialog.Builder(this@QuestionHomeActivity).create().show()
				} else if (tag != "animating") {
					tag = "animating"
					animate()
						.translationX(0f)
						.setDuration(400L)
						.setListener(object : AnimatorListenerAdapter() {
							override fun onAnimationEnd(animation: Animator?) {
								super.onAnimationEnd(animation)
								this@QuestionHomeActivity.findViewById<ImageView>(R.id.vExchange).tag = "display"
								// Restarts the hide timer, so a shown button retracts again 2 s
								// later unless it is tapped first.
								delayedHide()
							}
						})
						.start()
					
				}
			}
		}
		
		/****************** 兑换 E ******************/
		
		findViewById<View?>(R.id.layGuideLearn)?.setOnClickListener {
			analyticsOnEvent("question_profession_knowledge")
			startActivity(QuestionActiveGuideLearnActivity::class.java)
		}
		
		findViewById<View?>(R.id.layRank)?.setOnClickListener {
			analyticsOnEvent("question_arena_list")
			startActivity(QuestionArenaWeeklyRankActivity::class.java)
		}
		
		findViewById<View?>(R.id.layActiveTheme)?.setOnClickListener {
			analyticsOnEvent("question_activity_theme")
			startActivity(QuestionActiveThemeListActivity::class.java)
		}
		
		findViewById<View?>(R.id.layActiveDaily)?.setOnClickListener {
			analyticsOnEvent("question_activity_everyday")
			startActivity(QuestionActiveDailyListActivity::class.java)
		}
		
		findViewById<View?>(R.id.layArena)?.setOnClickListener {
			analyticsOnEvent("question_arena")
			startActivity(QuestionArenaListActivity::class.java)
		}
		
		/**
		 * 个人信息
		 */
		findViewById<RelativeLayout?>(R.id.laySelfInfo)?.setOnClickListener {
			// The status event is sent only when a user is logged in; navigation happens either
			// way.
			App.get().currentUser?.apply {
				analyticsOnEvent("question_user_info", arrayOf("user_status"), arrayOf(status.toString()))
			}
			startActivity(QuestionArenaSelfActivity::class.java)
		}
		
		/**
		 * 手势刷新
		 */
		findViewById<PtrFrameLayout>(R.id.layRefresh)?.apply {
			PtrHeaderHelper.initDefault(this@QuestionHomeActivity, this)
			setPtrHandler(object: PtrHandler{
				override fun onRefreshBegin(frame: PtrFrameLayout?) {
					// A pull re-runs all four requests, not only the profile one.
					request()
				}
				override fun checkCanDoRefresh(frame: PtrFrameLayout?, content: View?, header: View?): Boolean {
					// A pull is allowed only when layScroll cannot scroll further up, so the
					// gesture does not fight the scroll view.
					return PtrDefaultHandler.checkContentCanBePulledDown(frame, this@QuestionHomeActivity.findViewById<ScrollView>(R.id.layScroll), header)
				}
			})
		}
		
		(1 until 4).forEach { tryToUploadAnswerSilently(it) }
		refreshSelfInfo()
		request()
		
	}
	
	/**
	 * The calls are independent. Only the profile request is tied to layRefresh through pull(),
	 * and only it chains on to the sign-in.
	 */
	private fun request() {
		requestQuerySelfKnowledgeInfo()
		requestQueryQuestionMessageListState()
		requestQuestionPrizeListInfo()
		requestQueryQuestionHomeList()
	}
	
	private fun tryToUploadAnswerSilently(type: Int) {
		logd("tryToUploadAnswerSilently [$type]")
		// The type is logged before this check, so a logged-out session still writes the log line
		// but uploads nothing.
		if (App.get().currentUser == null) return
		// Runs 4.5 s later. A null user database aborts the upload without any message.
		postDelayedInLifecycle(Runnable {
			val daoSession = dbUser() ?: return@Runnable
			// Selects this type's rows not yet marked as uploaded (IsUpdate false).
			val uploadList = daoSession.questionAnswerInfoDao.queryBuilder()
				.where(QuestionAnswerInfoDao.Properties.IsUpdate.eq(false),
					QuestionAnswerInfoDao.Properties.Type.eq(type)).list()
			if (uploadList.isNotEmpty()) {
				logd("tryToUploadAnswerSilently [type:$type] real upload size [${uploadList.size}]")
				val requestList = arrayListOf<QuestionAnswerForUpload>()
				uploadList.forEach {
					
					val answerForCommit = QuestionAnswerForUpload()
					answerForCommit.questionId = it.questionId
					// A null answerResult counts as wrong and is sent as 0.
					answerForCommit.isTrue = if (it.answerResult != null && it.answerResult) 1 else 0
					if (!it.results.isNullOrEmpty()) {
						// results holds a JSON list of options. The content of the first option
						// with isAnswer() == 1 is sent; if none matches, content keeps its
						// default.
						val results = fromJson<MutableList<QuestionInfo.Answer>>(it.results, object : TypeToken<List<QuestionInfo.Answer>>() {}.type)
						results.firstOrNull { ret -> ret.isAnswer() == 1 }?.apply {
							answerForCommit.content = content ?: ""
						}
					}
					requestList.add(answerForCommit)
				}
				ApiServiceImpl.get().uploadGuideAnswer(type, requestList.toJson(), object : SimpleObserver<EmptyEntity, EmptyEntity>() {
					
					override fun onSuccess(o: EmptyEntity) {
						// Rows are deleted after a successful upload. On failure they stay, so the
						// next launch retries them.
						daoSession.questionAnswerInfoDao.deleteInTx(uploadList)
					}
					
				})
			}
		}, 4500L)
		
	}
	
	/**
	 * 签到
	 */
	private fun tryToSignQuestion() {
		val user = App.get().currentUser ?: return
		// Today's date as yyyyMMdd. If it equals the stored value for this user, the sign-in
		// already happened today.
		val todaySign = secondsDayTimeInfo(System.currentTimeMillis() / 1_000, "yyyyMMdd")
		if (todaySign == spReadString("account", "daily_sign_question_${user.userId}")) return
		postDelayedInLifecycle(Runnable {
			ApiServiceImpl.get().signQuestion(this@QuestionHomeActivity, object : SimpleObserver<EmptyEntity, EmptyEntity>() {
				
				@SuppressLint("InflateParams")
				override fun onSuccess(o: EmptyEntity) {
					// The date is stored only after success, so other failures retry on the next
					// profile load.
					spWrite("account", "daily_sign_question_${user.userId}", todaySign)
					SimpleImageDialog.Builder(this@QuestionHomeActivity).setImage(R.mipmap.question_sign)
						.setOnClickListener { d, _ -> d.dismiss() }
						.create().apply {
							// After the dialog closes, a refresh event redraws the profile with
							// the locally added coins.
							setOnDismissListener { this@QuestionHomeActivity.postDelayedInLifecycle(Runnable { postEvent(Bus.QUESTION_SELF_INFO_REFRESH) }) }
						}.show()
					try {
						// Adds the 20-coin reward to the cached profile instead of re-fetching.
						// Exceptions are only printed, so the dialog still shows.
						SelfKnowledgeInfo.load()?.apply {
							orangeMoney += 20
							saveOrUpdate()
							logd("tryToSignQuestion 签到增加20桔瓣")
						}
					} catch (e: Exception) {
						e.printStackTrace()
					}
				}
				
				override fun onError(e: Throwable) {
					super.onError(e)
					// An UnexpectedCodeException also marks today as done, so the request is not
					// repeated that day. Other errors leave the date unset.
					if (e is UnexpectedCodeException) {
						spWrite("account", "daily_sign_question_${user.userId}", todaySign)
					}
				}
				
			} )
			
		}, 2000L)
	}
	
	private fun requestQueryQuestionMessageListState() {
		ApiServiceImpl.get().queryQuestionMessageListState(this,
			object : SimpleObserver<QuestionMsgAllInfo, QuestionMsgAllInfo>() {
				
				override fun onSuccess(o: QuestionMsgAllInfo) {
					// hasUnreadMessage also updates both flags as a side effect.
					findViewById<View>(R.id.vUnread).visibility = if (hasUnreadMessage(o)) View.VISIBLE else View.GONE
				}
			}
		)
	}
	
	private fun requestQuestionPrizeListInfo() {
		ApiServiceImpl.get().queryQuestionPrizeList(this, object : SimpleObserver<List<QuestionPrizeInfo>, List<QuestionPrizeInfo>>(){
			
			override fun onSuccess(o: List<QuestionPrizeInfo>) {
				if (o.isNotEmpty()) {
					o.forEach {
						// Only prizes with a non-empty trigger get chance requests.
						it.prize?.trigger?.apply {
							if (isNotEmpty()) {
								val trigger = this
								// 本地增加hz sdk抽奖次数
								(0 until it.useStatusNum).forEach { _ ->
									ApiServiceImpl.get().questionPrizeChanceDown(this@QuestionHomeActivity, it.prizeId, object : SimpleObserver<EmptyEntity, EmptyEntity>() {
										
										override fun onSuccess(o: EmptyEntity) {
											logd("hz sdk add chance ")
											activity(this@QuestionHomeActivity)?.let { act ->
												HzUtil.generateTriggerEvent(trigger)?.let { bean ->
													HzSDK.getInstance().trigger(act, bean)
												}
											}
										}
									})
								}
							}
						}
					}
					// 奖品弹窗
					postDelayedInLifecycle(Runnable {
						QuestionPrizeDialog.Builder(this@QuestionHomeActivity).setData(o).setListener(object : QuestionPrizeDialog.OnPrizeClickListener {
							
							override fun onPrizeClick(dialog: Dialog, prize: QuestionPrizeInfo, pos: Int) {
								dialog.dismiss()
								val user = App.get().currentUser ?: return
								// Picks by verification status: normal or failed shows the audit
								// dialog, pending shows a toast, and audited opens the prize
								// token. Any other status, or a null token, does nothing.
								if (PersonInfo.STATUS_NORMAL == user.status || PersonInfo.STATUS_FAILURE == user.status) {// 未认证或审核失败
									QuestionPrizeAuditDialog.Builder(this@QuestionHomeActivity)
										.setListener(object : QuestionPrizeAuditDialog.Callback {
											override fun onClick(d: Dialog) {
												d.dismiss()
												toast("请下载伴个桔子app操作")
											}
										}).create().show()
								} else if (PersonInfo.STATUS_AUDIT_ING == user.status) {// 审核中
									toast2("你的认证资料已提交，正在等待审核..")
								} else if (PersonInfo.STATUS_AUDITED == user.status) {// 审核通过
									val url = prize.prize?.token ?: return
									logd("hz sdk open activity ")
									activity(this@QuestionHomeActivity)?.let { act ->
										HzUtil.generateTriggerEvent(url)?.let { bean ->
											HzSDK.getInstance().trigger(act, bean)
										}
									}
								}
							}
							
						}).create().show()
					}, 2000L)
				}
			}
		})
	}
	
	override fun onResume() {
		super.onResume()
		handlePushEvent()
		// Resume and pause are broadcast on the bus so listeners elsewhere can follow this
		// screen's visibility.
		postEvent(Bus.QUESTION_ACTIVE_FRAGMENT_RESUME)
	}
	
	private fun handlePushEvent() {
	}
	
	override fun onBackPressed() {
		exitByTwiceBackPress()
	}
	
	private var isExit = false

	/**
	 * The first back press sets isExit and shows a hint, and isExit resets after 2 s. A second
	 * press inside that window stops the SDK display and then does the normal back action.
	 */
	private fun exitByTwiceBackPress() {
		if (!isExit) {
			isExit = true
			toast("再按一次退出应用")
			postDelayedInLifecycle(Runnable { isExit = false }, 2000L)
		} else {
			HzSDK.getInstance().stopShow()
			super.onBackPressed()
		}
	}
	
	override fun onPause() {
		super.onPause()
		postEvent(Bus.QUESTION_ACTIVE_FRAGMENT_PAUSE)
	}
	
	/**
	 * Only the first message of each list is checked. A null or empty list leaves that flag's
	 * previous value. For example, arena first isRead 0 gives unreadArena true and a visible
	 * badge.
	 */
	private fun hasUnreadMessage(msgAllInfo: QuestionMsgAllInfo): Boolean {
		msgAllInfo.arenaMessageList?.firstOrNull()?.also {
			unreadArena = it.isRead == 0
		}
		msgAllInfo.arenaSystemMessageList?.firstOrNull()?.also {
			unreadSys = it.isRead == 0
		}
		return unreadSys || unreadArena
	}
	
	override fun handleBusEventImpl(event: BusEvent) {
		super.handleBusEventImpl(event)
		when (event.act) {
			Bus.QUESTION_READ_PUSH_MESSAGE -> {
				// "arena" and "sys" clear their own flag, then the badge is recomputed from both.
				// Any other value is ignored.
				val type = event.obj as String
				when(type) {
					"arena" -> {// 消息攻防
						unreadArena = false
						findViewById<View>(R.id.vUnread).visibility = if (unreadArena || unreadSys) View.VISIBLE else View.GONE
					}
					"sys" -> {// 系统通告
						unreadSys = false
						findViewById<View>(R.id.vUnread).visibility = if (unreadArena || unreadSys) View.VISIBLE else View.GONE
					}
				}
			}
			Bus.QUESTION_MESSAGE_REQUEST -> {
				// Here the payload is an Int: 1 marks arena messages unread and 0 marks system
				// notices unread.
				when(event.obj) {
					1 -> {// 消息攻防
						unreadArena = true
						findViewById<View>(R.id.vUnread).visibility = if (unreadArena || unreadSys) View.VISIBLE else View.GONE
					}
					0 -> {// 系统通告
						unreadSys = true
						findViewById<View>(R.id.vUnread).visibility = if (unreadArena || unreadSys) View.VISIBLE else View.GONE
					}
				}
			}
			Bus.QUESTION_SELF_INFO_REFRESH -> refreshSelfInfo()
			Bus.QUESTION_SELF_INFO_REMOTE_REQUEST -> requestQuerySelfKnowledgeInfo()
		}
	}
	
	/**
	 * 请求个人信息
	 */
	private fun requestQuerySelfKnowledgeInfo() {
		// Assumes a logged-in user; the non-null assertion throws otherwise.
		val uid = App.get().currentUser!!.userId
		ApiServiceImpl.get()
			.querySelfKnowledgeInfo(this, uid,
				object : SimpleObserver<SelfKnowledgeInfo, SelfKnowledgeInfo>() {
					override fun onSuccess(o: SelfKnowledgeInfo) {
						// Saves before posting, because refreshSelfInfo reads the stored profile
						// through load(). The sign-in attempt follows every successful load, and
						// the stored date keeps it to once a day.
						o.saveOrUpdate()
						postEvent(Bus.QUESTION_SELF_INFO_REFRESH)
						tryToSignQuestion()
					}
				}.pull(findViewById(R.id.layRefresh))
			)
	}
	
	/**
	 * 刷新个人信息
	 */
	private fun refreshSelfInfo() {
		val query = SelfKnowledgeInfo.load() ?: return
		// Negative values are clamped to 0 on the loaded copy for display only; this method does
		// not save them.
		if (query.orangeMoney < 0) query.orangeMoney = 0
		if (query.challengerScore < 0) query.challengerScore = 0
		findViewById<NumberAnimTextView?>(R.id.vMoney)?.apply {
			visibility = View.VISIBLE
			duration = 500L
			notifyNum("${query.orangeMoney}")
		}
		findViewById<TextView?>(R.id.vDisplayName)?.apply {
			text = query.displayName()
		}
		query.icon.asImageInto(findViewById(R.id.vAvatar), GlideOptions.Circle, R.drawable.b_gray_e3e3d3_oval)
		/* 进度条 */
		val currentExp = query.challengerScore
		val currLvStartExp = SelfKnowledgeInfo.lvArenaStartExp(query.challengerScore)
		val currLvNextExp = SelfKnowledgeInfo.lvArenaNextExp(query.challengerScore)
		
		// The level icon is indexed by the level computed from the score.
		findViewById<ImageView>(R.id.vLevel).setImageResource(SelfKnowledgeInfo.lvArenaDisplay2[SelfKnowledgeInfo.lvArena(query.challengerScore)])
		/*
		 * max：最大值
		 * secondaryProgress：第二进度条当前值
		 * progress：当前进度条值
		 */
		if (currLvNextExp == 0) {
			findViewById<RoundCornerProgressBar?>(R.id.vProgress)?.max = 1f
			findViewById<RoundCornerProgressBar?>(R.id.vProgress)?.progress = 1f
			findViewById<RoundCornerProgressBar?>(R.id.vProgress)?.secondaryProgress = 1f
		} else {
			val space = currLvNextExp - currLvStartExp
			val point = currentExp - currLvStartExp
			findViewById<RoundCornerProgressBar?>(R.id.vProgress)?.max = space.toFloat()
			findViewById<RoundCornerProgressBar?>(R.id.vProgress)?.secondaryProgress = space.toFloat()
			findViewById<RoundCornerProgressBar?>(R.id.vProgress)?.progress = point.toFloat()
		}
	}
	
	private fun requestQueryQuestionHomeList() {
		ApiServiceImpl.get().queryQuestionHomeList(this, object : SimpleObserver<QuestionHomeInfo, QuestionHomeInfo>() {
				override fun onSuccess(o: QuestionHomeInfo) {
					
					// 培训答题
					o.trainList?.answerConfig?.apply {
						findViewById<TextView>(R.id.vGuideLearn).text = title
						// The title is also cached in preferences under guideLearnTitle, as empty
						// when null.
						spWrite("question", "guideLearnTitle", title ?: "")
					}
					
					// 擂台赛
					o.arenaArr?.arenaNum?.let { arenaNum ->
						findViewById<NumberAnimTextView>(R.id.vArenaCount).apply {
							duration = 500L
							notifyNum(arenaNum.toString())
						}
					}
					
				/*** 活动 ***/
					
					// 主题活动
					o.themeActivityList?.activityNum?.apply {
						// The tip text and both animations run only when the count is above 0.
						if (this.toInt() > 0) {
							findViewById<TextView>(R.id.vActiveCountTip).text = "${this}个活动可以参加"
							anim(findViewById<TextView>(R.id.vActiveCountTip), R.anim.fade_in, fillAfter = false)
							anim(findViewById<LinearLayout>(R.id.layArenaCount), R.anim.pulse)
						}
					}
					
					// 每日活动
					dailyActiveList = o.oneActivityList
					// The ticker starts only for a non-null list. An empty list makes the first
					// tick show the ended text and stop.
					if (dailyActiveList != null) startDisplayTask()
					
					
				}
			}
		.toast())
	}
	
	private fun startDisplayTask() {
		// Disposes any earlier ticker, so repeated refreshes do not stack subscriptions.
		if (countdownTask?.isDisposed == false) countdownTask?.dispose()
		logd("QuestionHomeActivity startDisplayTask")
		// The first tick comes after 1 s, and each tick is delivered on the main thread.
		countdownTask = Observable.interval(1, 1, TimeUnit.SECONDS)
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe { nextDisplay() }
	}
	
	private fun releaseDisplayTask() {
		logd("QuestionHomeActivity releaseDisplayTask")
		if (countdownTask?.isDisposed == false) countdownTask?.dispose()
	}
	
	private fun nextDisplay() {
		// -1 means nothing is left today, 0 means an activity is running now, and a positive value
		// is the seconds until the next start.
		var nextTimeSecond: Long = -1
		val s = todaySecondsTimeStamp()
		val cs = todayElapsedSeconds()
		
		// An entry is current when both windows hold: the effective window against seconds elapsed
		// today, and start/end against todaySecondsTimeStamp. Each window includes its start and
		// excludes its end, and a pair of zeros means no limit.
		val currentActiveInfo = dailyActiveList
			?.firstOrNull {
				(((it.effectiveStartTime == 0L && it.effectiveEndTime == 0L) || (it.effectiveStartTime <= cs && it.effectiveEndTime > cs))
				&& ((it.startTime == 0L && it.endTime == 0L) || (it.startTime <= s && it.endTime > s)))
			}
		if (currentActiveInfo != null) {
			nextTimeSecond = 0L
		} else {
			// Takes the first entry in list order with a later effective start, not necessarily
			// the earliest one. For example, 36000 s elapsed and a start of 39600 give 3600.
			dailyActiveList?.firstOrNull { it.effectiveStartTime > cs }?.apply { nextTimeSecond = this.effectiveStartTime - cs }
		}
		var activeCount = 0
		// Counts every entry that passes the same test used for currentActiveInfo.
		dailyActiveList?.forEach {
			if (
				(((it.effectiveStartTime == 0L && it.effectiveEndTime == 0L) || (it.effectiveStartTime <= cs && it.effectiveEndTime > cs))
				&& ((it.startTime == 0L && it.endTime == 0L) || (it.startTime <= s && it.endTime > s)))) activeCount++
		}
		anim(findViewById<TextView>(R.id.vDailyCountdown), R.anim.fade_in, fillAfter = false)
		// -1 shows the ended text and stops the ticker. A positive value is formatted as a
		// countdown by TimeUtils.
		when (nextTimeSecond) {
			0L -> findViewById<TextView>(R.id.vDailyCountdown).text = "${activeCount}个活动等你参加"
			-1L -> {
				findViewById<TextView>(R.id.vDailyCountdown).text = "今日活动已结束"
				releaseDisplayTask()
			}
			else -> if (nextTimeSecond > 0) findViewById<TextView>(R.id.vDailyCountdown).text = "倒计时 ${TimeUtils.countdownDisplay(nextTimeSecond)}"
		}
	}
	
	override fun onDestroy() {
		super.onDestroy()
		// Stops the ticker so it no longer updates views after destroy.
		releaseDisplayTask()
	}
	
}
