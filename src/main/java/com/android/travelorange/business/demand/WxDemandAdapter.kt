/*
 * Backs one vlayout section listing demand records in the WeChat-demand row layout, built the same
 * way as DemandAdapter: set replaces dataList, add appends a page, and each ViewHolder fills a row
 * from one DemandInfo and opens WxDemandDetailActivity with the record's id on tap. Row text comes
 * from DemandInfo's helper methods, so the formatting lives there rather than here.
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
import com.android.travelorange.utils.GlideOptions
import com.garbelor.guide.question.R

/**
 * 微信需求列表
 */
class WxDemandAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {

    val dataList = arrayListOf<DemandInfo>()
    private val layoutHelper = LinearLayoutHelper()

    fun set(sourceList: List<DemandInfo>) {
        dataList.clear()
        dataList.addAll(sourceList)
        notifyDataSetChanged()
    }

    /**
     * Notifies only the new tail, starting at the size before the append, e.g. 10 items plus 5
     * notifies positions 10 to 14.
     */
    fun add(sourceList: List<DemandInfo>) {
        dataList.addAll(sourceList)
        notifyItemRangeInserted(dataList.size - sourceList.size, sourceList.size)
    }

    override fun onCreateLayoutHelper(): LayoutHelper = layoutHelper

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.wx_demand_list_content, parent, false))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as ViewHolder).refresh(dataList[position])
    }

    override fun getItemCount() = dataList.size

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val vTaAvatar = itemView.findViewById<ImageView>(R.id.vTaAvatar)
        private val vTaName = itemView.findViewById<TextView>(R.id.vTaName)
        private val vTime = itemView.findViewById<TextView>(R.id.vTime)
        private val vStatus = itemView.findViewById<TextView>(R.id.vStatus)
        private val vInfo = itemView.findViewById<TextView>(R.id.vInfo)
        private val vRangeTime = itemView.findViewById<TextView>(R.id.vRangeTime)
        private val vSignCount = itemView.findViewById<TextView>(R.id.vSignCount)
        private val layFeature = itemView.findViewById<WxDemandFeatureLayout>(R.id.layFeature)

        /**
         * Holds the record of the current bind, so a tap on a recycled row opens the record it now
         * shows.
         */
        private lateinit var di: DemandInfo

        init {
            itemView.setOnClickListener {
                // The id is passed under demandId as it is, not converted to a string.
                itemView.startActivity(WxDemandDetailActivity::class.java, mapOf("demandId" to di.id))
            }
        }

        fun refresh(demandInfo: DemandInfo) {
            di = demandInfo
            // apply returns its non-null receiver, so the run branch runs only when taInfo() is
            // null; that branch clears the name and avatar so a recycled row does not keep the
            // previous person.
            di.taInfo()?.apply {
                vTaName.text = displayName(13)
                icon.asImageInto(vTaAvatar, GlideOptions.Circle, R.drawable.b_gray_e3e3e3_oval)
            } ?: run {
                vTaName.text = ""
                vTaAvatar.setImageResource(R.drawable.b_gray_e3e3e3_oval)
            }
            vTime.text = di.createTime.secondsDayTimeInfo("MM-dd")
            vStatus.text = di.appStatus()
            vInfo.text = di.simpleInfo()
            vRangeTime.text = di.timeRangeInfo()
            // The sign-up count is embedded in fixed text, e.g. 3 gives 3位导游已报名.
            vSignCount.text = "${di.signNum}位导游已报名"
            // The feature layout is given this record's list on every bind, so it is refreshed
            // along with the other views.
            layFeature.set(di.featureInfos())
        }
    }
}
