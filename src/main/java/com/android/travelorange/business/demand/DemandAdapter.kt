/*
 * Backs one vlayout section that lists demand records in a single linear column: set replaces the
 * whole list, add appends a page, and each row's ViewHolder fills its views from one DemandInfo
 * and opens DemandDetailActivity when tapped. dataList is the only source for both the item count
 * and binding, so it should change only through set or add, which notify the adapter.
 */
package com.android.travelorange.business.demand

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.LayoutHelper
import com.alibaba.android.vlayout.layout.LinearLayoutHelper
import com.android.travelorange.api.resp.DemandInfo
import com.android.travelorange.asImageInto
import com.android.travelorange.secondsDayTimeInfo
import com.android.travelorange.startActivity
import com.garbelor.guide.question.R

/**
 * 需求（旧）列表
 */
class DemandAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {

    val dataList = arrayListOf<DemandInfo>()
    private val layoutHelper = LinearLayoutHelper()

    fun set(sourceList: List<DemandInfo>) {
        dataList.clear()
        dataList.addAll(sourceList)
        notifyDataSetChanged()
    }

    /**
     * The inserted range starts at the old size, e.g. 20 items plus a page of 10 notifies
     * positions 20 to 29.
     */
    fun add(sourceList: List<DemandInfo>) {
        dataList.addAll(sourceList)
        notifyItemRangeInserted(dataList.size - sourceList.size, sourceList.size)
    }

    override fun onCreateLayoutHelper(): LayoutHelper = layoutHelper

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.main_home_list_demand_content, parent, false))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as ViewHolder).refresh(dataList[position])
    }

    override fun getItemCount() = dataList.size

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val vTime = itemView.findViewById<TextView>(R.id.vTime)
        private val vSeeCount = itemView.findViewById<TextView>(R.id.vSeeCount)
        private val vPraiseCount = itemView.findViewById<TextView>(R.id.vPraiseCount)
        private val vValue = itemView.findViewById<TextView>(R.id.vValue)
        private val vCover = itemView.findViewById<ImageView>(R.id.vCover)
        private val vStatus = itemView.findViewById<TextView>(R.id.vStatus)

        /**
         * Reassigned on every bind, so a recycled row's click opens whatever record it currently
         * shows; a click before the first refresh would throw.
         */
        private lateinit var di: DemandInfo

        init {
            itemView.setOnClickListener {
                itemView.startActivity(DemandDetailActivity::class.java, mapOf("demandInfoId" to di.id.toString()))
            }
        }

        fun refresh(demandInfo: DemandInfo) {
            di = demandInfo
            di.image.asImageInto(vCover)
            vStatus.text = di.appStatus()
            // The background is picked by comparing the status text just set with 已结束, so it
            // follows whatever wording appStatus returns.
            vStatus.setBackgroundResource(if (vStatus.text == "已结束") R.drawable.demand_flag_normal_shape else R.drawable.demand_flag_pressed_shape)
            vValue.text = di.title
            vTime.text = di.createTime.secondsDayTimeInfo("messageList")
            // Counts are concatenated onto an empty string so setText gets a CharSequence rather
            // than an Int, which TextView would treat as a resource id.
            vSeeCount.text = "" + di.seeNum
            vPraiseCount.text = "" + di.collectionNum
        }
    }
}
