/*
 * Feeds a linear vlayout DelegateAdapter section with GuideArrangeInfo rows showing a date range,
 * a type icon and remarks. append either replaces the list with a full refresh or adds to the end
 * with a range insert, and it records the guide id used for detail navigation. Each ViewHolder
 * keeps its bound item in gai so its click handlers act on the current row. The delete button
 * appears only when a delete callback is passed in, and only type 1 rows open
 * GuideArrangeDetailActivity.
 */
package com.android.travelorange.business.guide

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.LayoutHelper
import com.alibaba.android.vlayout.layout.LinearLayoutHelper
import com.android.travelorange.secondsDayTimeInfo
import com.android.travelorange.setDrawableRight
import com.android.travelorange.startActivity
import com.android.travelorange.api.resp.GuideArrangeInfo
import com.garbelor.guide.question.R

class GuideArrangeAllAdapter(val deleteCallback: OnDeleteClickListener? = null) : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Replaced on every append call, even with null, and read when a type 1 row is clicked.
     */
    var mGuideId: Long? = null // 关联的导游ID

    val layoutHelper = LinearLayoutHelper()
    val dataList = ArrayList<GuideArrangeInfo>()

    override fun onCreateLayoutHelper(): LayoutHelper = layoutHelper

    fun append(sourceList: List<GuideArrangeInfo>, reset: Boolean, guideId: Long?) {
        // The guide id is set before the list changes, so rows bound afterwards navigate with the
        // new id.
        mGuideId = guideId
        if (reset) {
            dataList.clear()
            dataList.addAll(sourceList)
            notifyDataSetChanged()
        } else {
            dataList.addAll(sourceList)
            // Inserted rows start at the old size: 10 existing plus 5 new gives size 15, so the
            // insert covers positions 10 to 14.
            notifyItemRangeInserted(dataList.size - sourceList.size, sourceList.size)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.guide_info_time_list_content, parent, false))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as ViewHolder).refresh(dataList[position])
    }

    override fun getItemCount(): Int {
        return dataList.size
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val vTime : TextView = itemView.findViewById(R.id.vTime)
        private val vContent : TextView = itemView.findViewById(R.id.vContent)
        private val vDelete : TextView = itemView.findViewById(R.id.vDelete)

        /**
         * Set by refresh on each bind; the click listeners read it, so they always use the row
         * currently shown.
         */
        lateinit var gai: GuideArrangeInfo

        init {
            // Decided once per holder because deleteCallback is fixed when the adapter is built.
            vDelete.visibility = if (deleteCallback != null) View.VISIBLE else View.GONE
            vDelete.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    deleteCallback?.onDeleteClick(gai)
                }
            })

            itemView.setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    // Only type 1 rows navigate; mGuideId must be non-null by then or the !!
                    // throws.
                    if (gai.type == 1) {
                        itemView.startActivity(GuideArrangeDetailActivity::class.java,
                            mapOf("gaiId" to gai.id, "guideId" to mGuideId!!))
                    }
                }
            })
        }

        fun refresh(guideArrangeInfo: GuideArrangeInfo) {
            gai = guideArrangeInfo
            // Both times are in seconds and are formatted with the "MM-dd_CH" pattern, joined by
            // "~".
            vTime.text = "${gai.startTime.secondsDayTimeInfo("MM-dd_CH")}~${gai.endTime.secondsDayTimeInfo("MM-dd_CH")}"
            when (gai.type){
                1 -> vTime.setDrawableRight(R.mipmap.guide_info_time_free)
                2 -> vTime.setDrawableRight(R.mipmap.guide_info_time_busy)
                else -> vTime.setDrawableRight(null)
            }
            vContent.text = gai.remarks
        }
    }

    /**
     * Implemented by an owner that wants the delete button; it receives the row's bound item.
     */
    interface OnDeleteClickListener {
        fun onDeleteClick(gai: GuideArrangeInfo)
    }

}
