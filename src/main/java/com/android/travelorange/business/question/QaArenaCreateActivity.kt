/*
 * Lets the user set up a question arena by choosing a reward, a question count, a number of
 * defense sessions and a question type, then submits the choices to create the arena. The type
 * list comes from a config request. Each choice is shown as text in its view, and its raw value is
 * kept in that view's tag. The submit handler and refreshMoneyInfo read those tags back, work out
 * the cost, and check it against the cached balance in SelfKnowledgeInfo. When the server accepts,
 * the screen opens QaArenaActivity with all the choices as string extras.
 */
package com.android.travelorange.business.question

import android.os.Bundle
import com.android.travelorange.Bus
import com.android.travelorange.BaseActivity
import com.android.travelorange.analyticsOnEvent
import com.android.travelorange.compatGetColor
import com.android.travelorange.convertDpToPx
import com.android.travelorange.postEvent
import com.android.travelorange.startActivity
import com.android.travelorange.toast2
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.QuestionArenaCreateConfigInfo
import com.android.travelorange.api.resp.QuestionArenaCreateFrontInfo
import com.android.travelorange.api.resp.SelfKnowledgeInfo
import com.android.travelorange.view.SheetPopupWindow
import com.garbelor.guide.question.R
import kotlinx.android.synthetic.main.qa_arena_create_activity.*

class QaArenaCreateActivity : BaseActivity() {

    // Config list from the server; null until queryQuestionArenaCreateConfig succeeds, and the
    // type picker reads it each time it opens.
    var questionTypeConfigList: List<QuestionArenaCreateConfigInfo>? = null
    // Chosen question type; stays null until the config arrives with at least one entry or the
    // user picks one, and create does nothing while it is null.
    var selectedType: QuestionArenaCreateConfigInfo? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        setAnalyticsPageName("创建擂台配置参数界面")
        setStatusBackgroundColor(compatGetColor(R.color.blue_47A2FB))
        super.onCreate(savedInstanceState)
        setContentView(R.layout.qa_arena_create_activity)

        // Each menu item carries the bare number string as its value, so the tag holds e.g. "30",
        // not the suffixed display text.
        layReward.setOnClickListener {
            SheetPopupWindow.Builder(this).let {
                it.setStyle(convertDpToPx(150f), convertDpToPx(25f), 0xFF999999.toInt(), 11, convertDpToPx(0f))
                arrayOf("10", "20", "30", "50").forEach { xx -> it.addMenu("${xx}桔瓣", xx) }
                it.setListener(object : SheetPopupWindow.OnItemClickListener {
                    override fun onItemClick(pw: SheetPopupWindow, value: Any?, index: Int) {
                        pw.dismiss()
                        vReward.text = "${value}桔瓣"
                        vReward.tag = value
                        // The reward changes the cost, so the cost line is recomputed; the count
                        // picker below does not do this because the count is not part of the cost.
                        refreshMoneyInfo()
                    }
                })
                it.create()
            }.show(layReward)
        }

        layCount.setOnClickListener {
            SheetPopupWindow.Builder(this).let {
                it.setStyle(convertDpToPx(150f), convertDpToPx(25f), 0xFF999999.toInt(), 11, convertDpToPx(3f))
                arrayOf("10", "20", "30", "50").forEach { xx -> it.addMenu("${xx}题", xx) }
                it.setListener(object : SheetPopupWindow.OnItemClickListener {
                    override fun onItemClick(pw: SheetPopupWindow, value: Any?, index: Int) {
                        pw.dismiss()
                        vCount.text = "${value}题"
                        vCount.tag = value
                    }
                })
                it.create()
            }.show(layCount)
        }

        layDefense.setOnClickListener {
            SheetPopupWindow.Builder(this).let {
                it.setStyle(convertDpToPx(150f), convertDpToPx(25f), 0xFF999999.toInt(), 11, convertDpToPx(2f))
                arrayOf("5", "10", "20").forEach { xx -> it.addMenu("${xx}场", xx) }
                it.setListener(object : SheetPopupWindow.OnItemClickListener {
                    override fun onItemClick(pw: SheetPopupWindow, value: Any?, index: Int) {
                        pw.dismiss()
                        vDefense.text = "${value}场"
                        vDefense.tag = value
                        refreshMoneyInfo()
                    }
                })
                it.create()
            }.show(layDefense)
        }

        // Reads all three tags as digit strings; toInt() throws NumberFormatException if any tag
        // does not hold a number.
        layCreate.setOnClickListener {
            val hardId = (selectedType ?: return@setOnClickListener).id
            // selectedType was checked non-null on the line above, so it is read again here rather
            // than captured.
            val hardName = selectedType!!.name ?: ""
            val num = vCount.tag.toString()
            val reward = vReward.tag.toString()
            val defense = vDefense.tag.toString()

            val myInfo = SelfKnowledgeInfo.load()
            // With no cached SelfKnowledgeInfo the balance check is skipped and the request still
            // goes out.
            if (myInfo != null) {
                // publish price: a tenth of the reward for each defense session
                val expend = (1.0f * reward.toInt() / 10 * defense.toInt()).toInt()
                if (myInfo.orangeMoney < expend) {
                    myInfo.toast2("发布擂台需要耗费${expend}桔瓣，你的桔瓣不足！")
                    return@setOnClickListener
                }
            }

            requester(this).questionCreateArenaFront(num.toInt(), reward.toInt(), defense.toInt())
                    .requestSchedulers()
                    .attach(this)
                    .subscribe(object : SimpleObserver<QuestionArenaCreateFrontInfo, QuestionArenaCreateFrontInfo>() {
                        // Only a successful front request moves on: analytics, then the next
                        // screen, whose frontId comes from the response.
                        override fun onSuccess(o: QuestionArenaCreateFrontInfo) {
                            analyticsOnEvent("question_arena_create_step1", arrayOf("orange_gold", "question_num",
                                    "question_type", "defensive"), arrayOf(reward, num, hardName, defense))
                            this@QaArenaCreateActivity.startActivity(QaArenaActivity::class.java,
                                    mapOf("num" to num, "frontId" to o.frontId.toString(), "hardId" to hardId.toString(),
                                            "hardName" to hardName, "reward" to reward, "session" to defense))
                            // Broadcasts Bus.FINISH tagged with this class's simple name after the
                            // next screen has been started.
                            postEvent(Bus.FINISH, QaArenaCreateActivity::class.java.simpleName)
                        }
                    }.ui(ReqUi().toast2()))
        }

        // Runs before any picker is used, so the tags must already hold numeric text, or toInt()
        // throws here at start-up.
        refreshMoneyInfo()
        queryQuestionArenaCreateConfig()
        analyticsOnEvent("question_arena_create")
    }

    // Uses the same cost formula as the create handler, e.g. reward 30 with 10 sessions shows a
    // cost of 30; if no SelfKnowledgeInfo is cached, both labels stay unchanged.
    private fun refreshMoneyInfo() {
        val reward = vReward.tag.toString()
        val defense = vDefense.tag.toString()

        SelfKnowledgeInfo.load()?.apply {
            val expend = (1.0f * reward.toInt() / 10 * defense.toInt()).toInt()
            vMoney.text = "当前剩余：${orangeMoney}桔瓣"
            vExpend.text = "本次花费：${expend}桔瓣"
        }
    }

    private fun queryQuestionArenaCreateConfig() {
        // Asks for the type configs with arguments 0 and Int.MAX_VALUE.
        requester(this).queryQuestionArenaCreateConfig(0, Int.MAX_VALUE)
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<List<QuestionArenaCreateConfigInfo>, List<QuestionArenaCreateConfigInfo>>() {
                    override fun onSuccess(o: List<QuestionArenaCreateConfigInfo>) {
                        questionTypeConfigList = o
                        // layType gets its click listener only here, so the type picker cannot
                        // open until the config list has loaded.
                        layType.setOnClickListener {
                            SheetPopupWindow.Builder(this@QaArenaCreateActivity).let {
                                it.setStyle(convertDpToPx(150f), convertDpToPx(25f), 0xFF999999.toInt(), 11, convertDpToPx(1f))
                                questionTypeConfigList?.forEach { xx -> it.addMenu(xx.name, xx) }
                                it.setListener(object : SheetPopupWindow.OnItemClickListener {
                                    override fun onItemClick(pw: SheetPopupWindow, value: Any?, index: Int) {
                                        pw.dismiss()
                                        // The cast holds because every menu value added above is a
                                        // QuestionArenaCreateConfigInfo.
                                        selectedType = value as QuestionArenaCreateConfigInfo
                                        vType.text = selectedType!!.name
                                    }
                                })
                                it.create()
                            }.show(layType)
                        }

                        // Selects the first config by default so create works without the user
                        // opening the picker; an empty list leaves selectedType null.
                        questionTypeConfigList?.let {
                            if (it.isNotEmpty()) {
                                selectedType = it[0]
                                vType.text = selectedType!!.name
                            }
                        }
                    }
                }.ui(ReqUi().toast2().fadeIn(layContent)))
    }

}
