/*
 * Shows the study-quiz activity screen: the current user's progress toward a score target, the top
 * three of the rank list with like buttons, and the top four by share of correct answers. onCreate
 * fills the user's own progress from locally loaded SelfKnowledgeInfo, wires the buttons, then
 * starts three independent network requests whose success callbacks fill the config text, the rank
 * slots and the percentage slots. The rank result is cached in rankTop3List, which the like
 * buttons and top3Refresh read and change later, so those handlers only act once that request has
 * filled the cache. Bus events can re-run both list requests or push one changed rank entry into
 * the cache and its slot.
 */
package com.garbelor.guide.question.business.question

import android.os.Bundle
import android.view.View

import com.garbelor.guide.question.App
import com.garbelor.guide.question.BaseActivity
import com.garbelor.guide.question.Bus
import com.garbelor.guide.question.BusEvent
import com.garbelor.guide.question.R
import com.garbelor.guide.question.anim
import com.garbelor.guide.question.asImageInto
import com.garbelor.guide.question.postDelayedInLifecycle
import com.garbelor.guide.question.secondsDayTimeInfo
import com.garbelor.guide.question.startActivity
import com.garbelor.guide.question.toPercentDecimal
import com.garbelor.guide.question.toast2
import com.garbelor.guide.question.api.ApiServiceImpl
import com.garbelor.guide.question.api.SimpleObserver
import com.garbelor.guide.question.api.resp.EmptyEntity
import com.garbelor.guide.question.api.resp.GuideLearnRankInfo
import com.garbelor.guide.question.api.resp.QuestionActiveConfigInfo
import com.garbelor.guide.question.api.resp.SelfKnowledgeInfo
import com.garbelor.guide.question.business.WebActivity
import com.garbelor.guide.question.utils.GlideOptions
import kotlinx.android.synthetic.main.question_active_guide_learn_activity.*

/**
 * 备考答题模式
 */
class QuestionActiveGuideLearnActivity : BaseActivity() {

    /**
     * 缓存 排行榜 top3
     */
    private var rankTop3List: MutableList<GuideLearnRankInfo> = arrayListOf()

    // Builds the screen in one pass: the local progress first, then the click wiring, then the
    // three requests, each of which updates its own views when it succeeds.
    override fun onCreate(savedInstanceState: Bundle?) {
        // The analytics page name is set before super.onCreate runs.
        setAnalyticsPageName("备考答题活动详情界面")

        super.onCreate(savedInstanceState)
        setContentView(R.layout.question_active_guide_learn_activity)

        // The !! throws if load() returns null, so the user's SelfKnowledgeInfo must already be
        // stored before this screen opens.
        SelfKnowledgeInfo.load()!!.run {
            icon.asImageInto(vAvatar, GlideOptions.Circle)
            vDisplayName.text = displayName()

            // Progress is counted from zero up to the score at index 8 of
            // SelfKnowledgeInfo.lvTotal, which acts as the full-bar target here and in the
            // percentage list.
            val startExp = 0
            val currentExp = this.correctScore
            val nextExp = SelfKnowledgeInfo.lvTotal[8]
            // Only a score strictly above the target takes the full branch; a score equal to it
            // goes through the else branch and gives a ratio of exactly 1.
            if (currentExp > nextExp) {
                // 满级开始
                vProgress.max = 1f
                vProgress.progress = 1f
                vProgress.secondaryProgress = 1f
                vLvCurrentNum.text = "100%"
                vStart.text = "继续冲榜"

            } else {
                // Example: with a target of 600 and a score of 150, max and secondaryProgress
                // become 600 and progress becomes 150.
                val total = nextExp - startExp
                val correctCount = currentExp - startExp
                vProgress.max = total.toFloat()
                vProgress.secondaryProgress = total.toFloat()
                vProgress.progress = correctCount.toFloat()
                // The label is the same ratio as the bar, 150 / 600 = 0.25 in the example above,
                // formatted by toPercentDecimal.
                vLvCurrentNum.text = "${(1.0f * currentExp / nextExp).toPercentDecimal()}"
                vStart.text = when {
                    // correctCount is the user's own score. So "开始冲榜" appears only while that
                    // score is 0.
                    correctCount == 0 -> "开始冲榜"
                    else -> "继续冲榜"
                }
            }
        }

        // The three buttons only open other screens; they carry no extras, so the target screens
        // load their own data.
        vStart.setOnClickListener {
            startActivity(QuestionGuideLearnSelfActivity::class.java)
        }
        vPercentAll.setOnClickListener {
            startActivity(QuestionGuideLearnPercentListActivity::class.java)
        }
        vRankAll.setOnClickListener {
            startActivity(QuestionGuideLearnRankListActivity::class.java)
        }

        // The like handlers are attached once, before any rank data exists, and look up
        // rankTop3List when tapped, so taps before the rank request succeeds do nothing.
        initPraiseClickEvent()

        // 备考答题活动配置
        requestQueryQuestionActiveConfig()

        // 查询排行榜单
        requestQueryGuideLearnRankList()

        // 查询领队答对比例列表
        requestQueryGuideLearnPercentList()

    }

    /**
     * 备考答题活动配置
     */
    private fun requestQueryQuestionActiveConfig() {
        // On success this sets the title, the header image, the counts, the description and the
        // rules, and wires the detail link. It also starts the fade-in of the menu and content, so
        // those parts only fade in after this request succeeds.
        ApiServiceImpl.get().queryQuestionActiveConfig(this, object : SimpleObserver<QuestionActiveConfigInfo, QuestionActiveConfigInfo>() {
            override fun onSuccess(o: QuestionActiveConfigInfo) {
                // A null title from the server falls back to the guide_learn string resource, and
                // that same value is later passed to the web page.
                val title = o.title ?: App.get().getString(R.string.guide_learn)
                layTitle?.title(title)

                o.descImage.asImageInto(vBackImage)

                vJoinNum.text = "${o.partake}人已参加"
                vOverNum.text = "已有${o.ranking}位导游冲进榜单"

                vDesc.text = o.desc
                vRule.text = o.rule

                // The detail listener is only attached inside onSuccess, so vDetail gets no
                // handler from this code until the config has loaded.
                vDetail.setOnClickListener {
                    val descUrl = o.descUrl
                    // Both a null and an empty URL show a toast instead of opening the web page.
                    if (descUrl.isNullOrEmpty()) {
                        "暂无详情".toast2()
                    } else {
                        this@QuestionActiveGuideLearnActivity.startActivity(WebActivity::class.java, mapOf(
                                "title" to title,
                                "url" to (descUrl ?: ""),
                                "share" to "false"
                        ))
                    }
                }

                // The fade-in is posted through postDelayedInLifecycle, not run directly inside
                // the callback.
                postDelayedInLifecycle(Runnable {
                    layMenu.anim(R.anim.fade_in, 0)
                    layContent.anim(R.anim.fade_in, 0)

                })


            }
        }.toast2())
    }

    /**
     * 查询排行榜单
     */
    private fun requestQueryGuideLearnRankList() {
        // Asks for only the first page with three entries, matching the three fixed slots on
        // screen.
        ApiServiceImpl.get().queryGuideLearnRankList(this, pageSize = 3, pageIndex = 0, observer = object : SimpleObserver<GuideLearnRankInfo.Wrapper, GuideLearnRankInfo>() {
            override fun onSuccess(o: GuideLearnRankInfo.Wrapper) {
                // The cache is cleared before the refill so that a refresh from the bus never
                // keeps entries from an earlier response.
                rankTop3List.run {
                    clear()
                    addAll(o.trainRanking)
                }
                // Each slot is filled only if the list is long enough. With two entries, slot 3
                // keeps whatever its layout defines, and its like button ignores taps because its
                // handler checks size > 2.
                if (rankTop3List.isNotEmpty()) {
                    val info = rankTop3List[0].userObj
                    // A null userObj skips the name, avatar, border and level, but the date and
                    // the like controls for that slot are still shown.
                    if (null != info) {
                        // Names in the rank slots are cut to a length limit of 4, while the
                        // percentage list uses displayName() with no limit.
                        vRankDisplayName1.text = info.displayName(lengthLimit = 4)
                        info.icon.asImageInto(vRankAvatar1, GlideOptions.Circle)
                        vRankAvatarBorder1.setImageResource(R.mipmap.question_rank_avatar_1)
                        vRankLevel1.visibility = View.VISIBLE
                        // The level icon comes from mapping the user's correctScore through
                        // lvArena and using the result as an index into lvGuideLearnDisplay2.
                        vRankLevel1.setImageResource(SelfKnowledgeInfo.lvGuideLearnDisplay2[SelfKnowledgeInfo.lvArena(info.correctScore)])
                    }
                    // createTime goes through secondsDayTimeInfo with the "MM-dd_CH" format for
                    // the short date under each name.
                    vRankTip1.text = rankTop3List[0].createTime.secondsDayTimeInfo(format = "MM-dd_CH")

                    layPraise1.visibility = View.VISIBLE
                    // Only isPraise() == 0 shows the empty heart; any other value shows the
                    // pressed one.
                    vPraiseImg1.setImageResource(if (rankTop3List[0].isPraise() == 0) R.mipmap.question_heart_normal else R.mipmap.question_heart_pressed)
                    vPraiseCount1.text = "${rankTop3List[0].praiseNum}"
                    // A zero count is hidden with INVISIBLE, not GONE, so the heart keeps its
                    // position whether or not a number shows.
                    vPraiseCount1.visibility = if (rankTop3List[0].praiseNum == 0) View.INVISIBLE else View.VISIBLE
                }
                // Slot 2 repeats slot 1's filling with the second entry and the avatar_2 border.
                if (rankTop3List.size > 1) {
                    val info = rankTop3List[1].userObj
                    if (null != info) {
                        vRankDisplayName2.text = info.displayName(lengthLimit = 4)
                        info.icon.asImageInto(vRankAvatar2, GlideOptions.Circle)
                        vRankAvatarBorder2.setImageResource(R.mipmap.question_rank_avatar_2)
                        vRankLevel2.visibility = View.VISIBLE
                        vRankLevel2.setImageResource(SelfKnowledgeInfo.lvGuideLearnDisplay2[SelfKnowledgeInfo.lvArena(info.correctScore)])
                    }
                    vRankTip2.text = rankTop3List[1].createTime.secondsDayTimeInfo(format = "MM-dd_CH")

                    layPraise2.visibility = View.VISIBLE
                    vPraiseImg2.setImageResource(if (rankTop3List[1].isPraise() == 0) R.mipmap.question_heart_normal else R.mipmap.question_heart_pressed)
                    vPraiseCount2.text = "${rankTop3List[1].praiseNum}"
                    vPraiseCount2.visibility = if (rankTop3List[1].praiseNum == 0) View.INVISIBLE else View.VISIBLE

                }
                // Slot 3 repeats the same steps with the third entry and the avatar_3 border.
                if (rankTop3List.size > 2) {
                    val info = rankTop3List[2].userObj
                    if (null != info) {
                        vRankDisplayName3.text = info.displayName(lengthLimit = 4)
                        info.icon.asImageInto(vRankAvatar3, GlideOptions.Circle)
                        vRankAvatarBorder3.setImageResource(R.mipmap.question_rank_avatar_3)
                        vRankLevel3.visibility = View.VISIBLE
                        vRankLevel3.setImageResource(SelfKnowledgeInfo.lvGuideLearnDisplay2[SelfKnowledgeInfo.lvArena(info.correctScore)])
                    }
                    vRankTip3.text = rankTop3List[2].createTime.secondsDayTimeInfo(format = "MM-dd_CH")

                    layPraise3.visibility = View.VISIBLE
                    vPraiseImg3.setImageResource(if (rankTop3List[2].isPraise() == 0) R.mipmap.question_heart_normal else R.mipmap.question_heart_pressed)
                    vPraiseCount3.text = "${rankTop3List[2].praiseNum}"
                    vPraiseCount3.visibility = if (rankTop3List[2].praiseNum == 0) View.INVISIBLE else View.VISIBLE
                }
            }
        }.toast2())
    }

    /**
     * 查询领队答对比例列表
     */
    private fun requestQueryGuideLearnPercentList() {
        // Asks for the first page with four entries, one for each percentage row. The result is
        // not cached, because nothing else on this screen reads it.
        ApiServiceImpl.get().queryGuideLearnPercentList(this, pageSize = 4, pageIndex = 0, observer = object : SimpleObserver<GuideLearnRankInfo.Wrapper, GuideLearnRankInfo>() {
            override fun onSuccess(o: GuideLearnRankInfo.Wrapper) {
                // Each row is filled only if the list reaches it; a row whose entry has a null
                // userObj is left as it was.
                val percentList = o.trainRanking
                if (percentList.isNotEmpty()) {
                    val info = percentList[0].userObj
                    if (null != info) {
                        vProgressDisplayName1.text = info.displayName()
                        // The ratio uses the same lvTotal[8] target as the user's own bar.
                        // Example: a correctScore of 300 against a target of 600 gives 0.5 for the
                        // label.
                        val per = info.correctScore * 1.0f / SelfKnowledgeInfo.lvTotal[8]
                        vProgressValue1.text = per.toPercentDecimal()
                        // With a score of 0 the label is still set, but the bar's max and progress
                        // are not touched, so the bar keeps its earlier state.
                        if (per > 0) {
                            vProgress1.max = SelfKnowledgeInfo.lvTotal[8].toFloat()
                            vProgress1.progress = info.correctScore.toFloat()
                        }
                    }
                }
                // Row 2 repeats row 1 with the second entry.
                if (percentList.size > 1) {
                    val info = percentList[1].userObj
                    if (null != info) {
                        vProgressDisplayName2.text = info.displayName()
                        val per = info.correctScore * 1.0f / SelfKnowledgeInfo.lvTotal[8]
                        vProgressValue2.text = per.toPercentDecimal()
                        if (per > 0) {
                            vProgress2.max = SelfKnowledgeInfo.lvTotal[8].toFloat()
                            vProgress2.progress = info.correctScore.toFloat()
                        }
                    }
                }
                // Row 3 repeats row 1 with the third entry.
                if (percentList.size > 2) {
                    val info = percentList[2].userObj
                    if (null != info) {
                        vProgressDisplayName3.text = info.displayName()
                        val per = info.correctScore * 1.0f / SelfKnowledgeInfo.lvTotal[8]
                        vProgressValue3.text = per.toPercentDecimal()
                        if (per > 0) {
                            vProgress3.max = SelfKnowledgeInfo.lvTotal[8].toFloat()
                            vProgress3.progress = info.correctScore.toFloat()
                        }
                    }
                }
                // Row 4 repeats row 1 with the fourth entry.
                if (percentList.size > 3) {
                    val info = percentList[3].userObj
                    if (null != info) {
                        vProgressDisplayName4.text = info.displayName()
                        val per = info.correctScore * 1.0f / SelfKnowledgeInfo.lvTotal[8]
                        vProgressValue4.text = per.toPercentDecimal()
                        if (per > 0) {
                            vProgress4.max = SelfKnowledgeInfo.lvTotal[8].toFloat()
                            vProgress4.progress = info.correctScore.toFloat()
                        }
                    }
                }
            }
        }.toast2())
    }

    // Handles events from other screens. The base class handles the event first, then this screen
    // reacts to the two actions it knows and ignores the rest.
    override fun handleBusEventImpl(event: BusEvent) {
        super.handleBusEventImpl(event)

        when (event.act) {
            // A list refresh re-runs both list requests but not the config request.
            Bus.QUESTION_ACTIVE_RANK_LIST_REFRESH -> {
                // 查询排行榜单
                requestQueryGuideLearnRankList()

                // 查询领队答对比例列表
                requestQueryGuideLearnPercentList()
            }
            Bus.QUESTION_GUIDE_LEARN_PRAISE_STATE_CHANGED -> {
                // The cast throws if event.obj is not a GuideLearnRankInfo, so senders of this
                // action must attach one.
                top3Refresh(event.obj as GuideLearnRankInfo)

            }
        }
    }

    // 初始化点赞事件
    private fun initPraiseClickEvent() {
        // Each like button toggles the like state for its slot. It reads the cached entry at tap
        // time, sends praiseType 1 to like or 2 to undo, and changes the cache and the views only
        // in onSuccess.
        layPraise1.setOnClickListener {
            if (rankTop3List.isNotEmpty()) {
                val info = rankTop3List[0]
                // The branch depends on the cached state. Any isPraise() value other than 0 or 1
                // sends no request at all.
                if (info.isPraise() == 0) {
                    // Without a userObj there is no userId to send, so the tap is dropped
                    // silently.
                    val userInfo = info.userObj ?: return@setOnClickListener
                    ApiServiceImpl.get().praiseQuestionRank(this, userId = userInfo.userId, userType = userInfo.userType,
                            competitionId = 0, source = 4, praiseType = 1, observer = object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                        override fun onSuccess(o: EmptyEntity) {
                            // The cached entry is changed in place, so the next tap on this slot
                            // sees the new state and sends the opposite request.
                            info.setPraise(1)
                            info.praiseNum++
                            vPraiseImg1.setImageResource(R.mipmap.question_heart_pressed)
                            vPraiseCount1.text = "${info.praiseNum}"
                            vPraiseCount1.visibility = if (info.praiseNum == 0) View.INVISIBLE else View.VISIBLE
                        }
                    }.toast2().disable(layPraise1))

                } else if (info.isPraise() == 1) { // 取消
                    // Undoing a like needs the same userObj as liking it.
                    val userInfo = info.userObj ?: return@setOnClickListener
                    ApiServiceImpl.get().praiseQuestionRank(this, userId = userInfo.userId, userType = userInfo.userType,
                            competitionId = 0, source = 4, praiseType = 2, observer = object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                        override fun onSuccess(o: EmptyEntity) {
                            info.setPraise(0)
                            // The count is kept from going negative: a stale count of 0 goes to
                            // -1, is reset to 0, and is then hidden.
                            info.praiseNum--
                            if (info.praiseNum < 0) info.praiseNum = 0
                            vPraiseImg1.setImageResource(R.mipmap.question_heart_normal)
                            vPraiseCount1.text = "${info.praiseNum}"
                            vPraiseCount1.visibility = if (info.praiseNum == 0) View.INVISIBLE else View.VISIBLE
                        }
                    }.toast2().disable(layPraise1))
                }
            }
        }

        // Slot 2's handler repeats slot 1's logic with rankTop3List[1], guarded by size > 1.
        layPraise2.setOnClickListener {
            if (rankTop3List.size > 1) {
                val info = rankTop3List[1]
                if (info.isPraise() == 0) {
                    val userInfo = info.userObj ?: return@setOnClickListener
                    ApiServiceImpl.get().praiseQuestionRank(this, userId = userInfo.userId, userType = userInfo.userType,
                            competitionId = 0, source = 4, praiseType = 1, observer = object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                        override fun onSuccess(o: EmptyEntity) {
                            info.setPraise(1)
                            info.praiseNum++
                            vPraiseImg2.setImageResource(R.mipmap.question_heart_pressed)
                            vPraiseCount2.text = "${info.praiseNum}"
                            vPraiseCount2.visibility = if (info.praiseNum == 0) View.INVISIBLE else View.VISIBLE
                        }
                    }.toast2().disable(layPraise2))

                } else if (info.isPraise() == 1) { // 取消
                    val userInfo = info.userObj ?: return@setOnClickListener
                    ApiServiceImpl.get().praiseQuestionRank(this, userId = userInfo.userId, userType = userInfo.userType,
                            competitionId = 0, source = 4, praiseType = 2, observer = object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                        override fun onSuccess(o: EmptyEntity) {
                            info.setPraise(0)
                            info.praiseNum--
                            if (info.praiseNum < 0) info.praiseNum = 0
                            vPraiseImg2.setImageResource(R.mipmap.question_heart_normal)
                            vPraiseCount2.text = "${info.praiseNum}"
                            vPraiseCount2.visibility = if (info.praiseNum == 0) View.INVISIBLE else View.VISIBLE
                        }
                    }.toast2().disable(layPraise2))
                }
            }
        }

        // Slot 3's handler repeats slot 1's logic with rankTop3List[2], guarded by size > 2.
        layPraise3.setOnClickListener {
            if (rankTop3List.size > 2) {
                val info = rankTop3List[2]
                if (info.isPraise() == 0) {
                    val userInfo = info.userObj ?: return@setOnClickListener
                    ApiServiceImpl.get().praiseQuestionRank(this, userId = userInfo.userId, userType = userInfo.userType,
                            competitionId = 0, source = 4, praiseType = 1, observer = object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                        override fun onSuccess(o: EmptyEntity) {
                            info.setPraise(1)
                            info.praiseNum++
                            vPraiseImg3.setImageResource(R.mipmap.question_heart_pressed)
                            vPraiseCount3.text = "${info.praiseNum}"
                            vPraiseCount3.visibility = if (info.praiseNum == 0) View.INVISIBLE else View.VISIBLE
                        }
                    }.toast2().disable(layPraise3))

                } else if (info.isPraise() == 1) { // 取消
                    val userInfo = info.userObj ?: return@setOnClickListener
                    ApiServiceImpl.get().praiseQuestionRank(this, userId = userInfo.userId, userType = userInfo.userType,
                            competitionId = 0, source = 4, praiseType = 2, observer = object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                        override fun onSuccess(o: EmptyEntity) {
                            info.setPraise(0)
                            info.praiseNum--
                            if (info.praiseNum < 0) info.praiseNum = 0
                            vPraiseImg3.setImageResource(R.mipmap.question_heart_normal)
                            vPraiseCount3.text = "${info.praiseNum}"
                            vPraiseCount3.visibility = if (info.praiseNum == 0) View.INVISIBLE else View.VISIBLE
                        }
                    }.toast2().disable(layPraise3))
                }
            }
        }
    }

    // Applies a like state changed on another screen to the matching top-three entry. It swaps the
    // cached object and redraws that slot's heart and count, so later taps here start from the
    // updated state.
    private fun top3Refresh(info: GuideLearnRankInfo) {
        // If the incoming entry has no userObj the id is null, and it then matches any cached
        // entry whose userObj is also null.
        val infoUserId = info.userObj?.userId

        rankTop3List.forEachIndexed { index, it ->
            val top3UserId = it.userObj?.userId

            // Entries are matched by userId only, not by object identity, so a fresh object from
            // another screen can replace the cached one.
            if (infoUserId == top3UserId) {
                when (index) {
                    0 -> {
                        // Replacing by index is a set, not a structural change, so the iteration
                        // in progress can continue.
                        rankTop3List[0] = info
                        vPraiseImg1.setImageResource(if (info.isPraise() == 0) R.mipmap.question_heart_normal else R.mipmap.question_heart_pressed)
                        vPraiseCount1.text = "${info.praiseNum}"
                        vPraiseCount1.visibility = if (info.praiseNum == 0) View.INVISIBLE else View.VISIBLE
                        // return@forEachIndexed only ends this element's lambda, so the loop still
                        // checks the remaining entries.
                        return@forEachIndexed
                    }
                    1 -> {
                        rankTop3List[1] = info
                        vPraiseImg2.setImageResource(if (info.isPraise() == 0) R.mipmap.question_heart_normal else R.mipmap.question_heart_pressed)
                        vPraiseCount2.text = "${info.praiseNum}"
                        vPraiseCount2.visibility = if (info.praiseNum == 0) View.INVISIBLE else View.VISIBLE
                        return@forEachIndexed
                    }
                    2 -> {
                        rankTop3List[2] = info
                        vPraiseImg3.setImageResource(if (info.isPraise() == 0) R.mipmap.question_heart_normal else R.mipmap.question_heart_pressed)
                        vPraiseCount3.text = "${info.praiseNum}"
                        vPraiseCount3.visibility = if (info.praiseNum == 0) View.INVISIBLE else View.VISIBLE
                        return@forEachIndexed
                    }
                    else -> {
                    }
                }
            }
        }
    }

}
