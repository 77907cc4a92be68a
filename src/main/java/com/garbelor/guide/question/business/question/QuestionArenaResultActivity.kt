/*
 * Shows the outcome of an arena challenge: onCreate reads the arena, the player's answers and
 * score from intent extras, and derives accuracy and average answer time into fields. It then
 * calls requestChallengerArena, which turns each answer into an upload item and sends them with
 * those figures to the server. Only when the server reports success are the two panels filled, the
 * win or lose styling applied, the content faded in and refresh events posted. The fields act as
 * shared state, so accuracy and averageTime must be set before the request is built.
 */
package com.garbelor.guide.question.business.question

import android.os.Bundle
import android.view.View

import com.google.gson.reflect.TypeToken
import com.garbelor.guide.question.BaseActivity
import com.garbelor.guide.question.Bus
import com.garbelor.guide.question.R
import com.garbelor.guide.question.anim
import com.garbelor.guide.question.asImageInto
import com.garbelor.guide.question.compatGetDrawable
import com.garbelor.guide.question.fromJson
import com.garbelor.guide.question.loge
import com.garbelor.guide.question.postDelayedInLifecycle
import com.garbelor.guide.question.postEvent
import com.garbelor.guide.question.toJson
import com.garbelor.guide.question.toPercentDecimal
import com.garbelor.guide.question.zeroTrim
import com.garbelor.guide.question.api.ApiServiceImpl
import com.garbelor.guide.question.api.SimpleObserver
import com.garbelor.guide.question.api.resp.ArenaInfo
import com.garbelor.guide.question.api.resp.EmptyEntity
import com.garbelor.guide.question.api.resp.QuestionInfo
import com.garbelor.guide.question.api.resp.SelfKnowledgeInfo
import com.garbelor.guide.question.db.QuestionAnswerInfo
import com.garbelor.guide.question.utils.AlignedTextUtils
import com.garbelor.guide.question.utils.GlideOptions
import kotlinx.android.synthetic.main.question_arena_result_activity.*

import java.math.BigDecimal

/**
 * Every extra read in onCreate is a string; point and num must hold integer text, or toInt throws
 * before the screen is set up.
 */
class QuestionArenaResultActivity : BaseActivity() {

    /**
     * Arena being challenged, parsed from the arenaInfo JSON extra; its id, score and orangeMoney
     * drive the upload and the win or lose decision.
     */
    lateinit var ai: ArenaInfo
    /**
     * Player's answers for this round, parsed from the contents JSON extra; they are the source
     * for both the statistics and the upload list.
     */
    private lateinit var answers: List<QuestionAnswerInfo>
    /**
     * Player's total score for the round, compared against ai.score to choose the result.
     */
    var totalPoint: Int = 0
    private lateinit var lv: String
    private lateinit var reward: String
    /**
     * The default of 10 is always replaced from the num extra in onCreate.
     */
    private var num: Int = 10
    private lateinit var session: String

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate, so the page name is already in place while the base
        // class's onCreate runs.
        setAnalyticsPageName("挑战擂台结果界面")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.question_arena_result_activity)
        ai = intent.getStringExtra("arenaInfo").fromJson(ArenaInfo::class.java)
        answers = intent.getStringExtra("contents").fromJson(object : TypeToken<MutableList<QuestionAnswerInfo>>() {}.type)
        totalPoint = intent.getStringExtra("point").toInt()
        lv = intent.getStringExtra("lv")
        reward = intent.getStringExtra("reward")
        num = intent.getStringExtra("num").toInt()
        session = intent.getStringExtra("session")
        // Accuracy is the fraction of correct answers, e.g. 7 of 10 gives 0.7.
        if (answers.isNotEmpty()) {
            accuracy = 1f * answers.filter { it.answerResult }.size / answers.size
            var totalTime = 0f
            answers.forEach { totalTime += it.answerTime }
            // Mean time rounded half-up to one decimal and kept as text, e.g. a total of 12.5 over
            // 4 answers gives 3.125, shown as "3.1".
            averageTime = BigDecimal((totalTime / answers.size).toDouble()).setScale(1, BigDecimal.ROUND_HALF_UP).toFloat().toString()
            loge("callout averageTime $averageTime")
        } else {
            // An empty list would divide by a zero count, which yields NaN, so both values fall
            // back to zero instead.
            averageTime = "0"
            accuracy = 0f
        }
        vFinish.setOnClickListener { finish() }
        // Each label is padded to a width of 5 so the colons line up across rows of different
        // length.
        vLeftTip1.text = AlignedTextUtils.justifyString("正确率：", 5)
        vLeftTip2.text = AlignedTextUtils.justifyString("平均用时：", 5)
        vLeftTip3.text = AlignedTextUtils.justifyString("总得分：", 5)
        vRightTip1.text = AlignedTextUtils.justifyString("正确率：", 5)
        vRightTip2.text = AlignedTextUtils.justifyString("平均用时：", 5)
        vRightTip3.text = AlignedTextUtils.justifyString("总得分：", 5)
        // Must come after the statistics are computed, because the request reads accuracy and
        // parses averageTime back into a float.
        requestChallengerArena()
    }

    /**
     * Assigned in onCreate before any read; the left panel shows it as a percentage.
     */
    var accuracy = 0f
    lateinit var averageTime: String

    /**
     * Builds one upload item per answer, serializes the list to JSON and posts it together with
     * the arena id and the round's totals.
     */
    private fun requestChallengerArena() {
        val reqList = ArrayList<QuestionAnswerForUpload>()
        answers.forEach { info ->
            val item = QuestionAnswerForUpload()
            item.questionId = info.questionId
            // The correctness flag is sent as 1 or 0 rather than a boolean.
            item.setTrue(if (info.answerResult == true) 1 else 0)
            if (! info.results.isNullOrEmpty()) {
                // results holds the answer options as JSON; when it is null or empty, the content
                // field keeps its default.
                val list = info.results.fromJson<List<QuestionInfo.Answer>>(object : TypeToken<List<QuestionInfo.Answer>>() {}.type)

                // Picks the first option marked as the answer, with a null marker counting as 0,
                // e.g. options marked 0, null, 1 yield the third option's content.
                val findTrue = list.find { it.isAnswer ?: 0 == 1 }

                findTrue?.let {
                    item.content = it.content ?: ""
                }
            }
            item.type = info.type.toString()
            // A missing time is sent as 0.
            item.time = info.answerTime ?: 0f
            reqList.add(item)
        }
        val content = reqList.toJson()
        ApiServiceImpl.get().challengerArena(
                this,
                ai.id,
                totalPoint,
                accuracy,
                averageTime.toFloat(),
                content,
                object: SimpleObserver<EmptyEntity, EmptyEntity>() {
                    override fun onSuccess(o: EmptyEntity) {
                        // Right panel: the user object carried by the arena, with the arena's own
                        // accuracy, answer time and score; the level icon is looked up by the
                        // bracket that lvArena computes from challengerScore.
                        ai.userObj?.let { info ->
                            vRightLevel.setImageResource(SelfKnowledgeInfo.lvArenaDisplay2[SelfKnowledgeInfo.lvArena(info.challengerScore)])
                            vRightDisplayName.text = info.displayName()
                            info.icon.asImageInto(vRightAvatar, GlideOptions.Circle)
                            vRightValue1.text = ai.accuracy?.toFloat()?.toPercentDecimal()
                            vRightValue2.text = ai.answerTime.zeroTrim() + "s"
                            vRightValue3.text = ai.score.toString()
                        }
                        // Left panel: the locally loaded user info, filled with this round's
                        // computed figures rather than stored ones.
                        SelfKnowledgeInfo.load()?.let { info ->
                            vLeftLevel.setImageResource(SelfKnowledgeInfo.lvArenaDisplay2[SelfKnowledgeInfo.lvArena(info.challengerScore)])
                            vLeftDisplayName.text = info.displayName()
                            info.icon.asImageInto(vLeftAvatar, GlideOptions.Circle)
                            vLeftValue1.text = accuracy.toPercentDecimal()
                            vLeftValue2.text = "${averageTime}s"
                            vLeftValue3.text = "$totalPoint"
                        }
                        // Only a strictly higher arena score counts as a loss, so a tie goes to
                        // the win branch, e.g. arena 80 vs. 80 points shows a win; a null arena
                        // score throws here.
                        if (ai.score!!.toInt() > totalPoint) {
                            //输
                            vFail.visibility = View.VISIBLE
                            vMoney.text = "失去${ai.orangeMoney.zeroTrim()}桔瓣"
                            vMoney.setCompoundDrawables(compatGetDrawable(R.mipmap.question_arena_result_money_lose), null, null, null)
                            vLeftResult.setImageResource(R.mipmap.question_arena_result_lose)
                            vRightResult.setImageResource(R.mipmap.question_arena_result_win)
                            layLeftInfo.setBackgroundResource(R.drawable.question_arena_result_lose_shape)
                            vLeftValue1.setBackgroundResource(R.drawable.question_arena_result_lose_value_shape)
                            vLeftValue2.setBackgroundResource(R.drawable.question_arena_result_lose_value_shape)
                            vLeftValue3.setBackgroundResource(R.drawable.question_arena_result_lose_value_shape)
                            layRightInfo.setBackgroundResource(R.drawable.question_arena_result_win_shape)
                            vRightValue1.setBackgroundResource(R.drawable.question_arena_result_win_value_shape)
                            vRightValue2.setBackgroundResource(R.drawable.question_arena_result_win_value_shape)
                            vRightValue3.setBackgroundResource(R.drawable.question_arena_result_win_value_shape)
                        } else {
                            //赢
                            vWin1.anim(R.anim.forever_fade)
                            vWin2.anim(R.anim.forever_rotate)
                            vWin3.visibility = View.VISIBLE
                            vMoney.text = "获得${ai.orangeMoney.zeroTrim()}桔瓣"
                            vMoney.setCompoundDrawables(compatGetDrawable(R.mipmap.question_arena_result_money_win), null, null, null)
                            vLeftResult.setImageResource(R.mipmap.question_arena_result_win)
                            vRightResult.setImageResource(R.mipmap.question_arena_result_lose)
                            layLeftInfo.setBackgroundResource(R.drawable.question_arena_result_win_shape)
                            vLeftValue1.setBackgroundResource(R.drawable.question_arena_result_win_value_shape)
                            vLeftValue2.setBackgroundResource(R.drawable.question_arena_result_win_value_shape)
                            vLeftValue3.setBackgroundResource(R.drawable.question_arena_result_win_value_shape)
                            layRightInfo.setBackgroundResource(R.drawable.question_arena_result_lose_shape)
                            vRightValue1.setBackgroundResource(R.drawable.question_arena_result_lose_value_shape)
                            vRightValue2.setBackgroundResource(R.drawable.question_arena_result_lose_value_shape)
                            vRightValue3.setBackgroundResource(R.drawable.question_arena_result_lose_value_shape)
                        }
                        // The result content and the finish button fade in only after the panels
                        // are filled, so the user does not see empty views.
                        this@QuestionArenaResultActivity.postDelayedInLifecycle(Runnable {
                            layContent.anim(R.anim.fade_in)
                            vFinish.anim(R.anim.fade_in)
                        })
                        // Asks other listeners to reload the user's own info and this arena, since
                        // the challenge may have changed scores and coin balances.
                        postEvent(Bus.QUESTION_SELF_INFO_REMOTE_REQUEST)
                        postEvent(Bus.QUESTION_ARENA_REMOTE_REQUEST, ai.id)
                    }
                }.toast2()
        )
    }

}
