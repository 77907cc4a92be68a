/*
 * Shows the user's arena profile from a SelfKnowledgeInfo read once in onCreate. It draws the
 * avatar and a five-value chart, then wires taps to the arena list, the history screen and three
 * share paths. The card share goes through QaArenaSelfDialog, whose Callback returns the chosen
 * platform string here. The two chart buttons share directly. Every share path also calls
 * questionShareCard, which posts Bus.QUESTION_SELF_INFO_REMOTE_REQUEST when the request succeeds.
 */
package com.android.travelorange.business.question

import android.app.Dialog
import android.os.Bundle

import com.android.travelorange.BaseActivity
import com.android.travelorange.Bus
import com.android.travelorange.Linker
import com.android.travelorange.analyticsOnEvent
import com.android.travelorange.animDelay
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.EmptyEntity
import com.android.travelorange.api.resp.SelfKnowledgeInfo
import com.android.travelorange.asImageInto
import com.android.travelorange.postEvent
import com.android.travelorange.startActivity
import com.android.travelorange.utils.GlideOptions
import com.android.travelorange.utils.ShareHelper
import com.garbelor.guide.question.R
import kotlinx.android.synthetic.main.qa_arena_self_activity.*

/**
 * 答题 个人资料
 */
class QaArenaSelfActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate, so the page name is already in place when the base class's
        // onCreate runs.
        setAnalyticsPageName("答题个人资料页面")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.qa_arena_self_activity)

        // The !! makes onCreate throw when load() returns null. It is assigned before any listener
        // is registered, so every handler below can read the field.
        selfKnowledgeInfo = SelfKnowledgeInfo.load()!!

        selfKnowledgeInfo.icon.asImageInto(vAvatar, GlideOptions.Circle)
        vAvatar.animDelay(R.anim.scale_overshoot, 0, delayMillis = 0)

        // Each stat is divided by 100f, so a stat of 75 is passed as 0.75. The argument order
        // (active, defense, hit, agile, attack) decides which chart axis each value lands on.
        vChart.setValuesWithAnim(
                selfKnowledgeInfo.active / 100f,
                selfKnowledgeInfo.defense / 100f,
                selfKnowledgeInfo.hit / 100f,
                selfKnowledgeInfo.agile / 100f,
                selfKnowledgeInfo.attack / 100f)

        layArena?.setOnClickListener { startActivity(QaArenaListActivity::class.java) }

        laySelfRank?.setOnClickListener { startActivity(QaArenaSelfHistoryActivity::class.java) }

        layShareCard?.setOnClickListener {
            // Captured once, so the dialog's content and the later share in its callback use the
            // same object.
            val curr = selfKnowledgeInfo
            QaArenaSelfDialog.Builder(this)
                    .setDefaultValue(curr)
                    .setListener(object : QaArenaSelfDialog.Callback{
                        override fun onClick(dialog: Dialog, platform: String) {
                            analyticsOnEvent("question_share", arrayOf("share_type"), arrayOf("个人卡片"))
                            // The dialog is dismissed first, so it does not stay over the screen
                            // while the share runs.
                            dialog.dismiss()
                            questionShareCard()
                            // The card share uses the card link, while the two chart buttons below
                            // use the chart link for the same userId.
                            val url = Linker.shareQuestionSelfCard(curr.userId)
                            val title = "关于${curr.displayName()}的卡片"
                            val desc = "这是关于我的一份机密情报，现在低调发布出来了~"
                            // These strings match the ones QaArenaSelfDialog sends from its two
                            // buttons. Any other value skips sharing, though the analytics event
                            // and server report above have already run. A null icon falls back to
                            // the app logo.
                            when (platform) {
                                "wechat" ->
                                    ShareHelper.wechat(this@QaArenaSelfActivity, url, title, desc, curr.icon ?: Linker.shareAppLogo)
                                "wechat_circle" ->
                                    ShareHelper.wechatCircle(this@QaArenaSelfActivity, url, title, desc, curr.icon ?: Linker.shareAppLogo)
                            }
                        }
                    })
                    .create()
                    .show()
        }

        // Chart shares bypass the dialog. The two handlers differ only in which ShareHelper method
        // they call.
        vWechat?.setOnClickListener {
            analyticsOnEvent("question_share", arrayOf("share_type"), arrayOf("个人雷达图"))
            questionShareCard()
            val curr = selfKnowledgeInfo
            val url = Linker.shareQuestionSelfChart(curr.userId)
            ShareHelper.wechat(this@QaArenaSelfActivity, openUrl = url, title = "关于${curr.displayName()}的雷达图", desc = "这是关于我的一份机密情报，现在低调发布出来了~", image = curr.icon ?: Linker.shareAppLogo)
        }
        vWechatCircle?.setOnClickListener {
            analyticsOnEvent("question_share", arrayOf("share_type"), arrayOf("个人雷达图"))
            questionShareCard()
            val curr = selfKnowledgeInfo
            val url = Linker.shareQuestionSelfChart(curr.userId)
            ShareHelper.wechatCircle(this@QaArenaSelfActivity, openUrl = url, title = "关于${curr.displayName()}的雷达图", desc = "这是关于我的一份机密情报，现在低调发布出来了~", image = curr.icon ?: Linker.shareAppLogo)
        }
    }

    // Sends the share report to the server. Only onSuccess posts the refresh event, so a failed
    // request posts nothing.
    private fun questionShareCard() {
        requester().questionShareCard()
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                    override fun onSuccess(o: EmptyEntity) {
                        postEvent(Bus.QUESTION_SELF_INFO_REMOTE_REQUEST)
                    }
                })
    }

    // Reading this before onCreate assigns it throws UninitializedPropertyAccessException.
    lateinit var selfKnowledgeInfo: SelfKnowledgeInfo
}
