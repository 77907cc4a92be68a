/*
 * Runs a timed quiz round on the way to creating an arena. It fetches `num` random questions for
 * `hardId`, shows them one at a time with up to four options, and gives each a ten-second
 * countdown. A faster right answer earns more points, and every answer is recorded. `questionList`
 * works as a queue whose head is always the current question. Control cycles through
 * `initNextQuestion` (which starts `intervalCountdown`), then a tap or timeout calling
 * `refreshUIGuideAnswerAndSave`, then `toNextQuestion` two seconds later. That last step either
 * shows the next head or, once the queue is empty, opens `QuestionArenaPublishActivity` with the
 * score, the recorded answers as JSON and the original extras.
 */
package com.garbelor.guide.question.business.question

import android.os.Bundle
import android.view.View

import com.garbelor.guide.question.BaseActivity
import com.garbelor.guide.question.R
import com.garbelor.guide.question.anim
import com.garbelor.guide.question.api.ApiServiceImpl
import com.garbelor.guide.question.api.SimpleObserver
import com.garbelor.guide.question.api.SimpleObserverImpl
import com.garbelor.guide.question.api.resp.QuestionInfo
import com.garbelor.guide.question.api.resp.SelfKnowledgeInfo
import com.garbelor.guide.question.compatGetColor
import com.garbelor.guide.question.compatGetDrawable
import com.garbelor.guide.question.db.QuestionAnswerInfo
import com.garbelor.guide.question.loge
import com.garbelor.guide.question.playSound
import com.garbelor.guide.question.postDelayedInLifecycle
import com.garbelor.guide.question.startActivity
import com.garbelor.guide.question.toJson
import com.garbelor.guide.question.toast2
import com.trello.rxlifecycle2.android.ActivityEvent

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import java.util.LinkedList
import java.util.Random
import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.question_arena_activity.*

class QuestionArenaActivity : BaseActivity() {

    // Intent extra keys. They are read in `initArguments` and passed on unchanged to the publish
    // screen, always as string values.
    companion object {
        const val EXTRA_FRONT_ID = "frontId"
        const val EXTRA_HARD_ID = "hardId"
        const val EXTRA_HARD_NAME = "hardName"
        const val EXTRA_NUM = "num"
        const val EXTRA_REWARD = "reward"
        const val EXTRA_SESSION = "session"
    }

    // ARGB colour used to reset option text between questions. The hex literal exceeds Int range,
    // so it is written as a Long and narrowed with `toInt`.
    private val normalTextColor = 0xFF2A4ABB.toInt()

    // 从父页面带过来的参数
    private lateinit var frontId: String
    // Arrives as a string extra and is parsed here, then turned back into a string when forwarded.
    private var hardId: Long = 0
    private lateinit var hardName: String
    private lateinit var reward: String
    private lateinit var session: String
    // 答题总数
    private var num: Int = 10

    // Loaded from local storage in `initArguments`, which throws if nothing is stored.
    private lateinit var selfKnowledgeInfo: SelfKnowledgeInfo

    // Must run before the first question is requested, since the query uses `num` and `hardId`.
    // Both are parsed from string extras, so a non-numeric value throws `NumberFormatException`
    // and stops `onCreate`.
    private fun initArguments() {
        intent.let {
            frontId = it.getStringExtra(EXTRA_FRONT_ID)
            hardId = it.getStringExtra(EXTRA_HARD_ID).toLong()
            hardName = it.getStringExtra(EXTRA_HARD_NAME)
            reward = it.getStringExtra(EXTRA_REWARD)
            num = it.getStringExtra(EXTRA_NUM).toInt()
            session = it.getStringExtra(EXTRA_SESSION)
        }
        // A missing local record throws `NullPointerException` here, which aborts the activity
        // during creation.
        val localInfo = SelfKnowledgeInfo.load()
        if (localInfo == null) {
            // 这个本地一定不为空
            throw NullPointerException()
        } else {
            selfKnowledgeInfo = localInfo
        }
    }

    // One `QuestionAnswerInfo` is appended per answered question, in answer order. The whole list
    // is serialised to JSON when the round ends.
    private val answerList = LinkedList<QuestionAnswerInfo>()
    // The head element is the question on screen. `toNextQuestion` removes it only after its
    // result has been shown and saved.
    internal val questionList = LinkedList<QuestionInfo>()

    // 连对、连错次数
    private var rightCombo = 0
    // `rightCombo` and `errCombo` are exclusive: every right answer zeroes `errCombo` and every
    // wrong one zeroes `rightCombo`, so at most one is non-zero.
    private var errCombo = 0
    // 倒计时 10秒
    private var countdown = 10
    // 倒计时监听器
    private var timeTaskListener: Disposable? = null

    // 当前题目索引
    private var currentQuestionIndex = 0

    // Running total of points from `refreshUIScore`. The text shown in `vScore` is what is sent as
    // "point" at the end.
    private var score = 0L

    // Deliberately does not call super, so the back key does nothing. The screen only closes by
    // finishing after a failed or empty load, or by moving to the publish screen.
    override fun onBackPressed() {
        // 禁用返回键
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setAnalyticsPageName("创建擂台答题界面")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.question_arena_activity)
        initArguments()
        vScore.setDuration(800)
        // Each option passes its display index 0–3 with `timeOver` false. The index refers to the
        // option order after `dealAnswer` has trimmed and shuffled it.
        layResultA.setOnClickListener { refreshUIGuideAnswerAndSave(0, false) }
        layResultB.setOnClickListener { refreshUIGuideAnswerAndSave(1, false) }
        layResultC.setOnClickListener { refreshUIGuideAnswerAndSave(2, false) }
        layResultD.setOnClickListener { refreshUIGuideAnswerAndSave(3, false) }
        // Nothing is visible to answer until this request returns and `initNextQuestion` fills the
        // first question.
        queryRandomQuestionArenaList()
    }

    private fun queryRandomQuestionArenaList() {
        ApiServiceImpl.get().queryRandomQuestionArenaList(this, num, hardId, (object : SimpleObserver<MutableList<QuestionInfo>>() {
            // `initNextQuestion` runs even when no questions came back. In that case it just shows
            // the number with a blank title and starts a countdown, and the activity finishes 600
            // ms later.
            override fun onSuccess(data: MutableList<QuestionInfo>) {
                questionList.addAll(data)
                // 初始化第一题
                initNextQuestion()
                if (questionList.isNotEmpty()) {
                    layContent.anim(R.anim.fade_in, 0)
                } else {
                    toast2("擂台题目未配置")
                    postDelayedInLifecycle(Runnable { finish() }, 600)
                }
            }

            // A failed request also closes the screen after 600 ms, since no round can be played
            // without questions.
            override fun onError(t: Throwable) {
                super.onError(t)
                // 直接退出
                postDelayedInLifecycle(Runnable { finish() }, 600)
            }
        }).toast2())
    }

    // Called after every answer, not only when a streak starts. Once `rightCombo` reaches 3 a
    // report is sent again at 4, 5 and so on, and likewise for `errCombo` from 5 upward.
    private fun requestQuestionReportAnswer() {
        if (rightCombo >= 3) {
            val rightComboDesc = "在创建擂台时简简单单连对${rightCombo}题"
            ApiServiceImpl.get().questionReportAnswer(this, rightComboDesc, 4, SimpleObserverImpl())
        } else if (errCombo >= 5) {
            val errComboDesc = "在创建擂台时很悲催的连错${errCombo}题"
            ApiServiceImpl.get().questionReportAnswer(this, errComboDesc, 5, SimpleObserverImpl())
        }
    }

    // Resets all four option rows to the normal background, enabled, hidden, default text colour
    // and no icon, then fills them from the head question. `currentQuestionIndex` starts at 0 and
    // is incremented first, so the first question reads as number 1.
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
        val first = questionList.firstOrNull()
        if (first != null) {
            vQuestionTitle.text = first.questionName
            vQuestionNum.text = "第${currentQuestionIndex}题  ${first.typeName}"
            // Trims and shuffles the head question's option list in place. `answers` below is the
            // same list, so display order, tap indices and the correct-answer lookups all share
            // this order.
            dealAnswer(first.answer)
            val answers = first.answer
            if (answers != null) {
                if (answers.size == 0) {
                    // TODO 假如此时没有答案，如何处理？

                }
                // Only as many rows become visible as there are options. With three options, row D
                // stays hidden and cannot be tapped.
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
        // 开启倒计时
        intervalCountdown()
    }

    // Cuts the list down to four by removing randomly chosen options that are not flagged 1, so
    // flagged options are never removed. For example, six options with one flagged lose two
    // unflagged ones at random. It then makes five random pair swaps, where a swap may pick the
    // same index twice.
    private fun dealAnswer(origin: MutableList<QuestionInfo.Answer>?) {
        if (origin == null || origin.isEmpty()) return
        val random = Random()
        while (origin.size > 4) {
            val a = origin[random.nextInt(origin.size)]
            if (a.isAnswer() == null || a.isAnswer() != 1) {
                origin.remove(a)
            }
        }
        for (index in 1..5) {
            val a = random.nextInt(origin.size)
            val b = random.nextInt(origin.size)
            val tmp = origin[a]
            origin[a] = origin[b]
            origin[b] = tmp
        }
    }

    /**
     * 引导正确答案，并用动画显示；同时存储用户答案
     * @param flag 作答动作 0123分别对ABCD
     */
    private fun refreshUIGuideAnswerAndSave(flag: Int, timeOver: Boolean) {
        // 本次答题耗时
        val elapsedTime = (10 - countdown).toFloat()
        // `elapsedTime` is ten minus the seconds left. With 7 s left it is 3.0, and on a timeout
        // `countdown` is 0, so it is 10.0.
        loge("答题耗时：$elapsedTime")

        val first = questionList.firstOrNull()
        if (first != null) {
            val answers = first.answer
            if (answers != null) {
                // A tapped option counts as wrong when its flag is null or anything other than 1,
                // and so does a timeout on a question with no option flagged (flag -1).
                if (answers.getOrNull(flag)?.isAnswer() != 1) {
                    // Wrong answer: the streak flips and the answer is saved as wrong. Then the
                    // tapped row, if any, turns red and shakes, and the first option flagged 1 is
                    // marked green.
                    rightCombo = 0
                    errCombo++
                    // 本地存储用户答案
                    saveUserAnswer(false, elapsedTime)
                    playSound(R.raw.answer_wrong)
                    // 答错先抖动显示当前答案，再显示正确答案
                    val error = compatGetDrawable(R.mipmap.question_answer_error)
                    // A `flag` of -1 from a timeout matches no branch, so no row is marked red.
                    when (flag) {
                        0 -> {
                            layResultA.setBackgroundResource(R.drawable.question_answer_red_shape)
                            vResultA.setCompoundDrawables(null, null, error, null)
                            vResultA.setTextColor(compatGetColor(R.color.white))
                            layResultA.anim(R.anim.shake)
                        }
                        1 -> {
                            layResultB.setBackgroundResource(R.drawable.question_answer_red_shape)
                            vResultB.setCompoundDrawables(null, null, error, null)
                            vResultB.setTextColor(compatGetColor(R.color.white))
                            layResultB.anim(R.anim.shake)
                        }
                        2 -> {
                            layResultC.setBackgroundResource(R.drawable.question_answer_red_shape)
                            vResultC.setCompoundDrawables(null, null, error, null)
                            vResultC.setTextColor(compatGetColor(R.color.white))
                            layResultC.anim(R.anim.shake)
                        }
                        3 -> {
                            layResultD.setBackgroundResource(R.drawable.question_answer_red_shape)
                            vResultD.setCompoundDrawables(null, null, error, null)
                            vResultD.setTextColor(compatGetColor(R.color.white))
                            layResultD.anim(R.anim.shake)
                        }
                    }
                    answers.firstOrNull { it.isAnswer() == 1 }?.let {
                        // Same list as `answers`, so `rightIndex` is the row where the correct
                        // option is displayed.
                        val rightIndex = first.answer!!.indexOf(it)
                        val right = compatGetDrawable(R.mipmap.question_answer_right)
                        when (rightIndex) {
                            0 -> {
                                layResultA.setBackgroundResource(R.drawable.question_answer_green_shape)
                                vResultA.setCompoundDrawables(null, null, right, null)
                                vResultA.setTextColor(compatGetColor(R.color.white))
                            }
                            1 -> {
                                layResultB.setBackgroundResource(R.drawable.question_answer_green_shape)
                                vResultB.setCompoundDrawables(null, null, right, null)
                                vResultB.setTextColor(compatGetColor(R.color.white))
                            }
                            2 -> {
                                layResultC.setBackgroundResource(R.drawable.question_answer_green_shape)
                                vResultC.setCompoundDrawables(null, null, right, null)
                                vResultC.setTextColor(compatGetColor(R.color.white))
                            }
                            3 -> {
                                layResultD.setBackgroundResource(R.drawable.question_answer_green_shape)
                                vResultD.setCompoundDrawables(null, null, right, null)
                                vResultD.setTextColor(compatGetColor(R.color.white))
                            }
                        }
                    }
                } else {
                    // The chosen option is correct. A real tap scores using the seconds still
                    // left, while a timeout lands here with the correct index and is counted and
                    // saved as wrong. Either way, that row is shown green.
                    if (!timeOver) {
                        rightCombo++
                        errCombo = 0
                        // 刷新Combo
                        vCombo.refresh(rightCombo)
                        refreshUIScore()
                        playSound(R.raw.answer_right)
                        // 本地存储用户答案
                        saveUserAnswer(true, elapsedTime)
                    } else {
                        rightCombo = 0
                        errCombo++
                        playSound(R.raw.answer_wrong)
                        // 本地存储用户答案
                        saveUserAnswer(false, elapsedTime)
                    }
                    // 直接动画显示自己选择的答案选项为正确答案
                    val right = compatGetDrawable(R.mipmap.question_answer_right)
                    when (flag) {
                        0 -> {
                            layResultA.setBackgroundResource(R.drawable.question_answer_green_shape)
                            vResultA.setCompoundDrawables(null, null, right, null)
                            vResultA.setTextColor(compatGetColor(R.color.white))
                        }
                        1 -> {
                            layResultB.setBackgroundResource(R.drawable.question_answer_green_shape)
                            vResultB.setCompoundDrawables(null, null, right, null)
                            vResultB.setTextColor(compatGetColor(R.color.white))
                        }
                        2 -> {
                            layResultC.setBackgroundResource(R.drawable.question_answer_green_shape)
                            vResultC.setCompoundDrawables(null, null, right, null)
                            vResultC.setTextColor(compatGetColor(R.color.white))
                        }
                        3 -> {
                            layResultD.setBackgroundResource(R.drawable.question_answer_green_shape)
                            vResultD.setCompoundDrawables(null, null, right, null)
                            vResultD.setTextColor(compatGetColor(R.color.white))
                        }
                    }
                }
            }
            // 上报连对或连错
            requestQuestionReportAnswer()

            // 禁止其他点击
            layResultA.isEnabled = false
            // Disabling every row here blocks further taps. Disposing the timer stops a timeout
            // from evaluating the same question again. The next question follows after 2000 ms.
            layResultB.isEnabled = false
            layResultC.isEnabled = false
            layResultD.isEnabled = false
            // 停止倒计时
            timeTaskListener?.dispose()
            // 下一题
            postDelayedInLifecycle(Runnable { toNextQuestion() }, 2000)
        }
    }

    /**
     * 计算分数并按动画显示
     */
    private fun refreshUIScore() {
        // Points for a right answer are indexed by seconds remaining, 20 per second. Answering
        // with 7 s left adds 140, and with 10 s left adds 200.
        val crtlPoints = intArrayOf(0, 20, 40, 60, 80, 100, 120, 140, 160, 180, 200)
        // The clamp keeps the index inside the 11-entry table and writes the clamped value back to
        // `countdown`.
        if (countdown < 0) {
            countdown = 0
        } else if (countdown > 10) {
            countdown = 10
        }
        score += crtlPoints[countdown]
        vScore.notifyNum(score.toString())
    }

    // 总答题耗时
    private var answerTimes = 0

    /**
     * 倒计时10秒，每题一次
     */
    private fun intervalCountdown() {
        // Stops the previous question's ticker before a new one starts, so only one countdown runs
        // at a time.
        timeTaskListener?.dispose()
        // Adds the previous question's elapsed seconds. On the first call `countdown` is still 10
        // and nothing is added; if the last answer came with 6 s left, 4 is added.
        answerTimes += 10 - countdown
        countdown = 10
        vDonutProgress.progress = 10f
        vCountdown.text = "${countdown}s"
        // The first tick comes after one second, and later ticks follow every second on the main
        // thread. The subscription also ends when the activity is destroyed.
        timeTaskListener = Observable.interval(1, 1, TimeUnit.SECONDS).compose(bindUntilEvent(ActivityEvent.DESTROY)).observeOn(AndroidSchedulers.mainThread())
                .subscribe { aLong->
                    --countdown
                    // 在主线程刷新倒计时显示
                    loge("intervalCountdown refresh [$countdown]")
                    // On reaching zero the ticker stops itself and hands the question to the
                    // timeout path, which shows the correct option and records the answer as
                    // wrong.
                    if (countdown <= 0) {
                        vCountdown.text = "0s"
                        vDonutProgress.progress = 0f
                        timeTaskListener?.dispose()
                        // 直接显示正确答案
                        displayRightResult(true)
                    } else {
                        vCountdown.text = "${countdown}s"
                        vDonutProgress.progress = countdown.toFloat()
                    }
                }
    }

    // Uses the first option flagged 1 as the timeout answer; if none is flagged, -1 is passed and
    // the timeout is recorded as wrong before moving on as usual.
    private fun displayRightResult(timeOver: Boolean = false) {
        // `indexOfFirst` yields -1 when no option is flagged, and a null option list also becomes
        // -1.
        val first = questionList.firstOrNull()
        if (first != null) {
            val answers = first.answer
            val age = answers?.indexOfFirst {
                it.isAnswer() == 1
            }
            refreshUIGuideAnswerAndSave(age ?: -1, timeOver)
        }
    }

    // Records the head question, so it must run before `toNextQuestion` removes that question. The
    // stored results are the options in their trimmed, shuffled order.
    private fun saveUserAnswer(answerRight: Boolean, elapsedTime: Float) {
        questionList.firstOrNull()?.apply question@{
            QuestionAnswerInfo().apply {
                this.questionId = this@question.id
                this.title = this@question.questionName
                this.answerTime = elapsedTime
                this.type = this@question.type
                if (this@question.answer != null) {
                    this.results = toJson(this@question.answer)
                }
                this.answerResult = answerRight
                this.isUpdate = false
                answerList.add(this)
            }
        }
    }

    /**
     * 进入下一题。如果没有题目了，就进入擂台发布页
     */
    private fun toNextQuestion() {
        // 清理已经回顾过的数据
        if (questionList.isNotEmpty()) {
            // Drops the question just answered, so the new head becomes the next question to
            // display.
            questionList.removeAt(0)
            // After the last question, the score text and all recorded answers go to the publish
            // screen together with the original extras, passed through as strings.
            if (questionList.size == 0) {
                // 跳转到公告发布界面，所有答题记录Json全传过去
                val point = vScore.text.toString()
                val contents = toJson(answerList)
                startActivity(QuestionArenaPublishActivity::class.java, mapOf(
                        "point" to point,
                        "contents" to contents,
                        EXTRA_FRONT_ID to frontId,
                        EXTRA_HARD_ID to hardId.toString(),
                        EXTRA_HARD_NAME to hardName,
                        EXTRA_NUM to num.toString(),
                        EXTRA_REWARD to reward,
                        EXTRA_SESSION to session
                ), true)
            } else {
                // More questions remain, so the next head is shown and its countdown restarts.
                initNextQuestion()
            }
        }

    }

}
