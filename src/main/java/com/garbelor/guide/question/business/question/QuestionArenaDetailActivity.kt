/*
 * Shows one arena's details and lets the current user challenge it or toggle a praise or tread on
 * it. The arena arrives as JSON in the intent and is kept in the field `ai`. `ai` is fetched again
 * from the server on open and whenever a bus event asks for it, and `set()` then redraws every
 * view from `ai`. The click handlers read and change `ai` in place, update their own views on
 * success, and post the changed `ai` on the bus so other screens can refresh.
 */
package com.garbelor.guide.question.business.question

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.garbelor.guide.question.App
import com.garbelor.guide.question.BaseActivity
import com.garbelor.guide.question.Bus
import com.garbelor.guide.question.BusEvent
import com.garbelor.guide.question.R
import com.garbelor.guide.question.anim
import com.garbelor.guide.question.asImageInto
import com.garbelor.guide.question.compatGetDrawable
import com.garbelor.guide.question.fromJson
import com.garbelor.guide.question.postDelayedInLifecycle
import com.garbelor.guide.question.postEvent
import com.garbelor.guide.question.secondsDayTimeInfo
import com.garbelor.guide.question.startActivity
import com.garbelor.guide.question.toJson
import com.garbelor.guide.question.toast2
import com.garbelor.guide.question.zeroTrim
import com.garbelor.guide.question.api.ApiServiceImpl
import com.garbelor.guide.question.api.SimpleObserver
import com.garbelor.guide.question.api.resp.ArenaInfo
import com.garbelor.guide.question.api.resp.EmptyEntity
import com.garbelor.guide.question.api.resp.SelfKnowledgeInfo
import com.garbelor.guide.question.utils.GlideOptions

class QuestionArenaDetailActivity : BaseActivity() {
    /**
     * Set first from the intent extra, then replaced by each successful query; every handler and
     * `set()` read whatever value is current.
     */
    private lateinit var ai: ArenaInfo

    override fun onCreate(savedInstanceState: Bundle?) {
        setAnalyticsPageName("擂台详情页面")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.question_arena_detail_activity)
        // Parses the same "arenaInfo" key that the challenge handler writes when it launches the
        // call-out screen, so both screens share one JSON shape.
        ai = intent.getStringExtra("arenaInfo").fromJson(ArenaInfo::class.java)

        findViewById<TextView>(R.id.vCallOut).setOnClickListener {
            //校验自己是否够钱挑战
            val self = SelfKnowledgeInfo.load()
            // The balance check only runs when a cached self profile exists; with no profile the
            // request is sent anyway. Example: a balance of 5 against an arena price of 10 shows
            // the toast and stops.
            if (self!=null && self.orangeMoney < ai.orangeMoney.toFloat()) {
                toast2("需要${ai.orangeMoney.zeroTrim()}桔瓣，你的桔瓣已经不够了!")
                return@setOnClickListener
            }
            //挑战
            ApiServiceImpl.get().challengerArenaFront(this, ai.id,object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                override fun onSuccess(o: EmptyEntity) {
                    // On success it asks for the user's remote info first, so the balance shown
                    // elsewhere is reloaded after the challenge. It then opens the call-out screen
                    // with the current `ai` serialized.
                    postEvent(Bus.QUESTION_SELF_INFO_REMOTE_REQUEST)
                    startActivity(QuestionArenaCallOutActivity::class.java, mapOf("arenaInfo" to ai.toJson()))
                }
            }.toast2())
        }
        // Toggles praise. The first flag passed to `praiseArena` is 1 when turning it on and 2
        // when turning it off; the second flag is 1 for praise.
        findViewById<FrameLayout>(R.id.layPraiseCount).setOnClickListener {
            //点赞
            if (ai.userObj!!.userId==App.get().currentUser!!.userId) {
                toast2("不能对自己的擂台点赞")
                return@setOnClickListener
            }
            // Any `isPraise` value other than 1 counts as not praised, so this branch turns praise
            // on.
            if (ai.isPraise!=1) {
                ApiServiceImpl.get().praiseArena(this, ai.id, 1, 1,object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                    override fun onSuccess(o: EmptyEntity) {
                        // Local state, icon and count change only after the server call succeeds,
                        // so a failed call leaves the screen as it was.
                        ai.isPraise = 1
                        var d = compatGetDrawable(R.mipmap.question_praise_pressed_1)
                        findViewById<TextView>(R.id.vPraiseCount).setCompoundDrawables(d, null, null, null)
                        ai.praiseNum++
                        if (ai.praiseNum<0) { ai.praiseNum=0 }
                        if (ai.praiseNum==0) {
                            findViewById<TextView>(R.id.vPraiseCount).text = ""
                        } else {
                            findViewById<TextView>(R.id.vPraiseCount).text = ai.praiseNum.toString()
                        }
                        // Posts the changed `ai` so other screens can update their copy without a
                        // new request.
                        postEvent(Bus.QUESTION_ARENA_REFRESH,ai)
                    }
                }.toast2())
            } else {
                ApiServiceImpl.get().praiseArena(this, ai.id, 2, 1,object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                    override fun onSuccess(o: EmptyEntity) {
                        ai.isPraise = 0
                        var d = compatGetDrawable(R.mipmap.question_praise_normal_1)
                        findViewById<TextView>(R.id.vPraiseCount).setCompoundDrawables(d, null, null, null)
                        ai.praiseNum--
                        if (ai.praiseNum<0) { ai.praiseNum=0 }
                        if (ai.praiseNum==0) {
                            findViewById<TextView>(R.id.vPraiseCount).text = ""
                        } else {
                            findViewById<TextView>(R.id.vPraiseCount).text = ai.praiseNum.toString()
                        }
                        postEvent(Bus.QUESTION_ARENA_REFRESH,ai)
                    }
                }.toast2())
            }
        }
        // Mirrors the praise handler, with 2 as the second flag and the tread fields and icons.
        findViewById<FrameLayout>(R.id.layTreadCount).setOnClickListener {
            //点踩
            if (ai.userObj!!.userId==App.get().currentUser!!.userId) {
                toast2("不能对自己的擂台点踩")
                return@setOnClickListener
            }
            if (ai.isTread!=1) {
                ApiServiceImpl.get().praiseArena(this, ai.id, 1, 2,object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                    override fun onSuccess(o: EmptyEntity) {
                        ai.isTread = 1
                        var d = compatGetDrawable(R.mipmap.question_tread_pressed_1)
                        findViewById<TextView>(R.id.vTreadCount).setCompoundDrawables(d, null, null, null)
                        ai.treadNum++
                        if (ai.treadNum<0) { ai.treadNum=0 }
                        if (ai.treadNum==0) {
                            findViewById<TextView>(R.id.vTreadCount).text = ""
                        } else {
                            findViewById<TextView>(R.id.vTreadCount).text = ai.treadNum.toString()
                        }
                        postEvent(Bus.QUESTION_ARENA_REFRESH,ai)
                    }
                }.toast2())
            } else {
                ApiServiceImpl.get().praiseArena(this, ai.id, 2, 2,object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                    override fun onSuccess(o: EmptyEntity) {
                        ai.isTread = 0
                        var d = compatGetDrawable(R.mipmap.question_tread_normal_1)
                        findViewById<TextView>(R.id.vTreadCount).setCompoundDrawables(d, null, null, null)
                        ai.treadNum--
                        if (ai.treadNum<0) { ai.treadNum=0 }
                        if (ai.treadNum==0) {
                            findViewById<TextView>(R.id.vTreadCount).text = ""
                        } else {
                            findViewById<TextView>(R.id.vTreadCount).text = ai.treadNum.toString()
                        }
                        postEvent(Bus.QUESTION_ARENA_REFRESH,ai)
                    }
                }.toast2())
            }
        }

        // Views are not filled from the intent data; `set()` runs only after this query succeeds,
        // and the content then fades in.
        requestRefreshArenaInfo(ai.id)
    }

    /**
     * Fetches the arena by id and replaces `ai` with the server copy. Only the success path is
     * handled here, so on failure `ai` and the views stay unchanged.
     */
    private fun requestRefreshArenaInfo(arenaId: Long) {
        ApiServiceImpl.get().queryArenaInfo(this,arenaId, object : SimpleObserver<ArenaInfo.Wrapper,
                ArenaInfo>() {
            override fun onSuccess(o: ArenaInfo.Wrapper) {
                ai = o.arenaInfo
                set()
                // Runs the fade-in after `set()` has filled the views, so the content layout and
                // the menu appear together with their data.
                postDelayedInLifecycle(Runnable {
                    findViewById<LinearLayout>(R.id.layContent).anim(R.anim.fade_in, 0)
                    findViewById<LinearLayout>(R.id.layMenu).anim(R.anim.fade_in, 0)
                })
            }
        })
    }

    /**
     * On a remote-request event it refetches using the id of the current `ai`.
     */
    override fun handleBusEventImpl(event: BusEvent) {
        super.handleBusEventImpl(event)
        when (event.act) {
            Bus.QUESTION_ARENA_REMOTE_REQUEST -> requestRefreshArenaInfo(ai.id)
        }
    }

    /**
     * Redraws every view from `ai`; it is safe to call again after each fetch because it sets each
     * view outright.
     */
    private fun set() {
        // The button is made visible here but never enabled again; it is disabled if the arena
        // belongs to the current user or has ended.
        findViewById<TextView>(R.id.vCallOut).visibility= View.VISIBLE
        var self = App.get().currentUser
        self?.let { nonNull ->
            if (ai.userObj?.userId == nonNull.userId) { findViewById<TextView>(R.id.vCallOut).isEnabled=false }
        }
        if (ai.isEnd==1) {
            findViewById<TextView>(R.id.vCallOut).isEnabled=false
        }
        ai.userObj?.apply {
            icon.asImageInto(findViewById(R.id.vAvatar),GlideOptions.Circle,R.mipmap.default_avatar_183_test)
            findViewById<TextView>(R.id.vDisplayName).text = displayName()
            // `lvArena` turns the owner's challenger score into an index into `lvArenaDisplay2`,
            // which gives the level image.
            findViewById<ImageView>(R.id.vLevel).setImageResource(SelfKnowledgeInfo.lvArenaDisplay2[SelfKnowledgeInfo.lvArena(challengerScore)])
        }
        // Praise and tread icons follow the same rule as the handlers: only a flag of 1 shows the
        // pressed icon.
        if (ai.isPraise!=1) {
            var d = compatGetDrawable(R.mipmap.question_praise_normal_1)
            findViewById<TextView>(R.id.vPraiseCount).setCompoundDrawables(d, null, null, null)
        } else {
            var d = compatGetDrawable(R.mipmap.question_praise_pressed_1)
            findViewById<TextView>(R.id.vPraiseCount).setCompoundDrawables(d, null, null, null)
        }
        if (ai.isTread!=1) {
            var d = compatGetDrawable(R.mipmap.question_tread_normal_1)
            findViewById<TextView>(R.id.vTreadCount).setCompoundDrawables(d, null, null, null)
        } else {
            var d = compatGetDrawable(R.mipmap.question_tread_pressed_1)
            findViewById<TextView>(R.id.vTreadCount).setCompoundDrawables(d, null, null, null)
        }
        // A zero count is shown as empty text instead of "0", as in the click handlers.
        if (ai.praiseNum==0) {
            findViewById<TextView>(R.id.vPraiseCount).text = ""
        } else {
            findViewById<TextView>(R.id.vPraiseCount).text = ai.praiseNum.toString()
        }
        if (ai.treadNum==0) {
            findViewById<TextView>(R.id.vTreadCount).text = ""
        } else {
            findViewById<TextView>(R.id.vTreadCount).text = ai.treadNum.toString()
        }
        if (ai.isEnd==1) {
            findViewById<ImageView>(R.id.vState).visibility=View.VISIBLE
            // For an ended arena, `isChallenger == 1` selects the first result image; any other
            // value selects the second.
            findViewById<ImageView>(R.id.vState).setImageResource(if (ai.isChallenger==1) R.mipmap.question_arena_result_success_1 else R.mipmap.question_arena_result_success_2)
        } else {
            findViewById<ImageView>(R.id.vState).visibility=View.GONE
        }
        findViewById<TextView>(R.id.vQuestionNum).text = "${ai.questionNum}题"
        findViewById<TextView>(R.id.vMoney).text = "${ai.orangeMoney.zeroTrim()}桔瓣"
        findViewById<TextView>(R.id.vDef).text = ai.arenaNum.toString()
        // A null difficulty sets the text to null.
        findViewById<TextView>(R.id.vType).text = ai.questionHard?.name
        findViewById<TextView>(R.id.vSlogan).text = ai.slogan
        // Shows the creation time with a date-only pattern.
        findViewById<TextView>(R.id.vTime).text = ai.createTime.secondsDayTimeInfo("yyyy-MM-dd")
        findViewById<TextView>(R.id.vValue1).text = "成为擂主：${ai.arenaSuccessNum}"
        findViewById<TextView>(R.id.vValue2).text ="搭建擂台：${ai.createArenaNum}"
        findViewById<TextView>(R.id.vValue3).text ="挑战成功：${ai.challengeSuccessNum}"
        findViewById<TextView>(R.id.vValue4).text ="挑战次数：${ai.challengeNum}"
        // Builds one line per challenge entry, worded by whether that challenge succeeded.
        // Example: a success by A and a loss by B give "A已经KO擂主\nB败给了擂主\n" before trimming.
        var challenger = ""
        ai.challenge?.forEach { c->
            if (c.isChallengeSuccess==1) { challenger = challenger + c.userObj?.displayName() + "已经KO擂主\n" } else { challenger = challenger + c.userObj?.displayName() + "败给了擂主\n"}
        }
        // With no entries a fixed placeholder is shown; otherwise the last newline is cut off, so
        // the list does not end in a blank line.
        if (challenger.isEmpty()) { challenger = "暂时无人敢挑战擂主" } else { challenger = challenger.substring(0,challenger.length-1)}
        findViewById<TextView>(R.id.vChallenger).text = challenger
    }

}
