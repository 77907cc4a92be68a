/*
 * Shows the signed-in user's guide-exam study profile: name, avatar, and one card per category
 * (ids 1, 2, 3) with its level, experience and a progress bar toward the next level. Data flows in
 * a loop. refreshSelfInfo first renders whatever SelfKnowledgeInfo.load() returns from local
 * storage. A delayed network query then saves fresh data with saveOrUpdate and posts
 * QUESTION_SELF_INFO_REFRESH, which handleBusEventImpl turns into another refreshSelfInfo. The
 * page title comes from a separate config query, and the per-category experience fields are read
 * later by the click handlers that open QuestionGuideLearnActivity.
 */
package com.garbelor.guide.question.business.question

import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout

import com.garbelor.guide.question.App
import com.garbelor.guide.question.BaseActivity
import com.garbelor.guide.question.Bus
import com.garbelor.guide.question.BusEvent
import com.garbelor.guide.question.Candy
import com.garbelor.guide.question.R
import com.garbelor.guide.question.Rule
import com.garbelor.guide.question.api.ApiServiceImpl
import com.garbelor.guide.question.api.SimpleObserver
import com.garbelor.guide.question.api.resp.QuestionActiveConfigInfo
import com.garbelor.guide.question.api.resp.SelfKnowledgeInfo
import com.garbelor.guide.question.business.WebActivity
import com.garbelor.guide.question.utils.GlideOptions
import com.garbelor.guide.question.view.SimpleImageDialog
import com.garbelor.guide.question.view.SheetDialog
import com.garbelor.guide.question.asImageInto
import com.garbelor.guide.question.postDelayedInLifecycle
import com.garbelor.guide.question.postEvent
import com.garbelor.guide.question.spReadBoolean
import com.garbelor.guide.question.spWrite
import com.garbelor.guide.question.startActivity
import kotlinx.android.synthetic.main.question_guide_learn_self_activity.*
import kotlin.math.min

/**
 * 答题学习个人页
 */
class QuestionGuideLearnSelfActivity : BaseActivity() {

    /**
     * Reassigned on every refreshSelfInfo from local storage, so it holds the last stored snapshot
     * rather than the last network response.
     */
    private lateinit var selfKnowledgeInfo: SelfKnowledgeInfo
    /**
     * Non-null once the finish dialog has been built. refreshSelfInfo can run more than once per
     * instance, and this keeps the dialog from being created twice.
     */
    private var dlgSimpleImage: SimpleImageDialog? = null
    /**
     * Starts as the local string resource and is replaced by the config title when that query
     * succeeds. Click handlers read it when tapped, so they pass whichever value is current at
     * that moment.
     */
    private var title = App.get().getString(R.string.guide_learn)
    /**
     * Lowest level across the three categories, recomputed at the end of each refreshSelfInfo and
     * checked by displayLearnFinishTip.
     */
    private var minLv = 0
    /**
     * Experience per category, captured during refreshSelfInfo and forwarded as "currentExp". It
     * stays 0 until a trainAnswer entry with the matching id has been rendered.
     */
    private var lawsExp = 0
    private var abilityExp = 0
    private var areaExp = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        // The analytics page name is set before super.onCreate runs.
        setAnalyticsPageName("备考答题个人界面")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.question_guide_learn_self_activity)

        layTitle?.title(title)
        vRule.setOnClickListener {
            // The "share" flag is passed as the string "false" because the extras map carries only
            // strings.
            startActivity(WebActivity::class.java, mapOf("title" to "称号规则", "url" to Rule.QUESTION_GUIDE_LEARN_LV_RULE, "share" to false.toString()))
        }
        vStart.setOnClickListener {
            SheetDialog.Builder(this)
                    .addMenu("政策法规", DialogInterface.OnClickListener { dialog, _ ->
                        dialog.dismiss()
                        // "type" values 1, 2 and 3 line up with the trainAnswer ids that
                        // refreshSelfInfo looks up for the laws, ability and area cards.
                        startActivity(QuestionGuideLearnActivity::class.java, mapOf("title" to title, "type" to "1", "typeName" to "政策法规", "currentExp" to lawsExp.toString()))
                    }).addMenu("导游能力", DialogInterface.OnClickListener { dialog, _ ->
                        dialog.dismiss()
                        startActivity(QuestionGuideLearnActivity::class.java, mapOf("title" to title, "type" to "2", "typeName" to "导游能力", "currentExp" to abilityExp.toString()))
                    }).addMenu("目的地知识", DialogInterface.OnClickListener { dialog, _ ->
                        dialog.dismiss()
                        startActivity(QuestionGuideLearnActivity::class.java, mapOf("title" to title, "type" to "3", "typeName" to "目的地知识", "currentExp" to areaExp.toString()))
                    }).create().show()
        }
        // The three category cards open the same screens as the sheet menu entries, with identical
        // extras.
        layLaws.setOnClickListener {
            startActivity(QuestionGuideLearnActivity::class.java, mapOf("title" to title, "type" to "1", "typeName" to "政策法规", "currentExp" to lawsExp.toString()))
        }
        layAbility.setOnClickListener {
            startActivity(QuestionGuideLearnActivity::class.java, mapOf("title" to title, "type" to "2", "typeName" to "导游能力", "currentExp" to abilityExp.toString()))
        }
        layArea.setOnClickListener {
            startActivity(QuestionGuideLearnActivity::class.java, mapOf("title" to title, "type" to "3", "typeName" to "目的地知识", "currentExp" to areaExp.toString()))
        }
        // Renders stored data immediately so the page is filled before any network result arrives.
        // This requires SelfKnowledgeInfo.load() to return a record, because of the !! inside.
        refreshSelfInfo()
        // The self-info request is deferred through postDelayedInLifecycle. Its success path
        // triggers a second refreshSelfInfo through the event bus.
        postDelayedInLifecycle(Runnable { requestQuerySelfKnowledgeInfo() })

        requestQueryQuestionActiveConfig()
    }

    private fun requestQueryQuestionActiveConfig() {
        ApiServiceImpl.get().queryQuestionActiveConfig(this,
                object : SimpleObserver<QuestionActiveConfigInfo, QuestionActiveConfigInfo>() {
                    override fun onSuccess(o: QuestionActiveConfigInfo) {
                        // A null title from the server falls back to the same resource string used
                        // as the initial value.
                        title = o.title ?: App.get().getString(R.string.guide_learn)
                        // Only the header is updated here. vState text that was already built
                        // keeps whichever title was current when it was set.
                        layTitle?.title(title)
                    }
                }.sneakerError())
    }

    private fun requestQuerySelfKnowledgeInfo() {
        // Requires a signed-in user; currentUser is force-unwrapped.
        val uid = App.get().currentUser!!.userId
        ApiServiceImpl.get().querySelfKnowledgeInfo(this, uid,
                object : SimpleObserver<SelfKnowledgeInfo, SelfKnowledgeInfo>() {
                    override fun onSuccess(o: SelfKnowledgeInfo) {
                        // The response is saved first so that the refresh triggered below reloads
                        // this new data through SelfKnowledgeInfo.load().
                        o.saveOrUpdate()
                        // The passed state needs correctScore to reach lvTotal[8]. For example, if
                        // lvTotal[8] were 500, a score of 500 shows the passed text and 499 shows
                        // the studying text.
                        vState.text = if (o.correctScore >= SelfKnowledgeInfo.lvTotal[8]) "已通过$title" else "${title}学习中"
                        vState.visibility = View.VISIBLE
                        // The screen is not redrawn directly. The posted event comes back through
                        // handleBusEventImpl, and any other subscriber to the same event refreshes
                        // too.
                        postEvent(Bus.QUESTION_SELF_INFO_REFRESH)
                    }
                })
    }

    override fun handleBusEventImpl(event: BusEvent) {
        super.handleBusEventImpl(event)
        // Only QUESTION_SELF_INFO_REFRESH is handled here. Other events are left to the base class
        // call above.
        when (event.act) {
            Bus.QUESTION_SELF_INFO_REFRESH -> refreshSelfInfo()
        }
    }

    private fun refreshSelfInfo() {
        // Always reloads from local storage; the instance held in memory is never reused between
        // refreshes.
        selfKnowledgeInfo = SelfKnowledgeInfo.load()!!
        val info = selfKnowledgeInfo
        vDisplayName.text = info.displayName()
        val icon = info.icon
        icon.asImageInto(vAvatar, GlideOptions.Circle, R.drawable.b_gray_e3e3d3_oval)

        // The button label depends only on correctScore being exactly 0, not on the per-category
        // experience.
        vStart.text = if (info.correctScore == 0) "开始冲榜" else "继续冲榜"
        // These stay 0 for any category missing from trainAnswer, which pulls minLv down to 0.
        var currentLawsLv = 0
        var currentAbilityLv = 0
        var currentAreaLv = 0

        // Only the first entry with id 1 is used. If trainAnswer is null or has no such entry, the
        // card keeps its previous contents.
        info.trainAnswer?.firstOrNull { it.id == 1L }?.let {

            vLawsTitle1?.text = "01 ${it.name}"
            it.image.asImageInto(vLawsCover1)
            vLawsSubtitle1.text = it.title
            vLawsDesc1.text = it.desc

            // A missing guideScore counts as 0 experience.
            val currentExp = it.guideScore?.score ?: 0
            lawsExp = currentExp
            val currLv = SelfKnowledgeInfo.lvLaws(currentExp)
            currentLawsLv = currLv
            val currLvStartExp = SelfKnowledgeInfo.lvLawsStartExp(currentExp)
            val currLvNextExp = SelfKnowledgeInfo.lvLawsNextExp(currentExp)
            // A next-level threshold of 0 marks the top level: the bar is full, the right-hand
            // labels are blank, and the marker sits at the far right.
            if (currLvNextExp == 0) {
                vLvLawsLeftStr.text = SelfKnowledgeInfo.lvGuideLearnDisplay[currLv]
                vLvLawsRightStr.text = ""
                vLawsProgress1.max = 1F
                vLawsProgress1.progress = 1F
                vLawsProgress1.secondaryProgress = 1F
                // At the top level the left number shows the current experience instead of the
                // level's start threshold.
                vLvLawsLeftNum.text = lawsExp.toString()
                vLvLawsRightNum.text = ""
                vLvLawsNum.text = currentExp.toString()
                val lpLeft = vLvLawsLeftWeight.layoutParams as LinearLayout.LayoutParams
                lpLeft.weight = 1F
                val lpRight = vLvLawsRightWeight.layoutParams as LinearLayout.LayoutParams
                lpRight.weight = 0F
                layLvLawsStr.requestLayout()
            } else {
                // The bar spans only the current level. Example: start 100, next 300, current 160
                // gives space 200 and point 60, so the bar is filled 60 of 200.
                val space = currLvNextExp - currLvStartExp
                val point = currentExp - currLvStartExp
                vLvLawsLeftStr.text = SelfKnowledgeInfo.lvGuideLearnDisplay[currLv]
                // Index currLv + 1 is the name of the next level. This branch is reached only when
                // a next threshold exists.
                vLvLawsRightStr.text = SelfKnowledgeInfo.lvGuideLearnDisplay[currLv + 1]
                vLawsProgress1.max = space.toFloat()
                vLawsProgress1.secondaryProgress = space.toFloat()
                vLawsProgress1.progress = point.toFloat()
                vLvLawsLeftNum.text = currLvStartExp.toString()
                vLvLawsRightNum.text = currLvNextExp.toString()
                vLvLawsNum.text = currentExp.toString()
                val lpLeft = vLvLawsLeftWeight.layoutParams as LinearLayout.LayoutParams
                // Weights of 60 and 140 in the example above place the marker about 30 percent
                // along, matching the bar.
                lpLeft.weight = point.toFloat()
                val lpRight = vLvLawsRightWeight.layoutParams as LinearLayout.LayoutParams
                lpRight.weight = (space - point).toFloat()
                // requestLayout makes the changed weights take effect.
                layLvLawsStr.requestLayout()
            }
        }
        // Same layout rules as the id-1 card, applied to the id-2 entry and the ability views.
        info.trainAnswer?.firstOrNull { it.id == 2L }?.let {

            vAbilityTitle1?.text = "02 ${it.name}"
            it.image.asImageInto(vAbilityCover1)
            vAbilitySubtitle1.text = it.title
            vAbilityDesc1.text = it.desc

            val currentExp = it.guideScore?.score ?: 0
            abilityExp = currentExp
            val currLv = SelfKnowledgeInfo.lvAbility(currentExp)
            currentAbilityLv = currLv
            val currLvStartExp = SelfKnowledgeInfo.lvAbilityStartExp(currentExp)
            val currLvNextExp = SelfKnowledgeInfo.lvAbilityNextExp(currentExp)
            // Top-level case for ability, identical in effect to the laws branch.
            if (currLvNextExp == 0) {
                vLvAbilityLeftStr.text = SelfKnowledgeInfo.lvGuideLearnDisplay[currLv]
                vLvAbilityRightStr.text = ""
                vAbilityProgress1.max = 1F
                vAbilityProgress1.progress = 1F
                vAbilityProgress1.secondaryProgress = 1F
                vLvAbilityLeftNum.text = abilityExp.toString()
                vLvAbilityRightNum.text = ""
                vLvAbilityNum.text = currentExp.toString()
                val lpLeft = vLvAbilityLeftWeight.layoutParams as LinearLayout.LayoutParams
                lpLeft.weight = 1F
                val lpRight = vLvAbilityRightWeight.layoutParams as LinearLayout.LayoutParams
                lpRight.weight = 0F
                layLvAbilityStr.requestLayout()
            } else {
                // Same span arithmetic as for laws, using the ability thresholds.
                val space = currLvNextExp - currLvStartExp
                val point = currentExp - currLvStartExp
                vLvAbilityLeftStr.text = SelfKnowledgeInfo.lvGuideLearnDisplay[currLv]
                vLvAbilityRightStr.text = SelfKnowledgeInfo.lvGuideLearnDisplay[currLv + 1]
                vAbilityProgress1.max = space.toFloat()
                vAbilityProgress1.secondaryProgress = space.toFloat()
                vAbilityProgress1.progress = point.toFloat()
                vLvAbilityLeftNum.text = currLvStartExp.toString()
                vLvAbilityRightNum.text = currLvNextExp.toString()
                vLvAbilityNum.text = currentExp.toString()
                val lpLeft = vLvAbilityLeftWeight.layoutParams as LinearLayout.LayoutParams
                lpLeft.weight = point.toFloat()
                val lpRight = vLvAbilityRightWeight.layoutParams as LinearLayout.LayoutParams
                lpRight.weight = (space - point).toFloat()
                layLvAbilityStr.requestLayout()
            }
        }
        // Same layout rules applied to the id-3 entry and the area views.
        info.trainAnswer?.firstOrNull { it.id == 3L }?.let {

            vAreaTitle1?.text = "03 ${it.name}"
            it.image.asImageInto(vAreaCover1)
            vAreaSubtitle1.text = it.title
            vAreaDesc1.text = it.desc

            val currentExp = it.guideScore?.score ?: 0
            areaExp = currentExp
            val currLv = SelfKnowledgeInfo.lvArea(currentExp)
            currentAreaLv = currLv
            val currLvStartExp = SelfKnowledgeInfo.lvAreaStartExp(currentExp)
            val currLvNextExp = SelfKnowledgeInfo.lvAreaNextExp(currentExp)
            // Top-level case for area.
            if (currLvNextExp == 0) {
                vLvAreaLeftStr.text = SelfKnowledgeInfo.lvGuideLearnDisplay[currLv]
                vLvAreaRightStr.text = ""
                vAreaProgress1.max = 1F
                vAreaProgress1.progress = 1F
                vAreaProgress1.secondaryProgress = 1F
                vLvAreaLeftNum.text = areaExp.toString()
                vLvAreaRightNum.text = ""
                vLvAreaNum.text = currentExp.toString()
                val lpLeft = vLvAreaLeftWeight.layoutParams as LinearLayout.LayoutParams
                lpLeft.weight = 1F
                val lpRight = vLvAreaRightWeight.layoutParams as LinearLayout.LayoutParams
                lpRight.weight = 0F
                layLvAreaStr.requestLayout()
            } else {
                // Same span arithmetic using the area thresholds.
                val space = currLvNextExp - currLvStartExp
                val point = currentExp - currLvStartExp
                vLvAreaLeftStr.text = SelfKnowledgeInfo.lvGuideLearnDisplay[currLv]
                vLvAreaRightStr.text = SelfKnowledgeInfo.lvGuideLearnDisplay[currLv + 1]
                vAreaProgress1.max = space.toFloat()
                vAreaProgress1.secondaryProgress = space.toFloat()
                vAreaProgress1.progress = point.toFloat()
                vLvAreaLeftNum.text = currLvStartExp.toString()
                vLvAreaRightNum.text = currLvNextExp.toString()
                vLvAreaNum.text = currentExp.toString()
                val lpLeft = vLvAreaLeftWeight.layoutParams as LinearLayout.LayoutParams
                lpLeft.weight = point.toFloat()
                val lpRight = vLvAreaRightWeight.layoutParams as LinearLayout.LayoutParams
                lpRight.weight = (space - point).toFloat()
                layLvAreaStr.requestLayout()
            }
        }

        // Starting from Int.MAX_VALUE lets each min call narrow the value. The result is the
        // smallest of the three levels, for example 9, 8 and 10 give 8.
        minLv = Int.MAX_VALUE
        minLv = min(minLv, currentLawsLv)
        minLv = min(minLv, currentAbilityLv)
        minLv = min(minLv, currentAreaLv)
        // Called on every refresh. The checks inside decide whether anything is shown.
        displayLearnFinishTip()
    }

    // Shows the finish image once per user when every category has reached level 8
    private fun displayLearnFinishTip() {
        // Every category must be at level 8 or above, and a category absent from trainAnswer
        // counts as level 0.
        if (minLv >= 8) {
            // The preference key includes the uid from Candy.obtainOperateUid(), so each account
            // keeps its own flag.
            val displayed = spReadBoolean("question", "guide_learn_over_${Candy.obtainOperateUid()}", false)
            // The flag is written only inside the image click listener below. Closing the dialog
            // any other way does not set it, so it can appear again on a later visit.
            if (!displayed && dlgSimpleImage == null) {
                dlgSimpleImage = SimpleImageDialog.Builder(this)
                        .setImage(R.mipmap.question_guide_learn_over)
                        .setOnClickListener(DialogInterface.OnClickListener { dialog, _ ->
                            spWrite("question", "guide_learn_over_${Candy.obtainOperateUid()}", true)
                            // The flag is written before the dismiss, so a later refresh on
                            // another visit sees it as displayed.
                            dialog.dismiss()
                        }).create()
                // The dialog is built once and kept in the field, so later refreshes in the same
                // activity skip this block.
                dlgSimpleImage?.show()
            }
        }
    }

}
