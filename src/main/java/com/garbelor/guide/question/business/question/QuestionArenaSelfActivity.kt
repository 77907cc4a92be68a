/*
 * Shows the user's arena profile. It loads the stored SelfKnowledgeInfo, shows the avatar with a
 * delayed scale animation, and animates a five-axis radar chart from its stats. Buttons open the
 * arena list, the personal history, a share-card dialog, and two radar-chart share icons. Every
 * share path logs an analytics event and calls questionShareCard. When that call succeeds, a bus
 * event asks for the self info to be reloaded. selfKnowledgeInfo is set in onCreate before any
 * click handler can read it.
 */
package com.garbelor.guide.question.business.question

import android.app.Dialog
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView

import com.garbelor.guide.question.BaseActivity
import com.garbelor.guide.question.Bus
import com.garbelor.guide.question.R
import com.garbelor.guide.question.Rule
import com.garbelor.guide.question.analyticsOnEvent
import com.garbelor.guide.question.anim
import com.garbelor.guide.question.api.ApiServiceImpl
import com.garbelor.guide.question.api.SimpleObserver
import com.garbelor.guide.question.api.resp.EmptyEntity
import com.garbelor.guide.question.api.resp.SelfKnowledgeInfo
import com.garbelor.guide.question.asImageInto
import com.garbelor.guide.question.postDelayedInLifecycle
import com.garbelor.guide.question.postEvent
import com.garbelor.guide.question.startActivity
import com.garbelor.guide.question.toast
import com.garbelor.guide.question.utils.GlideOptions
import com.garbelor.guide.question.view.chart.RadarChart01View

class QuestionArenaSelfActivity : BaseActivity() {

    /**
     * Assigned once in onCreate from the stored copy and read by every click handler, so it is
     * only valid after onCreate has run.
     */
    lateinit var selfKnowledgeInfo: SelfKnowledgeInfo
    override fun onCreate(savedInstanceState: Bundle?) {
        setAnalyticsPageName("答题个人资料页面")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.question_arena_self_activity)

        // The !! means this screen requires stored self info; if load returns null, onCreate
        // throws a NullPointerException.
        selfKnowledgeInfo = SelfKnowledgeInfo.load()!!

        // The icon can be null (the share handlers fall back to APP_LOGO), and it is passed to
        // asImageInto either way.
        selfKnowledgeInfo.icon.asImageInto(findViewById(R.id.vAvatar), GlideOptions.Circle)
        // The overshoot scale animation is posted through postDelayedInLifecycle instead of
        // running here, so it plays after onCreate returns.
        postDelayedInLifecycle(object : Runnable {
            override fun run() {
               anim(findViewById(R.id.vAvatar), R.anim.scale_overshoot)
            }
        })

        // The stats are divided by 100f into fractions, so an attack of 75 becomes 0.75. The
        // argument order (active, defense, hit, agile, attack) decides which axis each stat lands
        // on.
        findViewById<RadarChart01View>(R.id.vChart)
                .setValuesWithAnim(
                        selfKnowledgeInfo.active / 100f,
                        selfKnowledgeInfo.defense / 100f,
                        selfKnowledgeInfo.hit / 100f,
                        selfKnowledgeInfo.agile / 100f,
                        selfKnowledgeInfo.attack / 100f
                )
        // The safe calls mean that if a view is missing from the layout, no listener is set and
        // nothing fails.
        findViewById<TextView>(R.id.layArena)?.setOnClickListener {
            startActivity(QuestionArenaListActivity::class.java)
        }
        findViewById<TextView>(R.id.laySelfRank)?.setOnClickListener {
            startActivity(QuestionArenaSelfHistoryActivity::class.java)
        }
        findViewById<TextView>(R.id.layShareCard)?.setOnClickListener {
            QuestionArenaSelfDialog.Builder(this)
                    .setDefaultValue(selfKnowledgeInfo)
                    .setListener(object : QuestionArenaSelfDialog.Callback {
                        // The dialog sends "wechat" or "wechat_circle", and both branches show the
                        // same toast. The dialog is dismissed and the share count reported before
                        // any branch runs.
                        override fun onClick(dialog: Dialog, platform: String) {
                            analyticsOnEvent("question_share", arrayOf("share_type"), arrayOf("个人卡片"))
                            dialog.dismiss()
                            questionShareCard()
                            // The card share uses the card URL for the user id, a title built from
                            // the display name, and the icon, falling back to the app logo.
                            val url = Rule.questionSelfCardUrl(selfKnowledgeInfo.userId)
                            val title = "关于${selfKnowledgeInfo.displayName()}的卡片"
                            val imageUrl = selfKnowledgeInfo.icon ?: Rule.APP_LOGO
                            when (platform) {
                                "wechat" -> {
                                    toast("请下载伴个桔子app操作")
                                }
                                "wechat_circle" -> {
                                    toast("请下载伴个桔子app操作")
                                }
                            }

                        }
                    })
                    .create()
                    .show()
        }
        // The radar share differs from the card share only in its analytics label and the chart
        // URL. vWechatCircle below repeats the same steps.
        findViewById<ImageView>(R.id.vWechat)?.setOnClickListener {
            analyticsOnEvent("question_share", arrayOf("share_type"), arrayOf("个人雷达图"))
            questionShareCard()
            val url = Rule.questionSelfChartUrl(selfKnowledgeInfo.userId)
            val title = "关于${selfKnowledgeInfo.displayName()}的雷达图"
            val imageUrl = selfKnowledgeInfo.icon ?: Rule.APP_LOGO
            toast("请下载伴个桔子app操作")
        }
        findViewById<ImageView>(R.id.vWechatCircle)?.setOnClickListener {
            analyticsOnEvent("question_share", arrayOf("share_type"), arrayOf("个人雷达图"))
            questionShareCard()
            val url = Rule.questionSelfChartUrl(selfKnowledgeInfo.userId)
            val title = "关于${selfKnowledgeInfo.displayName()}的雷达图"
            val imageUrl = selfKnowledgeInfo.icon ?: Rule.APP_LOGO
            toast("请下载伴个桔子app操作")
        }
    }

    /**
     * Reports a share to the server. Only success is handled here; failures are left to
     * SimpleObserver's own handling.
     */
    private fun questionShareCard() {
        ApiServiceImpl.get().questionShareCard(this, object : SimpleObserver<EmptyEntity, EmptyEntity>() {
            override fun onSuccess(resp: EmptyEntity) {
                // Ask for the self info to be reloaded from the server
                postEvent(Bus.QUESTION_SELF_INFO_REMOTE_REQUEST)
            }
        })
    }

}
