/*
 * Runs one arena challenge round. It reads the arena settings passed as JSON in the intent,
 * fetches that many random questions, and shows them one at a time with a ten-second countdown.
 * questionList works as a queue whose head is always the current question: initNextQuestion shows
 * the head, a tap or an expired timer goes through refreshUIGuideAnswerAndSave, and two seconds
 * later toNextQuestion drops the head and either shows the next question or opens the result
 * screen. Each graded question adds a record to answerList and updates the streak counters that
 * drive combo reports. A correct tap also adds points based on the seconds left. The countdown
 * field is shared by the timer, the scoring and the answer-time calculation, so intervalCountdown
 * resets it only when a new question is shown.
 */
package com.garbelor.guide.question.business.question

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.github.lzyzsd.circleprogress.DonutProgress
import com.garbelor.guide.question.BaseActivity
import com.garbelor.guide.question.R
import com.garbelor.guide.question.anim
import com.garbelor.guide.question.api.ApiServiceImpl
import com.garbelor.guide.question.api.SimpleObserver
import com.garbelor.guide.question.api.SimpleObserverImpl
import com.garbelor.guide.question.api.resp.ArenaInfo
import com.garbelor.guide.question.api.resp.QuestionInfo
import com.garbelor.guide.question.api.resp.SelfKnowledgeInfo
import com.garbelor.guide.question.compatGetColor
import com.garbelor.guide.question.compatGetDrawable
import com.garbelor.guide.question.db.QuestionAnswerInfo
import com.garbelor.guide.question.fromJson
import com.garbelor.guide.question.loge
import com.garbelor.guide.question.playSound
import com.garbelor.guide.question.postDelayedInLifecycle
import com.garbelor.guide.question.startActivity
import com.garbelor.guide.question.toJson
import com.garbelor.guide.question.toast2
import com.garbelor.guide.question.view.NumberAnimTextView
import com.trello.rxlifecycle2.android.ActivityEvent
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.LinkedList
import java.util.Random
import java.util.concurrent.TimeUnit

/**
 * 挑战擂台 答题
 */
class QuestionArenaCallOutActivity : BaseActivity() {

    /**
     * Running total of seconds used. intervalCountdown adds 10 - countdown before each reset, so
     * the first call adds 0 because countdown starts at 10.
     */
    private var answerTimes = 0
    /**
     * One record per graded question, appended by saveUserAnswer and serialized to JSON for the
     * result screen once the queue empties.
     */
    private val answerList: MutableList<QuestionAnswerInfo> = LinkedList()
    /**
     * Queue of fetched questions. Index 0 is the question on screen, and toNextQuestion removes it
     * before the next one is shown.
     */
    internal val questionList: MutableList<QuestionInfo> = LinkedList()
    private lateinit var selfKnowledgeInfo: SelfKnowledgeInfo

    private lateinit var ai: ArenaInfo
    private var score = 0L

    private lateinit var lv: String
    private lateinit var reward: String
    /**
     * Seconds left for the current question, counted down from 10. Scoring and answer time are
     * both derived from it.
     */
    private var countdown = 10
    /**
     * The hex literal is a Long because it exceeds Int range, so toInt() is needed to get the
     * packed colour int that setTextColor takes.
     */
    private val normalTextColor = 0xFF2A4ABB.toInt()
    /**
     * Handle of the running one-second timer. It is disposed whenever an answer is graded or a new
     * countdown starts, so only one timer ticks at a time.
     */
    private var timeTaskListener: Disposable? = null
    /**
     * Number of questions to request, overwritten from the arena info in onCreate. It is validated
     * in queryRandomQuestionArenaList and passed on to the result screen.
     */
    private var num = 10
    private lateinit var session: String
    /**
     * Consecutive correct answers. It is reset to 0 by any wrong answer or timeout, and a value of
     * 3 or more triggers a combo report.
     */
    private var rightCombo = 0
    /**
     * Consecutive wrong answers or timeouts. It is reset to 0 by a correct tap, and a value of 5
     * or more triggers a report.
     */
    private var errCombo = 0
    /**
     * 1-based number shown in the title. initNextQuestion increments it before displaying, so the
     * first question reads as question 1.
     */
    private var currentQuestionIndex = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        setAnalyticsPageName("挑战擂台界面（答题）")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.question_arena_activity)

        // The arenaInfo extra must be present; the !! throws if the launching screen did not
        // supply it.
        ai = intent.getStringExtra("arenaInfo")!!.fromJson()
        num = ai.questionNum
        lv = ai.challengerLv
        reward = ai.orangeMoney
        // A missing arena number becomes the string "0" rather than null, because it is passed on
        // as a string extra.
        session = (ai.arenaNum ?: 0).toString()
        selfKnowledgeInfo = SelfKnowledgeInfo.load()!!
        findViewById<NumberAnimTextView>(R.id.vScore)
                .setDuration(800L)
        // Each option row passes its fixed position 0 to 3. These positions index the answer list
        // after dealAnswer has shuffled it.
        findViewById<RelativeLayout>(R.id.layResultA).setOnClickListener { refreshUIGuideAnswerAndSave(0) }//点击结果A
        findViewById<RelativeLayout>(R.id.layResultB).setOnClickListener { refreshUIGuideAnswerAndSave(1) }//点击结果B
        findViewById<RelativeLayout>(R.id.layResultC).setOnClickListener { refreshUIGuideAnswerAndSave(2) }//点击结果C
        findViewById<RelativeLayout>(R.id.layResultD).setOnClickListener { refreshUIGuideAnswerAndSave(3) }//点击结果D
        // The fetch runs last, after every click listener is attached, and its success callback
        // starts the first question.
        queryRandomQuestionArenaList()
    }

    /**
     * The body is empty and super is not called, so the back key does nothing while a round is
     * running.
     */
    override fun onBackPressed() {
        //答题过程中屏蔽返回键
    }

    /**
     * 擂台随机题
     *
     */
    private fun queryRandomQuestionArenaList() {
        // A non-positive question count ends the round: a toast is shown and the activity finishes
        // after 600 ms.
        if (num > 0) {
            // With no difficulty configured, the toast and delayed finish run, and the let block
            // below is skipped because questionHard is null.
            if (ai.questionHard == null) {
                toast2("擂台题目未配置")
                postDelayedInLifecycle(this@QuestionArenaCallOutActivity, Runnable { finish() }, 600L)//退出闯关
            }
            ai.questionHard?.let {
                val hardId = it.id
                ApiServiceImpl.get()
                        .queryRandomQuestionArenaList(this, num, hardId, object : SimpleObserver<List<QuestionInfo>>() {
                            override fun onSuccess(o: List<QuestionInfo>) {
                                // initNextQuestion runs before the emptiness check. With an empty
                                // result it shows a blank question, and the delayed finish then
                                // closes the screen.
                                questionList.addAll(o)
                                initNextQuestion()
                                if (questionList.isNotEmpty()) {
                                    findViewById<LinearLayout>(R.id.layContent).anim(R.anim.fade_in, 0)
                                } else {
                                    toast2("擂台题目未配置")
                                    postDelayedInLifecycle(this@QuestionArenaCallOutActivity, Runnable { finish() }, 600L)//退出闯关
                                }
                            }

                            override fun onError(e: Throwable) {
                                super.onError(e)
                                // After the observer's default error handling, the screen closes
                                // 600 ms later because a round cannot run without questions.
                                postDelayedInLifecycle(this@QuestionArenaCallOutActivity, Runnable { finish() }, 600L)//退出闯关
                            }

                        }.toast2())
            }
        } else {
            toast2("此擂台题目数量配置有误")
            postDelayedInLifecycle(this@QuestionArenaCallOutActivity, Runnable { finish() }, 600L)//退出闯关
        }
    }

    /**
     * 报告答题情况 打卡接口 combo
     *
     */
    private fun requestQuestionReportAnswer() {
        // This runs after every graded answer, once the streak counters are updated. At most one
        // branch applies, because every grading step resets one counter. A run of four correct
        // answers reports at the third and again at the fourth.
        when {
            rightCombo >= 3 -> { //三连胜
                // This local shadows the score field; it is the report text, not the points.
                val score = "在挑战擂台答题中简简单单连对${rightCombo}题"
                ApiServiceImpl.get()
                        .questionReportAnswer(this, score, 4, SimpleObserverImpl()) //4-答对三题
            }
            errCombo >= 5 -> { //连败
                val score = "在挑战擂台答题中很悲催的连错${errCombo}题"
                ApiServiceImpl.get()
                        .questionReportAnswer(this, score, 5, SimpleObserverImpl()) //5-连错五题
            }
        }
    }

    /**
     * 下一题
     *
     */
    internal fun initNextQuestion() {
        // The counter is incremented before anything is drawn, and all four option rows are reset
        // to hidden, enabled and normal colour, so no red or green state from the previous
        // question remains.
        currentQuestionIndex++
        findViewById<TextView>(R.id.vQuestionTitle).text = ""
        findViewById<TextView>(R.id.vQuestionNum).text = "第${currentQuestionIndex}题"//标题
        findViewById<RelativeLayout>(R.id.layResultA).setBackgroundResource(R.drawable.question_answer_normal_shape)//结果A
        findViewById<RelativeLayout>(R.id.layResultA).isEnabled = true
        findViewById<RelativeLayout>(R.id.layResultA).visibility = View.INVISIBLE
        findViewById<RelativeLayout>(R.id.layResultB).setBackgroundResource(R.drawable.question_answer_normal_shape)//结果B
        findViewById<RelativeLayout>(R.id.layResultB).isEnabled = true
        findViewById<RelativeLayout>(R.id.layResultB).visibility = View.INVISIBLE
        findViewById<RelativeLayout>(R.id.layResultC).setBackgroundResource(R.drawable.question_answer_normal_shape)//结果C
        findViewById<RelativeLayout>(R.id.layResultC).isEnabled = true
        findViewById<RelativeLayout>(R.id.layResultC).visibility = View.INVISIBLE
        findViewById<RelativeLayout>(R.id.layResultD).setBackgroundResource(R.drawable.question_answer_normal_shape)//结果D
        findViewById<RelativeLayout>(R.id.layResultD).isEnabled = true
        findViewById<RelativeLayout>(R.id.layResultD).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.vResultA).setTextColor(normalTextColor)
        findViewById<TextView>(R.id.vResultB).setTextColor(normalTextColor)
        findViewById<TextView>(R.id.vResultC).setTextColor(normalTextColor)
        findViewById<TextView>(R.id.vResultD).setTextColor(normalTextColor)
        findViewById<TextView>(R.id.vResultA).setCompoundDrawables(null, null, null, null)
        findViewById<TextView>(R.id.vResultB).setCompoundDrawables(null, null, null, null)
        findViewById<TextView>(R.id.vResultC).setCompoundDrawables(null, null, null, null)
        findViewById<TextView>(R.id.vResultD).setCompoundDrawables(null, null, null, null)
        // The head of the queue is the question to show. dealAnswer trims and shuffles its options
        // in place first, so the positions used for display, tapping and grading all refer to the
        // same order.
        questionList.firstOrNull()?.run {

            findViewById<TextView>(R.id.vQuestionTitle).text = questionName
            findViewById<TextView>(R.id.vQuestionNum).text = "第${currentQuestionIndex}题 $typeName"
            dealAnswer(answer)
            answer?.run {
                if (size == 0) {
                }
                // Rows are revealed only up to the option count. For example, three options show A
                // to C, and D stays invisible and cannot be tapped.
                if (size > 0) {
                    findViewById<RelativeLayout>(R.id.layResultA).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.vResultA).text = this[0].content
                }
                if (size > 1) {
                    findViewById<RelativeLayout>(R.id.layResultB).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.vResultB).text = this[1].content
                }
                if (size > 2) {
                    findViewById<RelativeLayout>(R.id.layResultC).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.vResultC).text = this[2].content
                }
                if (size > 3) {
                    findViewById<RelativeLayout>(R.id.layResultD).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.vResultD).text = this[3].content
                }
            }
        }

        // The countdown starts after the question is drawn, and also when the question list is
        // empty.
        intervalCountdown()//间隔倒计时
    }

    /**
     * 选项多于四个时随机去掉错误选项，然后打乱顺序
     *
     * @param origin 题目的候选答案
     */
    private fun dealAnswer(origin: MutableList<QuestionInfo.Answer>?) {
        // The answer list is changed in place, so the shuffled and trimmed order is what gets
        // displayed and later serialized in saveUserAnswer.
        origin?.run {
            val random = Random()
            //枚举answer，选四个答案，保留正确答案
            while (this.size > 4) {
                val ans = this[random.nextInt(this.size)]
                if (ans.isAnswer == null || ans.isAnswer!! != 1)
                    this.remove(ans)
            }
            //无选项时无需打乱
            if (this.isEmpty()) return@run
            // Five random swaps; a swap can pick the same index twice and then leaves the list
            // unchanged.
            for (i in 1..5) {
                //循环random.nextInt()打乱
                val firstIndex = random.nextInt(this.size)
                val secondIndex = random.nextInt(this.size)
                val tmp = this[firstIndex]
                this[firstIndex] = this[secondIndex]
                this[secondIndex] = tmp
            }
        }
    }

    /**
     * 刷新UI|点击事件，引导选择正确答案，跳转下一题
     *
     * @param flag 点击选项的索引
     * @param timeOver 是否因超时而展示结果
     */
    private fun refreshUIGuideAnswerAndSave(flag: Int, timeOver: Boolean = false) {
        // Elapsed seconds are taken from the remaining countdown. A tap with 6 s left gives 4.0,
        // and a timeout with countdown at 0 gives 10.0.
        val answerTime = 10 - countdown.toFloat() //答题耗时
        loge("答题耗时：$answerTime")
        questionList.firstOrNull()?.run {
            answer?.run {
                // getOrNull returns null for a position outside the list, such as the -1 sent on a
                // timeout when no option is marked correct. That case is graded as wrong, and the
                // when below matches no row.
                if (getOrNull(flag)?.isAnswer != 1) {//点击错误结果
                    rightCombo = 0
                    errCombo++ //连错
                    saveUserAnswer(false, answerTime)
                    // The wrong-answer flow marks the tapped row red with a shake, then finds the
                    // correct option and marks it green, so the player sees both.
                    playSound(R.raw.answer_wrong)
                    val error = compatGetDrawable(R.mipmap.question_answer_error)
                    when (flag) {
                        0 -> {
                            findViewById<RelativeLayout>(R.id.layResultA).setBackgroundResource(R.drawable.question_answer_red_shape)
                            findViewById<TextView>(R.id.vResultA).setCompoundDrawables(null, null, error, null)
                            findViewById<TextView>(R.id.vResultA).setTextColor(compatGetColor(R.color.white))
                            //点击错误结果增加抖动动画
                            findViewById<RelativeLayout>(R.id.layResultA).anim(R.anim.shake)
                        }
                        1 -> {
                            findViewById<RelativeLayout>(R.id.layResultB).setBackgroundResource(R.drawable.question_answer_red_shape)
                            findViewById<TextView>(R.id.vResultB).setCompoundDrawables(null, null, error, null)
                            findViewById<TextView>(R.id.vResultB).setTextColor(compatGetColor(R.color.white))
                            //点击错误结果增加抖动动画
                            findViewById<RelativeLayout>(R.id.layResultB).anim(R.anim.shake)
                        }
                        2 -> {
                            findViewById<RelativeLayout>(R.id.layResultC).setBackgroundResource(R.drawable.question_answer_red_shape)
                            findViewById<TextView>(R.id.vResultC).setCompoundDrawables(null, null, error, null)
                            findViewById<TextView>(R.id.vResultC).setTextColor(compatGetColor(R.color.white))
                            //点击错误结果增加抖动动画
                            findViewById<RelativeLayout>(R.id.layResultC).anim(R.anim.shake)
                        }
                        3 -> {
                            findViewById<RelativeLayout>(R.id.layResultD).setBackgroundResource(R.drawable.question_answer_red_shape)
                            findViewById<TextView>(R.id.vResultD).setCompoundDrawables(null, null, error, null)
                            findViewById<TextView>(R.id.vResultD).setTextColor(compatGetColor(R.color.white))
                            //点击错误结果增加抖动动画
                            findViewById<RelativeLayout>(R.id.layResultD).anim(R.anim.shake)
                        }
                    }

                    // The first option marked correct is highlighted. If none is marked, only the
                    // red row is shown.
                    this.firstOrNull { it.isAnswer == 1 }?.let { rightAnswer ->
                        val rightFlag = this.indexOf(rightAnswer)
                        val right = compatGetDrawable(R.mipmap.question_answer_right)
                        when (rightFlag) {
                            0 -> {
                                findViewById<RelativeLayout>(R.id.layResultA).setBackgroundResource(R.drawable.question_answer_green_shape)
                                findViewById<TextView>(R.id.vResultA).setCompoundDrawables(null, null, right, null)
                                findViewById<TextView>(R.id.vResultA).setTextColor(compatGetColor(R.color.white))
                            }
                            1 -> {
                                findViewById<RelativeLayout>(R.id.layResultB).setBackgroundResource(R.drawable.question_answer_green_shape)
                                findViewById<TextView>(R.id.vResultB).setCompoundDrawables(null, null, right, null)
                                findViewById<TextView>(R.id.vResultB).setTextColor(compatGetColor(R.color.white))
                            }
                            2 -> {
                                findViewById<RelativeLayout>(R.id.layResultC).setBackgroundResource(R.drawable.question_answer_green_shape)
                                findViewById<TextView>(R.id.vResultC).setCompoundDrawables(null, null, right, null)
                                findViewById<TextView>(R.id.vResultC).setTextColor(compatGetColor(R.color.white))
                            }
                            3 -> {
                                findViewById<RelativeLayout>(R.id.layResultD).setBackgroundResource(R.drawable.question_answer_green_shape)
                                findViewById<TextView>(R.id.vResultD).setCompoundDrawables(null, null, right, null)
                                findViewById<TextView>(R.id.vResultD).setTextColor(compatGetColor(R.color.white))
                            }
                        }
                    }
                } else {//正确结果（点击或超时展示）
                    // A timeout also reaches this branch, because displayRightResult passes the
                    // correct option's position. The correct row is still painted green, but the
                    // answer counts as wrong and no points are added.
                    if (!timeOver) {
                        rightCombo++ //连对
                        errCombo = 0
                        findViewById<ComboView>(R.id.vCombo).refresh(rightCombo)//答对连对
                        // Scoring uses countdown as it is at tap time, so it must run before
                        // intervalCountdown resets the value for the next question.
                        refreshUIScore()
                        playSound(R.raw.answer_right)
                        saveUserAnswer(true, answerTime)
                    } else {
                        rightCombo = 0
                        errCombo++ //连错
                        playSound(R.raw.answer_wrong)
                        saveUserAnswer(false, answerTime)
                    }
                    val right = compatGetDrawable(R.mipmap.question_answer_right)
                    when (flag) {
                        0 -> {
                            findViewById<RelativeLayout>(R.id.layResultA).setBackgroundResource(R.drawable.question_answer_green_shape)
                            findViewById<TextView>(R.id.vResultA).setCompoundDrawables(null, null, right, null)
                            findViewById<TextView>(R.id.vResultA).setTextColor(compatGetColor(R.color.white))
                        }
                        1 -> {
                            findViewById<RelativeLayout>(R.id.layResultB).setBackgroundResource(R.drawable.question_answer_green_shape)
                            findViewById<TextView>(R.id.vResultB).setCompoundDrawables(null, null, right, null)
                            findViewById<TextView>(R.id.vResultB).setTextColor(compatGetColor(R.color.white))
                        }
                        2 -> {
                            findViewById<RelativeLayout>(R.id.layResultC).setBackgroundResource(R.drawable.question_answer_green_shape)
                            findViewById<TextView>(R.id.vResultC).setCompoundDrawables(null, null, right, null)
                            findViewById<TextView>(R.id.vResultC).setTextColor(compatGetColor(R.color.white))
                        }
                        3 -> {
                            findViewById<RelativeLayout>(R.id.layResultD).setBackgroundResource(R.drawable.question_answer_green_shape)
                            findViewById<TextView>(R.id.vResultD).setCompoundDrawables(null, null, right, null)
                            findViewById<TextView>(R.id.vResultD).setTextColor(compatGetColor(R.color.white))
                        }
                    }
                }
            }
            // Reporting comes after the streak counters are changed in either branch, so it sees
            // the count that includes this answer.
            requestQuestionReportAnswer()

            //禁用答案点击
            findViewById<RelativeLayout>(R.id.layResultA).isEnabled = false
            findViewById<RelativeLayout>(R.id.layResultB).isEnabled = false
            findViewById<RelativeLayout>(R.id.layResultC).isEnabled = false
            findViewById<RelativeLayout>(R.id.layResultD).isEnabled = false
            // Stopping the timer here keeps it from firing a timeout for a question that was
            // already answered by tap.
            timeTaskListener?.dispose()
            // The result stays visible for two seconds before the queue advances. The
            // lifecycle-bound post keeps this delayed step tied to the activity's lifecycle.
            postDelayedInLifecycle(this@QuestionArenaCallOutActivity, Runnable { toNextQuestion() }, 2000L)//2s后显示下一题
        }
    }

    /**
     * 根据剩余时间刷新分数
     *
     */
    private fun refreshUIScore() {
        // Points by remaining seconds: 20 per second left, so an answer with 7 s left adds 140 and
        // one at 0 s adds 0.
        val addScore = intArrayOf(0, 20, 40, 60, 80, 100, 120, 140, 160, 180, 200)
        // countdown is clamped to 0..10 before indexing, so the array lookup cannot go out of
        // bounds.
        if (countdown < 0) {
            countdown = 0
        } else if (countdown > 10) {
            countdown = 10
        }
        //增加分数
        score += addScore[countdown]
        findViewById<NumberAnimTextView>(R.id.vScore).notifyNum(score.toString())
    }

    /**
     * 倒计时
     *
     */
    private fun intervalCountdown() {
        // Any earlier timer is disposed first, so two intervals never decrement countdown
        // together.
        timeTaskListener?.dispose()
        answerTimes = answerTimes + (10 - countdown)
        countdown = 10
        findViewById<DonutProgress>(R.id.vDonutProgress).progress = 10f
        findViewById<TextView>(R.id.vCountdown).text = "${countdown}s"
        // The first tick comes one second after subscribing. The subscription is bound to the
        // activity's DESTROY event, and ticks are delivered on the main thread because they update
        // views.
        timeTaskListener = Observable.interval(1, 1, TimeUnit.SECONDS)
                .compose(this.bindUntilEvent(ActivityEvent.DESTROY))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    countdown--
                    loge("intervalCountdown refresh [${countdown}]")
                    // At zero the timer stops itself and the question is graded as a timeout,
                    // which in turn schedules the next question.
                    if (countdown <= 0) {//剩余时间为0
                        findViewById<TextView>(R.id.vCountdown).text = "0s"
                        findViewById<DonutProgress>(R.id.vDonutProgress).progress = 0f
                        timeTaskListener?.dispose()
                        displayRightResult(true)
                    } else {
                        findViewById<TextView>(R.id.vCountdown).text = "${countdown}s"
                        findViewById<DonutProgress>(R.id.vDonutProgress).progress =
                                countdown.toFloat()
                    }
                }
    }

    /**
     * 展示正确结果
     *
     */
    private fun displayRightResult(timeOver: Boolean = false) {
        questionList.firstOrNull()?.apply {
            // indexOfFirst gives -1 when no option is marked correct. The timeout is then
            // recorded as wrong and the next question follows.
            refreshUIGuideAnswerAndSave(this.answer?.indexOfFirst { it.isAnswer == 1 } ?: -1, timeOver)
        }
    }

    /**
     * 保存答题结果
     *
     * @param isAnswerRight 是否答对
     * @param answerTime 答题耗时
     */
    private fun saveUserAnswer(isAnswerRight: Boolean, answerTime: Float) {
        // The record describes the head question, so it must be saved before toNextQuestion
        // removes that question. Options are serialized only when present, and isUpdate starts as
        // false.
        questionList.firstOrNull()?.run {
            QuestionAnswerInfo().apply {
                questionId = this@run.id
                title = questionName
                this.answerTime = answerTime
                type = this@run.type
                if (answer != null) {
                    results = answer!!.toJson()
                }
                answerResult = isAnswerRight
                isUpdate = false
            }.apply {
                answerList.add(this)
            }
        }
    }

    /**
     * 跳转到下一题
     *
     */
    private fun toNextQuestion() {
        // The guard keeps removeAt(0) from throwing if the list is already empty.
        if (questionList.isNotEmpty()) {

            //移除第一个题
            questionList.removeAt(0)
            if (questionList.size == 0) {
                // The points value comes from the score view's text rather than the score field,
                // and the answers, level, count, reward, session and arena info go along as string
                // extras.
                val point = findViewById<NumberAnimTextView>(R.id.vScore).text.toString()
                val contents = answerList.toJson()
                startActivity(this, QuestionArenaResultActivity::class.java, mapOf("point" to point,
                        "contents" to contents,
                        "lv" to lv,
                        "num" to num.toString(),
                        "reward" to reward,
                        "session" to session,
                        "arenaInfo" to ai.toJson()
                ), true)
            } else
                initNextQuestion()//跳转到下一题
        }
    }
}
