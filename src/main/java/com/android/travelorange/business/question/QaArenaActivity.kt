/*
 * Runs a timed quiz round for creating an arena. It fetches num questions for the hardId level and
 * shows them one at a time, with up to four shuffled options. It scores each answer and passes the
 * results to QaArenaPublishActivity. The head of questionList is always the current question.
 * initNextQuestion renders it and starts the countdown, and a click or the countdown reaching zero
 * goes through refreshUIGuideAnswerAndSave. After a delayed asyncTask, toNextQuestion drops the
 * head and either renders the next question or publishes. The streak counters, score and
 * answerList are shared state that each judged answer updates.
 */
package com.android.travelorange.business.question

import android.os.Bundle
import android.view.View

import com.android.travelorange.BaseActivity
import com.android.travelorange.anim
import com.android.travelorange.asyncInterval
import com.android.travelorange.asyncTask
import com.android.travelorange.compatGetColor
import com.android.travelorange.compatGetDrawable
import com.android.travelorange.loge
import com.android.travelorange.playSound
import com.android.travelorange.startActivity
import com.android.travelorange.toJson
import com.android.travelorange.toast2
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.apiEmptyObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.QAInfo
import com.android.travelorange.api.resp.QuestionInfo
import com.android.travelorange.api.resp.SelfKnowledgeInfo
import com.garbelor.guide.question.R

import io.reactivex.disposables.Disposable

import kotlinx.android.synthetic.main.qa_arena_activity.*

import java.util.LinkedList
import java.util.Random

/**
 * 创建擂台答题界面
 */
class QaArenaActivity : BaseActivity() {

    /** 连对数 */
    private var rightCombo = 0
    /** 连错数 */
    private var errCombo = 0
    /** 消耗时间 */
    private var answerTimes = 0

    /**
     * Opaque blue ARGB color that initNextQuestion restores to every option text, undoing the
     * white text set when an answer is judged.
     */
    private val normalTextColor = 0xFF2A4ABB.toInt()

    /**
     * frontId, hardName, reward and session are read from the intent in onCreate and passed on
     * unchanged to QaArenaPublishActivity at the end, together with hardId and num.
     */
    private lateinit var frontId: String
    private var hardId: Long = 0
    private lateinit var hardName: String
    /**
     * Question count requested from the server; onCreate overwrites this default, and the "num"
     * extra must be a numeric string or toInt throws.
     */
    private var num: Int = 10
    private lateinit var reward: String
    private lateinit var session: String

    /**
     * One QAInfo per judged question, appended by saveUserAnswer and serialized to JSON as the
     * "contents" extra for publishing.
     */
    private val answerList: MutableList<QAInfo> = LinkedList()
    /**
     * 1-based display counter: it starts at 0 and initNextQuestion increments it before showing
     * it, so the first question reads as 第1题.
     */
    private var currentQuestionIndex = 0

    /**
     * Running total of points added by refreshUIScore; only correct answers given in time add to
     * it.
     */
    private var score: Long = 0
    /**
     * Remaining questions; the first element is the one on screen, and toNextQuestion removes it
     * only after the answer has been saved.
     */
    private val questionList: MutableList<QuestionInfo> = LinkedList()

    /**
     * Ticks left on the current question, from 10 down to 0; both elapsed time and points are
     * derived from it.
     */
    private var countdown: Int = 10

    /**
     * Handle of the running countdown interval; it is disposed when an answer is judged and before
     * a new countdown starts, so only one timer decrements countdown.
     */
    private var timeTaskListener: Disposable? = null

    private lateinit var selfKnowledgeInfo: SelfKnowledgeInfo

    override fun onCreate(savedInstanceState: Bundle?) {
        setAnalyticsPageName("创建擂台答题界面")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.qa_arena_activity)

        // All six extras are expected; hardId and num must be numeric strings, since toLong and
        // toInt throw otherwise.
        frontId = intent.getStringExtra("frontId")
        hardId = intent.getStringExtra("hardId").toLong()
        hardName = intent.getStringExtra("hardName")
        reward = intent.getStringExtra("reward")
        num = intent.getStringExtra("num").toInt()
        session = intent.getStringExtra("session")

        // The !! throws if SelfKnowledgeInfo.load returns null, so a stored record is required
        // before this screen opens.
        selfKnowledgeInfo = SelfKnowledgeInfo.load()!!

        vScore.setDuration(800)

        // Each option view passes its fixed index 0-3, which matches the position in the current
        // question's trimmed and shuffled answer list.
        layResultA.setOnClickListener {
            refreshUIGuideAnswerAndSave(0)
        }
        layResultB.setOnClickListener {
            refreshUIGuideAnswerAndSave(1)
        }
        layResultC.setOnClickListener {
            refreshUIGuideAnswerAndSave(2)
        }
        layResultD.setOnClickListener {
            refreshUIGuideAnswerAndSave(3)
        }

        // Questions are loaded last, after the views and listeners are ready, because the success
        // callback renders the first question at once.
        queryRandomQuestionArenaList()
    }

    private fun queryRandomQuestionArenaList() {
        requester(this).queryRandomQuestionArenaList(num, hardId)
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<List<QuestionInfo>, QuestionInfo>() {
                    override fun onSuccess(o: List<QuestionInfo>) {
                        // initNextQuestion runs even for an empty list; it then shows no options,
                        // and when its countdown reaches zero it finds no question, so nothing is
                        // judged before finish runs.
                        questionList.addAll(o)
                        initNextQuestion()
                        if (questionList.isNotEmpty()) {
                            layContent.anim(R.anim.fade_in, 0)
                        } else {
                            // The screen closes after a 600 delay, so the toast is seen first.
                            toast2("擂台题目未配置")
                            this@QaArenaActivity.asyncTask(Runnable { finish() }, 600)
                        }
                    }

                    override fun onError(e: Throwable) {
                        super.onError(e)
                        // Any request failure also closes the screen after the same delay, once
                        // the base observer's error handling has run.
                        this@QaArenaActivity.asyncTask(Runnable { finish() }, 600)
                    }
                }.ui(ReqUi().toast2()))
    }

    /**
     * Reports a streak once it reaches a threshold: 3 or more right in a row sends type 4,
     * otherwise 5 or more wrong sends type 5. It is called after every judged answer, so a streak
     * of 4 right sends a report at the 3rd answer and again at the 4th.
     */
    private fun requestQuestionReportAnswer() {
        if (rightCombo >= 3) {
            val rightComboDesc = "在创建擂台时简简单单连对${rightCombo}题"
            requester(this).questionReportAnswer(rightComboDesc, 4)
                    .requestSchedulers()
                    .attach(this)
                    .subscribe(apiEmptyObserver())
        } else if (errCombo >= 5) {
            val errComboDesc = "在创建擂台时很悲催的连错${errCombo}题"
            requester(this).questionReportAnswer(errComboDesc, 5)
                    .requestSchedulers()
                    .attach(this)
                    .subscribe(apiEmptyObserver())
        }
    }

    /**
     * Resets all four options to the normal look, enabled and hidden, then fills in the head
     * question and reveals only as many options as it has, up to four. Example: a question left
     * with 3 answers shows A-C and keeps D invisible.
     */
    internal fun initNextQuestion() {
        currentQuestionIndex++
        vQuestionTitle.text = ""
        vQuestionNum.text = "第${currentQuestionIndex}题"

        layResultA.setBackgroundResource(R.drawable.question_answer_normal_shape)
        layResultA.isEnabled = true
        layResultA.visibility = View.INVISIBLE
        layResultB.setBackgroundResource(R.drawable.question_answer_normal_shape)
        layResultB.isEnabled = true
        layResultB.visibility = View.INVISIBLE
        layResultC.setBackgroundResource(R.drawable.question_answer_normal_shape)
        layResultC.isEnabled = true
        layResultC.visibility = View.INVISIBLE
        layResultD.setBackgroundResource(R.drawable.question_answer_normal_shape)
        layResultD.isEnabled = true
        layResultD.visibility = View.INVISIBLE
        vResultA.setTextColor(normalTextColor)
        vResultB.setTextColor(normalTextColor)
        vResultC.setTextColor(normalTextColor)
        vResultD.setTextColor(normalTextColor)
        vResultA.setCompoundDrawables(null, null, null, null)
        vResultB.setCompoundDrawables(null, null, null, null)
        vResultC.setCompoundDrawables(null, null, null, null)
        vResultD.setCompoundDrawables(null, null, null, null)

        val question = questionList.firstOrNull()
        question?.let {
            vQuestionTitle.text = it.questionName
            vQuestionNum.text = "第${currentQuestionIndex}题  ${it.typeName}"

            // dealAnswer changes the question's own list in place, so the trimmed and shuffled
            // order is what the click indexes, the correctness check and saveUserAnswer all see.
            dealAnswer(it.answer)

            it.answer?.let { answers ->
                if (answers.size == 0) {
                }

                if (answers.size > 0) {
                    layResultA.visibility = View.VISIBLE
                    vResultA.text = answers[0].content
                }
                if (answers.size > 1) {
                    layResultB.visibility = View.VISIBLE
                    vResultB.text = answers[1].content
                }
                if (answers.size > 2) {
                    layResultC.visibility = View.VISIBLE
                    vResultC.text = answers[2].content
                }
                if (answers.size > 3) {
                    layResultD.visibility = View.VISIBLE
                    vResultD.text = answers[3].content
                }

            }

        }

        // A new countdown starts even when there is no question to show.
        intervalCountdown()
    }

    /**
     * 处理答案：如果大于4个，则随机去掉错误答案直到剩4个，最后乱序排序一遍
     */
    private fun dealAnswer(origin: MutableList<QuestionInfo.Answer>?) {
        // Trimming removes only options not marked correct, one random pick per pass; a pick that
        // lands on a correct option is simply retried. Example: 6 options with one correct end as
        // that one plus 3 of the 5 wrong ones.
        origin?.takeIf { it.isNotEmpty() }?.let {
            val random = Random()
            while (it.size > 4) {
                val removeOne = it[random.nextInt(it.size)]
                if (removeOne.isAnswer()?.toInt() != 1) {
                    it.remove(removeOne)
                }
            }

            // Five random swaps in which a and b may be equal, so a swap can change nothing; a
            // one-element list stays as it is.
            for (i in 1..5) {
                val a = random.nextInt(it.size)
                val b = random.nextInt(it.size)

                val tmp = it[a]
                it[a] = it[b]
                it[b] = tmp
            }
        }
    }

    /**
     * Judges option userOption of the head question. A right pick made in time scores and turns
     * green. Any other pick turns the chosen option red and shakes it, then marks the correct
     * option green. An index outside 0-3 styles no chosen view. Afterward it reports streaks,
     * disables the options, stops the countdown and schedules toNextQuestion, and all of this runs
     * only when a question is present.
     */
    private fun refreshUIGuideAnswerAndSave(userOption: Int, timeOver: Boolean = false) {
        // Elapsed ticks are 10 minus what is left; for example a click with 7 left records 3, and
        // a timeout at 0 records 10.
        val countConsume = (10 - countdown).toFloat()
        loge("答题耗时：$countConsume")

        val question = questionList.firstOrNull()
        question?.let {
            it.answer?.let { answers ->
                val userSelectedAnswer = answers.getOrNull(userOption) // 用户选择的答案
                // A timeout arrives here with the correct index and timeOver set. It is still
                // counted as wrong and resets the right streak, but the correct option is shown in
                // green. With no option marked correct, the index is -1 and counts as wrong.
                if (userSelectedAnswer?.isAnswer()?.toInt() == 1) {
                    if (!timeOver) {
                        rightCombo++
                        errCombo = 0

                        vCombo.refresh(rightCombo)
                        // The score is computed from countdown before the timer is disposed below,
                        // so it uses the ticks left at the moment of the click.
                        refreshUIScore()
                        it.playSound(R.raw.answer_right)
                        // saveUserAnswer reads the head question, which is still in place because
                        // toNextQuestion only runs later.
                        saveUserAnswer(true, countConsume.toFloat())
                    } else {
                        // 超时选错
                        rightCombo = 0
                        errCombo++

                        it.playSound(R.raw.answer_wrong)
                        saveUserAnswer(false, countConsume.toFloat())
                    }

                    // Only the picked option is marked here, because on a right answer it is the
                    // correct one.
                    val right = it.compatGetDrawable(R.mipmap.question_answer_right)
                    when(userOption) {
                        0 -> {
                            layResultA.setBackgroundResource(R.drawable.question_answer_green_shape)
                            vResultA.setCompoundDrawables(null, null, right, null)
                            vResultA.setTextColor(it.compatGetColor(com.keyboard.view.R.color.white))
                        }
                        1 -> {
                            layResultB.setBackgroundResource(R.drawable.question_answer_green_shape)
                            vResultB.setCompoundDrawables(null, null, right, null)
                            vResultB.setTextColor(it.compatGetColor(com.keyboard.view.R.color.white))
                        }
                        2 -> {
                            layResultC.setBackgroundResource(R.drawable.question_answer_green_shape)
                            vResultC.setCompoundDrawables(null, null, right, null)
                            vResultC.setTextColor(it.compatGetColor(com.keyboard.view.R.color.white))
                        }
                        3 -> {
                            layResultD.setBackgroundResource(R.drawable.question_answer_green_shape)
                            vResultD.setCompoundDrawables(null, null, right, null)
                            vResultD.setTextColor(it.compatGetColor(com.keyboard.view.R.color.white))
                        }
                        else -> {}
                    }
                } else {
                    rightCombo = 0
                    errCombo++
                     // 错误答案
                    saveUserAnswer(false, countConsume.toFloat())
                    it.playSound(R.raw.answer_wrong)
                    val error = it.compatGetDrawable(R.mipmap.question_answer_error)
                    when(userOption) {
                        0 -> {
                            layResultA.setBackgroundResource(R.drawable.question_answer_red_shape)
                            vResultA.setCompoundDrawables(null, null, error, null)
                            vResultA.setTextColor(it.compatGetColor(com.keyboard.view.R.color.white))
                            layResultA.anim(R.anim.shake)
                        }
                        1 -> {
                            layResultB.setBackgroundResource(R.drawable.question_answer_red_shape)
                            vResultB.setCompoundDrawables(null, null, error, null)
                            vResultB.setTextColor(it.compatGetColor(com.keyboard.view.R.color.white))
                            layResultB.anim(R.anim.shake)
                        }
                        2 -> {
                            layResultC.setBackgroundResource(R.drawable.question_answer_red_shape)
                            vResultC.setCompoundDrawables(null, null, error, null)
                            vResultC.setTextColor(it.compatGetColor(com.keyboard.view.R.color.white))
                            layResultC.anim(R.anim.shake)
                        }
                        3 -> {
                            layResultD.setBackgroundResource(R.drawable.question_answer_red_shape)
                            vResultD.setCompoundDrawables(null, null, error, null)
                            vResultD.setTextColor(it.compatGetColor(com.keyboard.view.R.color.white))
                            layResultD.anim(R.anim.shake)
                        }
                        else -> {}
                    }

                    // 显示正确答案
                    val rightAnswer = answers.firstOrNull { answer ->
                        answer.isAnswer()?.toInt() == 1
                    }
                    // No option is marked green when none is flagged correct.
                    rightAnswer?.let { na ->
                        val indexOf = answers.indexOf(na)
                        val right = it.compatGetDrawable(R.mipmap.question_answer_right)
                        when(indexOf) {
                            0 -> {
                                layResultA.setBackgroundResource(R.drawable.question_answer_green_shape)
                                vResultA.setCompoundDrawables(null, null, right, null)
                                vResultA.setTextColor(it.compatGetColor(com.keyboard.view.R.color.white))
                            }
                            1 -> {
                                layResultB.setBackgroundResource(R.drawable.question_answer_green_shape)
                                vResultB.setCompoundDrawables(null, null, right, null)
                                vResultB.setTextColor(it.compatGetColor(com.keyboard.view.R.color.white))
                            }
                            2 -> {
                                layResultC.setBackgroundResource(R.drawable.question_answer_green_shape)
                                vResultC.setCompoundDrawables(null, null, right, null)
                                vResultC.setTextColor(it.compatGetColor(com.keyboard.view.R.color.white))
                            }
                            3 -> {
                                layResultD.setBackgroundResource(R.drawable.question_answer_green_shape)
                                vResultD.setCompoundDrawables(null, null, right, null)
                                vResultD.setTextColor(it.compatGetColor(com.keyboard.view.R.color.white))
                            }
                        }
                    }
                }
            }

            // Runs after the streak counters are updated, so the current answer counts toward the
            // threshold.
            requestQuestionReportAnswer()

            // Disabling the options stops a second click during the delay from judging and saving
            // the same question twice.
            layResultA.isEnabled = false
            layResultB.isEnabled = false
            layResultC.isEnabled = false
            layResultD.isEnabled = false

            // Stops the countdown so it cannot time out the question that was just answered.
            timeTaskListener?.dispose()
            // The delay keeps the green and red marks visible; toNextQuestion then removes the
            // head question that saveUserAnswer has already recorded.
            asyncTask(Runnable { toNextQuestion() }, 2000)
        }
    }

    private fun refreshUIScore() {
        // 答对得分：剩余秒数 x 20，最多200分
        val points = intArrayOf(0, 20, 40, 60, 80, 100, 120, 140, 160, 180, 200)
        // Clamping keeps the index inside the 11-entry table; for example 7 left adds points[7] =
        // 140.
        if (countdown < 0) {
            countdown = 0
        } else if (countdown > 10) {
            countdown = 10
        }
        score += points[countdown]

        // The score view animates to the new total over the 800 duration set in onCreate.
        vScore.notifyNum("$score")
    }

    /**
     * answerTimes adds the ticks the previous question used before countdown is reset; for the
     * first question countdown is still its initial 10, so 0 is added.
     */
    private fun intervalCountdown() {
        timeTaskListener?.dispose()
        answerTimes += 10 - countdown

        countdown = 10
        vDonutProgress.progress = 10f
        vCountdown.text = "${countdown}s"
        // Each tick lowers countdown by one and shows it in the label and the donut, which use the
        // same 10-to-0 scale; reaching 0 stops the timer and judges the question as a timeout.
        timeTaskListener = asyncInterval(1, 1, Runnable {
            countdown -= 1
            loge("intervalCountdown refresh [$countdown]")
            if (countdown <= 0) {
                vCountdown.text = "0s"
                vDonutProgress.progress = 0f
                timeTaskListener?.dispose()

                displayRightResult(true)
            } else {
                vCountdown.text = "${countdown}s"
                vDonutProgress.progress = countdown.toFloat()
            }
        })
    }

    /**
     * super is not called, so the back key is ignored and the screen closes only through
     * publishing or a failed load.
     */
    override fun onBackPressed() {
        // do nothing
    }

    /**
     * Called by the countdown on timeout; it looks up the correct option's index so that
     * refreshUIGuideAnswerAndSave can show it.
     */
    private fun displayRightResult(timeOver: Boolean = false) {
        val question = questionList.firstOrNull()
        question?.let {
            val answers = it.answer
            val indexForAnswer = answers?.indexOfFirst { ans ->
                ans.isAnswer()?.toInt() == 1
            }
            // indexOfFirst returns -1 when no answer is marked correct; the timeout is then
            // recorded as wrong and the quiz still moves on to the next question.
            refreshUIGuideAnswerAndSave(indexForAnswer ?: -1, timeOver)
        }
    }

    /**
     * Records the head question with its elapsed ticks and its option list as shown, serialized to
     * JSON; it must run before toNextQuestion removes that head.
     */
    private fun saveUserAnswer(answerRight: Boolean, countConsume: Float) {
        val question = questionList.firstOrNull()
        question?.let {
            val qai = QAInfo()
            qai.questionId = it.id
            qai.title = it.questionName
            qai.answerTime = countConsume.toFloat()
            qai.type = it.type
            it.answer?.let { ans ->
                qai.results = it.toJson(ans)
            }
            qai.answerResult = answerRight
            qai.update = false

            answerList.add(qai)
        }
    }

    /**
     * Removes the answered head; if none remain it starts the publish screen and finishes this
     * one, otherwise it renders the new head.
     */
    private fun toNextQuestion() {
        if (questionList.isNotEmpty()) {
            questionList.removeAt(0)
            if (questionList.size == 0) {
                // 进入发布界面
                val totalPoint = vScore.text.toString()
                val contents = toJson(answerList)
                startActivity<QaArenaPublishActivity>(params = mapOf("point" to totalPoint,
                        "contents" to contents,
                        "frontId" to frontId,
                        "hardId" to hardId.toString(),
                        "hardName" to hardName,
                        "num" to num.toString(),
                        "reward" to reward,
                        "session" to session), finish = true)
            } else {
                initNextQuestion()
            }
        }
    }
}
