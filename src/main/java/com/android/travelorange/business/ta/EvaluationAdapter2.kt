/*
 * Shows a vertical list of evaluations inside a vlayout DelegateAdapter, where the constructor's
 * type string picks whose name and avatar each row shows. Callers feed pages through append, which
 * either replaces dataList or adds to its end and sends the matching notify call. Every row comes
 * from one layout, and onBindViewHolder hands the item at a position to the inner ViewHolder,
 * whose refresh fills in the text, time, stars, person and tag chips.
 */
package com.android.travelorange.business.ta

import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.LayoutHelper
import com.alibaba.android.vlayout.layout.LinearLayoutHelper
import com.android.travelorange.asImageInto
import com.android.travelorange.api.resp.EvaluationInfo
import com.android.travelorange.secondsDayTimeInfo
import com.android.travelorange.convertDpToPx
import com.android.travelorange.utils.GlideOptions
import com.garbelor.guide.question.R
import com.zhy.view.flowlayout.FlowLayout
import com.zhy.view.flowlayout.TagAdapter
import com.zhy.view.flowlayout.TagFlowLayout

class EvaluationAdapter2(val type: String) :
    DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {
    /**
     * A single helper handed back from onCreateLayoutHelper, so the DelegateAdapter lays out every
     * row of this adapter with it.
     */
    val layoutHelper = LinearLayoutHelper()
    /**
     * Backing list read by getItemCount and onBindViewHolder; change it only through append so the
     * notify calls match its contents.
     */
    val dataList = ArrayList<EvaluationInfo>()

    /**
     * With reset the whole list is replaced and redrawn; without it rows go after the current
     * ones, starting at the old size: 10 rows plus a page of 5 gives size 15, start 15 - 5 = 10,
     * count 5. An empty page without reset notifies 0 rows.
     */
    fun append(sourceList: List<EvaluationInfo>, reset: Boolean) {
        if (reset) {
            dataList.clear()
            dataList.addAll(sourceList)
            notifyDataSetChanged()
        } else {
            dataList.addAll(sourceList)
            notifyItemRangeInserted(dataList.size - sourceList.size, sourceList.size)
        }
    }

    override fun onCreateLayoutHelper(): LayoutHelper {
        return layoutHelper
    }

    /**
     * viewType is ignored because every row inflates the same layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.evaluation_list_content2, parent, false)
        return ViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder only creates this inner ViewHolder.
        val vh = holder as ViewHolder
        val info = dataList[position]
        vh.refresh(info, position)
    }

    override fun getItemCount(): Int {
        return dataList.size
    }

    /**
     * Inner class so refresh can read the adapter's type; child views are found once here and
     * reused on each bind.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private lateinit var ei: EvaluationInfo
        private val vContent: TextView = itemView.findViewById(R.id.vContent)
        private val vLine1: View = itemView.findViewById(R.id.vLine1)
        private val vTime: TextView = itemView.findViewById(R.id.vTime)
        private val layTag: TagFlowLayout = itemView.findViewById(R.id.layTag)
        private val layScore3: ScoreView3 = itemView.findViewById(R.id.layScore3)
        private val vDisplayName: TextView = itemView.findViewById(R.id.vDisplayName)
        private val vAvatar: ImageView = itemView.findViewById(R.id.vAvatar)
        private var pos = -1

        fun refresh(evaluationInfo2: EvaluationInfo, position: Int) {
            ei = evaluationInfo2
            pos = position

            // The three branches bind the same fields and differ only in the person shown:
            // guideObj for guide2Ta, userObj for ta2Guide, visitorObj for tourist2Guide.
            if (type == "guide2Ta") {
                // Visibility is set in both cases because holders are reused: null or empty
                // content removes the text with GONE while the divider goes INVISIBLE and keeps
                // its space.
                if (ei.evaContent.isNullOrEmpty()) {
                    vLine1.visibility = View.INVISIBLE
                    vContent.visibility = View.GONE
                } else {
                    arrayOf(vLine1, vContent).forEach { it.visibility = View.VISIBLE }
                    vContent.text = ei.evaContent
                }

                vTime.text = secondsDayTimeInfo(ei.evaTime, "MM-dd_CH")

                // ScoreView3.set clamps the score to 0..5 before showing stars.
                layScore3.set(ei.evaScore)

                ei.guideObj?.let { guide ->
                    vDisplayName.text = guide.displayName(9)
                    asImageInto(
                        guide.icon,
                        vAvatar,
                        GlideOptions.Circle,
                        null
                    )
                }

                // Keeps non-null, non-empty labels in order, so labels a, null and an empty string
                // give just a.
                val tags = mutableListOf<String>()
                ei.labelList?.let { labels ->
                    labels.forEach { label ->
                        label.label?.let { tag ->
                            if (tag.isNotEmpty()) {
                                tags.add(tag)
                            }
                        }
                    }
                }
                resetTags(tags)
            } else if (type == "ta2Guide") {
                if (ei.evaContent.isNullOrEmpty()) {
                    vLine1.visibility = View.INVISIBLE
                    vContent.visibility = View.GONE
                } else {
                    arrayOf(vLine1, vContent).forEach { it.visibility = View.VISIBLE }
                    vContent.text = ei.evaContent
                }

                vTime.text = secondsDayTimeInfo(ei.evaTime, "MM-dd_CH")

                layScore3.set(ei.evaScore)

                ei.userObj?.let { ta ->
                    vDisplayName.text = ta.displayName(9)
                    asImageInto(
                        ta.icon,
                        vAvatar,
                        GlideOptions.Circle,
                        null
                    )
                }

                val tags = mutableListOf<String>()
                ei.labelList?.let { labels ->
                    labels.forEach { label ->
                        label.label?.let { tag ->
                            if (tag.isNotEmpty()) {
                                tags.add(tag)
                            }
                        }
                    }
                }
                resetTags(tags)
            } else if (type == "tourist2Guide") {
                if (ei.evaContent.isNullOrEmpty()) {
                    vLine1.visibility = View.INVISIBLE
                    vContent.visibility = View.GONE
                } else {
                    arrayOf(vLine1, vContent).forEach { it.visibility = View.VISIBLE }
                    vContent.text = ei.evaContent
                }

                vTime.text = secondsDayTimeInfo(ei.evaTime, "MM-dd_CH")

                layScore3.set(ei.evaScore)

                ei.visitorObj?.let { tourist ->
                    vDisplayName.text = tourist.displayName(9)
                    asImageInto(
                        tourist.icon,
                        vAvatar,
                        GlideOptions.Circle,
                        null
                    )
                }

                val tags = mutableListOf<String>()
                ei.labelList?.let { labels ->
                    labels.forEach { label ->
                        label.label?.let { tag ->
                            if (tag.isNotEmpty()) {
                                tags.add(tag)
                            }
                        }
                    }
                }
                resetTags(tags)
            }
        }

        /**
         * A new adapter is set on every bind so the chips match this item, and an empty list hides
         * the tag area with GONE.
         */
        private fun resetTags(tagList: List<String>) {
            layTag.visibility = if (tagList.isEmpty()) View.GONE else View.VISIBLE
            layTag.adapter = object : TagAdapter<String>(tagList) {
                // Sizes are computed once per adapter with convertDpToPx and shared by every chip
                // built in getView.
                val spacing = this.convertDpToPx(5.0f)
                val padding = this.convertDpToPx(8.0f)
                val minWidth = this.convertDpToPx(40.0f)
                val minHeight = this.convertDpToPx(16.0f)

                override fun getView(parent: FlowLayout, position: Int, s: String): View? {
                    val vFeature = TextView(parent.context)
                    val lpFeature = ViewGroup.MarginLayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    // Margins only on the right and bottom space chips apart without adding a gap
                    // before the first one.
                    lpFeature.setMargins(0, 0, spacing, spacing)
                    vFeature.layoutParams = lpFeature
                    // TextView.setTextSize(float) reads the value as scaled pixels.
                    vFeature.textSize = 11f
                    vFeature.setTextColor(0xFF09A9B5.toInt())
                    vFeature.text = s
                    // Vertical padding is a third of the horizontal with integer division: 24 px
                    // gives 8 px, and so does 25 px.
                    vFeature.setPadding(padding, padding / 3, padding, padding / 3)
                    vFeature.setMinWidth(minWidth)
                    vFeature.setMinHeight(minHeight)
                    vFeature.gravity = Gravity.CENTER
                    vFeature.setBackgroundResource(R.drawable.b_blue_08a8b4_round_2_shape)
                    return vFeature
                }
            }
        }
    }
}
