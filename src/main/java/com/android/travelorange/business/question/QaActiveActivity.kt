/*
 * Runs a timed multiple-choice quiz for one activity. onCreate reads the activity from the intent
 * and loads its questions. Each question shows up to four shuffled options and a ten-second
 * countdown, and a tap or a timeout scores, highlights and records the answer. The head of
 * questionList is always the current question: toNextQuestion removes it two seconds after each
 * answer, and once the list is empty the recorded answers are submitted and the screen closes.
 * countdown is shared by the timer, the scoring and the elapsed-time calculation, and
 * timeTaskListener is disposed whenever an answer ends a question.
 */
package com.android.travelorange.business.question

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.android.travelorange.Bus
import com.android.travelorange.BaseActivity
import com.android.travelorange.anim
import com.android.travelorange.asyncInterval
import com.android.travelorange.asyncTask
import com.android.travelorange.compatGetColor
import com.android.travelorange.compatGetDrawable
import com.android.travelorange.fromJson
import com.android.travelorange.loge
import com.android.travelorange.playSound
import com.android.travelorange.postEvent
import com.android.travelorange.toJson
import com.android.travelorange.toast2
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requester
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.resp.EmptyEntity
import com.android.travelorange.api.resp.QAInfo
import com.android.travelorange.api.resp.QuestionActiveInfo
import com.android.travelorange.api.resp.QuestionArenaResultInfo
import com.android.travelorange.api.resp.QuestionInfo
import com.android.travelorange.api.resp.SelfKnowledgeInfo
import com.android.travelorange.view.NumberAnimTextView
import com.github.lzyzsd.circleprogress.DonutProgress
import com.garbelor.guide.question.R

import com.google.gson.reflect.TypeToken

import io.reactivex.disposables.Disposable

import java.math.BigDecimal
import java.util.LinkedList
import java.util.Random

/**
 * description: 各类活动答题
 */
class QaActiveActivity : BaseActivity() {

    /**
     * Running total of points from correct, in-time answers. It is shown in vScore, and the
     * submitted score is read back from that view's text.
     */
    private var score = 0L    // 活动总分

    private var answerTimes = 0                                                // 答题时长
    /**
     * Counts consecutive wrong answers, timeouts included. Each wrong answer resets rightCombo to
     * zero and each right answer resets this one, so at most one of the two is non-zero.
     */
    private var errCombo  = 0
    private var rightCombo = 0
    /**
     * One-based number of the question on screen. It is incremented before display, so the first
     * question shows as 1.
     */
    private var currentQuestionIndex = 0
    /**
     * Opaque ARGB colour restored to option texts on each new question. The literal is written as
     * a Long and narrowed with toInt because 0xFF2A4ABB exceeds the positive Int range.
     */
    private val normalTextColor = (0xFF2A4ABBL).toInt()
    private lateinit var qai: QuestionActiveInfo

    /**
     * Subscription of the running countdown. It is disposed before a new countdown starts, when an
     * option is tapped and when time runs out, so only one timer ever decrements countdown.
     */
    private var timeTaskListener: Disposable? = null

    private var selfKnowledgeInfo: SelfKnowledgeInfo? = null

    /**
     * One QAInfo per finished question, in answer order. saveUserAnswer appends to it and
     * submitForOfficialAct reads it to build the upload.
     */
    private val answerList = LinkedList<QAInfo>()
    /**
     * Questions not yet finished. Index 0 is the one on screen, and methods read it through
     * firstOrNull rather than by currentQuestionIndex.
     */
    internal val questionList = LinkedList<QuestionInfo>()

    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.qa_active_activity)

        // The extra must be present. A missing extra arrives as null, and assigning it to the
        // non-null String throws.
        val qsi: String = intent.getStringExtra("questionActiveInfo")
        qai = fromJson(qsi, QuestionActiveInfo::class.java)
        // The activity's question count, posted with the rank list refresh event after a
        // successful submit.
        num = qai.questionNum

        // A stored SelfKnowledgeInfo is required: when load returns null, onCreate throws and the
        // quiz never starts.
        selfKnowledgeInfo = SelfKnowledgeInfo.load() ?: throw NullPointerException()

        findViewById<NumberAnimTextView>(R.id.vScore).run { duration = 800 }

        // Each option container passes its position 0 to 3, which indexes the current question's
        // answer list in the same order that initNextQuestion fills vResultA to vResultD.
        findViewById<RelativeLayout>(R.id.layResultA).setOnClickListener { refreshUIGuideAnswerAndSave(0) }
        findViewById<RelativeLayout>(R.id.layResultB).setOnClickListener { refreshUIGuideAnswerAndSave(1) }
        findViewById<RelativeLayout>(R.id.layResultC).setOnClickListener { refreshUIGuideAnswerAndSave(2) }
        findViewById<RelativeLayout>(R.id.layResultD).setOnClickListener { refreshUIGuideAnswerAndSave(3) }

        queryQuestionListForActivity()
    }

    override fun onBackPressed() {
        // 答题过程中屏蔽返回键
    }

    private fun queryQuestionListForActivity() {
        // Questions are fetched by the activity id parsed in onCreate. Nothing else starts the
        // quiz, so the first countdown begins only after this request succeeds.
        requester(this).queryQuestionListForActivity(activityId = qai.id)
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<MutableList<QuestionInfo>, MutableList<QuestionInfo>>() {

                    override fun onSuccess(o: MutableList<QuestionInfo>) {
                        questionList.addAll(o)
                        // initNextQuestion runs before the empty check. With no questions,
                        // firstOrNull finds nothing and all four options stay hidden.
                        initNextQuestion()

                        if (!questionList.isEmpty())
                            findViewById<LinearLayout>(R.id.layContent).anim(R.anim.fade_in, 0)
                        else {
                            toast2("活动题目未配置")
                            // The empty case shows a toast and closes the screen after 600 ms.
                            this@QaActiveActivity.asyncTask({ finish() }, 600)
                        }
                    }

                    override fun onError(e: Throwable) {
                        super.onError(e)
                        // A load failure also closes the screen after 600 ms, so the quiz never
                        // starts without questions.
                        this@QaActiveActivity.asyncTask({ finish() }, 600)
                    }
                }.ui(ReqUi().toast2()))
    }

    /**
     * Called after every answer, so a streak is reported again on each further answer while it
     * stays at or above its threshold. For example, right streaks of 3, 4 and 5 send three
     * reports. A right streak of 3 or more is checked first and a wrong streak of 5 or more
     * second. Both requests ignore the response.
     */
    private fun requestQuestionReportAnswer() {
        // 上报活动连对或连错题目数
        if (rightCombo >= 3) {
            val rightComboDesc = "在答题活动中简简单单连对${rightCombo}题"
            requester(this).questionReportAnswer(content = rightComboDesc, type = 4)
                    .attach(this)
                    .requestSchedulers()
                    .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                        override fun onSuccess(o: EmptyEntity) {}
                    })
        } else if (errCombo >= 5) {
            val errComboDesc = "在答题活动中很悲催的连错${errCombo}题"
            requester(this).questionReportAnswer(content = errComboDesc, type = 5)
                    .requestSchedulers()
                    .attach(this)
                    .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                        override fun onSuccess(o: EmptyEntity) {}
                    })
        }
    }

    /**
     * Resets all four options to the normal background and text colour, enables them and hides
     * them, then shows only as many as the head question has answers. dealAnswer runs first and
     * reorders that question's own answer list, so the option indices the click handlers pass
     * match what is displayed. The method ends by restarting the countdown.
     */
    internal fun initNextQuestion() {
        currentQuestionIndex++
        findViewById<TextView>(R.id.vQuestionTitle).text = ""
        findViewById<TextView>(R.id.vQuestionNum).text = "第${currentQuestionIndex}题"

        findViewById<RelativeLayout>(R.id.layResultA).setBackgroundResource(R.drawable.question_answer_normal_shape)
        findViewById<RelativeLayout>(R.id.layResultA).isEnabled = true
        findViewById<RelativeLayout>(R.id.layResultA).visibility = View.INVISIBLE

        findViewById<RelativeLayout>(R.id.layResultB).setBackgroundResource(R.drawable.question_answer_normal_shape)
        findViewById<RelativeLayout>(R.id.layResultB).isEnabled = true
        findViewById<RelativeLayout>(R.id.layResultB).visibility = View.INVISIBLE

        findViewById<RelativeLayout>(R.id.layResultC).setBackgroundResource(R.drawable.question_answer_normal_shape)
        findViewById<RelativeLayout>(R.id.layResultC).isEnabled = true
        findViewById<RelativeLayout>(R.id.layResultC).visibility = View.INVISIBLE

        findViewById<RelativeLayout>(R.id.layResultD).setBackgroundResource(R.drawable.question_answer_normal_shape)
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

        questionList.firstOrNull()?.run {
            findViewById<TextView>(R.id.vQuestionTitle).text = this.questionName
            findViewById<TextView>(R.id.vQuestionNum).text = "第${currentQuestionIndex}题 ${this.typeName}"

            // The answer list is trimmed and shuffled in place. The tap index, the highlight
            // lookup and the JSON saved by saveUserAnswer therefore all see this new order.
            dealAnswer(this.answer)

            this.answer?.run {
                if (size == 0) {}

                // Options are revealed one by one against the list size. With two answers only A
                // and B become visible, and C and D stay hidden from the reset above.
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

        intervalCountdown()
    }

    /**
     * Works on the question's own list and does nothing when it is null or empty. The trim loop
     * picks a random entry and removes it only if isAnswer() is not 1, repeating until four or
     * fewer remain. For example, six options with one correct lose two random wrong ones. The
     * shuffle then swaps five random index pairs. A pair can pick the same index twice, so that
     * round leaves the order unchanged.
     */
    private fun dealAnswer(origin: MutableList<QuestionInfo.Answer>?) {
        origin?.takeIf { it.isNotEmpty() }?.run {
            val random = Random()

            // 随机去除多余的错误选项，最多保留4个选项
            while (size > 4) {
                val elem = this[random.nextInt(size)]
                elem.isAnswer()?.takeIf { it == 1 } ?: remove(elem)
            }

            // 随机打乱所有选项的位置
            for (i in 1..5) {
                val a = random.nextInt(size)
                val b = random.nextInt(size)

                val swap = this[a]
                this[a] = this[b]
                this[b] = swap
            }
        }
    }

    /**
     * Seconds left on the current question. It is reset to 10 by intervalCountdown and decremented
     * by its timer.
     */
    private var countdown = 10
    internal var num = 10

    /**
     * flag is the tapped option index 0 to 3, or the correct index (or -1) when a timeout arrives
     * through displayRightResult. Elapsed time is 10 minus the seconds left. For example, a tap
     * with 6 seconds left records 4.0. Every outcome locks the options, stops the timer and moves
     * on after two seconds.
     */
    private fun refreshUIGuideAnswerAndSave(flag: Int, timeOver: Boolean = false) {
        val elapsedTime: Float = (10 - countdown).toFloat()

        loge("答题耗时：$elapsedTime")

        questionList.firstOrNull()?.run {
            this.answer?.let { answers ->
                val answerRight = answers.getOrNull(flag)?.isAnswer()?.takeIf { it == 1 }
                // A timeout comes through here with flag set to the correct index. It therefore
                // takes the correct branch, and timeOver turns it into a wrong answer with no
                // score. With no option marked correct, flag is -1 and it takes the wrong branch.
                if (answerRight == null) {
                    // 答错了
                    rightCombo = 0
                    // In the wrong branch a flag outside 0 to 3, such as -1, matches no case
                    // below, so no option is marked red. The correct option is still marked green
                    // when one exists.
                    errCombo++

                    saveUserAnswer(false, elapsedTime)
                    playSound(R.raw.answer_wrong)

                    val error = compatGetDrawable(R.mipmap.question_answer_error)
                    when (flag) {
                        0 -> {
                            findViewById<RelativeLayout>(R.id.layResultA).setBackgroundResource(R.drawable.question_answer_red_shape)
                            findViewById<TextView>(R.id.vResultA).setCompoundDrawables(null, null, error, null)
                            findViewById<TextView>(R.id.vResultA).setTextColor(compatGetColor(com.keyboard.view.R.color.white))
                            findViewById<RelativeLayout>(R.id.layResultA).anim(R.anim.shake)
                        }
                        1 -> {
                            findViewById<RelativeLayout>(R.id.layResultB).setBackgroundResource(R.drawable.question_answer_red_shape)
                            findViewById<TextView>(R.id.vResultB).setCompoundDrawables(null, null, error, null)
                            findViewById<TextView>(R.id.vResultB).setTextColor(compatGetColor(com.keyboard.view.R.color.white))
                            findViewById<RelativeLayout>(R.id.layResultB).anim(R.anim.shake)
                        }
                        2 -> {
                            findViewById<RelativeLayout>(R.id.layResultC).setBackgroundResource(R.drawable.question_answer_red_shape)
                            findViewById<TextView>(R.id.vResultC).setCompoundDrawables(null, null, error, null)
                            findViewById<TextView>(R.id.vResultC).setTextColor(compatGetColor(com.keyboard.view.R.color.white))
                            findViewById<RelativeLayout>(R.id.layResultC).anim(R.anim.shake)
                        }
                        3 -> {
                            findViewById<RelativeLayout>(R.id.layResultD).setBackgroundResource(R.drawable.question_answer_red_shape)
                            findViewById<TextView>(R.id.vResultD).setCompoundDrawables(null, null, error, null)
                            findViewById<TextView>(R.id.vResultD).setTextColor(compatGetColor(com.keyboard.view.R.color.white))
                            findViewById<RelativeLayout>(R.id.layResultD).anim(R.anim.shake)
                        }
                    }

                    // 标出正确选项
                    this.answer?.firstOrNull { it.isAnswer() == 1 }?.let { rightAnswer ->
                        val n = this.answer!!.indexOf(rightAnswer)
                        // The correct option is located again by its position in the same shuffled
                        // list. It turns green next to the red wrong choice, so the user sees
                        // both.
                        val right = compatGetDrawable(R.mipmap.question_answer_right)
                        when (n) {
                            0 -> {
                                findViewById<RelativeLayout>(R.id.layResultA).setBackgroundResource(R.drawable.question_answer_green_shape)
                                findViewById<TextView>(R.id.vResultA).setCompoundDrawables(null, null, right, null)
                                findViewById<TextView>(R.id.vResultA).setTextColor(compatGetColor(com.keyboard.view.R.color.white))
                            }
                            1 -> {
                                findViewById<RelativeLayout>(R.id.layResultB).setBackgroundResource(R.drawable.question_answer_green_shape)
                                findViewById<TextView>(R.id.vResultB).setCompoundDrawables(null, null, right, null)
                                findViewById<TextView>(R.id.vResultB).setTextColor(compatGetColor(com.keyboard.view.R.color.white))
                            }
                            2 -> {
                                findViewById<RelativeLayout>(R.id.layResultC).setBackgroundResource(R.drawable.question_answer_green_shape)
                                findViewById<TextView>(R.id.vResultC).setCompoundDrawables(null, null, right, null)
                                findViewById<TextView>(R.id.vResultC).setTextColor(compatGetColor(com.keyboard.view.R.color.white))
                            }
                            3 -> {
                                findViewById<RelativeLayout>(R.id.layResultD).setBackgroundResource(R.drawable.question_answer_green_shape)
                                findViewById<TextView>(R.id.vResultD).setCompoundDrawables(null, null, right, null)
                                findViewById<TextView>(R.id.vResultD).setTextColor(compatGetColor(com.keyboard.view.R.color.white))
                            }
                        }
                    }
                } else {
                    // 选中的是正确选项（超时仍记为答错）

                    if (!timeOver) {
                        // Only an in-time correct answer extends the streak, updates the combo
                        // view and adds points. The points come from the seconds still left on the
                        // countdown.
                        rightCombo++
                        errCombo = 0

                        findViewById<ComboView>(R.id.vCombo).refresh(rightCombo)
                        refreshUIScore()
                        playSound(R.raw.answer_right)
                        saveUserAnswer(true, elapsedTime)
                    } else {
                        // The timeout case: the correct option was passed in, but the answer
                        // counts as wrong and breaks the streak, with no points.
                        rightCombo = 0
                        errCombo++

                        playSound(R.raw.answer_wrong)
                        saveUserAnswer(false, elapsedTime)
                    }

                    // The chosen index is turned green in both cases, which on a timeout reveals
                    // the correct option.
                    val right = compatGetDrawable(R.mipmap.question_answer_right)
                    when (flag) {
                        0 -> {
                            findViewById<RelativeLayout>(R.id.layResultA).setBackgroundResource(R.drawable.question_answer_green_shape)
                            findViewById<TextView>(R.id.vResultA).setCompoundDrawables(null, null, right, null)
                            findViewById<TextView>(R.id.vResultA).setTextColor(compatGetColor(com.keyboard.view.R.color.white))
                        }
                        1 -> {
                            findViewById<RelativeLayout>(R.id.layResultB).setBackgroundResource(R.drawable.question_answer_green_shape)
                            findViewById<TextView>(R.id.vResultB).setCompoundDrawables(null, null, right, null)
                            findViewById<TextView>(R.id.vResultB).setTextColor(compatGetColor(com.keyboard.view.R.color.white))
                        }
                        2 -> {
                            findViewById<RelativeLayout>(R.id.layResultC).setBackgroundResource(R.drawable.question_answer_green_shape)
                            findViewById<TextView>(R.id.vResultC).setCompoundDrawables(null, null, right, null)
                            findViewById<TextView>(R.id.vResultC).setTextColor(compatGetColor(com.keyboard.view.R.color.white))
                        }
                        3 -> {
                            findViewById<RelativeLayout>(R.id.layResultD).setBackgroundResource(R.drawable.question_answer_green_shape)
                            findViewById<TextView>(R.id.vResultD).setCompoundDrawables(null, null, right, null)
                            findViewById<TextView>(R.id.vResultD).setTextColor(compatGetColor(com.keyboard.view.R.color.white))
                        }
                        else -> {}
                    }
                }
            }

            // Runs after the combo counters have been updated for this answer, so the report
            // reflects the streak including it.
            requestQuestionReportAnswer()

            // The options are disabled so no second tap can score the same question during the
            // two-second pause.
            findViewById<RelativeLayout>(R.id.layResultA).isEnabled = false
            findViewById<RelativeLayout>(R.id.layResultB).isEnabled = false
            findViewById<RelativeLayout>(R.id.layResultC).isEnabled = false
            findViewById<RelativeLayout>(R.id.layResultD).isEnabled = false

            // Disposing the timer stops it from triggering a timeout for a question that is
            // already answered.
            timeTaskListener?.dispose()

            // After 2,000 ms the answered question is dropped and the next one is shown, or the
            // results are submitted.
            this@QaActiveActivity.asyncTask({ toNextQuestion() }, 2_000)
        }
    }

    /**
     * Awards 20 points per remaining second, from the table's 11 entries. Clamping countdown to 0
     * to 10 keeps the array index in range. For example, an answer with 7 seconds left adds
     * points[7] = 140.
     */
    private fun refreshUIScore() {
        // 按剩余秒数计分
        val points = arrayOf(0, 20, 40, 60, 80, 100, 120, 140, 160, 180, 200)
        if (countdown < 0) {
            countdown = 0
        } else if (countdown > 10) {
            countdown = 10
        }
        score += points[countdown]

        findViewById<NumberAnimTextView>(R.id.vScore).notifyNum(score.toString())
    }

    /**
     * The old subscription must be disposed first. Otherwise two timers would each decrement
     * countdown and the question would expire twice as fast.
     */
    private fun intervalCountdown() {
        timeTaskListener?.dispose()

        // Adds the previous question's elapsed seconds before countdown is reset. On the first
        // call countdown is still 10, so 0 is added.
        answerTimes += 10 - countdown
        countdown = 10
        findViewById<DonutProgress>(R.id.vDonutProgress).progress = 10f
        findViewById<TextView>(R.id.vCountdown).text = "${countdown}s"

        // Each tick lowers countdown by one and updates the text and ring. When countdown reaches
        // 0 the timer stops itself and ends the question as a timeout.
        timeTaskListener = asyncInterval(1, 1, {
            --countdown
            loge("intervalCountdown refresh [$countdown]")

            if (countdown <= 0) {
                findViewById<TextView>(R.id.vCountdown).text = "0s"
                findViewById<DonutProgress>(R.id.vDonutProgress).progress = 0f
                timeTaskListener?.dispose()
                displayRightResult(true)
            } else {
                findViewById<TextView>(R.id.vCountdown).text = "${countdown}s"
                findViewById<DonutProgress>(R.id.vDonutProgress).progress = countdown.toFloat()
            }
        })
    }

    /**
     * Called by the timer with timeOver set to true. It looks up the first option whose isAnswer()
     * is 1 in the head question and passes that index on.
     */
    private fun displayRightResult(timeOver: Boolean = false) {
        questionList.firstOrNull()?.run {
            val i = this@run.answer?.indexOfFirst { it.isAnswer() == 1 }
            // If no option has isAnswer() == 1, -1 is passed: the timeout is recorded as wrong
            // and the quiz moves on to the next question as usual.
            refreshUIGuideAnswerAndSave(i ?: -1, timeOver)
        }
    }

    /**
     * Records a snapshot of the head question, so it must run before toNextQuestion removes it.
     * results holds the options as JSON in their shuffled order, and submitForOfficialAct parses
     * them back to find the correct option's content.
     */
    private fun saveUserAnswer(answerRight: Boolean, elapsedTime: Float) {
        questionList.firstOrNull()?.run {
            val qai = QAInfo()
            qai.questionId = this.id
            qai.title = this.questionName
            qai.answerTime = elapsedTime
            qai.type = this.type

            this.answer?.let { qai.results = toJson(it) }

            qai.answerResult = answerRight
            qai.update = false

            answerList.add(qai)
        }
    }

    /**
     * Removing the head makes firstOrNull return the next question. Removing the last one triggers
     * submission instead of another question.
     */
    private fun toNextQuestion() {
        if (!questionList.isEmpty()) {
            questionList.removeAt(0)

            if (questionList.size == 0) {
                submitForOfficialAct()
            } else {
                initNextQuestion()
            }
        }
    }

    /**
     * Accuracy is the share of right answers. For example, 7 of 10 gives 0.7. The average time is
     * the mean of the recorded elapsed seconds rounded half-up to one decimal, so 43 seconds over
     * 10 answers gives "4.3". Both stay at 0 when no answer was recorded.
     */
    private fun submitForOfficialAct() {
        var accuracy = 0.0f
        var averageTime = "0"
        if (!answerList.isEmpty()) {
            val rightCount = answerList.filter { it.answerResult == true }.size
            accuracy = 1f * rightCount / answerList.size

            var totalTime = 0f
            for (info in answerList) {
                totalTime += info.answerTime
            }
            averageTime = BigDecimal((totalTime / answerList.size).toDouble()).run {
                setScale(1, BigDecimal.ROUND_HALF_UP).toFloat().toString()
            }

            loge("active averageTime $averageTime")
        }

        // The score is parsed from the displayed text with toInt below, so the view must hold a
        // plain integer.
        val totalPoint = findViewById<NumberAnimTextView>(R.id.vScore).text.toString()

        // Builds one upload entry per recorded answer, with 1 or 0 for correct and the elapsed
        // seconds.
        val answersForReq = ArrayList<QuestionAnswerForUpload>().apply {
            for (info in answerList) {
                QuestionAnswerForUpload().let {
                    it.questionId = info.questionId
                    it.isTrue = if (info.answerResult == true) 1 else 0

                    if (!info.results.isNullOrEmpty()) {
                        // In the inner run, this is the parsed option and it is still the upload
                        // entry. The entry gets the correct option's content, or an empty string
                        // if that content is null. It stays unset when results is empty or no
                        // option is marked correct.
                        this@QaActiveActivity.fromJson<List<QuestionInfo.Answer>>(info.results!!,
                                object : TypeToken<List<QuestionInfo.Answer>>() {}.type)?.run {
                            firstOrNull { it.isAnswer() == 1 }?.run {
                                it.content = this.content ?: ""
                            }
                        }
                    }

                    it.time = info.answerTime
                    it.type = info.type.toString()

                    add(it)
                }
            }
        }

        // The submission carries the activity id, the parsed score, the accuracy, the average time
        // and the JSON answer list. A loading dialog is shown while it runs.
        requester(this).challengeActiveQuestions(
                activityId = qai.id,
                score = totalPoint.toInt(),
                accuracy = accuracy,
                answerTime = averageTime.toFloat(),
                question = toJson(answersForReq))
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<QuestionArenaResultInfo, QuestionArenaResultInfo>() {

                    override fun onSuccess(o: QuestionArenaResultInfo) {
                        // The rank list event carries the activity's question count. The result
                        // event follows with the server response.
                        postEvent(Bus.QUESTION_ACTIVE_RANK_LIST_REFRESH, num)

                        // The response's score, accuracy and time are replaced with the values
                        // computed here before the response is posted.
                        o.totalPoint = totalPoint
                        o.accuracy = accuracy
                        o.time = averageTime

                        postEvent(Bus.QUESTION_ACTIVE_RANK_RESULT_REFRESH, o)

                        this@QaActiveActivity.asyncTask({ finish() })
                    }

                    override fun onError(e: Throwable) {
                        super.onError(e)
                        // On failure the screen still closes after one second, and the answers are
                        // not sent again.
                        this@QaActiveActivity.asyncTask({ finish() }, 1_000)
                    }
                }.ui(ReqUi().loadingDialog(this@QaActiveActivity, "成绩提交中")))
    }
}
