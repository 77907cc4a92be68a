/*
 * Builds a collapsible filter panel for a demand list, with four top tabs: location, team, guide
 * and other. Tapping a tab slides the shared conditions panel in or out and shows only that tab's
 * section. Each section holds tag grids. Single-choice grids store a position index. Multi-choice
 * grids store the chosen strings, and their "+" tag opens a picker activity whose result returns
 * through handleActivityResult. The condition getters turn this shared state into request strings,
 * where an empty string means no filter. The host must forward back presses and activity results
 * to this view, and must set submitClickListener to learn when the user submits.
 */
package com.android.travelorange.business.demand

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.support.constraint.ConstraintLayout
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.android.travelorange.Candy
import com.android.travelorange.RequestCode
import com.android.travelorange.anim
import com.android.travelorange.api.resp.CityInfo
import com.android.travelorange.business.account.GuideEditLanguageActivity
import com.android.travelorange.business.search.SearchCityActivity
import com.android.travelorange.business.search.SearchCityAndScenicSpotResultAdapter
import com.android.travelorange.convertDpToPx
import com.android.travelorange.fromJson
import com.android.travelorange.hideSoftKeyboard
import com.android.travelorange.setDrawableRight
import com.android.travelorange.startActivityForResult
import com.android.travelorange.toJson
import com.garbelor.guide.question.R
import com.zhy.view.flowlayout.FlowLayout
import com.zhy.view.flowlayout.TagAdapter
import com.zhy.view.flowlayout.TagFlowLayout

class DemandFilterConditionLayout : LinearLayout {

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    /**
     * Margin unit in pixels. Each tag gets half of it on the left and right and all of it below,
     * so adjacent tags sit one space apart. createItemView also uses it to size tags.
     */
    val space = convertDpToPx(8F)
    /**
     * Called with the tapped view only after the panel has started hiding. The submit button and
     * both "other" options trigger it through confirmHide.
     */
    var submitClickListener: OnClickListener? = null
    /**
     * The position in this list is what guideCostIdx stores, and conditionGuideCost maps that
     * position to a number.
     */
    val guideCosts = listOf("不限", "￥200以上", "￥300以上", "￥400以上", "￥500以上")
    var guideCostIdx = 0
    val guideAges = listOf("不限", "20~30", "30~40", "40~50", "50以上")
    var guideAgeIdx = 0
    /**
     * Kept mutable so that languages returned from the picker are inserted before the trailing
     * "+". The "+" entry must stay last, and position 0 is the catch-all entry.
     */
    val guideLanguages = arrayListOf("不限", "普通话", "英语", "俄语", "+")
    /**
     * Chosen languages, in the order they were picked. When it is empty, the grid highlights
     * position 0 and conditionGuideLanguage returns "".
     */
    internal val inputLanguageList = mutableListOf<String>()
    val teamFeatures = listOf("不限", "地陪", "全陪", "全兼地")
    var teamFeatureIdx = 0
    val teamTypes = listOf("不限", "老年团", "学生团", "亲子团", "企业团", "政务团", "购物团", "纯玩团", "自由行")
    var teamTypeIdx = 0
    /**
     * Options grow as cities are picked; new cities are always inserted just before the trailing
     * "+".
     */
    val startLocations = arrayListOf("不限", "+")
    /**
     * Chosen departure cities. Unlike the option lists, reset() clears these.
     */
    internal val inputStartLocationList = mutableListOf<String>()
    val endLocations = arrayListOf("不限", "+")
    internal val inputEndLocationList = mutableListOf<String>()
    /**
     * Read by resetOther for highlighting and returned as-is by conditionOrderByType.
     */
    var otherIdx = 0 // 0 是自动 1 是最近

    /**
     * Serialises the whole selection with toJson, so two picked cities give one JSON array string.
     * No selection gives "" instead of an empty array.
     */
    val conditionDeparture: String
        get() = if (inputStartLocationList.isEmpty()) "" else toJson(inputStartLocationList)

    val conditionEndLocation: String
        get() = if (inputEndLocationList.isEmpty()) "" else toJson(inputEndLocationList)

    /**
     * Sends the position itself, for example teamFeatureIdx 2 gives "2". Position 0 is the
     * catch-all entry and gives "".
     */
    val conditionGroupNature: String
        get() = if (teamFeatureIdx == 0) "" else "$teamFeatureIdx"

    val conditionGroupType: String
        get() = if (teamTypeIdx == 0) "" else "$teamTypeIdx"

    /**
     * Maps a list position to a price threshold, for example guideCostIdx 3 (the fourth entry)
     * gives "400". Position 0, or any index outside 1..4, gives "".
     */
    val conditionGuideCost: String
        get() = when (guideCostIdx) {
            1 -> "200"
            2 -> "300"
            3 -> "400"
            4 -> "500"
            else -> ""
        }

    val conditionGuideLanguage: String
        get() = if (inputLanguageList.isEmpty()) "" else toJson(inputLanguageList)

    /**
     * Like the team getters, this sends the raw position, for example guideAgeIdx 1 gives "1", not
     * an age range.
     */
    val conditionGuideAge: String
        get() = if (guideAgeIdx == 0) "" else "$guideAgeIdx"

    /**
     * Never empty: it is always the current otherIdx, so "0" unless an option changed it.
     */
    val conditionOrderByType: String
        get() = "$otherIdx"


    /**
     * Inflates the layout into this view, then builds every grid from the default indexes and
     * empty lists, then wires the clicks. The adapters' getView reads only fields declared above
     * this block.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.demand_filter_condition_layout, this)

        // 不能让他自动显示
        findViewById<ConstraintLayout>(R.id.layConditions).visibility = View.GONE
        // Giving the panel a click listener makes it clickable, so taps on its empty areas are
        // consumed and do not reach views underneath.
        findViewById<ConstraintLayout>(R.id.layConditions).setOnClickListener {

        }

        // Builds all grids once so the default selection, position 0 everywhere, is painted before
        // the panel is first shown.
        resetGuideCostAdapter()
        resetGuideAgeAdapter()
        resetGuideLanguageAdapter()
        resetTeamFeatureAdapter()
        resetTeamTypeAdapter()
        resetStartLocationAdapter()
        resetEndLocationAdapter()
        // Paints the two sort options for the default otherIdx 0.
        resetOther()

        // 点击事件
        findViewById<View>(R.id.vFilterLocation).setOnClickListener { topFilterClick("location") }
        findViewById<View>(R.id.vFilterTeam).setOnClickListener { topFilterClick("team") }
        findViewById<View>(R.id.vFilterGuide).setOnClickListener { topFilterClick("guide") }
        findViewById<View>(R.id.vFilterOther).setOnClickListener { topFilterClick("other") }

        // other 自动 最近
        findViewById<TextView>(R.id.vOtherAuto).setOnClickListener {
            // Choosing a sort option is itself a submit: it repaints the options, hides the panel
            // and notifies submitClickListener at once.
            otherIdx = 0
            resetOther()
            confirmHide(it)
        }
        findViewById<TextView>(R.id.vOtherRecently).setOnClickListener {
            otherIdx = 1
            resetOther()
            confirmHide(it)
        }

        // reset
        findViewById<TextView>(R.id.vReset).setOnClickListener { reset() }
        // submit
        findViewById<TextView>(R.id.vSubmit).setOnClickListener { confirmHide(it) }

    }

    /**
     * Hides first, then notifies, so the listener runs once the panel is already marked "hide".
     */
    private fun confirmHide(v: View) {
        stateChangeToHide()
        submitClickListener?.onClick(v)
    }

    /**
     * Returns true when the back press was used to close an open panel, so the host should then
     * skip its own handling. Returns false when the panel was already hidden.
     */
    fun handleBackPressed(): Boolean {
        if (state != "hide") {
            stateChangeToHide()
            return true
        }
        return false
    }

    /**
     * Either "hide" or the key of the open tab: "location", "team", "guide" or "other". Its
     * initializer runs after the init block, so nothing called from init may read it.
     */
    private var state = "hide"

    /**
     * Resets all four tab arrows and slides the panel out without checking the current state, so
     * calling it while hidden runs the exit animation again.
     */
    fun stateChangeToHide() {
        findViewById<TextView>(R.id.vFilterLocationText).setDrawableRight(R.mipmap.demand_filter_condition_normal)
        findViewById<TextView>(R.id.vFilterGuideText).setDrawableRight(R.mipmap.demand_filter_condition_normal)
        findViewById<TextView>(R.id.vFilterTeamText).setDrawableRight(R.mipmap.demand_filter_condition_normal)
        findViewById<TextView>(R.id.vFilterOtherText).setDrawableRight(R.mipmap.demand_filter_condition_normal)
        findViewById<ConstraintLayout>(R.id.layConditions).anim(R.anim.slide_out_top, View.GONE)
        state = "hide"
    }

    /**
     * Handles every top tab with the same steps. It shows the chosen section and hides the other
     * three, and sets the chosen arrow to selected only if that tab was not already open. Then it
     * either opens the panel, switches sections, or closes the panel when the open tab is tapped
     * again.
     */
    private fun topFilterClick(s: String) {
        // Hides the soft keyboard before switching sections.
        hideSoftKeyboard()
        if (s == "location") {
            findViewById<FrameLayout>(R.id.layFilterLocation).visibility = View.VISIBLE
            findViewById<TextView>(R.id.vFilterLocationText).setDrawableRight(if (state != s) R.mipmap.demand_filter_condition_selected else R.mipmap.demand_filter_condition_normal)
            findViewById<FrameLayout>(R.id.layFilterGuide).visibility = View.GONE
            findViewById<TextView>(R.id.vFilterGuideText).setDrawableRight(R.mipmap.demand_filter_condition_normal)
            findViewById<FrameLayout>(R.id.layFilterTeam).visibility = View.GONE
            findViewById<TextView>(R.id.vFilterTeamText).setDrawableRight(R.mipmap.demand_filter_condition_normal)
            findViewById<FrameLayout>(R.id.layFilterOther).visibility = View.GONE
            findViewById<TextView>(R.id.vFilterOtherText).setDrawableRight(R.mipmap.demand_filter_condition_normal)

            // Shows the layShare and layBottom views for this section; the "other" branch hides
            // them.
            for (element in arrayOf(findViewById<View>(R.id.layShare), findViewById<LinearLayout>(R.id.layBottom))) {
                element.visibility = View.VISIBLE
            }
        } else if (s == "team") {
            findViewById<FrameLayout>(R.id.layFilterLocation).visibility = View.GONE
            findViewById<TextView>(R.id.vFilterLocationText).setDrawableRight(R.mipmap.demand_filter_condition_normal)
            findViewById<FrameLayout>(R.id.layFilterGuide).visibility = View.GONE
            findViewById<TextView>(R.id.vFilterGuideText).setDrawableRight(R.mipmap.demand_filter_condition_normal)
            findViewById<FrameLayout>(R.id.layFilterTeam).visibility = View.VISIBLE
            findViewById<TextView>(R.id.vFilterTeamText).setDrawableRight(if (state != s) R.mipmap.demand_filter_condition_selected else R.mipmap.demand_filter_condition_normal)
            findViewById<FrameLayout>(R.id.layFilterOther).visibility = View.GONE
            findViewById<TextView>(R.id.vFilterOtherText).setDrawableRight(R.mipmap.demand_filter_condition_normal)

            for (element in arrayOf(findViewById<View>(R.id.layShare), findViewById<LinearLayout>(R.id.layBottom))) {
                element.visibility = View.VISIBLE
            }
        } else if (s == "guide") {
            findViewById<FrameLayout>(R.id.layFilterLocation).visibility = View.GONE
            findViewById<TextView>(R.id.vFilterLocationText).setDrawableRight(R.mipmap.demand_filter_condition_normal)
            findViewById<FrameLayout>(R.id.layFilterGuide).visibility = View.VISIBLE
            findViewById<TextView>(R.id.vFilterGuideText).setDrawableRight(if (state != s) R.mipmap.demand_filter_condition_selected else R.mipmap.demand_filter_condition_normal)
            findViewById<FrameLayout>(R.id.layFilterTeam).visibility = View.GONE
            findViewById<TextView>(R.id.vFilterTeamText).setDrawableRight(R.mipmap.demand_filter_condition_normal)
            findViewById<FrameLayout>(R.id.layFilterOther).visibility = View.GONE
            findViewById<TextView>(R.id.vFilterOtherText).setDrawableRight(R.mipmap.demand_filter_condition_normal)

            for (element in arrayOf(findViewById<View>(R.id.layShare), findViewById<LinearLayout>(R.id.layBottom))) {
                element.visibility = View.VISIBLE
            }
        } else if (s == "other") {
            findViewById<FrameLayout>(R.id.layFilterLocation).visibility = View.GONE
            findViewById<TextView>(R.id.vFilterLocationText).setDrawableRight(R.mipmap.demand_filter_condition_normal)
            findViewById<FrameLayout>(R.id.layFilterGuide).visibility = View.GONE
            findViewById<TextView>(R.id.vFilterGuideText).setDrawableRight(R.mipmap.demand_filter_condition_normal)
            findViewById<FrameLayout>(R.id.layFilterTeam).visibility = View.GONE
            findViewById<TextView>(R.id.vFilterTeamText).setDrawableRight(R.mipmap.demand_filter_condition_normal)
            findViewById<FrameLayout>(R.id.layFilterOther).visibility = View.VISIBLE
            findViewById<TextView>(R.id.vFilterOtherText).setDrawableRight(if (state != s) R.mipmap.demand_filter_condition_selected else R.mipmap.demand_filter_condition_normal)


            // The "other" section has no need for these views, because its options call
            // confirmHide themselves.
            for (element in arrayOf(findViewById<View>(R.id.layShare), findViewById<LinearLayout>(R.id.layBottom))) {
                element.visibility = View.GONE
            }
        }

        // Slides the panel in only when coming from hidden. Switching from one open tab to another
        // just swaps the sections without animating.
        if (state == "hide") {
            findViewById<ConstraintLayout>(R.id.layConditions).anim(R.anim.slide_in_top, View.VISIBLE)
        }

        // Tapping the open tab again closes the panel. Trace: hidden, tap team, panel slides in
        // and state becomes "team". Tap team again, the arrow is already normal, the panel slides
        // out and state becomes "hide".
        if (state == s) {
            findViewById<ConstraintLayout>(R.id.layConditions).anim(R.anim.slide_out_top, View.GONE)
            state = "hide"
        } else {
            state = s
        }
    }

    /**
     * Single-choice grid. A tap stores the position and then builds a brand-new adapter, which
     * repaints every tag so that only the stored position looks selected.
     */
    internal fun resetGuideCostAdapter() {
        findViewById<TagFlowLayout>(R.id.layGuideCost).adapter = object : TagAdapter<String>(guideCosts) {
            // The position parameter is the index into guideCosts, and guideCostIdx is compared
            // against it.
            override fun getView(parent: FlowLayout?, position: Int, content: String): View {
                val v = createItemView(content)
                if (guideCostIdx == position) {
                    v.setBackgroundResource(R.drawable.demand_filter_selected_selector2)
                    // Selected tags get the selected background and text color; all others get the
                    // normal pair.
                    v.setTextColor(0xFFFFA100.toInt())
                } else {
                    v.setBackgroundResource(R.drawable.demand_filter_normal_selector2)
                    v.setTextColor(0xFF333333.toInt())
                }
                v.setOnClickListener {
                    guideCostIdx = position
                    resetGuideCostAdapter()
                }
                // Each tag is wrapped in a FrameLayout that carries the margins, since the tag's
                // own params have none.
                val layout = FrameLayout(context)
                val layoutParms = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                layoutParms.leftMargin = space/2
                layoutParms.rightMargin = space/2
                layoutParms.bottomMargin = space
                layout.layoutParams = layoutParms
                layout.addView(v)
                return layout
            }
        }
    }

    /**
     * Same single-choice pattern as the cost grid, storing the position in guideAgeIdx.
     */
    internal fun resetGuideAgeAdapter() {
        findViewById<TagFlowLayout>(R.id.layGuideAge).adapter = object : TagAdapter<String>(guideAges) {
            override fun getView(parent: FlowLayout?, position: Int, content: String): View {
                val v = createItemView(content)
                if (guideAgeIdx == position) {
                    v.setBackgroundResource(R.drawable.demand_filter_selected_selector2)
                    v.setTextColor(0xFFFFA100.toInt())
                } else {
                    v.setBackgroundResource(R.drawable.demand_filter_normal_selector2)
                    v.setTextColor(0xFF333333.toInt())
                }
                v.setOnClickListener {
                    guideAgeIdx = position
                    resetGuideAgeAdapter()
                }
                val layout = FrameLayout(context)
                val layoutParms = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                layoutParms.leftMargin = space/2
                layoutParms.rightMargin = space/2
                layoutParms.bottomMargin = space
                layout.layoutParams = layoutParms
                layout.addView(v)
                return layout
            }
        }
    }

    /**
     * Multi-choice grid. Position 0 is highlighted only while nothing is chosen, and any entry
     * found in inputLanguageList is also highlighted.
     */
    internal fun resetGuideLanguageAdapter() {
        findViewById<TagFlowLayout>(R.id.layGuideLanguage).adapter = object : TagAdapter<String>(guideLanguages) {
            override fun getView(parent: FlowLayout?, position: Int, content: String): View {
                val v = createItemView(content)
                if ((inputLanguageList.isEmpty() && position == 0) || inputLanguageList.contains(content)) {
                    v.setBackgroundResource(R.drawable.demand_filter_selected_selector2)
                    v.setTextColor(0xFFFFA100.toInt())
                } else {
                    v.setBackgroundResource(R.drawable.demand_filter_normal_selector2)
                    v.setTextColor(0xFF333333.toInt())
                }
                v.setOnClickListener {
                    // The catch-all tag clears every choice, so it and real languages are never
                    // highlighted together.
                    if (content == "不限") {
                        inputLanguageList.clear()
                    } else if (content == "+") {
                        // Opens the language picker, passing the current choices joined with
                        // Candy.DOT_SEPARATOR next to the name "selected". It returns without
                        // rebuilding, and the grid is refreshed in handleActivityResult.
                        startActivityForResult(GuideEditLanguageActivity::class.java, RequestCode.LANGUAGE, arrayOf("selected"), arrayOf(inputLanguageList.joinToString(Candy.DOT_SEPARATOR)))
                        return@setOnClickListener
                    } else {
                        // Any other tag toggles: a second tap removes it, so duplicates never
                        // enter the list.
                        if (inputLanguageList.contains(content)) {
                            inputLanguageList.remove(content)
                        } else {
                            inputLanguageList.add(content)
                        }
                    }
                    resetGuideLanguageAdapter()
                }
                val layout = FrameLayout(context)
                val layoutParms = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                layoutParms.leftMargin = space/2
                layoutParms.rightMargin = space/2
                layoutParms.bottomMargin = space
                layout.layoutParams = layoutParms
                layout.addView(v)
                return layout
            }
        }
    }

    /**
     * Single-choice grid for teamFeatureIdx, built the same way as the cost grid.
     */
    internal fun resetTeamFeatureAdapter() {
        findViewById<TagFlowLayout>(R.id.layTeamFeature).adapter = object : TagAdapter<String>(teamFeatures) {
            override fun getView(parent: FlowLayout?, position: Int, content: String): View {
                val v = createItemView(content)
                if (teamFeatureIdx == position) {
                    v.setBackgroundResource(R.drawable.demand_filter_selected_selector2)
                    v.setTextColor(0xFFFFA100.toInt())
                } else {
                    v.setBackgroundResource(R.drawable.demand_filter_normal_selector2)
                    v.setTextColor(0xFF333333.toInt())
                }
                v.setOnClickListener {
                    teamFeatureIdx = position
                    resetTeamFeatureAdapter()
                }
                val layout = FrameLayout(context)
                val layoutParms = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                layoutParms.leftMargin = space/2
                layoutParms.rightMargin = space/2
                layoutParms.bottomMargin = space
                layout.layoutParams = layoutParms
                layout.addView(v)
                return layout
            }
        }
    }

    /**
     * Single-choice grid for teamTypeIdx. Its position is sent as-is by conditionGroupType.
     */
    internal fun resetTeamTypeAdapter() {
        findViewById<TagFlowLayout>(R.id.layTeamType).adapter = object : TagAdapter<String>(teamTypes) {
            override fun getView(parent: FlowLayout?, position: Int, content: String): View {
                val v = createItemView(content)
                if (teamTypeIdx == position) {
                    v.setBackgroundResource(R.drawable.demand_filter_selected_selector2)
                    v.setTextColor(0xFFFFA100.toInt())
                } else {
                    v.setBackgroundResource(R.drawable.demand_filter_normal_selector2)
                    v.setTextColor(0xFF333333.toInt())
                }
                v.setOnClickListener {
                    teamTypeIdx = position
                    resetTeamTypeAdapter()
                }
                val layout = FrameLayout(context)
                val layoutParms = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                layoutParms.leftMargin = space/2
                layoutParms.rightMargin = space/2
                layoutParms.bottomMargin = space
                layout.layoutParams = layoutParms
                layout.addView(v)
                return layout
            }
        }
    }

    /**
     * Multi-choice grid for departure cities, following the same rules as the language grid.
     */
    internal fun resetStartLocationAdapter() {
        findViewById<TagFlowLayout>(R.id.layStartLocation).adapter = object : TagAdapter<String>(startLocations) {
            override fun getView(parent: FlowLayout?, position: Int, content: String): View {
                val v = createItemView(content)
                if ((inputStartLocationList.isEmpty() && position == 0) || inputStartLocationList.contains(content)) {
                    v.setBackgroundResource(R.drawable.demand_filter_selected_selector2)
                    v.setTextColor(0xFFFFA100.toInt())
                } else {
                    v.setBackgroundResource(R.drawable.demand_filter_normal_selector2)
                    v.setTextColor(0xFF333333.toInt())
                }
                v.setOnClickListener {
                    if (content == "不限") {
                        inputStartLocationList.clear()
                    } else if (content == "+") {
                        // Both location pickers use RequestCode.AREA. The "action" value,
                        // "startLocation" here, is what handleActivityResult reads back to choose
                        // which list to fill.
                        startActivityForResult(SearchCityActivity::class.java, RequestCode.AREA, arrayOf("action"), arrayOf("startLocation"))
                        return@setOnClickListener
                    } else {
                        if (inputStartLocationList.contains(content)) {
                            inputStartLocationList.remove(content)
                        } else {
                            inputStartLocationList.add(content)
                        }
                    }
                    resetStartLocationAdapter()
                }
                val layout = FrameLayout(context)
                val layoutParms = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                layoutParms.leftMargin = space/2
                layoutParms.rightMargin = space/2
                layoutParms.bottomMargin = space
                layout.layoutParams = layoutParms
                layout.addView(v)
                return layout
            }
        }
    }

    /**
     * Multi-choice grid for destination cities, mirroring the departure grid.
     */
    internal fun resetEndLocationAdapter() {
        findViewById<TagFlowLayout>(R.id.layEndLocation).adapter = object : TagAdapter<String>(endLocations) {
            override fun getView(parent: FlowLayout?, position: Int, content: String): View {
                val v = createItemView(content)
                if ((inputEndLocationList.isEmpty() && position == 0) || inputEndLocationList.contains(content)) {
                    v.setBackgroundResource(R.drawable.demand_filter_selected_selector2)
                    v.setTextColor(0xFFFFA100.toInt())
                } else {
                    v.setBackgroundResource(R.drawable.demand_filter_normal_selector2)
                    v.setTextColor(0xFF333333.toInt())
                }
                v.setOnClickListener {
                    if (content == "不限") {
                        inputEndLocationList.clear()
                    } else if (content == "+") {
                        // Marks this pick as "endLocation" so the result is routed to the
                        // destination lists.
                        startActivityForResult(SearchCityActivity::class.java, RequestCode.AREA, arrayOf("action"), arrayOf("endLocation"))
                        return@setOnClickListener
                    } else {
                        if (inputEndLocationList.contains(content)) {
                            inputEndLocationList.remove(content)
                        } else {
                            inputEndLocationList.add(content)
                        }
                    }
                    resetEndLocationAdapter()
                }
                val layout = FrameLayout(context)
                val layoutParms = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                layoutParms.leftMargin = space/2
                layoutParms.rightMargin = space/2
                layoutParms.bottomMargin = space
                layout.layoutParams = layoutParms
                layout.addView(v)
                return layout
            }
        }
    }

    /**
     * Repaints the two sort options from otherIdx. A value other than 0 or 1 matches neither
     * branch and leaves both untouched.
     */
    private fun resetOther() {
        when {
            otherIdx == 0 -> {
                findViewById<TextView>(R.id.vOtherAuto).setTextColor(0xFFFFA100.toInt())
                findViewById<TextView>(R.id.vOtherAuto).setBackgroundResource(R.drawable.demand_filter_selected_selector2)
                findViewById<TextView>(R.id.vOtherRecently).setTextColor(0xFF333333.toInt())
                findViewById<TextView>(R.id.vOtherRecently).setBackgroundResource(R.drawable.demand_filter_normal_selector2)
            }
            otherIdx == 1 -> {
                findViewById<TextView>(R.id.vOtherAuto).setTextColor(0xFF333333.toInt())
                findViewById<TextView>(R.id.vOtherAuto).setBackgroundResource(R.drawable.demand_filter_normal_selector2)
                findViewById<TextView>(R.id.vOtherRecently).setTextColor(0xFFFFA100.toInt())
                findViewById<TextView>(R.id.vOtherRecently).setBackgroundResource(R.drawable.demand_filter_selected_selector2)
            }
        }
    }

    /**
     * Must be called from the host's activity-result handler. Results that are not RESULT_OK are
     * ignored.
     */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == RequestCode.LANGUAGE) {
            if (resultCode == Activity.RESULT_OK) {
                val selected = data?.getStringExtra("selected")
                // The returned selection replaces the old one entirely rather than merging with
                // it.
                inputLanguageList.clear()
                if (selected != null) {
                    // Splits on Candy.DOT_SEPARATOR used as a regex and drops trailing empty
                    // pieces. For example, "x", separator, "y", separator yields ["x", "y"].
                    inputLanguageList.addAll(selected.split(Candy.DOT_SEPARATOR.toRegex()).dropLastWhile { it.isEmpty() })
                    for (language in inputLanguageList) {
                        // Adds any language not already offered just before the trailing "+".
                        // Entries already in the list keep their place, so none appear twice.
                        if (!guideLanguages.contains(language)) guideLanguages.add(guideLanguages.size - 1, language)
                    }
                    // Redraws the existing language adapter rather than building a new one.
                    findViewById<TagFlowLayout>(R.id.layGuideLanguage).adapter.notifyDataChanged()
                }
            }
        } else if (requestCode == RequestCode.AREA) {
            if (resultCode == Activity.RESULT_OK) {
                // The picker returns the chosen entry as a JSON string.
                val result = data?.getStringExtra("result")
                if (result.isNullOrEmpty()) return
                // Parses the JSON into a SearchCityAndScenicSpotResultAdapter.Item. A null content
                // field throws here, while a missing or empty city name just ends the call.
                val item = fromJson(result!!, SearchCityAndScenicSpotResultAdapter.Item::class.java)
                val content: CityInfo = item.content!!
                val city = content.name
                if (city.isNullOrEmpty()) return

                val act = data?.getStringExtra("action")
                if ("startLocation" == act) {
                    // Adds the city to the choices only if it is missing. Once the list is
                    // non-empty, position 0 is no longer highlighted.
                    if (!inputStartLocationList.contains(city!!)) {
                        inputStartLocationList.add(city)
                    }
                    if (!startLocations.contains(city)) {
                        // Example: startLocations ["不限", "+"] plus a picked city C becomes ["不限",
                        // C, "+"], keeping "+" last.
                        startLocations.add(startLocations.size - 1, city)
                    }
                    resetStartLocationAdapter()
                } else if ("endLocation" == act) {
                    // Same steps as for the departure city, applied to the destination lists.
                    if (!inputEndLocationList.contains(city!!)) {
                        inputEndLocationList.add(city)
                    }
                    if (!endLocations.contains(city)) {
                        endLocations.add(endLocations.size - 1, city)
                    }
                    resetEndLocationAdapter()
                }
            }
        }
    }

    /**
     * Builds the bare tag view that every grid's getView wraps.
     */
    internal fun createItemView(content: String): TextView {
        // A quarter of the screen width left after 30dp and three spacing gaps. For example, a
        // 1080px-wide screen with 30dp = 90px and space = 24px gives (1080 - 90 - 72) / 4 = 229
        // with integer division.
        val width = (Candy.screenWidth - convertDpToPx(30F) - space * 3) / 4
        val v = TextView(context)
        v.textSize = 11F
        v.text = content
        v.gravity = Gravity.CENTER
        v.setSingleLine(true)
        v.minHeight = v.convertDpToPx(30F)
        // This is a minimum width, so a longer label makes its tag wider instead of being cut.
        v.minWidth = width
        val layoutParms = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        v.layoutParams = layoutParms
        return v
    }

    /**
     * Clears only the section that is open, based on state. With "other" or "hide" it does
     * nothing. Cities and languages added to the option lists stay offered; only the choices are
     * cleared.
     */
    private fun reset() {
        if (state == "location") {
            inputStartLocationList.clear()
            inputEndLocationList.clear()
            resetStartLocationAdapter()
            resetEndLocationAdapter()
        } else if (state == "team") {
            teamFeatureIdx = 0
            teamTypeIdx = 0
            resetTeamFeatureAdapter()
            resetTeamTypeAdapter()
        } else if (state == "guide") {
            guideCostIdx = 0
            guideAgeIdx = 0
            inputLanguageList.clear()
            resetGuideCostAdapter()
            resetGuideAgeAdapter()
            resetGuideLanguageAdapter()
        }
    }

}
