/*
 * Runs one arena challenge round: it reads the arena settings passed in as JSON, fetches random
 * questions for the arena's difficulty, and asks them one at a time against a ten-tick countdown.
 * The head of questionList is the question on screen. initNextQuestion shows it and starts the
 * timer. A tap, or the timer running out, goes through refreshUIGuideAnswerAndSave, which marks
 * the options, records a QAInfo in answerList and schedules toNextQuestion. toNextQuestion drops
 * the head and either shows the next question or, once the queue is empty, opens the result screen
 * with the shown score and the recorded answers. Right and wrong streaks live in two counters that
 * reset each other and decide whether a streak report is sent.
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
import com.android.travelorange.fromJson
import com.android.travelorange.loge
import com.android.travelorange.playSound
import com.android.travelorange.startActivity
import com.android.travelorange.toJson
import com.android.travelorange.toast2
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.ArenaInfo
import com.android.travelorange.api.resp.EmptyEntity
import com.android.travelorange.api.resp.QAInfo
import com.android.travelorange.api.resp.QuestionInfo
import com.android.travelorange.api.resp.SelfKnowledgeInfo
import com.garbelor.guide.question.R
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.qa_arena_activity.*
import java.util.LinkedList
import java.util.Random

class QaArenaCallOutActivity : BaseActivity() {

    /**
     * Shown question number; it is incremented before each question is displayed, so the first
     * question reads as number 1.
     */
    private var currentQuestionIndex = 0
    private lateinit var ai: ArenaInfo
    private lateinit var selfKnowledgeInfo: SelfKnowledgeInfo
    /**
     * Streak counters: each right answer zeroes errCombo and each wrong or timed-out answer zeroes
     * rightCombo, so at most one of them is non-zero at a time.
     */
    private var rightCombo = 0
    private var errCombo = 0
    /**
     * Running total of points added by refreshUIScore.
     */
    private var score: Long = 0

    /**
     * Ticks left for the current question, counting down from 10 to 0; it sets both the elapsed
     * time stored with each answer and the points awarded.
     */
    private var countdown = 10
    /**
     * Sum of the ticks used by earlier questions, added up in intervalCountdown.
     */
    private var answerTimes = 0

    private lateinit var lv: String
    private lateinit var reward: String
    private var num = 10
    private lateinit var session: String

    /**
     * Subscription of the running countdown; it is disposed before a new one starts and as soon as
     * a question is answered, so a late tick cannot answer the same question again.
     */
    private var timeTaskListener: Disposable? = null

    /**
     * Opaque ARGB colour that option text goes back to when a new question is shown.
     */
    private val normalTextColor = 0xFF2A4ABB.toInt()
    /**
     * One record per answered question, sent as JSON to the result screen.
     */
    private val answerList = LinkedList<QAInfo>()
    /**
     * Queue of questions still to play; the first element is the one on screen, and it is removed
     * only in toNextQuestion.
     */
    internal val questionList = LinkedList<QuestionInfo>()

    override fun onCreate(savedInstanceState: Bundle?) {
        setAnalyticsPageName("挑战擂台界面（答题）")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.qa_arena_activity)

        // The arena settings arrive as JSON in the "arenaInfo" extra, and the extra must be
        // present: assigning it to a non-null String throws if it is missing.
        val arenaInfoJson: String = intent.getStringExtra("arenaInfo")
        ai = fromJson(arenaInfoJson, ArenaInfo::class.java)
        num = ai.questionNum
        lv = ai.challengerLv
        reward = ai.orangeMoney
        // A null arenaNum becomes the session text "0".
        session = if (ai.arenaNum == null) "0" else ai.arenaNum.toString()

        // The !! makes onCreate throw if load returns null.
        selfKnowledgeInfo = SelfKnowledgeInfo.load()!!
        vScore.setDuration(800)

        // Options A to D map to indices 0 to 3 of the current question's answer list, as that list
        // stands after dealAnswer has trimmed and shuffled it.
        layResultA.setOnClickListener { refreshUIGuideAnswerAndSave(0) }
        layResultB.setOnClickListener { refreshUIGuideAnswerAndSave(1) }
        layResultC.setOnClickListener { refreshUIGuideAnswerAndSave(2) }
        layResultD.setOnClickListener { refreshUIGuideAnswerAndSave(3) }

        // Nothing is shown until this request succeeds; the content fades in from its success
        // callback.
        queryRandomQuestionArenaList()
    }

    private fun queryRandomQuestionArenaList() {
        // A zero or negative question count ends the screen after a toast, without sending any
        // request.
        if (num <= 0) {
            toast2("此擂台题目数量配置有误")
            asyncTask({ finish() }, 600)
            return
        }
        // Without questionHard no request is made, and the screen closes after a toast.
        if (ai.questionHard != null) {
            // Asks for num random questions for the arena's difficulty id.
            requester().queryRandomQuestionArenaList(num, ai.questionHard!!.id)
                    .requestSchedulers().attach(this)
                    .subscribe(object : SimpleObserver<List<QuestionInfo>, List<QuestionInfo>>() {
                        override fun onSuccess(o: List<QuestionInfo>) {
                            questionList.addAll(o)
                            // initNextQuestion runs before the empty check, so an empty result
                            // still starts the countdown, but when it runs out there is no head
                            // question, so nothing is answered.
                            initNextQuestion()
                            if (questionList.isNotEmpty()) {
                                layContent.anim(R.anim.fade_in, 0)
                            } else {
                                toast2("擂台题目未配置")
                                this@QaArenaCallOutActivity.asyncTask({ finish() }, 600)
                            }
                        }

                        override fun onError(e: Throwable) {
                            super.onError(e)
                            // Any request error closes the screen after the same delay used for
                            // the other failure cases.
                            this@QaArenaCallOutActivity.asyncTask({ finish() }, 600)
                        }
                    }.ui(ReqUi().toast2()))
        } else {
            toast2("擂台题目未配置")
            asyncTask({ finish() }, 600)
        }
    }

    private fun requestQuestionReportAnswer() {
        // This runs after every answer, so a report goes out on each answer while a streak lasts:
        // 3, 4 and 5 right in a row send three reports of type 4, and a wrong streak reports with
        // type 5 from the fifth miss on. Because the counters zero each other, only one branch can
        // apply.
        if (rightCombo >= 3) {
            val keyWords = "在挑战擂台答题中简简单单连对${rightCombo}题"
            requester().questionReportAnswer(keyWords, 4)
                    .requestSchedulers().attach(this)
                    .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                        override fun onSuccess(o: EmptyEntity) {

                        }
                    })
        } else if (errCombo >= 5) {
            val keyWords = "在挑战擂台答题中很悲催的连错${errCombo}题"
            requester().questionReportAnswer(keyWords, 5)
                    .requestSchedulers().attach(this)
                    .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                        override fun onSuccess(o: EmptyEntity) {

                        }
                    })
        }
    }

    internal fun initNextQuestion() {
        // Resets all four option rows to blank, enabled and hidden, then fills in only as many
        // rows as the head question has options.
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

        // When the queue is empty only the reset above happens, and the countdown below still
        // restarts.
        questionList.firstOrNull()?.apply {
            vQuestionTitle.text = questionName
            vQuestionNum.text = "第${currentQuestionIndex}题 $typeName"
            // dealAnswer changes the answer list in place before it is displayed, so the on-screen
            // order A to D is the same order that refreshUIGuideAnswerAndSave checks and that
            // saveUserAnswer stores.
            dealAnswer(answer)

            answer?.also {
                when {
                    it.isEmpty() -> {

                    }
                }

                // Rows for missing options stay invisible; for example, a three-option question
                // shows only A to C.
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

        // Each new question gets a fresh countdown, and intervalCountdown disposes the previous
        // timer first.
        intervalCountdown()
    }

    /** Drops random wrong answers until at most four remain, then shuffles them. */
    private fun dealAnswer(origin: MutableList<QuestionInfo.Answer>?) {
        // Null or empty lists are left as they are. Options with isAnswer == 1 are never removed,
        // so the loop ends only when removing wrong options has brought the size down to four; for
        // example, six options with one correct lose two random wrong ones.
        origin?.takeIf { it.isNotEmpty() }?.also {
            val random = Random()
            while (it.size > 4) {
                val removeOne = it[random.nextInt(it.size)]
                if (removeOne.isAnswer != 1) {
                    it.remove(removeOne)
                }
            }

            // Five random swaps. A swap where firstIndex equals secondIndex leaves the list unchanged.
            for (i in 1..5) {
                val firstIndex = random.nextInt(it.size)
                val secondIndex = random.nextInt(it.size)
                val tmp = it[firstIndex]
                it[firstIndex] = it[secondIndex]
                it[secondIndex] = tmp
            }
        }
    }

    private fun refreshUIGuideAnswerAndSave(flag: Int, timeOver: Boolean = false) {
        // Ticks used so far: a tap with countdown at 7 records 3.0, and a timeout at 0 records
        // 10.0.
        val elapsedTime = (10 - countdown).toFloat()
        loge("答题耗时：$elapsedTime")

        questionList.firstOrNull()?.apply {
            answer?.also {
                // getOrNull returns null for an index outside the list, such as the -1 that
                // displayRightResult can pass, and null is not 1, so that case takes the
                // wrong-answer branch.
                if (it.getOrNull(flag)?.isAnswer != 1) {
                    rightCombo = 0
                    errCombo++
                    saveUserAnswer(false, elapsedTime)

                    playSound(R.raw.answer_wrong)
                    val error = compatGetDrawable(R.mipmap.question_answer_error)
                    // The tapped row turns red and shakes; an index outside 0..3 matches no
                    // branch, so only the correct option gets marked below.
                    when (flag) {
                        0 -> {
                            layResultA.setBackgroundResource(R.drawable.question_answer_red_shape)
                            vResultA.setCompoundDrawables(null, null, error, null)
                            vResultA.setTextColor(compatGetColor(com.keyboard.view.R.color.white))
                            layResultA.anim(R.anim.shake)
                        }
                        1 -> {
                            layResultB.setBackgroundResource(R.drawable.question_answer_red_shape)
                            vResultB.setCompoundDrawables(null, null, error, null)
                            vResultB.setTextColor(compatGetColor(com.keyboard.view.R.color.white))
                            layResultB.anim(R.anim.shake)
                        }
                        2 -> {
                            layResultC.setBackgroundResource(R.drawable.question_answer_red_shape)
                            vResultC.setCompoundDrawables(null, null, error, null)
                            vResultC.setTextColor(compatGetColor(com.keyboard.view.R.color.white))
                            layResultC.anim(R.anim.shake)
                        }
                        3 -> {
                            layResultD.setBackgroundResource(R.drawable.question_answer_red_shape)
                            vResultD.setCompoundDrawables(null, null, error, null)
                            vResultD.setTextColor(compatGetColor(com.keyboard.view.R.color.white))
                            layResultD.anim(R.anim.shake)
                        }
                    }

                    // Only the first option marked correct is highlighted green.
                    val rightAnswerIndex = it.indexOfFirst { it.isAnswer == 1 }
                    if (rightAnswerIndex >= 0) {
                        val right = compatGetDrawable(R.mipmap.question_answer_right)
                        when (rightAnswerIndex) {
                            0 -> {
                                layResultA.setBackgroundResource(R.drawable.question_answer_green_shape)
                                vResultA.setCompoundDrawables(null, null, right, null)
                                vResultA.setTextColor(compatGetColor(com.keyboard.view.R.color.white))
                            }
                            1 -> {
                                layResultB.setBackgroundResource(R.drawable.question_answer_green_shape)
                                vResultB.setCompoundDrawables(null, null, right, null)
                                vResultB.setTextColor(compatGetColor(com.keyboard.view.R.color.white))
                            }
                            2 -> {
                                layResultC.setBackgroundResource(R.drawable.question_answer_green_shape)
                                vResultC.setCompoundDrawables(null, null, right, null)
                                vResultC.setTextColor(compatGetColor(com.keyboard.view.R.color.white))
                            }
                            3 -> {
                                layResultD.setBackgroundResource(R.drawable.question_answer_green_shape)
                                vResultD.setCompoundDrawables(null, null, right, null)
                                vResultD.setTextColor(compatGetColor(com.keyboard.view.R.color.white))
                            }
                        }
                    }
                } else {
                    // A timeout also reaches this branch, because displayRightResult passes the
                    // correct index. It is then scored as a miss with no points, but the correct
                    // option is still shown green.
                    if (!timeOver) {
                        rightCombo++
                        errCombo = 0
                        vCombo.refresh(rightCombo)
                        // Points come from the countdown value at the moment of the tap.
                        refreshUIScore()

                        playSound(R.raw.answer_right)
                        saveUserAnswer(true, elapsedTime)
                    } else {
                        rightCombo = 0
                        errCombo++

                        playSound(R.raw.answer_wrong)
                        saveUserAnswer(false, elapsedTime)
                    }
                    val right = compatGetDrawable(R.mipmap.question_answer_right)
                    when (flag) {
                        0 -> {
                            layResultA.setBackgroundResource(R.drawable.question_answer_green_shape)
                            vResultA.setCompoundDrawables(null, null, right, null)
                            vResultA.setTextColor(compatGetColor(com.keyboard.view.R.color.white))
                        }
                        1 -> {
                            layResultB.setBackgroundResource(R.drawable.question_answer_green_shape)
                            vResultB.setCompoundDrawables(null, null, right, null)
                            vResultB.setTextColor(compatGetColor(com.keyboard.view.R.color.white))
                        }
                        2 -> {
                            layResultC.setBackgroundResource(R.drawable.question_answer_green_shape)
                            vResultC.setCompoundDrawables(null, null, right, null)
                            vResultC.setTextColor(compatGetColor(com.keyboard.view.R.color.white))
                        }
                        3 -> {
                            layResultD.setBackgroundResource(R.drawable.question_answer_green_shape)
                            vResultD.setCompoundDrawables(null, null, right, null)
                            vResultD.setTextColor(compatGetColor(com.keyboard.view.R.color.white))
                        }
                    }

                }
            }

            // The streak report, the disabling of the rows and the stopping of the timer all run
            // even when the question has no options. Disabling the rows stops further taps from
            // scoring the same question twice.
            requestQuestionReportAnswer()

            layResultA.isEnabled = false
            layResultB.isEnabled = false
            layResultC.isEnabled = false
            layResultD.isEnabled = false

            timeTaskListener?.dispose()

            // The marked result stays on screen for a 2000 delay before the head question is
            // dropped. saveUserAnswer must already have run, since it reads the head question.
            asyncTask({ toNextQuestion() }, 2000)
        }
    }

    /** Awards points by the seconds left on the countdown. */
    private fun refreshUIScore() {
        // Each remaining tick is worth 20 points: points[countdown] equals countdown * 20, so
        // answering with 7 ticks left adds 140.
        val points = intArrayOf(
                0, 20, 40, 60, 80, 100, 120, 140, 160, 180, 200
        )

        // Clamps countdown into 0..10 so it can index the 11-entry table, and writes the clamped
        // value back to the field.
        when {
            countdown < 0 -> countdown = 0
            countdown > 10 -> countdown = 10
        }

        score += points[countdown]
        vScore.notifyNum(score.toString())
    }

    private fun intervalCountdown() {
        timeTaskListener?.dispose()

        // Before the reset, countdown still holds what the previous question left when it was
        // answered; the first call adds 0 because countdown starts at 10.
        answerTimes += (10 - countdown)
        countdown = 10
        vDonutProgress.progress = 10f
        vCountdown.text = "${countdown}s"
        // Each tick lowers countdown by one and updates the label and ring; at 0 the timer stops
        // itself and the question is closed as a timeout.
        timeTaskListener = asyncInterval(1L, 1L, {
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

    private fun displayRightResult(timeOver: Boolean = false) {
        questionList.firstOrNull()?.apply {
            // If no option is marked as the answer, -1 is passed: the timeout is recorded as wrong
            // and the question advances as usual.
            val rightIndex = answer?.indexOfFirst { it.isAnswer == 1 }
            refreshUIGuideAnswerAndSave(rightIndex ?: -1, timeOver)
        }
    }

    private fun saveUserAnswer(answerRight: Boolean, elapsedTime: Float) {
        questionList.firstOrNull()?.apply {
            // results holds the options as JSON in their trimmed and shuffled order, and update
            // starts as false.
            val qai = QAInfo()
            qai.questionId = id
            qai.title = questionName
            qai.answerTime = elapsedTime
            qai.type = type
            answer?.also {
                qai.results = toJson(it)
            }
            qai.answerResult = answerRight
            qai.update = false
            answerList.add(qai)
        }
    }

    private fun toNextQuestion() {
        if (questionList.isNotEmpty()) {
            // Dropping the answered question makes the next one the head.
            questionList.removeAt(0)
            if (questionList.size == 0) {
                // The total passed on is the text currently shown by vScore, not the score field.
                val totalPoint = vScore.text.toString()
                val contents = toJson(answerList)
                // Every extra goes as a string, including the question count and the whole arena
                // info re-encoded as JSON.
                startActivity<QaArenaResultActivity>(
                        "point" to totalPoint, "contents" to contents,
                        "lv" to lv, "num" to num.toString(), "reward" to reward,
                        "session" to session, "arenaInfo" to toJson(ai),
                        finish = true
                )
            } else {
                initNextQuestion()
            }
        }
    }

    /**
     * The empty body keeps the back key from closing the screen during a round.
     */
    override fun onBackPressed() {

    }
}
