/*
 * Builds a screen for a quiz ranking activity from a locally loaded SelfKnowledgeInfo, a remote
 * activity config, a three-slot top ranking and a four-row progress list. onCreate fills the
 * user's own progress at once, wires the navigation and praise clicks, then starts three
 * independent requests whose success callbacks fill their own parts of the layout. rankTop3List is
 * the state they share: the rank request fills it, the praise handlers read and mutate its
 * entries, and top3Refresh swaps entries in when another screen reports a praise change. Bus
 * events re-run the list requests, so every callback must cope with being called again.
 */
package com.android.travelorange.business.question

import android.os.Bundle
import android.view.View
import com.android.travelorange.App
import com.android.travelorange.BaseActivity
import com.android.travelorange.Bus
import com.android.travelorange.BusEvent
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.EmptyEntity
import com.android.travelorange.api.resp.GuideLearnRankInfo
import com.android.travelorange.api.resp.QuestionActiveConfigInfo
import com.android.travelorange.api.resp.SelfKnowledgeInfo
import com.android.travelorange.asImageInto
import com.android.travelorange.business.WebActivity
import com.android.travelorange.secondsDayTimeInfo
import com.android.travelorange.startActivity
import com.android.travelorange.toPercentDecimal
import com.android.travelorange.toast2
import com.android.travelorange.utils.GlideOptions
import com.garbelor.guide.question.R
import kotlinx.android.synthetic.main.qa_active_guide_learn_activity.*

class QaActiveGuideLearnActivity : BaseActivity() {

    // Holds the entries for the three podium slots, index 0 to slot 1 and so on. It is rebuilt on
    // every rank response, and the click handlers read it only at click time, so they always act
    // on the latest fetch.
    var rankTop3List = mutableListOf<GuideLearnRankInfo>()

    override fun onCreate(savedInstanceState: Bundle?) {
        // The analytics name is set before super.onCreate, so it is already in place while
        // BaseActivity's onCreate runs.
        setAnalyticsPageName("备考答题活动详情界面")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.qa_active_guide_learn_activity)
        // The !! throws a NullPointerException if load() returns null, so this screen needs saved
        // self info to exist before it is opened.
        val selfKnowledgeInfo = SelfKnowledgeInfo.load()!!
        selfKnowledgeInfo.icon.asImageInto(vAvatar, GlideOptions.Circle)
        vDisplayName.text = selfKnowledgeInfo.displayName()
        val currentExp = selfKnowledgeInfo.correctScore
        // The bar runs from 0 to the value at index 8 of SelfKnowledgeInfo.lvTotal. A score above
        // that value fills the bar and pins the label to 100%.
        val currLvStartExp = 0
        val currLvNextExp = SelfKnowledgeInfo.lvTotal[8]
        if (currentExp > currLvNextExp) {
            vProgress.max = 1F
            vProgress.progress = 1F
            vProgress.secondaryProgress = 1F
            vLvCurrentNum.text = "100%"
            vStart.text = "继续冲榜"
        } else {
            // Example with made-up numbers: a score of 150 against a cap of 300 gives max 300,
            // progress 150, and 0.5 passed to toPercentDecimal. A score exactly equal to the cap
            // stays in this branch and gives a ratio of 1.0.
            val space = currLvNextExp - currLvStartExp
            val point = currentExp - currLvStartExp
            vProgress.max = space.toFloat()
            vProgress.secondaryProgress = space.toFloat()
            vProgress.progress = point.toFloat()
            vLvCurrentNum.text = (currentExp.toFloat() / currLvNextExp.toFloat()).toPercentDecimal()
            // With currLvStartExp fixed at 0, point equals the user's score, so "开始冲榜" shows only
            // when that score is 0.
            vStart.text = if (point == 0) "开始冲榜" else "继续冲榜"
        }
        // The three buttons only open other screens. Their results come back through Bus events,
        // not through this activity.
        vStart.setOnClickListener {
            startActivity<QaGuideLearnSelfActivity>()
        }
        vPercentAll.setOnClickListener {
            startActivity<QaGuideLearnPercentListActivity>()
        }
        vRankAll.setOnClickListener {
            startActivity<QaGuideLearnRankListActivity>()
        }
        initPraiseClickEvent()
        // The three requests start together and finish in any order. Each one touches only its own
        // views.
        requestQueryQuestionActiveConfig()
        requestQueryGuideLearnRankList()
        requestQueryGuideLearnPercentList()
    }

    // Loads the activity config. On success it fills the header, the counters, the description and
    // the rule, and it wires the detail button. The ReqUi passed to ui fades in layMenu and
    // layContent, so the menu and content show only after this call succeeds.
    private fun requestQueryQuestionActiveConfig() {
        requester()
                .queryQuestionActiveConfig()
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<QuestionActiveConfigInfo, QuestionActiveConfigInfo>() {

                    override fun onSuccess(o: QuestionActiveConfigInfo) {
                        // A null title falls back to the guide_learn string. The same value then
                        // goes to both the toolbar and the web page.
                        val title = o.title ?: App.get().getString(R.string.guide_learn)
                        layTitle?.title(title)
                        o.descImage.asImageInto(vBackImage)
                        vJoinNum.text = "${o.partake}人已参加"
                        vOverNum.text = "已有${o.ranking}位导游冲进榜单"
                        vDesc.text = o.desc
                        vRule.text = o.rule
                        // The listener captures this response, so a later config response replaces
                        // it with a new listener.
                        vDetail.setOnClickListener {
                            // A null or empty descUrl shows a toast instead of opening a page.
                            // Otherwise WebActivity gets the title, the url and share as the
                            // string "false".
                            when (o.descUrl.isNullOrEmpty()) {
                                true -> toast2("暂无详情")
                                false -> startActivity<WebActivity>("title" to title, "url" to (o.descUrl
                                        ?: ""), "share" to false.toString())
                            }
                        }
                    }

                }.ui(ReqUi().toast2().fadeInArr(layMenu, layContent)))
    }

    // Fetches the top ranking with arguments 0 and 3, then draws up to three podium slots. Each
    // slot is filled if the list reaches its index and cleared otherwise, so a shorter second
    // response wipes the slots left over from a longer first one.
    private fun requestQueryGuideLearnRankList() {
        requester()
                .queryGuideLearnRankList(0, 3)
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<GuideLearnRankInfo, GuideLearnRankInfo>() {
                    override fun onSuccess(o: GuideLearnRankInfo) {
                        // Clear before addAll so that a refresh triggered by a Bus event does not
                        // append to the old entries.
                        rankTop3List.clear()
                        rankTop3List.addAll(o.trainRanking)
                        if (rankTop3List.isNotEmpty()) {
                            // With a null userObj, the name, avatar and level are left as they
                            // were, but the date and praise views below are still updated from the
                            // entry.
                            rankTop3List[0].userObj?.also { userObj ->
                                vRankDisplayName1.text = userObj.displayName(4)
                                userObj.icon.asImageInto(vRankAvatar1, GlideOptions.Circle)
                                vRankAvatarBorder1.setImageResource(R.mipmap.question_rank_avatar_1)
                                vRankLevel1.visibility = View.VISIBLE
                                // The level icon is found by indexing lvGuideLearnDisplay2 with
                                // the result of lvTotal for the user's correctScore.
                                vRankLevel1.setImageResource(SelfKnowledgeInfo.lvGuideLearnDisplay2[SelfKnowledgeInfo.lvTotal(userObj.correctScore)])
                            }
                            vRankTip1.text = secondsDayTimeInfo(rankTop3List[0].createTime, "MM-dd_CH")
                            layPraise1.visibility = View.VISIBLE
                            // An isPraise of 0 shows the empty heart. Any other value shows the
                            // pressed heart.
                            vPraiseImg1.setImageResource(if (rankTop3List[0].isPraise == 0) R.mipmap.question_heart_normal else R.mipmap.question_heart_pressed)
                            vPraiseCount1.text = rankTop3List[0].praiseNum.toString()
                            // INVISIBLE hides a zero count but keeps its space, so the heart does
                            // not shift when the count appears.
                            vPraiseCount1.visibility = if (rankTop3List[0].praiseNum == 0) View.INVISIBLE else View.VISIBLE
                        } else {
                            vRankDisplayName1.text = ""
                            vRankAvatar1.setImageDrawable(null)
                            vRankAvatarBorder1.setImageDrawable(null)
                            vRankLevel1.visibility = View.GONE
                            vRankTip1.text = ""
                            // An INVISIBLE layout gets no taps, and the click handler also checks
                            // the list size before it reads the slot.
                            layPraise1.visibility = View.INVISIBLE
                        }
                        // Slots past the end of the list are cleared.
                        if (rankTop3List.size > 1) {
                            // Same steps as slot 1, using index 1 and the second-place avatar
                            // border.
                            rankTop3List[1].userObj?.also { userObj ->
                                vRankDisplayName2.text = userObj.displayName(4)
                                userObj.icon.asImageInto(vRankAvatar2, GlideOptions.Circle)
                                vRankAvatarBorder2.setImageResource(R.mipmap.question_rank_avatar_2)
                                vRankLevel2.visibility = View.VISIBLE
                                vRankLevel2.setImageResource(SelfKnowledgeInfo.lvGuideLearnDisplay2[SelfKnowledgeInfo.lvTotal(userObj.correctScore)])
                            }
                            vRankTip2.text = secondsDayTimeInfo(rankTop3List[1].createTime, "MM-dd_CH")
                            layPraise2.visibility = View.VISIBLE
                            vPraiseImg2.setImageResource(if (rankTop3List[1].isPraise == 0) R.mipmap.question_heart_normal else R.mipmap.question_heart_pressed)
                            vPraiseCount2.text = rankTop3List[1].praiseNum.toString()
                            vPraiseCount2.visibility = if (rankTop3List[1].praiseNum == 0) View.INVISIBLE else View.VISIBLE
                        } else {
                            vRankDisplayName2.text = ""
                            vRankAvatar2.setImageDrawable(null)
                            vRankAvatarBorder2.setImageDrawable(null)
                            vRankLevel2.visibility = View.GONE
                            vRankTip2.text = ""
                            layPraise2.visibility = View.INVISIBLE
                        }
                        // Same steps again for index 2 and the third-place border. Entries past
                        // index 2, if the response has any, are kept in the list but never drawn.
                        if (rankTop3List.size > 2) {
                            rankTop3List[2].userObj?.also { userObj ->
                                vRankDisplayName3.text = userObj.displayName(4)
                                userObj.icon.asImageInto(vRankAvatar3, GlideOptions.Circle)
                                vRankAvatarBorder3.setImageResource(R.mipmap.question_rank_avatar_3)
                                vRankLevel3.visibility = View.VISIBLE
                                vRankLevel3.setImageResource(SelfKnowledgeInfo.lvGuideLearnDisplay2[SelfKnowledgeInfo.lvTotal(userObj.correctScore)])
                            }
                            vRankTip3.text = secondsDayTimeInfo(rankTop3List[2].createTime, "MM-dd_CH")
                            layPraise3.visibility = View.VISIBLE
                            vPraiseImg3.setImageResource(if (rankTop3List[2].isPraise == 0) R.mipmap.question_heart_normal else R.mipmap.question_heart_pressed)
                            vPraiseCount3.text = rankTop3List[2].praiseNum.toString()
                            vPraiseCount3.visibility = if (rankTop3List[2].praiseNum == 0) View.INVISIBLE else View.VISIBLE
                        } else {
                            vRankDisplayName3.text = ""
                            vRankAvatar3.setImageDrawable(null)
                            vRankAvatarBorder3.setImageDrawable(null)
                            vRankLevel3.visibility = View.GONE
                            vRankTip3.text = ""
                            layPraise3.visibility = View.INVISIBLE
                        }
                    }
                }.ui(ReqUi().toast2()))
    }

    // Fetches the progress list with arguments 0 and 4 and fills up to four rows. Unlike the rank
    // slots, rows beyond the list's size are not cleared here, and the list is not stored.
    private fun requestQueryGuideLearnPercentList() {
        requester()
                .queryGuideLearnPercentList(0, 4)
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<GuideLearnRankInfo, GuideLearnRankInfo>() {
                    override fun onSuccess(o: GuideLearnRankInfo) {
                        val list = o.trainRanking
                        if (list.isNotEmpty()) {
                            list[0].userObj?.also { userObj ->
                                vProgressDisplayName1.text = userObj.displayName()
                                // The percentage uses the same cap as the user's own bar. Example
                                // with made-up numbers: a score of 60 against 300 gives 0.2. Here
                                // a score above the cap is not clamped.
                                val p = userObj.correctScore.toFloat() / SelfKnowledgeInfo.lvTotal[8]
                                vProgressValue1.text = p.toPercentDecimal()
                                // When the ratio is 0 or less, the bar's max and progress are left
                                // untouched, and only the name and label are set.
                                if (p > 0) {
                                    vProgress1.max = SelfKnowledgeInfo.lvTotal[8].toFloat()
                                    vProgress1.progress = userObj.correctScore.toFloat()
                                }
                            }
                        }
                        // Rows 2 to 4 repeat row 1 for indexes 1 to 3.
                        if (list.size > 1) {
                            list[1].userObj?.also { userObj ->
                                vProgressDisplayName2.text = userObj.displayName()
                                val p = userObj.correctScore.toFloat() / SelfKnowledgeInfo.lvTotal[8]
                                vProgressValue2.text = p.toPercentDecimal()
                                if (p > 0) {
                                    vProgress2.max = SelfKnowledgeInfo.lvTotal[8].toFloat()
                                    vProgress2.progress = userObj.correctScore.toFloat()
                                }
                            }
                        }
                        if (list.size > 2) {
                            list[2].userObj?.also { userObj ->
                                vProgressDisplayName3.text = userObj.displayName()
                                val p = userObj.correctScore.toFloat() / SelfKnowledgeInfo.lvTotal[8]
                                vProgressValue3.text = p.toPercentDecimal()
                                if (p > 0) {
                                    vProgress3.max = SelfKnowledgeInfo.lvTotal[8].toFloat()
                                    vProgress3.progress = userObj.correctScore.toFloat()
                                }
                            }
                        }
                        if (list.size > 3) {
                            list[3].userObj?.also { userObj ->
                                vProgressDisplayName4.text = userObj.displayName()
                                val p = userObj.correctScore.toFloat() / SelfKnowledgeInfo.lvTotal[8]
                                vProgressValue4.text = p.toPercentDecimal()
                                if (p > 0) {
                                    vProgress4.max = SelfKnowledgeInfo.lvTotal[8].toFloat()
                                    vProgress4.progress = userObj.correctScore.toFloat()
                                }
                            }
                        }
                    }
                }.ui(ReqUi().toast2()))
    }
    // Extends BaseActivity's event handling. Events other than these two are left to super.
    override fun handleBusEventImpl(event: BusEvent) {
        super.handleBusEventImpl(event)
        when (event.act) {
            // A refresh re-runs both list requests, but not the config or the user's own progress.
            Bus.QUESTION_ACTIVE_RANK_LIST_REFRESH -> {
                requestQueryGuideLearnRankList()
                requestQueryGuideLearnPercentList()
            }
            Bus.QUESTION_GUIDE_LEARN_PRAISE_STATE_CHANGED -> {
                // The cast throws a ClassCastException if the event's obj is not a
                // GuideLearnRankInfo.
                val ri = event.obj as GuideLearnRankInfo
                top3Refresh(ri)
            }
        }
    }
    // Called once from onCreate. Each handler toggles praise for one podium slot. A click sends
    // praiseQuestionRank with 1 as the last argument when isPraise is 0, and with 2 when it is 1.
    // Nothing happens for other isPraise values or a null userObj.
    private fun initPraiseClickEvent() {
        layPraise1.setOnClickListener {
            if (rankTop3List.isNotEmpty()) {
                val top1 = rankTop3List[0]
                // The state and count change only in onSuccess, so a failed request leaves the
                // heart and count as they were.
                if (top1.isPraise == 0) {//未点赞，需要点赞
                    if (top1.userObj != null) {
                        rankTop3List.requester()
                                .praiseQuestionRank(top1.userObj!!.userId, top1.userObj!!.userType, 0, 4, 1)
                                .requestSchedulers()
                                .attach(this)
                                .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                                    override fun onSuccess(o: EmptyEntity) {
                                        // The entry is changed in place, so the next click on this
                                        // slot sees the new isPraise and sends the opposite
                                        // action.
                                        top1.isPraise = 1
                                        top1.praiseNum++
                                        vPraiseImg1.setImageResource(R.mipmap.question_heart_pressed)
                                        vPraiseCount1.text = top1.praiseNum.toString()
                                        vPraiseCount1.visibility = if (top1.praiseNum == 0) View.INVISIBLE else View.VISIBLE
                                    }
                                }.ui(ReqUi().toast2().disable(layPraise1)))
                    }
                } else if (top1.isPraise == 1) {//已点赞，取消点赞
                    if (top1.userObj != null) {
                        rankTop3List.requester()
                                .praiseQuestionRank(top1.userObj!!.userId, top1.userObj!!.userType, 0, 4, 2)
                                .requestSchedulers()
                                .attach(this)
                                .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                                    override fun onSuccess(o: EmptyEntity) {
                                        top1.isPraise = 0
                                        // The count is clamped at 0, so a count that was already 0
                                        // stays 0 after an unpraise.
                                        top1.praiseNum--
                                        if (top1.praiseNum < 0) {
                                            top1.praiseNum = 0
                                        }
                                        vPraiseImg1.setImageResource(R.mipmap.question_heart_normal)
                                        vPraiseCount1.text = top1.praiseNum.toString()
                                        vPraiseCount1.visibility = if (top1.praiseNum == 0) View.INVISIBLE else View.VISIBLE
                                    }
                                }.ui(ReqUi().toast2().disable(layPraise1)))
                    }
                }
            }
        }
        // Same logic as slot 1 for index 1, guarded by size > 1.
        layPraise2.setOnClickListener {
            if (rankTop3List.size > 1) {
                val top2 = rankTop3List[1]
                if (top2.isPraise == 0) {//未点赞，需要点赞
                    if (top2.userObj != null) {
                        rankTop3List.requester()
                                .praiseQuestionRank(top2.userObj!!.userId, top2.userObj!!.userType, 0, 4, 1)
                                .requestSchedulers()
                                .attach(this)
                                .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                                    override fun onSuccess(o: EmptyEntity) {
                                        top2.isPraise = 1
                                        top2.praiseNum++
                                        vPraiseImg2.setImageResource(R.mipmap.question_heart_pressed)
                                        vPraiseCount2.text = top2.praiseNum.toString()
                                        vPraiseCount2.visibility = if (top2.praiseNum == 0) View.INVISIBLE else View.VISIBLE
                                    }
                                }.ui(ReqUi().toast2().disable(layPraise2)))
                    }
                } else if (top2.isPraise == 1) {//已点赞，取消点赞
                    if (top2.userObj != null) {
                        rankTop3List.requester()
                                .praiseQuestionRank(top2.userObj!!.userId, top2.userObj!!.userType, 0, 4, 2)
                                .requestSchedulers()
                                .attach(this)
                                .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                                    override fun onSuccess(o: EmptyEntity) {
                                        top2.isPraise = 0
                                        top2.praiseNum--
                                        if (top2.praiseNum < 0) {
                                            top2.praiseNum = 0
                                        }
                                        vPraiseImg2.setImageResource(R.mipmap.question_heart_normal)
                                        vPraiseCount2.text = top2.praiseNum.toString()
                                        vPraiseCount2.visibility = if (top2.praiseNum == 0) View.INVISIBLE else View.VISIBLE
                                    }
                                }.ui(ReqUi().toast2().disable(layPraise2)))
                    }
                }
            }
        }
        // Same logic for index 2, guarded by size > 2.
        layPraise3.setOnClickListener {
            if (rankTop3List.size > 2) {
                val top3 = rankTop3List[2]
                if (top3.isPraise == 0) {//未点赞，需要点赞
                    if (top3.userObj != null) {
                        rankTop3List.requester()
                                .praiseQuestionRank(top3.userObj!!.userId, top3.userObj!!.userType, 0, 4, 1)
                                .requestSchedulers()
                                .attach(this)
                                .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                                    override fun onSuccess(o: EmptyEntity) {
                                        top3.isPraise = 1
                                        top3.praiseNum++
                                        vPraiseImg3.setImageResource(R.mipmap.question_heart_pressed)
                                        vPraiseCount3.text = top3.praiseNum.toString()
                                        vPraiseCount3.visibility = if (top3.praiseNum == 0) View.INVISIBLE else View.VISIBLE
                                    }
                                }.ui(ReqUi().toast2().disable(layPraise3)))
                    }
                } else if (top3.isPraise == 1) {//已点赞，取消点赞
                    if (top3.userObj != null) {
                        rankTop3List.requester()
                                .praiseQuestionRank(top3.userObj!!.userId, top3.userObj!!.userType, 0, 4, 2)
                                .requestSchedulers()
                                .attach(this)
                                .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                                    override fun onSuccess(o: EmptyEntity) {
                                        top3.isPraise = 0
                                        top3.praiseNum--
                                        if (top3.praiseNum < 0) {
                                            top3.praiseNum = 0
                                        }
                                        vPraiseImg3.setImageResource(R.mipmap.question_heart_normal)
                                        vPraiseCount3.text = top3.praiseNum.toString()
                                        vPraiseCount3.visibility = if (top3.praiseNum == 0) View.INVISIBLE else View.VISIBLE
                                    }
                                }.ui(ReqUi().toast2().disable(layPraise3)))
                    }
                }
            }
        }
    }

    // Applies a praise change reported by another screen. Each entry whose userId matches ri's
    // replaces that slot's list entry, and only that slot's heart and count are redrawn. Because
    // userObj?.userId is compared, an entry with a null userObj matches when ri also has a null
    // userObj or a null userId.
    private fun top3Refresh(ri: GuideLearnRankInfo) {
        for (index in 0 until rankTop3List.size) {
            if (rankTop3List[index].userObj?.userId == ri.userObj?.userId) {
                // Matches at index 3 or beyond fall through this when and change nothing.
                when (index) {
                    0 -> {
                        // Replacing the entry, not only redrawing it, keeps the click handlers in
                        // step: the next tap on this slot reads ri's isPraise.
                        rankTop3List[0] = ri
                        vPraiseImg1.setImageResource(if (ri.isPraise == 0) R.mipmap.question_heart_normal else R.mipmap.question_heart_pressed)
                        vPraiseCount1.text = ri.praiseNum.toString()
                        vPraiseCount1.visibility = if (ri.praiseNum == 0) View.INVISIBLE else View.VISIBLE
                    }
                    1 -> {
                        rankTop3List[1] = ri
                        vPraiseImg2.setImageResource(if (ri.isPraise == 0) R.mipmap.question_heart_normal else R.mipmap.question_heart_pressed)
                        vPraiseCount2.text = ri.praiseNum.toString()
                        vPraiseCount2.visibility = if (ri.praiseNum == 0) View.INVISIBLE else View.VISIBLE
                    }
                    2 -> {
                        rankTop3List[2] = ri
                        vPraiseImg3.setImageResource(if (ri.isPraise == 0) R.mipmap.question_heart_normal else R.mipmap.question_heart_pressed)
                        vPraiseCount3.text = ri.praiseNum.toString()
                        vPraiseCount3.visibility = if (ri.praiseNum == 0) View.INVISIBLE else View.VISIBLE
                    }
                }
            }
        }
    }
}
