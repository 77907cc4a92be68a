/*
 * Shows a summary of a finished arena question run that arrives as intent string extras, and lets
 * the user either publish it as an arena with a short tip or give it up. onCreate parses the
 * extras and derives accuracy, average time and advice text into fields, and requestCreateArena
 * later sends these to createArena. The give-up path counts today's remaining chances from two
 * shared-preference slots keyed by the operator uid, and on success stamps one slot with today's
 * date. Both server calls post QUESTION_SELF_INFO_REMOTE_REQUEST before the screen closes, and the
 * back key is routed through the give-up button.
 */
package com.garbelor.guide.question.business.question

import android.content.DialogInterface
import android.app.Dialog
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import com.google.gson.reflect.TypeToken
import com.garbelor.guide.question.BaseActivity
import com.garbelor.guide.question.Bus
import com.garbelor.guide.question.Candy
import com.garbelor.guide.question.R
import com.garbelor.guide.question.analyticsOnEvent
import com.garbelor.guide.question.api.ApiServiceImpl
import com.garbelor.guide.question.api.SimpleObserver
import com.garbelor.guide.question.api.resp.EmptyEntity
import com.garbelor.guide.question.api.resp.QuestionInfo
import com.garbelor.guide.question.db.QuestionAnswerInfo
import com.garbelor.guide.question.fromJson
import com.garbelor.guide.question.loge
import com.garbelor.guide.question.postDelayedInLifecycle
import com.garbelor.guide.question.postEvent
import com.garbelor.guide.question.spReadString
import com.garbelor.guide.question.spWrite
import com.garbelor.guide.question.toJson
import com.garbelor.guide.question.toPercentDecimal
import com.garbelor.guide.question.toast
import com.garbelor.guide.question.todayTimeInfo
import kotlinx.android.synthetic.main.question_arena_publish_activity.*
import java.math.BigDecimal
import java.util.Random

/**
 * 创建擂台发布
 */
class QuestionArenaPublishActivity : BaseActivity() {

    /**
     * Parsed from the "contents" extra. It feeds both the statistics shown here and the per-answer
     * upload list.
     */
    private lateinit var answers: List<QuestionAnswerInfo>
    private var totalPoint: Int = 0
    private var hardId: Long = 0
    private lateinit var hardName: String
    private lateinit var reward: String
    private var num: Int = 10
    private lateinit var session: String
    /**
     * Fraction from 0 to 1 of answers whose answerResult is true. It is 0 when there are no
     * answers.
     */
    private var accuracy: Float = 0f
    /**
     * Mean answerTime rounded to one decimal and kept as text. The create request parses it back
     * to Float.
     */
    private lateinit var averageTime: String
    /**
     * Chosen by accuracy band and sent with the create request. For example, accuracy 0.7 is not
     * below 0.7, so it falls in the "< 0.8" band.
     */
    private lateinit var advice2: String
    /**
     * Used only by the give-up request.
     */
    private var frontId: Long = 0

    /**
     * Built after reward is read, so the two templates that embed reward show the actual amount.
     */
    private lateinit var templateTips: Array<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        setAnalyticsPageName("创建擂台发布界面")

        super.onCreate(savedInstanceState)
        setContentView(R.layout.question_arena_publish_activity)

        //答案
        val json = intent.getStringExtra("contents")
        answers = fromJson(json, object : TypeToken<MutableList<QuestionAnswerInfo>>() {}.type)

        loge("publish answers contents :" + intent.getStringExtra("contents"))

        //分数
        totalPoint = intent.getStringExtra("point").toInt()
        //frontId
        frontId = intent.getStringExtra("frontId").toLong()
        //难度
        hardId = intent.getStringExtra("hardId").toLong()
        hardName = intent.getStringExtra("hardName")
        //悬赏
        reward = intent.getStringExtra("reward")
        //题数
        num = intent.getStringExtra("num").toInt()
        //挑战
        session = intent.getStringExtra("session")

        //模版
        templateTips = arrayOf(
                "怎么想输一次就这么难呢？",
                "谁能让我失去这份站在巅峰的孤独呢？？？？",
                "这里是${reward}桔瓣，拿好不送~",
                "小桔说我这分数是在送桔瓣，我就送，爱咋咋地！",
                "${reward}桔瓣,不服来战")

        // Example: 10 answers with 7 right gives accuracy 0.7. If their times sum to 42.5, the
        // mean is 4.25, which ROUND_HALF_UP turns into "4.3". An empty list skips the division and
        // shows 0.
        if (answers.isNotEmpty()) {
            val rightCount = answers.filter { it.answerResult }.size
            accuracy = rightCount * 1f / answers.size

            var sumTime = 0f
            answers.forEach { sumTime += it.answerTime }

            averageTime = BigDecimal((sumTime / answers.size).toDouble())
                    .setScale(1, BigDecimal.ROUND_HALF_UP)
                    .toFloat()
                    .toString()
            loge("publish averageTime " + averageTime)

        } else {
            accuracy = 0f
            averageTime = "0"
        }

        //分数
        vScore.text = "分数：$totalPoint" + "分"
        //正确率
        vAccuracy.text = "正确率：${accuracy.toPercentDecimal()}"
        //平均时间
        vTime.text = "平均时间：${averageTime}s"
        //赏金
        vMoney.text = "赏金：${reward}桔瓣"
        //难度
        vQuestionType.text = "问题类型：$hardName"
        //题数
        vQuestionNum.text = "题数：${num}题"
        //挑战
        vDefense.text = "击败人数：${session}人"
        //建议
        advice2 = if (accuracy < 0.5) "就你这分数....放弃吧，还是别浪费桔瓣了吧~"
        else if (accuracy < 0.6) "这个分数发布出去是不是有点儿丢人啊...."
        else if (accuracy < 0.7) "这分数打擂台可以，万一遇到比你还菜的呢~"
        else if (accuracy < 0.8) "去打擂台吧~这分数不遇到太生猛的应该能赢个一两轮~"
        else if (accuracy < 0.9) "快去发布擂台吧，叫桔子们知道什么是残忍！"
        else "发布擂台，爱谁谁，谁上谁输！"

        //扣除金额
        val moneyCost = (reward.toInt() * 1f / 10f * session.toInt()).toInt()

        // The cost shown is reward / 10 × session, truncated toward zero. Reward 50 with session 3
        // costs 15. Reward 15 with session 1 gives 1.5, which is shown as 1.
        vAdvice.text = "此次发布擂台需要花费${moneyCost}桔瓣~\n$advice2"

        //提示
        vTip.hint = templateTips[Random().nextInt(templateTips.size)]

        //字数
        vTip.inputType = vTip.inputType or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        // Caps the tip at 50 characters. The watcher is registered inside also as a side effect,
        // so it is attached once, together with the filter.
        vTip.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(50).also {
            vTip.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable) {
                }

                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    // Shows the characters left. Typing 12 characters displays 38.
                    vLimit.text = "${50 - s.length}"
                }
            })
        })

        //放弃剩余机会
        var cancelChance = 0
        // Each slot stores the date on which one give-up was used. A slot holding anything other
        // than today's date counts as one available chance, so the count ranges from 0 to 2 per
        // day.
        val sp1 = spReadString("question", "arena_create_chance_" + Candy.obtainOperateUid() + "_1")
        val sp2 = spReadString("question", "arena_create_chance_" + Candy.obtainOperateUid() + "_2")
        // Dates are compared as yyyyMMdd strings, so a slot frees up again once the date string
        // changes.
        val todayFlag = todayTimeInfo("yyyyMMdd")
        if (todayFlag != sp1) {
            cancelChance++
        }
        if (todayFlag != sp2) {
            cancelChance++
        }
        vCancel.text = "放弃擂台(${cancelChance})"
        // cancelChance, sp1 and sp2 are captured once here and are not refreshed later. This is
        // workable because a successful give-up finishes the activity.
        vCancel.setOnClickListener {

            if (cancelChance <= 0) {
                toast("今日放弃机会已耗尽")
                return@setOnClickListener
            }

            // The dialog shows the remaining count. Only the positive button calls
            // questionArenaGiveUp with frontId.
            QuestionArenaPublishCancelDialog.Builder(this)
                    .setValue(cancelChance)
                    .setNegativeButton(DialogInterface.OnClickListener { dialog, _ ->
                        dialog.dismiss()
                    })
                    .setPositiveButton(DialogInterface.OnClickListener { dialog, _ ->
                        dialog.dismiss()
                        ApiServiceImpl.get().questionArenaGiveUp(this,
                                frontId,
                                object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                                    override fun onSuccess(o: EmptyEntity) {
                                        analyticsOnEvent("question_arena_create_step2", arrayOf("cooperation_type"), arrayOf("放弃"))
                                        //通知刷新接口
                                        postEvent(Bus.QUESTION_SELF_INFO_REMOTE_REQUEST)

                                        // Marks the first slot not already holding today's date.
                                        // Example: if sp1 is today and sp2 is yesterday, slot 2 is
                                        // written, leaving 0 chances for today.
                                        if (sp1 != todayFlag) {
                                            spWrite("question", "arena_create_chance_" + Candy.obtainOperateUid() + "_1", todayFlag)
                                        } else if (sp2 != todayFlag) {
                                            spWrite("question", "arena_create_chance_" + Candy.obtainOperateUid() + "_2", todayFlag)
                                        }

                                        finish()
                                    }
                                }.toast2())
                    })
                    .create()
                    .show()

        }

        //模版
        vTemplate.setOnClickListener {
            // Choosing a template replaces the tip text and moves the cursor to its end.
            QuestionArenaPublishTextDialog.Builder(this)
                    .setText(templateTips)
                    .setListener(object : QuestionArenaPublishTextDialog.Callback {
                        override fun onItemClick(dialog: Dialog, value: String) {
                            dialog.dismiss()
                            vTip.setText(value)
                            vTip.setSelection(vTip.text.length)
                        }
                    })
                    .create()
                    .show()
        }
        // Publishing uses the fields already computed in onCreate.
        vSubmit.setOnClickListener { requestCreateArena() }
    }

    /**
     * 发布擂台
     */
    private fun requestCreateArena() {
        // An empty tip falls back to the hint, which is the template picked at random in onCreate.
        val contents = vTip.text.run {
            when (this.isEmpty()) {
                true -> vTip.hint.toString()
                false -> vTip.text.toString()
            }
        }
        // Builds one upload entry per answer, in the same order as answers.
        val items = ArrayList<QuestionAnswerForUpload>()
        answers.forEach {
            val item = QuestionAnswerForUpload()
            // Correctness is sent as 1 for a true answerResult and 0 otherwise.
            item.setQuestionId(it.questionId)
            //答对
            item.setTrue(if (it.answerResult != null && it.answerResult) 1 else 0)
            //回答
            it.results?.takeIf { it.isNotEmpty() }?.let { results ->
                val temp: List<QuestionInfo.Answer> = fromJson(results, object : TypeToken<List<QuestionInfo.Answer>>() {}.type)
                // results is a JSON list of options. The content of the first option whose
                // isAnswer() is 1 is sent. If the list is empty or has no such option, content is
                // left unset.
                temp.find { it.isAnswer() == 1 }?.let {
                    val answer = it.getContent() ?: ""
                    item.setContent(answer)
                }
            }
            item.setType(it.type.toString())
            // A null answerTime is sent as 0.
            item.setTime(it.answerTime ?: 0f)
            items += item
        }
        // The whole list is serialized to a single JSON string and passed as the question
        // parameter.
        val question = items.toJson()
        // reward and session are parsed from their strings again here. averageTime goes back from
        // text to Float.
        ApiServiceImpl.get().createArena(this,
                hardId, num, reward.toInt(), session.toInt(), totalPoint, accuracy, averageTime.toFloat(), advice2, contents, question,
                object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                    override fun onSuccess(o: EmptyEntity) {
                        analyticsOnEvent("question_arena_create_step2", arrayOf("cooperation_type"), arrayOf("发布"))
                        //通知刷新接口
                        postEvent(Bus.QUESTION_SELF_INFO_REMOTE_REQUEST)

                        // After a successful publish, a confirmation dialog appears. The activity
                        // finishes only after that dialog is dismissed, through a delayed post
                        // tied to the lifecycle.
                        QuestionArenaPublishDialog.Builder(this@QuestionArenaPublishActivity)
                                .create()
                                .also {
                                    it.setOnDismissListener {
                                        postDelayedInLifecycle {
                                            finish()
                                        }
                                    }
                                }
                                .show()
                    }
                }.showProgress(this, "擂台创建中"))
    }

    /**
     * Back never closes the screen directly. It shows the out-of-chances toast or the give-up
     * dialog, exactly like tapping vCancel.
     */
    override fun onBackPressed() {
        vCancel.performClick()
    }
}
