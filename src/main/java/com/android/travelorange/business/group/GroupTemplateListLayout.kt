/*
 * Shows a list of group templates below a row of tag filters, and loads both when the view is
 * built. Tags load first. The first tag success in a cycle then loads the template list, and a
 * GROUP_TEMPLATE_CHANGED bus event starts a new cycle. Tapping a tag flips the select flag on its
 * shared TemplateTagInfo, and TemplateAdapter then rebuilds its visible rows from the last full
 * list. The vMore button animates the tag area between its first measured height and
 * expandableHeight, and isExpand decides whether all tags or only the first few are bound.
 */
package com.android.travelorange.business.group

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.LayoutHelper
import com.alibaba.android.vlayout.layout.LinearLayoutHelper
import com.android.travelorange.Bus
import com.android.travelorange.BusEvent
import com.android.travelorange.compatGetColor
import com.android.travelorange.convertDpToPx
import com.android.travelorange.fromJson
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.TemplateGroupInfo
import com.android.travelorange.api.resp.TemplateTagInfo
import com.android.travelorange.view.ScrollView2
import com.android.travelorange.view.SpaceItemDecoration
import com.google.gson.reflect.TypeToken
import com.garbelor.guide.question.R
import com.zhy.view.flowlayout.FlowLayout
import com.zhy.view.flowlayout.TagAdapter
import com.zhy.view.flowlayout.TagFlowLayout

import jp.wasabeef.recyclerview.animators.FadeInAnimator

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class GroupTemplateListLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null)
    : LinearLayout(context, attrs) {

    /**
     * Assigned in init before either request starts, so the success callbacks and tag clicks can
     * always reach it.
     */
    lateinit var templateAdapter: TemplateAdapter
    /**
     * Set by the first tag success so that the template list is requested once per cycle;
     * handleBusEvent clears it to start a new cycle.
     */
    private var initTag = false
    /**
     * Number of tags bound while collapsed, and also the count that must be exceeded before vMore
     * is shown.
     */
    private val MAX_DISPLAY_SIZE = 4
    /**
     * Holds the tag objects whose select flags are toggled in place. Every TagAdapter built by
     * resetFilterTag points at these same objects, so selections survive collapsing and expanding.
     */
    internal val inputFilterList = arrayListOf<TemplateTagInfo>()
    /**
     * Target height in pixels for the expanded tag area, converted from 150dp.
     */
    internal val expandableHeight = convertDpToPx(150f)
    /**
     * Height of layScroll read on the first animation frame and null until then; both directions
     * then interpolate between this and expandableHeight.
     */
    internal var originHeight: Int?= null
    /**
     * Becomes true only when an expand animation finishes, while the collapse branch clears it as
     * soon as its animation starts.
     */
    internal var isExpand = false

    init {
        // Inflating into this view must come before the findViewById calls below, which look up
        // children of the inflated layout.
        LayoutInflater.from(context).inflate(R.layout.template_list_layout, this)
        findViewById<LinearLayout>(R.id.layEmpty).setBackgroundColor(compatGetColor(R.color.background_gray))
        val recycler = findViewById<RecyclerView>(R.id.vRecycler)
        recycler.itemAnimator = FadeInAnimator()
        recycler.layoutManager = LinearLayoutManager(context)
        recycler.addItemDecoration(SpaceItemDecoration(context).setEdgeSpace(15f).setSpaceColor(recycler.compatGetColor(R.color.background_gray)))
        templateAdapter = TemplateAdapter()
        recycler.adapter = templateAdapter

        findViewById<TextView>(R.id.vMore).setOnClickListener(object : OnClickListener {
            override fun onClick(p0: View?) {
                // A tap while the height animation runs is ignored, so two animators never write
                // the same layoutParams at once.
                anim?.run { if (isRunning) return@onClick }

                if (isExpand) {
                    // Percent runs from 1 to 0 here, so the height shrinks from expandableHeight
                    // back to originHeight.
                    anim = ValueAnimator.ofFloat(1f, 0f).setDuration(300).apply {
                        addUpdateListener { animation ->
                            val percent = animation.animatedValue as Float
                            findViewById<ScrollView2>(R.id.layScroll).apply {
                                if (originHeight == null) {
                                    originHeight = height
                                }
                                // For example, with originHeight 120 px, expandableHeight 300 px
                                // and percent 0.5, the height becomes 120 + 90 = 210 px.
                                // requestLayout makes the changed layoutParams take effect on each
                                // frame.
                                layoutParams.height = originHeight!! + ((expandableHeight - originHeight!!) * percent).toInt()
                                requestLayout()
                            }
                        }
                        addListener(object : AnimatorListenerAdapter() {
                            // The collapsed state is applied at the start, so the tag list is
                            // already cut to MAX_DISPLAY_SIZE while the area shrinks.
                            override fun onAnimationStart(animation: Animator?) {
                                isExpand = false
                                resetFilterTag()
                                findViewById<TextView>(R.id.vMore).text = if (isExpand) "收起" else "更多"
                            }

                            override fun onAnimationEnd(animation: Animator?) {
                            }
                        })
                        start()
                    }
                } else {
                    anim = ValueAnimator.ofFloat(0f, 1f).setDuration(300).apply {
                        addUpdateListener { animation ->
                            val percent = animation.animatedValue as Float
                            findViewById<ScrollView2>(R.id.layScroll).apply {
                                if (originHeight == null) {
                                    originHeight = height
                                }
                                layoutParams.height = originHeight!! + ((expandableHeight - originHeight!!) * percent).toInt()
                                requestLayout()
                            }
                        }
                        addListener(object : AnimatorListenerAdapter() {
                            override fun onAnimationStart(animation: Animator?) {
                            }

                            // The expanded state is applied only once the height has reached
                            // expandableHeight, and only then is the full tag list bound.
                            override fun onAnimationEnd(animation: Animator?) {
                                isExpand = true
                                resetFilterTag()
                                findViewById<TextView>(R.id.vMore).text = if (isExpand) "收起" else "更多"
                                findViewById<TagFlowLayout>(R.id.layFilter).visibility = View.VISIBLE
                            }
                        })
                        start()
                    }
                }
            }
        })
        // Only tags are requested here; the template list follows from the tag success callback.
        requestQueryTemplateTag()
    }

    /**
     * The latest height animator, kept so that taps can check whether it is running and detach can
     * cancel it.
     */
    private var anim: ValueAnimator?= null

    /**
     * Binds a fresh TagAdapter on each call, with all tags when expanded or the first
     * MAX_DISPLAY_SIZE when collapsed. It runs after tags load and on each expand or collapse.
     */
    internal fun resetFilterTag() {
        val displayList = arrayListOf<TemplateTagInfo>()
        if (isExpand) {
            displayList.addAll(inputFilterList)
        }
        else {
            // collapsed: only the first MAX_DISPLAY_SIZE tags are shown
            for ((index, item) in inputFilterList.withIndex()) {
                if (index < MAX_DISPLAY_SIZE) {
                    displayList.add(item)
                }
            }
        }
        findViewById<TagFlowLayout>(R.id.layFilter).adapter = object : TagAdapter<TemplateTagInfo>(displayList) {
            override fun getView(parent: FlowLayout, position: Int, s: TemplateTagInfo): View {
                return LayoutInflater.from(parent.context).inflate(R.layout.template_tag_edit_item, parent, false).apply {
                    findViewById<TextView>(R.id.vValue).apply {
                        text = s.label
                        setBackgroundResource(if (s.select) R.drawable.template_tag_selected_shape else R.drawable.template_tag_shape)
                        // A click flips select on the shared object, redraws only this tag's
                        // background, and filters by every selected tag in inputFilterList,
                        // including tags hidden while collapsed.
                        setOnClickListener {
                            s.select = !s.select
                            setBackgroundResource(if (s.select) R.drawable.template_tag_selected_shape else R.drawable.template_tag_shape)
                            // Only selected tags are passed, so clearing the last selection passes
                            // an empty list and the adapter restores the full list.
                            templateAdapter.filter(inputFilterList.filter { it.select })
                        }
                    }
                }
            }
        }
    }

    private fun requestQueryTemplateTag() {
        requester().queryTemplateTags(1)
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<TemplateTagInfo, TemplateTagInfo>() {
                    override fun onSuccess(o: TemplateTagInfo) {
                        // Reloaded tags replace the old objects, so earlier selections do not
                        // carry over.
                        inputFilterList.apply {
                            clear()
                            // Tags with empty labels are dropped. An empty label has no text to
                            // show as a filter.
                            addAll(o.groupMouldLabel.filter { it.label.isNotEmpty() })
                        }

                        resetFilterTag()

                        // With 5 tags vMore is shown, but with 4 it is hidden, because all of them
                        // already fit when collapsed.
                        findViewById<TextView>(R.id.vMore).visibility = if (inputFilterList.size > MAX_DISPLAY_SIZE) View.VISIBLE else View.GONE
                        if (!inputFilterList.isEmpty()) {
                            findViewById<ScrollView2>(R.id.layScroll).visibility = View.VISIBLE
                            findViewById<FrameLayout>(R.id.layMore).visibility = View.VISIBLE
                        }

                        // Later tag successes in the same cycle refresh only the tags and leave
                        // the template list as it is.
                        if (!initTag) {
                            initTag = true
                            requestQueryGroupTemplateList()
                        }
                    }
                }.ui(ReqUi().toast2())
        )
    }

    private fun requestQueryGroupTemplateList() {
        requester().queryGroupTemplateList(0, 0)
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<TemplateGroupInfo, TemplateGroupInfo>() {
                    override fun onSuccess(o: TemplateGroupInfo) {
                        // set replaces the full and visible lists together, so any active tag
                        // filter stops being applied to the rows.
                        templateAdapter.set(o.groupMouldList)

                        // The empty view shows when the response yields zero templates.
                        findViewById<LinearLayout>(R.id.layEmpty).visibility = if (templateAdapter.itemCount < 1) View.VISIBLE else View.GONE
                    }
                }.ui(ReqUi().toast2().fadeIn(findViewById<RecyclerView>(R.id.vRecycler)))
        )
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Registering on attach and unregistering on detach means bus events reach this view only
        // while it is in a window.
        EventBus.getDefault().register(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        EventBus.getDefault().unregister(this)
        // Under Android's ValueAnimator, cancel also fires onAnimationEnd, so an interrupted
        // expand still ends with isExpand true and the full tag list bound.
        anim?.run { if (isRunning) cancel() }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun handleBusEvent(event: BusEvent) {
        if (event.act == Bus.GROUP_TEMPLATE_CHANGED) {
            // Clearing initTag lets the next tag success reload the template list as well.
            initTag= false
            requestQueryTemplateTag()
        }
    }

    /**
     * Keeps the last full list in originList and the rows on screen in dataList. set and filter
     * rebuild dataList from originList.
     */
    class TemplateAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {

        /**
         * The full list from the last set call, which filter always starts from.
         */
        private var originList: List<TemplateGroupInfo> = arrayListOf()
        /**
         * The rows actually bound, and the only list that getItemCount and onBindViewHolder read.
         */
        private val dataList = arrayListOf<TemplateGroupInfo>()

        /**
         * The same helper instance is returned on every call.
         */
        private val linearLayoutHelper = LinearLayoutHelper()

        override fun onCreateLayoutHelper(): LayoutHelper {
            return linearLayoutHelper
        }

        fun set(sourceList: List<TemplateGroupInfo>) {
            originList = sourceList
            dataList.clear()
            dataList.addAll(originList)
            notifyDataSetChanged()
        }

        /**
         * Appends only to dataList and leaves originList as it is, so a later set or filter drops
         * these rows. For example, adding 2 rows to 3 gives an insert at index 3 with a count of
         * 2.
         */
        fun add(sourceList: List<TemplateGroupInfo>) {
            dataList.addAll(sourceList)
            notifyItemRangeInserted(dataList.size - sourceList.size, sourceList.size)
        }

        /**
         * Read at bind time: rows get a click handler only if a listener is present when refresh
         * runs.
         */
        var listener: OnItemClickListener?= null

        fun filter(filter: List<TemplateTagInfo>) {
            // With no selected tag, the full list is restored through set, which also calls
            // notifyDataSetChanged.
            if (filter.none { it.select }) {
                set(originList)
                return
            }

            dataList.clear()
            // When any tag is selected, templates with a null or empty label are left out.
            originList.filter { !it.label.isNullOrEmpty() }
                    .forEach {
                        val dataLabel = fromJson<List<String>>(it.label!!, object : TypeToken<List<String>>() {}.type)
                        // A template matches if its parsed label list holds any selected tag
                        // label exactly, so tags combine as OR. The raw label is JSON text, as parsed in
                        // refresh.
                        if (filter.any { dataLabel.contains(it.label) })
                            dataList.add(it)
                    }
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.template_list_content, parent, false))
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ViewHolder).refresh(dataList[position], position)
        }

        override fun getItemCount(): Int {
            return dataList.size
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val vGroupName = itemView.findViewById<TextView>(R.id.vGroupName)
            val vDestination = itemView.findViewById<TextView>(R.id.vDestination)
            val vTag = itemView.findViewById<TextView>(R.id.vTag)
            lateinit var gti: TemplateGroupInfo
            /**
             * Reused by every bind of this holder and cleared before each refill, so rows never
             * show another item's data.
             */
            private val inputDestinationList = arrayListOf<DestinationEntity>()
            private val inputLabelList = arrayListOf<String>()

            var pos = -1

            fun refresh(templateGroupInfo: TemplateGroupInfo, position: Int) {
                gti = templateGroupInfo
                pos = position
                vGroupName.text = gti.groupName
                inputDestinationList.clear()
                // A null endLocation leaves the list empty. Otherwise the JSON is parsed and each
                // DestinationEntity is joined through its toString.
                gti.endLocation?.apply { inputDestinationList.addAll(fromJson<List<DestinationEntity>>(this, object : TypeToken<List<DestinationEntity>>() {}.type)) }
                vDestination.text = "目的地：${inputDestinationList.joinToString("、")}"
                inputLabelList.clear()
                if (!gti.label.isNullOrEmpty()) {
                    // Empty label strings are dropped, and vTag becomes blank when none remain.
                    inputLabelList.addAll(fromJson<List<String>>(gti.label!!, object : TypeToken<List<String>>() {}.type).filter { it.isNotEmpty() })
                }
                vTag.text = if (inputLabelList.isEmpty()) "" else {
                    "标签：" + inputLabelList.joinToString("，")
                }

                if (listener != null)
                    // The lambda reads gti and pos only when the row is clicked, so a reused
                    // holder reports the item it was last bound to.
                    itemView.setOnClickListener{ listener!!.onGroupTemplateClick(itemView, gti, pos) }
            }
        }

        /**
         * Callback for taps on a template row, given the row view, its template and its position
         * at bind time.
         */
        interface OnItemClickListener {
            fun onGroupTemplateClick(view: View, templateGroupInfo: TemplateGroupInfo, position: Int)
        }
    }
}
