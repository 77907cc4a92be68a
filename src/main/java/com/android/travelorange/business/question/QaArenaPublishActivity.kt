/*
 * Shows the summary of a finished quiz run and lets the user either publish it as an arena
 * challenge or give it up. onCreate reads the answered questions and the run settings from intent
 * string extras, derives accuracy and average answer time into fields, and fills the summary
 * views; requestCreateArena later sends those same fields to the server. Giving up is limited to
 * two per day per user, tracked in two shared-preference slots that each hold the date they were
 * last used, and the back button goes through the same give-up path. Both server calls post a
 * refresh event on success, and the screen then closes.
 */
package com.android.travelorange.business.question

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView

import com.android.travelorange.BaseActivity
import com.android.travelorange.Bus
import com.android.travelorange.Candy
import com.android.travelorange.analyticsOnEvent
import com.android.travelorange.asyncTask
import com.android.travelorange.fromJson
import com.android.travelorange.loge
import com.android.travelorange.postEvent
import com.android.travelorange.spReadString
import com.android.travelorange.spWrite
import com.android.travelorange.toJson
import com.android.travelorange.toPercentDecimal
import com.android.travelorange.toast
import com.android.travelorange.todayTimeInfo
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.EmptyEntity
import com.android.travelorange.api.resp.QAInfo
import com.android.travelorange.api.resp.QuestionInfo
import com.google.gson.reflect.TypeToken
import com.garbelor.guide.question.R

import java.math.BigDecimal
import java.util.Random

class QaArenaPublishActivity : BaseActivity() {
    private var totalPoint = 0
    /**
     * Fraction from 0 to 1 of answers whose answerResult is true; it stays 0 when there are no
     * answers.
     */
    private var accuracy = 0F
    /**
     * Mean answer time rounded to one decimal and kept as a string, because it is both displayed
     * and parsed back to a float for the create request.
     */
    private lateinit var averageTime: String
    /**
     * Advice picked from the accuracy bands; it is shown on screen and also uploaded as the arena
     * comment.
     */
    private lateinit var advice2: String
    /**
     * Used only by the give-up request.
     */
    private var frontId = 0L
    private var hardId = 0L
    private lateinit var reward: String
    /**
     * The default is always overwritten from the "num" extra in onCreate.
     */
    private var num = 10
    private lateinit var session: String
    private lateinit var answers: MutableList<QAInfo>
    private lateinit var hardName: String
    /**
     * Slogan templates; two of them embed reward, so the array must be built after reward is read
     * from the intent.
     */
    private lateinit var templateTips: Array<String>

    override fun onCreate(savedInstanceState: Bundle?) {

        setAnalyticsPageName("创建擂台发布界面")


        super.onCreate(savedInstanceState)
        setContentView(R.layout.qa_arena_publish_activity)
        val contents = intent.getStringExtra("contents")
        // A TypeToken is needed because the list's element type is erased at runtime.
        val listType = object : TypeToken<MutableList<QAInfo>>() {}.type
        answers = fromJson<MutableList<QAInfo>>(contents, listType)
        loge("publish answers contents :${intent.getStringExtra("contents")}")
        // Every numeric setting arrives as a string extra and is parsed here.
        totalPoint = intent.getStringExtra("point").toInt()
        frontId = intent.getStringExtra("frontId").toLong()
        hardId = intent.getStringExtra("hardId").toLong()
        hardName = intent.getStringExtra("hardName")
        reward = intent.getStringExtra("reward")
        num = intent.getStringExtra("num").toInt()
        session = intent.getStringExtra("session")

        templateTips = arrayOf(
            "怎么想输一次就这么难呢？",
            "谁能让我失去这份站在巅峰的孤独呢？？？？",
            "这里是${reward}桔瓣，拿好不送~",
            "小桔说我这分数是在送桔瓣，我就送，爱咋咋地！",
            "${reward}桔瓣,不服来战"

        )



        // accuracy and average time of all answers
        if (answers.isNotEmpty()) {
            // Counts correct answers; a null answerResult counts as wrong.
            var t = 0
            answers.forEach {
                if (it.answerResult != null && it.answerResult!!) t += 1
            }
            // For example, 7 correct out of 10 answers gives 0.7.
            accuracy = 1F * t / answers.size
            var time = 0F
            answers.forEach {
                time += it.answerTime
            }
            // Times are summed as floats and rounded half-up to one decimal, e.g. a total of 52.5
            // over 10 answers gives 5.25, which becomes "5.3".
            averageTime = BigDecimal((time / answers.size).toDouble()).setScale(1, BigDecimal.ROUND_HALF_UP).toFloat().toString()
            loge("publish averageTime $averageTime" )
        } else {
            accuracy = 0F
            averageTime = "0"
        }


        // sub views
        findViewById<TextView>(R.id.vScore).text = "分数：${totalPoint}分"
        findViewById<TextView>(R.id.vAccuracy).text = "正确率：${accuracy.toPercentDecimal()}"
        findViewById<TextView>(R.id.vTime).text = "平均时间：${averageTime}s"
        findViewById<TextView>(R.id.vMoney).text = "赏金：${reward}桔瓣"
        findViewById<TextView>(R.id.vQuestionType).text = "问题类型：$hardName"
        findViewById<TextView>(R.id.vQuestionNum).text = "题数：${num}题"
        findViewById<TextView>(R.id.vDefense).text = "击败人数：${session}人"
        // Bands are checked in ascending order, so the first match wins; e.g. 0.65 fails 0.5 and
        // 0.6 but passes 0.7, giving the third message, and 0.9 or above gets the last.
        advice2 = when {
            accuracy < 0.5F -> "就你这分数....放弃吧，还是别浪费桔瓣了吧~"
            accuracy < 0.6F -> "这个分数发布出去是不是有点儿丢人啊...."
            accuracy < 0.7F -> "这分数打擂台可以，万一遇到比你还菜的呢~"
            accuracy < 0.8F -> "去打擂台吧~这分数不遇到太生猛的应该能赢个一两轮~"
            accuracy < 0.9F -> "快去发布擂台吧，叫桔子们知道什么是残忍！"
            else -> "发布擂台，爱谁谁，谁上谁输！"
        }
        // Cost is reward / 10 per defense, times session, truncated to an integer; e.g. reward 15
        // and session 3 gives 1.5 × 3 = 4.5, shown as 4.
        findViewById<TextView>(R.id.vAdvice).text = "此次发布擂台需要花费${(1F * reward.toInt() / 10 * session.toInt()).toInt()}桔瓣~\n$advice2"



        // edit text
        findViewById<EditText>(R.id.vTip).hint = templateTips[Random().nextInt(templateTips.size)]
        // ORs in the multi-line flag so the input type flags already set are kept.
        findViewById<EditText>(R.id.vTip).inputType = findViewById<EditText>(R.id.vTip).inputType or InputType.TYPE_TEXT_FLAG_MULTI_LINE // multi line
        val maxLength = 50
        val lengthFilter = InputFilter.LengthFilter(maxLength)
        val limitRules = mutableListOf<InputFilter>().apply {
            add(lengthFilter)
        }
        findViewById<EditText>(R.id.vTip).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            // Shows the characters left out of maxLength, which the length filter enforces.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                findViewById<TextView>(R.id.vLimit).text = (maxLength - s.length).toString() + ""
            }
        })
        // Assigning the array replaces any filters the field already had.
        findViewById<EditText>(R.id.vTip).filters = limitRules.toTypedArray()

        // remaining give-up chances today
        var cancelTime = 0
        // Each slot stores the date string of a used give-up; a slot not equal to today's date
        // counts as one available chance, so cancelTime ends between 0 and 2.
        val chance1 = spReadString("question", "arena_create_chance_${Candy.obtainOperateUid()}_1")
        val chance2 = spReadString("question", "arena_create_chance_${Candy.obtainOperateUid()}_2")
        val todayFlag = todayTimeInfo("yyyyMMdd")
        // For example, slot 1 holding today and slot 2 holding yesterday leaves one chance.
        if (todayFlag != chance1) cancelTime += 1
        if (todayFlag != chance2) cancelTime += 1
        findViewById<TextView>(R.id.vDismiss).text = "放弃擂台(${cancelTime})"

        findViewById<TextView>(R.id.vDismiss).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // cancelTime is captured once in onCreate; it is not recounted here.
                if (cancelTime <= 0) {
                    toast("今日放弃机会已耗尽")
                } else {
                    QaArenaPublishCancelDialog.Builder(this@QaArenaPublishActivity)
                            .setValue(cancelTime)
                            .setNegativeButton(object : DialogInterface.OnClickListener {
                                override fun onClick(dialog: DialogInterface, which: Int) {
                                    dialog.dismiss()
                                }
                            })
                            .setPositiveButton(object : DialogInterface.OnClickListener {
                                override fun onClick(dialog: DialogInterface, which: Int) {
                                    dialog.dismiss()
                                    // The local slot is written only after the server confirms the
                                    // give-up.
                                    requester(this@QaArenaPublishActivity).questionArenaGiveUp(frontId)
                                            .requestSchedulers()
                                            .attach(this@QaArenaPublishActivity)
                                            .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                                                override fun onSuccess(o: EmptyEntity) {


                                                    analyticsOnEvent(
                                                        "question_arena_create_step2",
                                                        arrayOf(
                                                            "cooperation_type"
                                                        ),
                                                        arrayOf(
                                                            "放弃"
                                                        )
                                                    )



                                                    postEvent(Bus.QUESTION_SELF_INFO_REMOTE_REQUEST)
                                                    // Consumes slot 1 if it is not yet used today, and
                                                    // otherwise slot 2, so two give-ups in one day fill
                                                    // both slots.
                                                    if (chance1 != todayFlag) {
                                                        spWrite("question", "arena_create_chance_${Candy.obtainOperateUid()}_1", todayFlag)
                                                    } else {
                                                        if (chance2 != todayFlag) spWrite("question", "arena_create_chance_${Candy.obtainOperateUid()}_2", todayFlag)
                                                    }
                                                    finish()
                                                }
                                            }.ui(ReqUi().toast2()))
                                }
                            })
                            .create()
                            .show()
                }
            }
        })

        findViewById<TextView>(R.id.vTemplate).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                QaArenaPublishTextDialog.Builder(this@QaArenaPublishActivity)
                        .setText(templateTips)
                        .setListener(object : QaArenaPublishTextDialog.Callback {
                            // The chosen template replaces the typed text, and the cursor moves to
                            // the end.
                            override fun onItemClick(dialog: Dialog, value: String) {
                                dialog.dismiss()
                                findViewById<EditText>(R.id.vTip).setText(value)
                                findViewById<EditText>(R.id.vTip).setSelection(findViewById<EditText>(R.id.vTip).text.length)
                            }
                        })
                        .create()
                        .show()
            }
        })
        findViewById<TextView>(R.id.vSubmit).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                requestCreateArena()
            }
        })
    }

    private fun requestCreateArena() {
        // An empty field falls back to the hint, which is the randomly chosen template.
        val tip = findViewById<EditText>(R.id.vTip).run {
            if (text.isEmpty()) hint.toString() else text.toString()
        }
        val answersForReq = mutableListOf<QuestionAnswerForUpload>()
        answers.forEach {
            val answer = QuestionAnswerForUpload().apply {
                questionId = it.questionId
                // A null answerResult is uploaded as 0.
                isTrue = if (it.answerResult != null && it.answerResult!!) 1 else 0
                // results holds the question's options as JSON; content is taken from the first
                // option whose isAnswer() is 1, and is left as is when no option matches.
                if (!it.results.isNullOrEmpty()) {
                    val results = it.results!!
                    // This local answers list and the inner it shadow the field and the outer loop
                    // variable.
                    val answers = this@QaArenaPublishActivity.fromJson<List<QuestionInfo.Answer>>(results, object : TypeToken<List<QuestionInfo.Answer>>() {}.type)
                    answers.firstOrNull { it.isAnswer() == 1 }?.let {
                        content = it.content ?: ""
                    }
                }
                type = it.type.toString()
                time = it.answerTime
            }
            answersForReq.add(answer)
        }
        val question = toJson(answersForReq)
        // reward and session are parsed again from their strings, and averageTime is parsed back
        // from its rounded string, so the server receives the same values shown on screen.
        requester(this).createArena(
                hardId = hardId, questionNum = num, orangeMoney = reward.toInt(),
                arenaNum = session.toInt(), score = totalPoint, accuracy = accuracy,
                answerTime = averageTime.toFloat(), comment = advice2, slogan = tip, question = question)
                .requestSchedulers().attach(this).subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                    override fun onSuccess(o: EmptyEntity) {



                        analyticsOnEvent(
                            "question_arena_create_step2",
                            arrayOf(
                                "cooperation_type"
                            ),
                            arrayOf(
                                "发布"
                            )
                        )



                        postEvent(Bus.QUESTION_SELF_INFO_REMOTE_REQUEST)
                        // The screen stays open until the user dismisses this dialog.
                        val dialog = QaArenaPublishDialog.Builder(this@QaArenaPublishActivity).create()
                        dialog.setOnDismissListener(object : DialogInterface.OnDismissListener {
                            override fun onDismiss(dialogInterface: DialogInterface) {
                                // finish is deferred through asyncTask instead of being called
                                // directly in the dismiss listener.
                                this@QaArenaPublishActivity.asyncTask(Runnable {
                                    finish()
                                })
                            }
                        })
                        dialog.show()
                    }
                }.ui(ReqUi().loadingDialog(this@QaArenaPublishActivity, "擂台创建中")))
    }

    /**
     * Back never calls super; it acts like the give-up button, so with no chances left it only
     * shows the toast and the screen stays open.
     */
    override fun onBackPressed() {
        findViewById<TextView>(R.id.vDismiss).performClick()
    }
}
