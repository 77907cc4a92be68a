/*
 * Runs a timed quiz for one activity: it loads that activity's questions, shows them one at a time
 * with a 10-second countdown, and grades each choice or timeout. The head of questionList is
 * always the current question. initNextQuestion shuffles its options and starts the timer.
 * refreshUIGuideAnswerAndSave grades the answer, records it in answerList and schedules
 * toNextQuestion, which drops the head and either shows the next question or calls
 * submitForOfficialAct to upload the score, accuracy, average time and per-question records. Score
 * and combo counters carry across questions.
 */
package com.garbelor.guide.question.business.question

import android.os.Bundle
import android.view.View
import com.google.gson.reflect.TypeToken
import com.garbelor.guide.question.Bus
import com.garbelor.guide.question.BaseActivity
import com.garbelor.guide.question.R
import com.garbelor.guide.question.anim
import com.garbelor.guide.question.compatGetColor
import com.garbelor.guide.question.compatGetDrawable
import com.garbelor.guide.question.fromJson
import com.garbelor.guide.question.loge
import com.garbelor.guide.question.playSound
import com.garbelor.guide.question.postDelayedInLifecycle
import com.garbelor.guide.question.postEvent
import com.garbelor.guide.question.toJson
import com.garbelor.guide.question.toast2
import com.garbelor.guide.question.api.ApiServiceImpl
import com.garbelor.guide.question.api.SimpleObserver
import com.garbelor.guide.question.api.SimpleObserverImpl
import com.garbelor.guide.question.api.resp.QuestionActiveInfo
import com.garbelor.guide.question.api.resp.QuestionArenaResultInfo
import com.garbelor.guide.question.api.resp.QuestionInfo
import com.garbelor.guide.question.api.resp.SelfKnowledgeInfo
import com.garbelor.guide.question.db.QuestionAnswerInfo
import com.trello.rxlifecycle2.android.ActivityEvent
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.question_active_activity.*
import java.math.BigDecimal
import java.util.LinkedList
import java.util.Random
import java.util.concurrent.TimeUnit

class QuestionActiveActivity: BaseActivity() {
    /**
     * Packed ARGB colour used to restore option text after a question was graded in white.
     */
    private val normalTextColor = 0xFF2A4ABB.toInt()
    /**
     * Parsed from the launching intent in onCreate. Its id selects the question set and the
     * submission target.
     */
    private lateinit var qai: QuestionActiveInfo
    private lateinit var selfKnowledgeInfo: SelfKnowledgeInfo
    /**
     * One record per graded question, appended by saveUserAnswer in answer order and read only at
     * submission.
     */
    private val answerList: MutableList<QuestionAnswerInfo> = LinkedList()
    /**
     * Consecutive correct answers. A wrong answer or a timeout resets it to 0, so at most one of
     * rightCombo and errCombo is non-zero after any grading.
     */
    private var rightCombo = 0
    private var score = 0L
    private var errCombo = 0
    /**
     * Seconds left on the current question, counted down from 10 by the interval subscription.
     * Elapsed time is derived as 10 - countdown.
     */
    private var countdown = 10
    /**
     * Handle of the running per-second interval. It is disposed on grading, on timeout and before
     * each restart, so only one countdown ticks at a time.
     */
    private var timeTaskListener: Disposable? = null
    /**
     * Running sum of elapsed seconds, added in intervalCountdown just before each reset. The first
     * call adds 0 because countdown starts at 10.
     */
    private var answerTimes = 0
    /**
     * 1-based number shown as "第N题". It is incremented before the question is displayed.
     */
    private var currentQuestionIndex = 0
    /**
     * Queue of remaining questions. Index 0 is the one on screen and is removed only in
     * toNextQuestion.
     */
    val questionList: MutableList<QuestionInfo> = LinkedList()
    /**
     * Question count from the activity info, sent with the rank-list refresh event after a
     * successful submission.
     */
    var num = 10

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.question_active_activity)
        // 获取参数
        val questionActiveInfoJson = intent.getStringExtra("questionActiveInfo")
        // The extra holds the activity info as JSON. The question id, count and submission all
        // depend on it.
        qai = questionActiveInfoJson.fromJson(QuestionActiveInfo::class.java)
        num = qai.questionNum
        // The !! makes onCreate throw if no self-knowledge info can be loaded.
        selfKnowledgeInfo = SelfKnowledgeInfo.load()!!
        vScore.duration = 800
        // Each option passes its on-screen position 0–3. This matches the list index because
        // dealAnswer reorders the answer list in place before the texts are bound.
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
        // Nothing is shown or timed until the question list arrives.
        queryQuestionListForActivity()
    }

    /**
     * Fetches the activity's questions. An empty result or a failure closes the screen after 600
     * ms, so the user is never left on an empty quiz.
     */
    private fun queryQuestionListForActivity() {
        ApiServiceImpl.get().queryQuestionListForActivity(this, qai.id, object : SimpleObserver<MutableList<QuestionInfo>, MutableList<QuestionInfo>>() {
            override fun onSuccess(o: MutableList<QuestionInfo>) {
                questionList.addAll(o)
                // This runs before the emptiness check. With no questions it only resets the views
                // and starts the timer, whose ticks find no question, and the activity finishes
                // 600 ms later.
                initNextQuestion()
                if (questionList.isNotEmpty()) {
                    layContent.anim(R.anim.fade_in, 0)
                } else {
                    "活动题目未配置".toast2()
                    postDelayedInLifecycle(Runnable {
                        finish()
                    }, 600)
                }
            }
            // The error is passed to the base observer first, then the screen closes after 600 ms.
            override fun onError(e: Throwable) {
                super.onError(e)
                postDelayedInLifecycle(Runnable {
                    finish()
                }, 600)
            }
        }.toast2())
    }

    override fun onBackPressed() {
        // 禁止返回
    }

    /**
     * Called after every graded answer. It reports once per answer while a streak holds, so
     * correct answers 3, 4 and 5 in a row each send a type-4 report, and five or more misses in a
     * row each send a type-5 report.
     */
    private fun requestQuestionReportAnswer() {
        if (rightCombo >= 3) {
            val desc = "在答题活动中简简单单连对${rightCombo}题"
            ApiServiceImpl.get().questionReportAnswer(this, desc, 4, SimpleObserverImpl())

        } else if (errCombo >= 5) {
            val desc = "在答题活动中很悲催的连错${errCombo}题"
            ApiServiceImpl.get().questionReportAnswer(this, desc, 5, SimpleObserverImpl())

        }
    }

    /**
     * Shows the current head question. All four options are first reset to the normal shape,
     * enabled and made invisible, so a question with fewer than four options hides the unused
     * slots. The method ends by restarting the countdown.
     */
    fun initNextQuestion() {
        currentQuestionIndex++
        vQuestionTitle.text = ""
        vQuestionNum.text = "第${currentQuestionIndex}题"
        // 样式复原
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
        // 样式复原
        vResultA.setTextColor(normalTextColor)
        vResultB.setTextColor(normalTextColor)
        vResultC.setTextColor(normalTextColor)
        vResultD.setTextColor(normalTextColor)
        vResultA.setCompoundDrawables(null, null, null, null)
        vResultB.setCompoundDrawables(null, null, null, null)
        vResultC.setCompoundDrawables(null, null, null, null)
        vResultD.setCompoundDrawables(null, null, null, null)
        questionList.firstOrNull()?.let {
            // 试题标题
            vQuestionTitle.text = it.questionName
            // The title line gains the type name only when a question exists. Otherwise it stays
            // "第N题".
            vQuestionNum.text = "第${currentQuestionIndex}题 ${it.typeName}"
            // 处理答案
            dealAnswer(it.answer)
            // 答案
            it.answer?.let {
                if (it.isEmpty()) {
                }
                // Options beyond the fourth are never shown. dealAnswer has already trimmed the
                // list to at most four.
                if (it.size > 0) {
                    layResultA.visibility = View.VISIBLE
                    vResultA.text = it[0].content
                }
                if (it.size > 1) {
                    layResultB.visibility = View.VISIBLE
                    vResultB.text = it[1].content
                }
                if (it.size > 2) {
                    layResultC.visibility = View.VISIBLE
                    vResultC.text = it[2].content
                }
                if (it.size > 3) {
                    layResultD.visibility = View.VISIBLE
                    vResultD.text = it[3].content
                }
            }
        }
        // Runs even when there is no question, so the timer always restarts here.
        intervalCountdown()
    }

    /**
     * Mutates the question's own answer list, so the shuffled order is what the click handlers,
     * grading and the saved JSON all see. It first removes randomly picked options not marked
     * correct (isAnswer() != 1) until four remain. It then makes five random swaps, some of which
     * may pick the same index and change nothing.
     */
    private fun dealAnswer(origin: MutableList<QuestionInfo.Answer>?) {
        origin?.takeIf { it.isNotEmpty() }?.let {
            val random = Random()
            while (origin.size > 4) {
                val removeOne = origin[random.nextInt(origin.size)]
                if (removeOne.isAnswer() != 1) {
                    origin.remove(removeOne)
                }
            }
            // Only five swaps are made, so some orders are likelier than others; e.g. with four
            // options, each swap may leave the order unchanged.
            for (i in 1..5) {
                val moveOne = random.nextInt(origin.size)
                val moveTwo = random.nextInt(origin.size)
                // 交换
                val temp = origin[moveOne]
                origin[moveOne] = origin[moveTwo]
                origin[moveTwo] = temp
            }
        }
    }

    /**
     * Grades the option at index flag for the head question and shows the outcome. A wrong pick
     * turns red, shakes and reveals the correct option in green. A correct pick turns green. When
     * timeOver is true, the correct option is shown green but still counted as wrong. Afterwards
     * all options are disabled, the timer is stopped and the next question follows in 2 seconds.
     */
    private fun refreshUIGuideAnswerAndSave(flag: Int, timeOver: Boolean = false) {
        // 答题耗时
        val answerTime = (10 - countdown).toFloat()
        loge("答题耗时：$answerTime")
        questionList.firstOrNull()?.let {
            it.answer?.let {
                // getOrNull turns an out-of-range flag such as -1 into a wrong answer. The when
                // blocks below then match no slot, so only the correct option is highlighted.
                if (it.getOrNull(flag)?.isAnswer() != 1) {
                    rightCombo = 0
                    errCombo++
                    saveUserAnswer(false, answerTime)
                    // 播放音效
                    playSound(R.raw.answer_wrong)
                    val ivError = R.mipmap.question_answer_error.compatGetDrawable()
                    when(flag) {
                        0 -> {
                            layResultA.setBackgroundResource(R.drawable.question_answer_red_shape)
                            vResultA.setCompoundDrawables(null, null, ivError, null)
                            vResultA.setTextColor(R.color.white.compatGetColor())
                            layResultA.anim(R.anim.shake)
                        }
                        1 -> {
                            layResultB.setBackgroundResource(R.drawable.question_answer_red_shape)
                            vResultB.setCompoundDrawables(null, null, ivError, null)
                            vResultB.setTextColor(R.color.white.compatGetColor())
                            layResultB.anim(R.anim.shake)
                        }
                        2 -> {
                            layResultC.setBackgroundResource(R.drawable.question_answer_red_shape)
                            vResultC.setCompoundDrawables(null, null, ivError, null)
                            vResultC.setTextColor(R.color.white.compatGetColor())
                            layResultC.anim(R.anim.shake)
                        }
                        3 -> {
                            layResultD.setBackgroundResource(R.drawable.question_answer_red_shape)
                            vResultD.setCompoundDrawables(null, null, ivError, null)
                            vResultD.setTextColor(R.color.white.compatGetColor())
                            layResultD.anim(R.anim.shake)
                        }
                    }
                    // Looks up the correct option to reveal it. If none is marked, only the red
                    // choice is shown.
                    val correctAnswer = it.find { it.isAnswer() == 1 }

                    correctAnswer?.let { rightAnswer ->
                        val index = it.indexOf(rightAnswer)
                        val ivRight = R.mipmap.question_answer_right.compatGetDrawable()
                        when(index) {
                            0 -> {
                                layResultA.setBackgroundResource(R.drawable.question_answer_green_shape)
                                vResultA.setCompoundDrawables(null, null, ivRight, null)
                                vResultA.setTextColor(R.color.white.compatGetColor())
                            }
                            1 -> {
                                layResultB.setBackgroundResource(R.drawable.question_answer_green_shape)
                                vResultB.setCompoundDrawables(null, null, ivRight, null)
                                vResultB.setTextColor(R.color.white.compatGetColor())
                            }
                            2 -> {
                                layResultC.setBackgroundResource(R.drawable.question_answer_green_shape)
                                vResultC.setCompoundDrawables(null, null, ivRight, null)
                                vResultC.setTextColor(R.color.white.compatGetColor())

                            }
                            3 -> {
                                layResultD.setBackgroundResource(R.drawable.question_answer_green_shape)
                                vResultD.setCompoundDrawables(null, null, ivRight, null)
                                vResultD.setTextColor(R.color.white.compatGetColor())
                            }
                        }
                    }
                } else {
                    // Points and combo are awarded only when the user actually chose. A timeout
                    // landing on the correct index counts as a miss.
                    if (!timeOver) {
                        rightCombo++
                        errCombo = 0
                        vCombo.refresh(rightCombo)
                        refreshUIScore()
                        playSound(R.raw.answer_right)
                        saveUserAnswer(true, answerTime)
                    } else {
                        rightCombo = 0
                        errCombo++
                        playSound(R.raw.answer_wrong)
                        saveUserAnswer(false, answerTime)
                    }
                    val ivRight = R.mipmap.question_answer_right.compatGetDrawable()
                    when(flag) {
                        0 -> {
                            layResultA.setBackgroundResource(R.drawable.question_answer_green_shape)
                            vResultA.setCompoundDrawables(null, null, ivRight, null)
                            vResultA.setTextColor(R.color.white.compatGetColor())
                        }
                        1 -> {
                            layResultB.setBackgroundResource(R.drawable.question_answer_green_shape)
                            vResultB.setCompoundDrawables(null, null, ivRight, null)
                            vResultB.setTextColor(R.color.white.compatGetColor())
                        }
                        2 -> {
                            layResultC.setBackgroundResource(R.drawable.question_answer_green_shape)
                            vResultC.setCompoundDrawables(null, null, ivRight, null)
                            vResultC.setTextColor(R.color.white.compatGetColor())
                        }
                        3 -> {
                            layResultD.setBackgroundResource(R.drawable.question_answer_green_shape)
                            vResultD.setCompoundDrawables(null, null, ivRight, null)
                            vResultD.setTextColor(R.color.white.compatGetColor())
                        }
                    }
                }
            }
            // Streak counters have already been updated, so the report reflects this answer.
            requestQuestionReportAnswer()
            layResultA.isEnabled = false
            layResultB.isEnabled = false
            layResultC.isEnabled = false
            layResultD.isEnabled = false
            // Stops the countdown so a late tick cannot grade the same question a second time by
            // timeout.
            timeTaskListener?.dispose()
            // The 2-second pause leaves the coloured result visible. postDelayedInLifecycle is
            // used so the step is tied to the activity's lifecycle.
            postDelayedInLifecycle(Runnable {
                toNextQuestion()
            }, 2000)
        }
    }

    /**
     * Adds points by seconds remaining, 20 per second. For example, answering with 7 s left adds
     * scoreList[7] = 140, and a full 10 s would add 200.
     */
    private fun refreshUIScore() {
        val scoreList = arrayOf(
            0,
            20,
            40,
            60,
            80,
            100,
            120,
            140,
            160,
            180,
            200
        )
        // Clamps countdown to 0..10 so it is a valid index into the 11-entry table.
        if (this.countdown < 0) {
            this.countdown = 0
        } else if (this.countdown > 10) {
            this.countdown = 10
        }
        score += scoreList[this.countdown]
        vScore.notifyNum(score.toString())
    }

    /**
     * Restarts the 10-second countdown for the current question. It disposes any previous
     * interval, folds the previous question's elapsed time into answerTimes, then resets the
     * counter, ring and label to 10.
     */
    private fun intervalCountdown() {
        timeTaskListener?.dispose()
        answerTimes += (10 - countdown)
        countdown = 10
        vDonutProgress.progress = 10F
        vCountdown.text = "${countdown}s"
        // The first tick arrives after 1 s, so the tenth tick brings countdown to 0 and triggers
        // the timeout. The stream ends on DESTROY and updates views on the main thread.
        timeTaskListener = Observable.interval(1, 1, TimeUnit.SECONDS)
            .compose(bindUntilEvent(ActivityEvent.DESTROY))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                countdown--
                loge("intervalCountdown refresh [$countdown]")
                // The stream is disposed before grading, so no further tick can arrive for this
                // question.
                if (countdown<=0) {
                    vCountdown.text = "0s"
                    vDonutProgress.progress = 0F
                    timeTaskListener?.dispose()
                    displayRightResult(true)
                } else {
                    vCountdown.text = "${countdown}s"
                    vDonutProgress.progress = countdown.toFloat()
                }
            }
    }

    /**
     * Grades a timeout by passing the correct option's index with timeOver set. The answer is
     * therefore shown as right but recorded as wrong.
     */
    private fun displayRightResult(timeOver : Boolean = false) {
        questionList.firstOrNull()?.let {
            val answer = it.answer
            val index = answer?.indexOfFirst { it.isAnswer() == 1 }
            // With no option marked correct, -1 records the timeout as wrong and moves on.
            refreshUIGuideAnswerAndSave(index ?: -1, timeOver)
        }
    }

    /**
     * Builds one upload record for the head question, so it must run before toNextQuestion removes
     * that question.
     */
    private fun saveUserAnswer(answerRight: Boolean, answerTime: Float) {
        questionList.firstOrNull()?.let {
            val qai = QuestionAnswerInfo()
            qai.questionId = it.id
            qai.title = it.questionName
            qai.answerTime = answerTime
            qai.type = it.type
            // Stores the options as JSON in their shuffled order. Submission parses them back to
            // find the correct option's text.
            it.answer?.let { qai.results = it.toJson() }
            qai.answerResult = answerRight
            qai.isUpdate = false
            answerList.add(qai)
        }
    }

    /**
     * The early return guards against a call when no question remains.
     */
    private fun toNextQuestion() {
        if (questionList.isEmpty()) {
            return
        }
        // Drops the graded question. When the list becomes empty, the quiz is submitted instead of
        // showing another question.
        questionList.removeAt(0)
        if (questionList.size == 0) {
            submitForOfficialAct()
        } else {
            initNextQuestion()
        }
    }

    /**
     * Totals the recorded answers and uploads them with the displayed score. Success publishes
     * rank-list and result events and closes the screen. Failure closes it after 1 s.
     */
    private fun submitForOfficialAct() {
        var accuracy = 0F
        var averageTime = "0"
        if (answerList.isNotEmpty()) {
            val rightTotal = answerList.filter { it.answerResult }.size
            // Ratio in 0..1, e.g. 7 right out of 10 gives 0.7. With no records it stays 0.
            accuracy = 1F * rightTotal / answerList.size
            var totalTime = 0F
            answerList.forEach {
                totalTime += it.answerTime
            }
            // Average seconds rounded half-up to one decimal, e.g. 42.5 s over 10 answers gives
            // 4.25, which becomes "4.3". With no records it stays "0".
            val b = BigDecimal((totalTime/answerList.size).toDouble())
            averageTime = b.setScale(1, BigDecimal.ROUND_HALF_UP).toFloat().toString()
            loge("active averageTime $averageTime")
        }
        // The score is read from vScore's text rather than the score field, and toInt requires
        // that text to be a plain integer.
        val score = vScore.text.toString()
        val questionAnswerList = mutableListOf<QuestionAnswerForUpload>()
        answerList.forEach {
            val qa = QuestionAnswerForUpload()
            qa.setQuestionId(it.questionId)
            qa.setTrue(if (it.answerResult == true) 1 else 0)
            // The uploaded content is the text of the option marked correct, not the user's
            // choice. It is left unset when no option is marked correct or no results were stored.
            if (!it.results.isNullOrEmpty()) {
                val answer =
                    it.results.fromJson<List<QuestionInfo.Answer>>(object : TypeToken<List<QuestionInfo.Answer>>() {
                    }.type)
                answer.find { it.isAnswer() == 1 }?.let {
                    qa.setContent(it.content ?: "")
                }
            }
            qa.setTime(it.answerTime ?: 0F)
            qa.setType(it.type.toString())
            questionAnswerList.add(qa)
        }
        // The per-question records go up as one JSON string alongside the summary values.
        val questionAnswerListString = questionAnswerList.toJson()

        ApiServiceImpl.get().challengeActiveQuestions(this, qai.id, score.toInt(), accuracy, averageTime.toFloat(), questionAnswerListString, object : SimpleObserver<QuestionArenaResultInfo, QuestionArenaResultInfo>() {
            override fun onSuccess(o: QuestionArenaResultInfo) {
                // The rank list refreshes first. The result event then carries the server's
                // object, overwritten with the locally computed score, accuracy and average time.
                postEvent(Bus.QUESTION_ACTIVE_RANK_LIST_REFRESH, num)
                o.totalPoint = score
                o.accuracy = accuracy
                o.time = averageTime
                postEvent(Bus.QUESTION_ACTIVE_RANK_RESULT_REFRESH, o)
                postDelayedInLifecycle(Runnable {
                    finish()
                })
            }
            // The base observer handles the error first, then the screen closes after 1 s without
            // publishing results.
            override fun onError(e: Throwable) {
                super.onError(e)
                postDelayedInLifecycle(Runnable {
                    finish()
                }, 1000)
            }
        }.showProgress(this, "成绩提交中"))
    }
}
