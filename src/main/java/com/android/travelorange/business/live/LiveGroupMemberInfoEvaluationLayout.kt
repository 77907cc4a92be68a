/*
 * Shows a vertical list of evaluation rows inside a FrameLayout. On creation it inflates its
 * layout, gives the RecyclerView the evaluation adapter followed by a LoadMoreAdapter, and seeds
 * the evaluation adapter with three items. Items enter only through append, and each bound
 * ViewHolder keeps the string and position it was last given.
 */
package com.android.travelorange.business.live

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.LayoutHelper
import com.alibaba.android.vlayout.layout.LinearLayoutHelper
import com.android.travelorange.initialAdapter
import com.android.travelorange.view.recyclerview.adapter.LoadMoreAdapter
import com.garbelor.guide.question.R

class LiveGroupMemberInfoEvaluationLayout
@JvmOverloads
constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    private val liveGroupEvaluationAdapter = LiveGroupEvaluationAdapter()
    private val loadMoreAdapter = LoadMoreAdapter()
    var type = -1

    init {
        LayoutInflater.from(context).inflate(R.layout.live_group_member_info_evaluation_layout, this)
        findViewById<RecyclerView>(R.id.vRecycler).initialAdapter(listOf(liveGroupEvaluationAdapter, loadMoreAdapter))
        // With reset true, any earlier items are cleared, so getItemCount becomes exactly 3.
        liveGroupEvaluationAdapter.append(listOf("", "", ""), true)
    }

    class LiveGroupEvaluationAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {
        /**
         * vlayout places this adapter's rows one after another in a single linear column.
         */
        override fun onCreateLayoutHelper(): LayoutHelper = LinearLayoutHelper()

        val dataList = mutableListOf<String>()

        /**
         * Reset replaces the whole list and redraws with notifyDataSetChanged; otherwise items are
         * added at the end and only that range is reported. For example, 3 held plus 2 appended
         * gives size 5, so the insert is at 5 - 2 = 3 with count 2. The start is computed after
         * addAll, so the order matters.
         */
        fun append(sourceList: List<String>, reset: Boolean) {
            if (reset) {
                dataList.clear()
                dataList.addAll(sourceList)
                notifyDataSetChanged()
            } else {
                dataList.addAll(sourceList)
                notifyItemRangeInserted(dataList.size - sourceList.size, sourceList.size)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
                ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.live_group_member_list_content, parent, false))

        /**
         * The cast holds because onCreateViewHolder builds only this ViewHolder.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ViewHolder).refresh(dataList[position], position)
        }

        override fun getItemCount(): Int = dataList.size

        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val vDisplayName: TextView = itemView.findViewById(R.id.vDisplayName)
            private val vInfo: TextView = itemView.findViewById(R.id.vInfo)
            private val vAvatar: ImageView = itemView.findViewById(R.id.vAvatar)
            private var pc: String? = null
            private var pos = -1

            fun refresh(prizeConfig: String, position: Int) {
                pc = prizeConfig
                pos = position
            }
        }
    }
}
