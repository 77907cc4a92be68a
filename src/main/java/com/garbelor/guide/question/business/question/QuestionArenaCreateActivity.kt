/*
 * Builds an arena-setup screen where the user picks a question type, a question count, a reward
 * and a defense count from pop-up sheets, then submits them to create an arena. Reward, count and
 * defense choices are kept as bare number strings in each label's tag, and both refreshMoneyInfo
 * and the create handler parse those tags back to integers. The type list comes from a server
 * query started in onCreate. Only when that query succeeds does the type sheet get a click
 * handler, a default type get selected and the content fade in. Creation checks the locally loaded
 * balance against the cost, requests a front id, then opens QuestionArenaActivity and posts a
 * finish event.
 */
package com.garbelor.guide.question.business.question

import com.garbelor.guide.question.BaseActivity
import com.garbelor.guide.question.Bus
import com.garbelor.guide.question.R
import com.garbelor.guide.question.analyticsOnEvent
import com.garbelor.guide.question.anim
import com.garbelor.guide.question.api.ApiServiceImpl
import com.garbelor.guide.question.api.SimpleObserver
import com.garbelor.guide.question.api.resp.QuestionArenaCreateConfigInfo
import com.garbelor.guide.question.api.resp.QuestionArenaCreateFrontInfo
import com.garbelor.guide.question.api.resp.SelfKnowledgeInfo
import com.garbelor.guide.question.compatGetColor
import com.garbelor.guide.question.convertDpToPx
import com.garbelor.guide.question.postDelayedInLifecycle
import com.garbelor.guide.question.postEvent
import com.garbelor.guide.question.startActivity
import com.garbelor.guide.question.toast2
import com.garbelor.guide.question.view.SheetPopupWindow
import kotlinx.android.synthetic.main.question_arena_create_activity.*

/***
 * 创建擂台
 */
class QuestionArenaCreateActivity: BaseActivity() {

    // Type chosen from the server config; it stays null until the config query succeeds with a
    // non-empty list, and while it is null the create button does nothing.
    var selectedType: QuestionArenaCreateConfigInfo? = null

    // Config list from the server, read again each time the type sheet opens.
    var questionTypeConfigList: List<QuestionArenaCreateConfigInfo>? = null

    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        setAnalyticsPageName("创建擂台配置参数界面")
        setStatusBackgroundColor(compatGetColor(R.color.colorPrimaryBlue))
        super.onCreate(savedInstanceState)

        setContentView(R.layout.question_arena_create_activity)

        layReward.setOnClickListener {
            val builder = SheetPopupWindow.Builder(this)
            builder.setStyle(convertDpToPx(150f), convertDpToPx(25f), 0xFF999999.toInt(), 11, convertDpToPx(0f))

            // Each menu item shows the value with its unit but hands the bare number string to
            // onItemClick as its value.
            listOf("10", "20", "30", "50").forEach { item ->
                builder.addMenu("${item}桔瓣", item)
            }

            builder.setListener(object : SheetPopupWindow.OnItemClickListener {
                override fun onItemClick(pw: SheetPopupWindow, value: Any?, position: Int) {
                    pw.dismiss()
                    vReward.text = "${value}桔瓣"
                    // The tag keeps the bare number that refreshMoneyInfo and the create handler
                    // parse, while the text carries the unit only for display.
                    vReward.tag = value
                    refreshMoneyInfo()
                }
            })

            builder.create().show(layReward)
        }
        layCount.setOnClickListener {
            val builder = SheetPopupWindow.Builder(this)
            builder.setStyle(convertDpToPx(150f), convertDpToPx(25f), 0xFF999999.toInt(), 11, convertDpToPx(3f))

            listOf("10", "20", "30", "50").forEach { item ->
                builder.addMenu("${item}题", item)
            }

            builder.setListener(object : SheetPopupWindow.OnItemClickListener {
                override fun onItemClick(pw: SheetPopupWindow, value: Any?, position: Int) {
                    pw.dismiss()
                    vCount.text = "${value}题"
                    // Question count does not enter the cost, so unlike reward and defense no
                    // refreshMoneyInfo call follows.
                    vCount.tag = value
                }
            })

            builder.create().show(layCount)
        }
        layDefense.setOnClickListener {
            val builder = SheetPopupWindow.Builder(this)
            builder.setStyle(convertDpToPx(150f), convertDpToPx(25f), 0xFF999999.toInt(), 11, convertDpToPx(2f))

            listOf("5", "10", "20").forEach { item ->
                builder.addMenu("${item}场", item)
            }

            builder.setListener(object : SheetPopupWindow.OnItemClickListener {
                override fun onItemClick(pw: SheetPopupWindow, value: Any?, position: Int) {
                    pw.dismiss()
                    vDefense.text = "${value}场"
                    vDefense.tag = value
                    refreshMoneyInfo()
                }
            })

            builder.create().show(layDefense)
        }
        layCreate.setOnClickListener {
            // Returns without feedback when no type is selected, for example before the config
            // query has succeeded.
            val hardId = (selectedType ?: return@setOnClickListener).id
            val hardName = selectedType!!.name ?: ""
            val num = vCount.tag.toString()
            val reward = vReward.tag.toString()
            val defense = vDefense.tag.toString()

            val myInfo = SelfKnowledgeInfo.load()
            // With no locally loaded info, the balance check is skipped and the request is sent
            // anyway.
            if (myInfo != null) {
                // Cost is reward divided by ten, times the defense count, truncated; for example
                // reward 30 and defense 5 give 3.0 × 5 = 15, and reward 50 with defense 20 gives
                // 100.
                val expendMoney = ((reward.toInt() / 10f) * defense.toInt()).toInt() // 花费的金额
                if (myInfo.orangeMoney < expendMoney) {
                    toast2("发布擂台需要耗费${expendMoney}桔瓣，你的桔瓣不足！")
                    return@setOnClickListener
                }
            }

            ApiServiceImpl.get().questionCreateArenaFront(this, num.toInt(), reward.toInt(), defense.toInt(), object : SimpleObserver<QuestionArenaCreateFrontInfo, QuestionArenaCreateFrontInfo>() {
                override fun onSuccess(o: QuestionArenaCreateFrontInfo) {
                    analyticsOnEvent("question_arena_create_step1", arrayOf("orange_gold", "question_num", "question_type", "defensive"), arrayOf(reward, num, hardName, defense))

                    val frontId = o.frontId
                    // Every extra is passed as a string, with the defense count under the key
                    // session and the server's frontId alongside the chosen type's id and name.
                    startActivity(QuestionArenaActivity::class.java, mapOf("num" to num, "frontId" to frontId.toString(), "hardId" to hardId.toString(), "hardName" to hardName, "reward" to reward, "session" to defense))
                    // Broadcasts a finish event tagged with this class's simple name once the next
                    // screen has been started.
                    postEvent(Bus.FINISH, QuestionArenaCreateActivity::class.java.simpleName)
                }
            }.toast2())
        }

        // Shows balance and cost from the tags' starting values before the config query is sent.
        refreshMoneyInfo()
        queryQuestionArenaCreateConfig()

        analyticsOnEvent("question_arena_create")
    }

    private fun refreshMoneyInfo() {
        // Reads the same tags and uses the same formula as the create handler, so the shown cost
        // matches the one checked there.
        val reward = vReward.tag.toString()
        val defense = vDefense.tag.toString()

        val myInfo = SelfKnowledgeInfo.load()
        // Both labels are left unchanged when no local info is loaded.
        if (myInfo != null) {
            val expendMoney = ((reward.toInt() / 10f) * defense.toInt()).toInt() // 花费的金额
            vMoney.text = "当前剩余：${myInfo.orangeMoney}桔瓣"
            vExpend.text = "本次花费：${expendMoney}桔瓣"
        }
    }

    private fun queryQuestionArenaCreateConfig() {
        ApiServiceImpl.get().queryQuestionArenaCreateConfig(this, object : SimpleObserver<List<QuestionArenaCreateConfigInfo>, List<QuestionArenaCreateConfigInfo>>() {
            override fun onSuccess(o: List<QuestionArenaCreateConfigInfo>) {
                questionTypeConfigList = o
                // The type row gets its click handler only here, so taps made before the config
                // arrives do nothing in this code.
                layType.setOnClickListener {
                    val builder = SheetPopupWindow.Builder(this@QuestionArenaCreateActivity)
                    builder.setStyle(convertDpToPx(150f), convertDpToPx(25f), 0xFF999999.toInt(), 11, convertDpToPx(1f))

                    questionTypeConfigList?.forEach { item ->
                        builder.addMenu(item.name, item)
                    }

                    builder.setListener(object : SheetPopupWindow.OnItemClickListener {
                        override fun onItemClick(pw: SheetPopupWindow, value: Any?, position: Int) {
                            pw.dismiss()
                            // The value is the config item passed to addMenu above, so the cast
                            // matches what the sheet returns.
                            selectedType = value as QuestionArenaCreateConfigInfo
                            vType.text = selectedType!!.name
                        }
                    })

                    builder.create().show(layType)
                }

                // 默认选中第1个
                if (questionTypeConfigList?.isNotEmpty() == true) {
                    // An empty or null list leaves selectedType null, which keeps the create
                    // button inert.
                    selectedType = questionTypeConfigList!![0]
                    vType.text = selectedType!!.name
                }

                // The content fades in only after the config arrives, and the fade is queued
                // through postDelayedInLifecycle rather than run at once.
                postDelayedInLifecycle(Runnable {
                    anim(layContent, R.anim.fade_in, false)
                })
            }
        }.toast2())
    }
}
