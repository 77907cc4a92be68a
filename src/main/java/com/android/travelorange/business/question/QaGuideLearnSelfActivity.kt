/*
 * Shows the current user's guide-learning progress: a header with name, avatar, start button and
 * pass state, and three sections (trainAnswer ids 1, 2 and 3), each with a level progress bar and
 * a tap target that opens QaGuideLearnActivity. On create it renders at once from the locally
 * loaded SelfKnowledgeInfo, then requests a fresh record and the page title config. A successful
 * fetch stores the record and posts QUESTION_SELF_INFO_REFRESH, whose handler renders again from
 * storage. Rendering caches each section's score in the exp fields that the click handlers pass
 * on, then checks whether all three sections reached level 8 to show a one-time finish image.
 */
package com.android.travelorange.business.question

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar
import com.android.travelorange.App
import com.android.travelorange.BaseActivity
import com.android.travelorange.Bus
import com.android.travelorange.BusEvent
import com.android.travelorange.Candy
import com.android.travelorange.Linker
import com.android.travelorange.asImageInto
import com.android.travelorange.asyncTask
import com.android.travelorange.postEvent
import com.android.travelorange.spReadBoolean
import com.android.travelorange.spWrite
import com.android.travelorange.startActivity
import com.android.travelorange.api.attach
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.QuestionActiveConfigInfo
import com.android.travelorange.api.resp.SelfKnowledgeInfo
import com.android.travelorange.business.WebActivity
import com.android.travelorange.utils.GlideOptions
import com.android.travelorange.view.SheetDialog
import com.android.travelorange.view.SimpleImageDialog
import com.garbelor.guide.question.R

class QaGuideLearnSelfActivity : BaseActivity() {

    /**
     * Page title used in the title bar, in every QaGuideLearnActivity launch and in the pass-state
     * text. It starts as the guide_learn string and is replaced by the server config title when
     * that request succeeds.
     */
    var title = App.get().getString(R.string.guide_learn)
    /**
     * Assigned only in refreshSelfInfo from SelfKnowledgeInfo.load(). Because it is lateinit,
     * reading it before the first refresh throws.
     */
    private lateinit var selfKnowledgeInfo: SelfKnowledgeInfo
    /**
     * Score of section 1, cached by refreshSelfInfo and sent as "currentExp" when that section is
     * opened. abilityExp (id 2) and areaExp (id 3) work the same way. Each stays 0, or keeps its
     * previous value, when the loaded record has no section with its id.
     */
    var lawsExp = 0
    var abilityExp = 0
    var areaExp = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        setAnalyticsPageName("备考答题个人界面")

        super.onCreate(savedInstanceState)
        setContentView(R.layout.qa_guide_learn_self_activity)
        getLayTitle()?.title(title)

        findViewById<TextView>(R.id.vRule).setOnClickListener {
            // Every extra in these launch maps is a String, so numbers and booleans go through
            // toString().
            startActivity<WebActivity>(mapOf("title" to "称号规则", "url" to Linker.ruleQuestionGuideLearnLv, "share" to false.toString()))
        }

        findViewById<TextView>(R.id.vStart).setOnClickListener {

            // The three menu entries open the same screens as the three section layouts below.
            // Types 1, 2 and 3 match the trainAnswer ids rendered in refreshSelfInfo. Each entry
            // dismisses the sheet before starting the activity.
            val sheet = SheetDialog.Builder(this)
                    .addMenu("政策法规") { dlg, _ ->
                        dlg.dismiss()
                        startActivity<QaGuideLearnActivity>(mapOf("title" to title, "type" to 1.toString(), "typeName" to "政策法规", "currentExp" to lawsExp.toString()))
                    }
                    .addMenu("导游能力") { dlg, _ ->
                        dlg.dismiss()
                        startActivity<QaGuideLearnActivity>(mapOf("title" to title, "type" to 2.toString(), "typeName" to "导游能力", "currentExp" to abilityExp.toString()))
                    }
                    .addMenu("目的地知识") { dlg, _ ->
                        dlg.dismiss()
                        startActivity<QaGuideLearnActivity>(mapOf("title" to title, "type" to 3.toString(), "typeName" to "目的地知识", "currentExp" to areaExp.toString()))
                    }

            sheet.create().show()
        }

        // These listeners, like the sheet entries, read the exp field when tapped rather than when
        // set. They therefore pass the score from the most recent refresh, including one that
        // follows a server fetch.
        findViewById<RelativeLayout>(R.id.layLaws).setOnClickListener {
            startActivity<QaGuideLearnActivity>(mapOf("title" to title, "type" to 1.toString(), "typeName" to "政策法规", "currentExp" to lawsExp.toString()))
        }

        findViewById<RelativeLayout>(R.id.layAbility).setOnClickListener {
            startActivity<QaGuideLearnActivity>(mapOf("title" to title, "type" to 2.toString(), "typeName" to "导游能力", "currentExp" to abilityExp.toString()))
        }

        findViewById<RelativeLayout>(R.id.layArea).setOnClickListener {
            startActivity<QaGuideLearnActivity>(mapOf("title" to title, "type" to 3.toString(), "typeName" to "目的地知识", "currentExp" to areaExp.toString()))
        }

        // Renders from the stored record before any network call. This needs
        // SelfKnowledgeInfo.load() to return non-null, since refreshSelfInfo applies !! to it.
        refreshSelfInfo()

        asyncTask(Runnable {
            requestQuerySelfKnowledgeInfo()
        })

        requestQueryQuestionActiveConfig()
    }

    /**
     * Fetches the page title; a null title from the server falls back to the guide_learn string,
     * and the title bar is updated at once. Launches already made keep the old title, while later
     * launches and later pass-state text use the new one.
     */
    private fun requestQueryQuestionActiveConfig() {
        requester(this)
                .queryQuestionActiveConfig()
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<QuestionActiveConfigInfo, QuestionActiveConfigInfo>() {
                    override fun onSuccess(o: QuestionActiveConfigInfo) {
                        title = o.title ?: App.get().getString(R.string.guide_learn)
                        getLayTitle()?.title(title)
                    }
                }.ui(ReqUi().toast2()))
    }

    private fun requestQuerySelfKnowledgeInfo() {
        // Requires a logged-in user: the !! throws if App's currentUser is null.
        val uid = App.get().currentUser!!.userId
        requester(this)
                .querySelfKnowledgeInfo(uid)
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<SelfKnowledgeInfo, SelfKnowledgeInfo>() {
                    override fun onSuccess(o: SelfKnowledgeInfo) {
                        // Stores the fetched record first. The bus event posted below makes
                        // refreshSelfInfo re-read through SelfKnowledgeInfo.load() instead of
                        // using o, so the sections show only what was stored here.
                        o.saveOrUpdate()

                        // Compares the overall correctScore with lvTotal[8], so lvTotal needs at
                        // least nine entries. For example, if lvTotal[8] were 900, a score of 900
                        // gives the passed text and 899 the learning text. The title in use is
                        // still the default if the config request has not returned yet.
                        findViewById<TextView>(R.id.vState).text = if (o.correctScore >= SelfKnowledgeInfo.lvTotal[8]) "已通过$title" else "$title" + "学习中"
                        findViewById<TextView>(R.id.vState).visibility = View.VISIBLE

                        // Handled by handleBusEventImpl below, which renders the sections, the
                        // start button label and the finish-tip check again.
                        postEvent(Bus.QUESTION_SELF_INFO_REFRESH)
                    }
                })
    }

    /**
     * Lets the base class handle the event first, then renders again only for
     * QUESTION_SELF_INFO_REFRESH.
     */
    override fun handleBusEventImpl(event: BusEvent) {
        super.handleBusEventImpl(event)

        when (event.act) {
            Bus.QUESTION_SELF_INFO_REFRESH -> {
                refreshSelfInfo()
            }
        }
    }

    /**
     * Rebuilds the screen from the stored record. Each section block runs only when trainAnswer
     * holds an entry with that id; otherwise its views keep their earlier content. It runs from
     * onCreate and on every QUESTION_SELF_INFO_REFRESH, so it is called repeatedly on the same
     * views.
     */
    private fun refreshSelfInfo() {

        // Throws NullPointerException if no record is stored.
        selfKnowledgeInfo = SelfKnowledgeInfo.load()!!

        findViewById<TextView>(R.id.vDisplayName).text = selfKnowledgeInfo.displayName()

        selfKnowledgeInfo.icon.asImageInto(findViewById<ImageView>(R.id.vAvatar), GlideOptions.Circle, R.drawable.b_gray_e3e3e3_oval)

        // The first-start label shows only while correctScore is exactly 0.
        findViewById<TextView>(R.id.vStart).text = if (selfKnowledgeInfo.correctScore == 0) "开始冲榜" else "继续冲榜"

        // Levels of the three sections for the finish check. A section missing from trainAnswer
        // leaves its level at 0, which keeps minLv below 8.
        var currLawsLv = 0
        var currAbilityLv = 0
        var currAreaLv = 0

        run {
            selfKnowledgeInfo.trainAnswer?.firstOrNull { it.id == 1L }?.let {
                findViewById<TextView>(R.id.vLawsTitle1)?.text = "01 ${it.name}"
                it.image.asImageInto(findViewById<ImageView>(R.id.vLawsCover1))
                findViewById<TextView>(R.id.vLawsSubtitle1).text = it.title
                findViewById<TextView>(R.id.vLawsDesc1).text = it.desc

                // A missing guideScore counts as 0 exp. The level, the start exp and the next exp
                // are all derived from this one score.
                lawsExp = it.guideScore?.score ?: 0
                val lawsLv = SelfKnowledgeInfo.lvLaws(lawsExp)
                currLawsLv = lawsLv
                val lawsStartExp = SelfKnowledgeInfo.lvLawsStartExp(lawsExp)
                val lawsNextExp = SelfKnowledgeInfo.lvLawsNextExp(lawsExp)
                // A next-level exp of 0 marks the top level, where there is no following level to
                // name or reach.
                if (lawsNextExp == 0) {
                    // 满
                    findViewById<TextView>(R.id.vLvLawsLeftStr).text = SelfKnowledgeInfo.lvGuideLearnDisplay[lawsLv]
                    findViewById<TextView>(R.id.vLvLawsRightStr).text = ""
                    // The bar is drawn full with max 1, so it does not depend on the exp values.
                    findViewById<RoundCornerProgressBar>(R.id.vLawsProgress1).max = 1.0f
                    findViewById<RoundCornerProgressBar>(R.id.vLawsProgress1).progress = 1.0f
                    findViewById<RoundCornerProgressBar>(R.id.vLawsProgress1).secondaryProgress = 1.0f
                    findViewById<TextView>(R.id.vLvLawsLeftNum).text = "$lawsExp"
                    findViewById<TextView>(R.id.vLvLawsRightNum).text = ""
                    findViewById<TextView>(R.id.vLvLawsNum).text = "${lawsExp}"
                    (findViewById<TextView>(R.id.vLvLawsLeftWeight).layoutParams as LinearLayout.LayoutParams).weight = 1.0f
                    (findViewById<TextView>(R.id.vLvLawsRightWeight).layoutParams as LinearLayout.LayoutParams).weight = 0.0f
                    // Weights of 1 and 0 give the left spacer all the free width. requestLayout is
                    // needed because the weights were changed on the existing LayoutParams
                    // objects, which does not schedule a new layout by itself.
                    findViewById<LinearLayout>(R.id.layLvLawsStr).requestLayout()
                } else {
                    // Progress within the current level. For example, if the start exp is 100, the
                    // next exp is 250 and lawsExp is 160, then delta is 150 and inc is 60. The bar
                    // fills 60 of 150, and the spacers get weights 60 and 90.
                    val delta = lawsNextExp - lawsStartExp
                    val inc = lawsExp - lawsStartExp
                    findViewById<TextView>(R.id.vLvLawsLeftStr).text = SelfKnowledgeInfo.lvGuideLearnDisplay[lawsLv]
                    // Needs lawsLv + 1 to be a valid index into lvGuideLearnDisplay; this branch
                    // runs only when a next level exists.
                    findViewById<TextView>(R.id.vLvLawsRightStr).text = SelfKnowledgeInfo.lvGuideLearnDisplay[lawsLv + 1]
                    // max is set before progress, so the new progress is measured against this
                    // level's range. Secondary progress is set to that full range.
                    findViewById<RoundCornerProgressBar>(R.id.vLawsProgress1).max = delta.toFloat()
                    findViewById<RoundCornerProgressBar>(R.id.vLawsProgress1).secondaryProgress = delta.toFloat()
                    findViewById<RoundCornerProgressBar>(R.id.vLawsProgress1).progress = inc.toFloat()
                    findViewById<TextView>(R.id.vLvLawsLeftNum).text = "$lawsStartExp"
                    findViewById<TextView>(R.id.vLvLawsRightNum).text = "${lawsNextExp}"
                    findViewById<TextView>(R.id.vLvLawsNum).text = "$lawsExp"
                    (findViewById<TextView>(R.id.vLvLawsLeftWeight).layoutParams as LinearLayout.LayoutParams).weight = inc.toFloat()
                    (findViewById<TextView>(R.id.vLvLawsRightWeight).layoutParams as LinearLayout.LayoutParams).weight = (delta - inc).toFloat()
                    findViewById<LinearLayout>(R.id.layLvLawsStr).requestLayout()
                }
            }
        }

        run {
            // Same rendering as section 1, for id 2, using the ability level functions and views.
            // The worked example and top-level handling above apply unchanged.
            selfKnowledgeInfo.trainAnswer?.firstOrNull { it.id == 2L }?.let {
                findViewById<TextView>(R.id.vAbilityTitle1)?.text = "02 ${it.name}"
                it.image.asImageInto(findViewById<ImageView>(R.id.vAbilityCover1))
                findViewById<TextView>(R.id.vAbilitySubtitle1).text = it.title
                findViewById<TextView>(R.id.vAbilityDesc1).text = it.desc

                abilityExp = it.guideScore?.score ?: 0
                val ability = SelfKnowledgeInfo.lvAbility(abilityExp)
                currAbilityLv = ability
                val abilityStartExp = SelfKnowledgeInfo.lvAbilityStartExp(abilityExp)
                val abilityNextExp = SelfKnowledgeInfo.lvAbilityNextExp(abilityExp)
                if (abilityNextExp == 0) {
                    // 满
                    findViewById<TextView>(R.id.vLvAbilityLeftStr).text = SelfKnowledgeInfo.lvGuideLearnDisplay[ability]
                    findViewById<TextView>(R.id.vLvAbilityRightStr).text = ""
                    findViewById<RoundCornerProgressBar>(R.id.vAbilityProgress1).max = 1.0f
                    findViewById<RoundCornerProgressBar>(R.id.vAbilityProgress1).progress = 1.0f
                    findViewById<RoundCornerProgressBar>(R.id.vAbilityProgress1).secondaryProgress = 1.0f
                    findViewById<TextView>(R.id.vLvAbilityLeftNum).text = "$abilityExp"
                    findViewById<TextView>(R.id.vLvAbilityRightNum).text = ""
                    findViewById<TextView>(R.id.vLvAbilityNum).text = "$abilityExp"
                    (findViewById<TextView>(R.id.vLvAbilityLeftWeight).layoutParams as LinearLayout.LayoutParams).weight = 1.0f
                    (findViewById<TextView>(R.id.vLvAbilityRightWeight).layoutParams as LinearLayout.LayoutParams).weight = 0.0f
                    findViewById<LinearLayout>(R.id.layLvAbilityStr).requestLayout()

                } else {
                    val delta = abilityNextExp - abilityStartExp
                    val inc = abilityExp - abilityStartExp
                    findViewById<TextView>(R.id.vLvAbilityLeftStr).text = SelfKnowledgeInfo.lvGuideLearnDisplay[ability]
                    findViewById<TextView>(R.id.vLvAbilityRightStr).text = SelfKnowledgeInfo.lvGuideLearnDisplay[ability + 1]
                    findViewById<RoundCornerProgressBar>(R.id.vAbilityProgress1).max = delta.toFloat()
                    findViewById<RoundCornerProgressBar>(R.id.vAbilityProgress1).secondaryProgress = delta.toFloat()
                    findViewById<RoundCornerProgressBar>(R.id.vAbilityProgress1).progress = inc.toFloat()
                    findViewById<TextView>(R.id.vLvAbilityLeftNum).text = "${abilityStartExp}"
                    findViewById<TextView>(R.id.vLvAbilityRightNum).text = "${abilityNextExp}"
                    findViewById<TextView>(R.id.vLvAbilityNum).text = "$abilityExp"
                    (findViewById<TextView>(R.id.vLvAbilityLeftWeight).layoutParams as LinearLayout.LayoutParams).weight = inc.toFloat()
                    (findViewById<TextView>(R.id.vLvAbilityRightWeight).layoutParams as LinearLayout.LayoutParams).weight = (delta - inc).toFloat()
                    findViewById<LinearLayout>(R.id.layLvAbilityStr).requestLayout()
                }
            }
        }

        run {
            // Same rendering as section 1, for id 3, using the area level functions and views.
            selfKnowledgeInfo.trainAnswer?.firstOrNull { it.id == 3L }?.let {
                findViewById<TextView>(R.id.vAreaTitle1)?.text = "03 ${it.name}"
                it.image.asImageInto(findViewById<ImageView>(R.id.vAreaCover1))
                findViewById<TextView>(R.id.vAreaSubtitle1).text = it.title
                findViewById<TextView>(R.id.vAreaDesc1).text = it.desc

                areaExp = it.guideScore?.score ?: 0
                val area = SelfKnowledgeInfo.lvArea(areaExp)
                currAreaLv = area
                val areaStartExp = SelfKnowledgeInfo.lvAreaStartExp(areaExp)
                val areaNextExp = SelfKnowledgeInfo.lvAreaNextExp(areaExp)
                if (areaNextExp == 0) {
                    // 满
                    findViewById<TextView>(R.id.vLvAreaLeftStr).text = SelfKnowledgeInfo.lvGuideLearnDisplay[area]
                    findViewById<TextView>(R.id.vLvAreaRightStr).text = ""
                    findViewById<RoundCornerProgressBar>(R.id.vAreaProgress1).max = 1.0f
                    findViewById<RoundCornerProgressBar>(R.id.vAreaProgress1).progress = 1.0f
                    findViewById<RoundCornerProgressBar>(R.id.vAreaProgress1).secondaryProgress = 1.0f
                    findViewById<TextView>(R.id.vLvAreaLeftNum).text = "$areaExp"
                    findViewById<TextView>(R.id.vLvAreaRightNum).text = ""
                    findViewById<TextView>(R.id.vLvAreaNum).text = "${areaExp}"
                    (findViewById<TextView>(R.id.vLvAreaLeftWeight).layoutParams as LinearLayout.LayoutParams).weight = 1.0f
                    (findViewById<TextView>(R.id.vLvAreaRightWeight).layoutParams as LinearLayout.LayoutParams).weight = 0.0f
                    findViewById<LinearLayout>(R.id.layLvAreaStr).requestLayout()
                } else {
                    val delta = areaNextExp - areaStartExp
                    val inc = areaExp - areaStartExp
                    findViewById<TextView>(R.id.vLvAreaLeftStr).text = SelfKnowledgeInfo.lvGuideLearnDisplay[area]
                    findViewById<TextView>(R.id.vLvAreaRightStr).text = SelfKnowledgeInfo.lvGuideLearnDisplay[area + 1]
                    findViewById<RoundCornerProgressBar>(R.id.vAreaProgress1).max = delta.toFloat()
                    findViewById<RoundCornerProgressBar>(R.id.vAreaProgress1).secondaryProgress = delta.toFloat()
                    findViewById<RoundCornerProgressBar>(R.id.vAreaProgress1).progress = inc.toFloat()
                    findViewById<TextView>(R.id.vLvAreaLeftNum).text = "${areaStartExp}"
                    findViewById<TextView>(R.id.vLvAreaRightNum).text = "${areaNextExp}"
                    findViewById<TextView>(R.id.vLvAreaNum).text = "${areaExp}"
                    (findViewById<TextView>(R.id.vLvAreaLeftWeight).layoutParams as LinearLayout.LayoutParams).weight = inc.toFloat()
                    (findViewById<TextView>(R.id.vLvAreaRightWeight).layoutParams as LinearLayout.LayoutParams).weight = (delta - inc).toFloat()
                    findViewById<LinearLayout>(R.id.layLvAreaStr).requestLayout()
                }
            }
        }

        // Starts at Int.MAX_VALUE so the result is the lowest of the three levels. For example,
        // levels 8, 9 and 7 give 7, so no finish tip appears; levels 8, 9 and 8 give 8, so the tip
        // may appear.
        minLv = Int.MAX_VALUE
        minLv = Math.min(minLv, currLawsLv)
        minLv = Math.min(minLv, currAbilityLv)
        minLv = Math.min(minLv, currAreaLv)

        displayLearnFinishTip()
    }

    /**
     * Lowest section level from the latest refresh; only displayLearnFinishTip reads it.
     */
    private var minLv = 0
    /**
     * Set once the finish dialog is built and never cleared. This activity instance therefore
     * shows the dialog at most once, even though refreshSelfInfo runs again after each fetch.
     */
    private var dlgSimpleImage: SimpleImageDialog? = null
    /**
     * Shows the finish image only when every section is at level 8 or above. The per-user flag,
     * keyed by guide_learn_over plus Candy.obtainOperateUid() in the "question" preferences, must
     * still be false.
     */
    private fun displayLearnFinishTip() {
        if (minLv >= 8) {
            if (spReadBoolean("question", "guide_learn_over_${Candy.obtainOperateUid()}", false) == false &&
                    dlgSimpleImage == null) {
                dlgSimpleImage = SimpleImageDialog.Builder(this)
                        .setImage(R.mipmap.question_guide_learn_over)
                        .setOnClickListener { dlg, _ ->
                            spWrite("question", "guide_learn_over_${Candy.obtainOperateUid()}", true)
                            // The flag is written only in this click handler. If the dialog closes
                            // without this click, the flag stays false and the image can appear
                            // again in a new instance of this screen.
                            dlg.dismiss()
                        }
                        .create()
                dlgSimpleImage?.show()
            }
        }
    }
}
