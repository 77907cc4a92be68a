/*
 * Shows a list of guide schedule entries as one linear section of a vlayout DelegateAdapter. Each
 * row shows the entry's time range with a status icon, its remarks and its creation time, plus a
 * tag flow of its appended entries when it has any. Callers feed pages through append, which
 * either replaces the backing list or adds to its end, and then sends the matching change
 * notification. onBindViewHolder then hands each entry to ViewHolder.refresh. The guide id from
 * the latest append is kept in mGuideId and read whenever a row is tapped to open the detail
 * screen.
 */
package com.android.travelorange.business.guide

import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.LayoutHelper
import com.alibaba.android.vlayout.layout.LinearLayoutHelper
import com.android.travelorange.api.resp.GuideArrangeInfo
import com.android.travelorange.convertDpToPx
import com.android.travelorange.secondsDayTimeInfo
import com.android.travelorange.setDrawableRight
import com.android.travelorange.startActivity
import com.garbelor.guide.question.R
import com.zhy.view.flowlayout.FlowLayout
import com.zhy.view.flowlayout.TagAdapter
import com.zhy.view.flowlayout.TagFlowLayout

class GuideArrangeFreeAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {
    var mGuideId: Long? = null
    val dataList: ArrayList<GuideArrangeInfo> = ArrayList()

    /**
     * The guide id is overwritten on every call, even when only appending. In reset mode the whole
     * list is swapped and fully redrawn. Otherwise only the added range is notified.
     */
    fun append(sourceList: List<GuideArrangeInfo>, reset: Boolean, guideId: Long?) {
        mGuideId = guideId
        if (reset) {
            dataList.clear()
            dataList.addAll(sourceList)
            notifyDataSetChanged()
        } else {
            dataList.addAll(sourceList)
            // The range start is computed after adding. For example, with 20 items held and 10
            // appended, the size becomes 30, so the insert starts at 30 - 10 = 20 with a count of
            // 10.
            notifyItemRangeInserted(dataList.size - sourceList.size, sourceList.size)
        }
    }

    override fun onCreateLayoutHelper(): LayoutHelper = LinearLayoutHelper()

    override fun getItemCount() = dataList.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.guide_arrange_free_list_content, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder only ever creates this inner ViewHolder.
        val viewHolder = holder as ViewHolder
        viewHolder.refresh(dataList[position])
    }

    /**
     * This is an inner class so that the click handler can read the adapter's mGuideId.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * refresh sets this field before the row is shown. The click listener reads it when
         * clicked, so it always points at the entry currently bound to this recycled view.
         */
        lateinit var gai: GuideArrangeInfo

        private val vTime: TextView
        private val vCreateTime: TextView
        private val vContent: TextView
        private val vLine: View
        private val vMoreTip: View
        private val layMore: TagFlowLayout

        init {
            vTime = itemView.findViewById(R.id.vTime)
            vCreateTime = itemView.findViewById(R.id.vCreateTime)
            vContent = itemView.findViewById(R.id.vContent)
            vLine = itemView.findViewById(R.id.vLine)
            vMoreTip = itemView.findViewById(R.id.vMoreTip)
            layMore = itemView.findViewById(R.id.layMore)

            // The listener is installed once per holder rather than on every bind, and relies on
            // gai being kept current by refresh.
            itemView.setOnClickListener {
                itemView.startActivity(GuideArrangeDetailActivity::class.java, mapOf("gaiId" to gai.id, "guideId" to mGuideId!!))
            }
        }

        fun refresh(guideArrangeInfo: GuideArrangeInfo) {
            gai = guideArrangeInfo
            vTime.text = "${gai.startTime.secondsDayTimeInfo("MM-dd_CH")}~${gai.endTime.secondsDayTimeInfo("MM-dd_CH")}"
            // Types 1 and 2 pick icons. Any other type clears the right drawable, so a recycled
            // view does not keep the previous row's icon.
            when (gai.type) {
                1 -> vTime.setDrawableRight(R.mipmap.guide_info_time_free)
                2 -> vTime.setDrawableRight(R.mipmap.guide_info_time_busy)
                else -> vTime.setDrawableRight(null)
            }
            vContent.text = gai.remarks
            vCreateTime.text = "${gai.createTime.secondsDayTimeInfo("MM-dd_CH")}发布"

            // arrange more
            val more = gai.guideAppend
            // The divider, the tip and the tag layout are hidden or shown together, depending on
            // whether any appended entries exist.
            if (more == null || more.isEmpty()) {
                arrayOf(vLine, vMoreTip, layMore).forEach { it.visibility = View.GONE }
            } else {
                arrayOf(vLine, vMoreTip, layMore).forEach { it.visibility = View.VISIBLE }
                resetMoreArrange(more)
            }
        }

        /**
         * Up to three appended entries are shown as they are. With four or more, the first three
         * are kept and a synthetic entry of type -1 is added, which getView draws as an ellipsis.
         * For example, 5 entries give 4 tags: entries 0, 1 and 2, then the ellipsis.
         */
        private fun resetMoreArrange(more: List<GuideArrangeInfo>) {
            val displaying = ArrayList<GuideArrangeInfo>()
            if (more.size <= 3) {
                displaying.addAll(more)
            } else {
                displaying += more[0]
                displaying += more[1]
                displaying += more[2]
                // placeholder entry rendered as an ellipsis
                val moreInfo = GuideArrangeInfo()
                moreInfo.type = -1
                displaying += moreInfo
            }
            // A new TagAdapter is set on every refresh, so tags from the previously bound entry
            // never remain.
            layMore.adapter = object : TagAdapter<GuideArrangeInfo>(displaying) {

                // These pixel sizes are computed once per adapter instance and shared by all of
                // its tags.
                val spacing = convertDpToPx(5f)
                val padding = convertDpToPx(8f)
                val minWidth = convertDpToPx(40f)
                val minHeight = convertDpToPx(16f)

                override fun getView(parent: FlowLayout, position: Int, s: GuideArrangeInfo): View? {
                    val vFeature = TextView(parent.context)
                    val lpFeature = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    lpFeature.setMargins(0, 0, spacing, spacing)
                    vFeature.layoutParams = lpFeature
                    vFeature.textSize = 11f
                    vFeature.setTextColor(0xFF333333.toInt())
                    // Type -1 only comes from the placeholder added in resetMoreArrange.
                    if (s.type == -1) {
                        vFeature.text = " … "
                    } else {
                        // A single-moment entry shows one date, while a range joins start and end
                        // with a tilde. Type 1 gets the first status label, and every other type
                        // gets the second.
                        if (s.startTime == s.endTime) {
                            vFeature.text = "${s.startTime.secondsDayTimeInfo("MM-dd_CH")}${if (s.type == 1) "空闲" else "忙碌"}"
                        } else {
                            vFeature.text = "${s.startTime.secondsDayTimeInfo("MM-dd_CH")}~${s.endTime.secondsDayTimeInfo("MM-dd_CH")}${if (s.type == 1) "空闲" else "忙碌"}"
                        }
                    }
                    // Vertical padding is a third of the horizontal padding, using integer
                    // division.
                    vFeature.setPadding(padding, padding / 3, padding, padding / 3)
                    vFeature.minWidth = minWidth
                    vFeature.minHeight = minHeight
                    vFeature.gravity = Gravity.CENTER
                    vFeature.setBackgroundResource(R.drawable.b_gray_666666_stroke_round_2_shape)
                    return vFeature
                }
            }
        }
    }
}
