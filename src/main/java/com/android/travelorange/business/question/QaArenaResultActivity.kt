/*
 * Shows the outcome of an arena challenge. The opponent's arena record, the player's answers and
 * the scores arrive as string intent extras. From the answers, onCreate works out accuracy and
 * average answer time. It then uploads the whole result, and the comparison views are filled only
 * once the server accepts it. The left column is the current player and the right column is the
 * opponent; comparing the two scores picks the win or lose styling.
 */
package com.android.travelorange.business.question

import android.os.Bundle
import android.view.View
import com.android.travelorange.BaseActivity
import com.android.travelorange.Bus
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.resp.ArenaInfo
import com.android.travelorange.api.resp.EmptyEntity
import com.android.travelorange.api.resp.QAInfo
import com.android.travelorange.api.resp.QuestionInfo
import com.android.travelorange.api.resp.SelfKnowledgeInfo
import com.android.travelorange.utils.AlignedTextUtils
import com.android.travelorange.utils.GlideOptions
import com.google.gson.reflect.TypeToken
import com.garbelor.guide.question.R
import java.math.BigDecimal
import java.util.ArrayList
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.anim
import com.android.travelorange.asImageInto
import com.android.travelorange.compatGetDrawable
import com.android.travelorange.fromJson
import com.android.travelorange.loge
import com.android.travelorange.postEvent
import com.android.travelorange.toJson
import com.android.travelorange.toPercentDecimal
import com.android.travelorange.zeroTrim
import kotlinx.android.synthetic.main.qa_arena_result_activity.*

class QaArenaResultActivity : BaseActivity() {

    private lateinit var session: String
    private lateinit var reward: String
    private lateinit var ai: ArenaInfo
    private lateinit var answers: List<QAInfo>
    private lateinit var lv: String
    // Fraction from 0 to 1 of answers whose answerResult is true; it is sent to the server as a
    // fraction and shown through toPercentDecimal.
    private var accuracy = 0f
    // Kept as a one-decimal string because it is both displayed with an "s" suffix and parsed back
    // with toFloat for the upload.
    private lateinit var averageTime: String
    // The player's score from the "point" extra; it is compared against the opponent's ai.score to
    // decide the result.
    private var totalPoint = 0
    private var num = 10

    override fun onCreate(savedInstanceState: Bundle?) {
        setAnalyticsPageName("挑战擂台结果界面")

        super.onCreate(savedInstanceState)

        setContentView(R.layout.qa_arena_result_activity)

        val arenaInfoForJson = intent.getStringExtra("arenaInfo")
        ai = fromJson(arenaInfoForJson, ArenaInfo::class.java)

        val jsonAnswers = intent.getStringExtra("contents")
        val type = object : TypeToken<MutableList<QAInfo>>() { }.type
        // The TypeToken keeps the generic list type at runtime so the JSON array can be read as a
        // list of QAInfo.
        answers = fromJson(jsonAnswers, type)

        // The "point" and "num" extras must be numeric strings, because toInt throws if an extra
        // is missing or not a number.
        totalPoint = intent.getStringExtra("point").toInt()
        lv = intent.getStringExtra("lv")
        reward = intent.getStringExtra("reward")
        num = intent.getStringExtra("num").toInt()
        session = intent.getStringExtra("session")

        if (answers.isNotEmpty()) {
            // Multiplying by 1f forces float division, and a null answerResult counts as wrong.
            // For example, 7 true out of 10 answers gives 0.7.
            accuracy = (1f * answers.filter { it.answerResult != null && it.answerResult!! }.size) / answers.size
            var totalTime = 0f
            answers.forEach { totalTime += it.answerTime }
            // Times are summed, averaged and rounded half-up to one decimal. For example, times 3,
            // 4 and 4.5 sum to 11.5; 11.5 / 3 = 3.8333 becomes "3.8".
            averageTime = BigDecimal((totalTime / answers.size).toDouble()).setScale(1, BigDecimal.ROUND_HALF_UP).toFloat().toString()
            loge("callout averageTime $averageTime")
        } else {
            // With no answers, the divisions above would divide by zero. "0" keeps
            // averageTime.toFloat() valid for the upload.
            averageTime = "0"
            accuracy = 0f
        }

        vFinish.setOnClickListener {
            finish()
        }

        vLeftTip1.text = AlignedTextUtils.justifyString("正确率：", 5)
        vLeftTip2.text = AlignedTextUtils.justifyString("平均用时：", 5)
        vLeftTip3.text = AlignedTextUtils.justifyString("总得分：", 5)

        vRightTip1.text = AlignedTextUtils.justifyString("正确率：", 5)
        vRightTip2.text = AlignedTextUtils.justifyString("平均用时：", 5)
        vRightTip3.text = AlignedTextUtils.justifyString("总得分：", 5)

        // Runs last so the labels and close button are ready. The result columns stay empty until
        // the request succeeds.
        requestChallengerArena()
    }

    private fun requestChallengerArena() {
        // Builds one upload entry per answer, in the same order as answers.
        val answersForReq = ArrayList<QuestionAnswerForUpload>().apply {
            answers.forEach {
                add(QuestionAnswerForUpload().apply {
                    questionId = it.questionId
                    // A null answerResult is uploaded as 0, matching how accuracy counts it.
                    isTrue = if (it.answerResult ?: false) 1 else 0
                    // content is left at its default when results is null or empty, or when no
                    // option has isAnswer() equal to 1.
                    if (!it.results.isNullOrEmpty()) {
                        val type = object : TypeToken<List<QuestionInfo.Answer>>() { }.type
                        // the option flagged as the correct answer
                        val answer = fromJson<List<QuestionInfo.Answer>>(it.results!!, type).find { it.isAnswer() == 1 }
                        if (answer != null) {
                            content = answer.content ?: ""
                        }
                    }
                    type = it.type.toString()
                    time = it.answerTime
                })
            }
        }

        // The answer list goes up as a JSON string alongside the arena id and the computed totals;
        // attach(this) binds the subscription to this activity.
        val answersForReqJson = toJson(answersForReq)
        requester().challengerArena(ai.id, totalPoint, accuracy, averageTime.toFloat(), answersForReqJson).requestSchedulers().attach(this).subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
            override fun onSuccess(entity: EmptyEntity) {
                // The opponent column is filled only when userObj is non-null. Its name, avatar
                // and level come from userObj, but its accuracy, time and score come from ai
                // itself.
                ai.userObj?.apply {
                    // The level icon comes from mapping challengerScore through lvArena and using
                    // the result as an index into lvArenaDisplay2.
                    vRightLevel.setImageResource(SelfKnowledgeInfo.lvArenaDisplay2[SelfKnowledgeInfo.lvArena(challengerScore)])
                    vRightDisplayName.text = displayName()
                    icon.asImageInto(vRightAvatar, GlideOptions.Circle)
                    vRightValue1.text = ai.accuracy?.toFloat()?.toPercentDecimal()
                    vRightValue2.text = ai.answerTime.zeroTrim() + "s"
                    vRightValue3.text = ai.score.toString()
                }

                // The player's column uses the locally loaded profile and is skipped if load()
                // returns null.
                SelfKnowledgeInfo.load()?.apply {
                    vLeftLevel.setImageResource(SelfKnowledgeInfo.lvArenaDisplay2[SelfKnowledgeInfo.lvArena(challengerScore)])
                    vLeftDisplayName.text = displayName()
                    icon.asImageInto(vLeftAvatar, GlideOptions.Circle)
                    // The this@ qualifier makes sure the activity's computed values are shown
                    // here, even if the apply receiver has members with the same names.
                    vLeftValue1.text = this@QaArenaResultActivity.accuracy.toPercentDecimal()
                    vLeftValue2.text = this@QaArenaResultActivity.averageTime + "s"
                    vLeftValue3.text = this@QaArenaResultActivity.totalPoint.toString()
                }

                // Only a strictly higher opponent score is a loss, so a tie counts as the player's
                // win: opponent 80 and player 80 takes the else branch. ai.score must be non-null,
                // or the !! throws.
                if (ai.score!!.toInt() > totalPoint) {
                    vFail.visibility = View.VISIBLE
                    // The same orangeMoney amount is shown as lost here or gained in the other
                    // branch.
                    vMoney.text = "失去${ai.orangeMoney.zeroTrim()}桔瓣"
                    val drawable = compatGetDrawable(R.mipmap.question_arena_result_money_lose)
                    vMoney.setCompoundDrawables(drawable, null, null, null)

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
                    // The win branch animates the win views, while the lose branch only reveals
                    // vFail.
                    vWin1.anim(R.anim.forever_fade, 0)
                    vWin2.anim(R.anim.forever_rotate, 0)
                    vWin3.visibility = View.VISIBLE

                    vMoney.text = "获得${ai.orangeMoney.zeroTrim()}桔瓣"
                    val drawable = compatGetDrawable(R.mipmap.question_arena_result_money_win)
                    vMoney.setCompoundDrawables(drawable, null, null, null)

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

                // These are posted only after a successful upload, so other screens reload the
                // player's info and this arena's data.
                postEvent(Bus.QUESTION_SELF_INFO_REMOTE_REQUEST)
                postEvent(Bus.QUESTION_ARENA_REMOTE_REQUEST, ai.id)
            }
        }.ui(ReqUi()
                .toast2()
                .fadeInArr(layContent, vFinish)
        ))
    }
}
