/*
 * Backs a vlayout linear section that lists guides. set replaces the whole list and add appends a
 * page, and each tells the RecyclerView only what changed. Each row's holder keeps the GuideInfo
 * it last bound, so a tap either shows a notice for a guide marked dishonest or opens
 * GuideInfoActivity with that guide's userId. notifyConcernChanged edits the shared GuideInfo
 * objects in place, so the follow marker stays correct when rows are rebound later.
 */
package com.android.travelorange.business.guide

import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.LayoutHelper
import com.alibaba.android.vlayout.layout.LinearLayoutHelper
import com.android.travelorange.api.resp.GuideInfo
import com.android.travelorange.asImageInto
import com.android.travelorange.startActivity
import com.android.travelorange.utils.GlideOptions
import com.garbelor.guide.question.R

/**
 * Guide rows of the guide lists (by type, filter, search). A row opens the guide's profile.
 */
class GuideAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {
    private val dataList = ArrayList<GuideInfo>()

    fun set(sourceList: List<GuideInfo>) {
        dataList.clear()
        dataList.addAll(sourceList)
        notifyDataSetChanged()
    }

    /**
     * Appended rows start at the old size. For example, 20 rows plus 10 new ones notifies
     * positions 20..29 only, so existing rows are not rebound.
     */
    fun add(sourceList: List<GuideInfo>) {
        val start = dataList.size
        dataList.addAll(sourceList)
        notifyItemRangeInserted(start, sourceList.size)
    }

    /**
     * Marks the guide as followed ("1") or not ("0") and redraws its row.
     */
    fun notifyConcernChanged(guideId: Long, concern: Boolean) {
        // Every row whose userId matches is changed, not just the first, so a guide listed twice
        // updates in both places.
        dataList.forEachIndexed { index, guide ->
            if (guide.userId == guideId) {
                guide.focus = if (concern) "1" else "0"
                notifyItemChanged(index)
            }
        }
    }

    override fun onCreateLayoutHelper(): LayoutHelper = LinearLayoutHelper()

    override fun getItemCount() = dataList.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.guide_list_content, parent, false))

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as ViewHolder).refresh(dataList[position])
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val vAvatar: ImageView = itemView.findViewById(R.id.vAvatar)
        private val vLevel: ImageView = itemView.findViewById(R.id.vLevel)
        private val vDisplayName: TextView = itemView.findViewById(R.id.vDisplayName)
        private val vContent: TextView = itemView.findViewById(R.id.vContent)
        private val vConcern: TextView = itemView.findViewById(R.id.vConcern)
        /**
         * Set by refresh before the row is shown, so the click listener reads the guide currently
         * bound to this recycled view.
         */
        private lateinit var gi: GuideInfo

        init {
            itemView.setOnClickListener {
                // An isDishonesty of 1 blocks the profile and shows only a notice the user can
                // dismiss; any other value opens the profile.
                if (1 == gi.isDishonesty) {
                    AlertDialog.Builder(itemView.context)
                            .setMessage("这个导游已经失信，为避免更多用户被欺骗，我们将不再公开这个导游的信息！")
                            .setPositiveButton("好的") { dialog, _ -> dialog.dismiss() }
                            .create().show()
                } else {
                    itemView.startActivity(GuideInfoActivity::class.java, mapOf("guideId" to gi.userId))
                }
            }
        }

        fun refresh(info: GuideInfo) {
            gi = info
            info.icon.asImageInto(vAvatar, GlideOptions.Circle)
            vLevel.setImageResource(info.lvRes())
            vDisplayName.text = info.displayName()
            // listOfNotNull drops a null location or tour time. For example, a guide with no
            // location shows just the tour time and the rating, joined by " · ".
            vContent.text = listOfNotNull(info.location, info.tourTime(), "好评率：${info.rate()}").joinToString(" · ")
            // The followed marker shows only for focus "1", the value notifyConcernChanged writes
            // for a followed guide.
            vConcern.visibility = if ("1" == info.focus) View.VISIBLE else View.GONE
        }
    }
}
