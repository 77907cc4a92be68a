/*
 * Shows one arena's details, starting from an ArenaInfo passed as JSON in the "arenaInfo" extra
 * and then replacing it with the copy returned by queryArenaInfo. The field ai is the shared
 * state: the call-out, praise and tread click handlers read and change it, and set() draws every
 * view from it. Praise and tread clicks call praiseArena and change the local counts and icons
 * only after the request succeeds, then post QUESTION_ARENA_REFRESH with the changed ai. A
 * QUESTION_ARENA_REMOTE_REQUEST bus event loads the arena again.
 */
package com.android.travelorange.business.question

import android.os.Bundle
import android.view.View

import com.android.travelorange.App
import com.android.travelorange.BaseActivity
import com.android.travelorange.Bus
import com.android.travelorange.BusEvent
import com.android.travelorange.asImageInto
import com.android.travelorange.compatGetDrawable
import com.android.travelorange.fromJson
import com.android.travelorange.postEvent
import com.android.travelorange.secondsDayTimeInfo
import com.android.travelorange.startActivity
import com.android.travelorange.toast2
import com.android.travelorange.toJson
import com.android.travelorange.zeroTrim
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.ArenaInfo
import com.android.travelorange.api.resp.EmptyEntity
import com.android.travelorange.api.resp.SelfKnowledgeInfo
import com.android.travelorange.utils.GlideOptions
import com.garbelor.guide.question.R
import kotlinx.android.synthetic.main.qa_arena_detail_activity.*

class QaArenaDetailActivity : BaseActivity() {

    // Assigned in onCreate before any listener is registered, and replaced as a whole by each
    // refresh, so handlers always read the latest copy.
    private lateinit var ai: ArenaInfo

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate, so the name is already in place while the base class's
        // onCreate runs.
        setAnalyticsPageName("擂台详情页面")
        super.onCreate(savedInstanceState)

        setContentView(R.layout.qa_arena_detail_activity)

        // Must run before the listeners and before requestRefreshArenaInfo, because both read
        // ai.id.
        ai = fromJson(intent.getStringExtra("arenaInfo"), ArenaInfo::class.java)

        vCallOut.setOnClickListener {
            // If load() returns null, the balance check is skipped and the request is still sent.
            // Example: a balance of 5.0 against a cost of 10 shows the toast and returns without a
            // request.
            val o = SelfKnowledgeInfo.load()
            o?.run {
                if (orangeMoney < ai.orangeMoney.toFloat()) {
                    toast2("需要${zeroTrim(ai.orangeMoney)}桔瓣，你的桔瓣已经不够了!")
                    return@setOnClickListener
                }
            }
            // On success, posts a request to reload the user's own info and opens
            // QaArenaCallOutActivity with the current ai as JSON.
            requestSchedulers(requester().challengerArenaFront(ai.id))
                .attach(this)
                .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                    override fun onSuccess(o: EmptyEntity) {
                        postEvent(Bus.QUESTION_SELF_INFO_REMOTE_REQUEST) // 有桔瓣消耗，拉一遍
                        this@QaArenaDetailActivity.startActivity(QaArenaCallOutActivity::class.java, mapOf("arenaInfo" to toJson(ai)))
                    }
                }.ui(ReqUi().toast2()))
        }
        layPraiseCount.setOnClickListener {
            // The arena owner must be present here, since it is force-unwrapped; the current user
            // may be absent.
            if (ai.userObj!!.userId == App.get().currentUser?.userId) {
                toast2("不能对自己的擂台点赞")
                return@setOnClickListener
            }

            // isPraise == 1 means already praised. The second argument to praiseArena is 2 on the
            // path that clears the flag and 1 on the path that sets it. The third argument is 1
            // here and 2 in the tread handler.
            if (ai.isPraise == 1) {
                requestSchedulers(requester().praiseArena(ai.id, 2, 1))
                    .attach(this)
                    .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                        override fun onSuccess(o: EmptyEntity) {
                            ai.isPraise = 0
                            vPraiseCount.setCompoundDrawables(compatGetDrawable(R.mipmap.question_praise_normal_1), null, null, null)
                            // Clamped at zero. Example: 0 becomes -1 and is reset to 0, which then
                            // shows as empty text.
                            ai.praiseNum--
                            if (ai.praiseNum < 0) ai.praiseNum = 0
                            if (ai.praiseNum != 0) vPraiseCount.text = ai.praiseNum.toString()
                            else vPraiseCount.text = ""
                            // Listeners get the same ai object with its new flag and count.
                            postEvent(Bus.QUESTION_ARENA_REFRESH, ai)
                        }
                    }.ui(ReqUi().toast2()))
            } else {
                requestSchedulers(requester().praiseArena(ai.id, 1, 1))
                    .attach(this)
                    .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                        override fun onSuccess(o: EmptyEntity) {
                            ai.isPraise = 1
                            vPraiseCount.setCompoundDrawables(compatGetDrawable(R.mipmap.question_praise_pressed_1), null, null, null)
                            // After an increment the clamp only matters for a negative start.
                            // Example: -3 becomes -2 and is reset to 0.
                            ai.praiseNum++
                            if (ai.praiseNum < 0) ai.praiseNum = 0
                            if (ai.praiseNum != 0) vPraiseCount.text = ai.praiseNum.toString()
                            else vPraiseCount.text = ""
                            postEvent(Bus.QUESTION_ARENA_REFRESH, ai)
                        }
                    }.ui(ReqUi().toast2()))
            }
        }
        // Mirrors the praise handler using the tread flag and count. Neither handler clears the
        // other's flag, so an arena can be both praised and trodden at once.
        layTreadCount.setOnClickListener {
            if (ai.userObj!!.userId == App.get().currentUser?.userId) {
                toast2("不能对自己的擂台点踩")
                return@setOnClickListener
            }

            if (ai.isTread == 1) {
                requestSchedulers(requester().praiseArena(ai.id, 2, 2))
                    .attach(this)
                    .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                        override fun onSuccess(o: EmptyEntity) {
                            ai.isTread = 0
                            vTreadCount.setCompoundDrawables(compatGetDrawable(R.mipmap.question_tread_normal_1), null, null, null)
                            ai.treadNum--
                            if (ai.treadNum < 0) ai.treadNum = 0
                            if (ai.treadNum != 0) vTreadCount.text = ai.treadNum.toString()
                            else vTreadCount.text = ""
                            postEvent(Bus.QUESTION_ARENA_REFRESH, ai)
                        }
                    }.ui(ReqUi().toast2()))
            } else {
                requestSchedulers(requester().praiseArena(ai.id, 1, 2))
                    .attach(this)
                    .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                        override fun onSuccess(o: EmptyEntity) {
                            ai.isTread = 1
                            vTreadCount.setCompoundDrawables(compatGetDrawable(R.mipmap.question_tread_pressed_1), null, null, null)
                            ai.treadNum++
                            if (ai.treadNum < 0) ai.treadNum = 0
                            if (ai.treadNum != 0) vTreadCount.text = ai.treadNum.toString()
                            else vTreadCount.text = ""
                            postEvent(Bus.QUESTION_ARENA_REFRESH, ai)
                        }
                    }.ui(ReqUi().toast2()))
            }
        }

        // The views are filled only by set(), which runs only after this request succeeds.
        requestRefreshArenaInfo(ai.id)
    }

    private fun requestRefreshArenaInfo(arenaId: Long) {
        requestSchedulers(requester().queryArenaInfo(arenaId))
            .attach(this)
            .subscribe(object : SimpleObserver<ArenaInfo, ArenaInfo>() {
                override fun onSuccess(o: ArenaInfo) {
                    // The response's nested arenaInfo replaces the whole field, dropping the copy
                    // from the intent and any counts changed locally.
                    ai = o.arenaInfo
                    set()
                }
            }.ui(ReqUi().fadeInArr(layContent, layMenu)))
    }

    override fun handleBusEventImpl(event: BusEvent) {
        super.handleBusEventImpl(event)
        // Reloads using whichever arena id ai currently holds.
        if (event.act == Bus.QUESTION_ARENA_REMOTE_REQUEST) requestRefreshArenaInfo(ai.id)
    }

    // Nothing in this method sets vCallOut.isEnabled back to true. After the owner check or isEnd
    // disables it, a later refresh cannot enable it again.
    private fun set() {
        vCallOut.visibility = View.VISIBLE
        App.get().currentUser?.let {
            ai.userObj?.let { o ->
                if (o.userId == it.userId) vCallOut.isEnabled = false
            }
        }
        if (ai.isEnd == 1) vCallOut.isEnabled = false

        ai.userObj?.let { o ->
            o.icon.asImageInto(vAvatar, GlideOptions.Circle, R.mipmap.default_avatar_183_test)
            vDisplayName.text = o.displayName()
            // The value from lvArena(challengerScore) is used as an index into lvArenaDisplay2, so
            // it must stay within that array's bounds.
            vLevel.setImageResource(SelfKnowledgeInfo.lvArenaDisplay2[SelfKnowledgeInfo.lvArena(o.challengerScore)])
        }

        if (ai.isPraise == 1) vPraiseCount.setCompoundDrawables(compatGetDrawable(R.mipmap.question_praise_pressed_1), null, null, null)
        else vPraiseCount.setCompoundDrawables(compatGetDrawable(R.mipmap.question_praise_normal_1), null, null, null)
        if (ai.isTread == 1) vTreadCount.setCompoundDrawables(compatGetDrawable(R.mipmap.question_tread_pressed_1), null, null, null)
        else vTreadCount.setCompoundDrawables(compatGetDrawable(R.mipmap.question_tread_normal_1), null, null, null)

        // A count of zero is shown as empty text, the same rule the click handlers use.
        if (ai.praiseNum != 0) vPraiseCount.text = ai.praiseNum.toString()
        else vPraiseCount.text = ""
        if (ai.treadNum != 0) vTreadCount.text = ai.treadNum.toString()
        else vTreadCount.text = ""
        // The result image appears only for an ended arena; isChallenger picks which of the two
        // images is shown.
        if (ai.isEnd == 1) {
            vState.visibility = View.VISIBLE
            vState.setImageResource(
                if (ai.isChallenger == 1) R.mipmap.question_arena_result_success_1
                else R.mipmap.question_arena_result_success_2)
        } else {
            vState.visibility = View.GONE
        }

        vQuestionNum.text = "${ai.questionNum}题"
        vMoney.text = "${zeroTrim(ai.orangeMoney)}桔瓣"
        vDef.text = ai.arenaNum.toString()

        vType.text = ai.questionHard?.name
        vSlogan.text = ai.slogan
        vTime.text = ai.createTime.secondsDayTimeInfo("yyyy-MM-dd")

        vValue1.text = "成为擂主：${ai.arenaSuccessNum}"
        vValue2.text = "搭建擂台：${ai.createArenaNum}"
        vValue3.text = "挑战成功：${ai.challengeSuccessNum}"
        vValue4.text = "挑战次数：${ai.challengeNum}"

        // one line per challenger, trailing newline trimmed
        var challenger = ""
        // Example: challenger A won and B lost, giving "A已经KO擂主\nB败给了擂主\n". A challenger with a
        // null userObj appears as "null" because of the string template.
        ai.challenge?.forEach { cg ->
            if (cg.isChallengeSuccess == 1) challenger += "${cg.userObj?.displayName()}已经KO擂主\n"
            else challenger += "${cg.userObj?.displayName()}败给了擂主\n"
        }
        // With no challengers, the placeholder text is used. Otherwise substring drops only the
        // final "\n".
        if (challenger.isEmpty()) challenger = "暂时无人敢挑战擂主"
        else challenger = challenger.substring(0, challenger.length - 1)
        vChallenger.text = challenger
    }

}
