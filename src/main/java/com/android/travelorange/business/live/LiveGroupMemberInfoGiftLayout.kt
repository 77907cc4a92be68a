/*
 * Lists gift rows in a FrameLayout. Creation inflates the gift layout, attaches
 * LiveGroupGiftAdapter ahead of a LoadMoreAdapter on one RecyclerView, then fills the gift adapter
 * with three items. append is the single way data changes, and binding passes each item and its
 * position to the row's ViewHolder.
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

class LiveGroupMemberInfoGiftLayout
@JvmOverloads
constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    private val liveGroupGiftAdapter = LiveGroupGiftAdapter()
    private val loadMoreAdapter = LoadMoreAdapter()

    init {
        LayoutInflater.from(context).inflate(R.layout.live_group_member_info_gift_layout, this)
        findViewById<RecyclerView>(R.id.vRecycler).initialAdapter(listOf(liveGroupGiftAdapter, loadMoreAdapter))
        // Passing reset as true discards anything already held, leaving three rows.
        liveGroupGiftAdapter.append(listOf("", "", ""), true)
    }

    class LiveGroupGiftAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateLayoutHelper(): LayoutHelper = LinearLayoutHelper()

        val dataList = mutableListOf<String>()

        /**
         * Two paths share this method. A reset clears dataList, copies sourceList and calls
         * notifyDataSetChanged. An append adds to the end and notifies from the old size, so with
         * 4 held and 3 added the range starts at 7 - 3 = 4. An empty sourceList reports a
         * zero-length insert at the current end.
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
                ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.live_group_member_info_gift_list_content, parent, false))

        /**
         * Every holder here comes from onCreateViewHolder, so casting to ViewHolder cannot fail.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ViewHolder).refresh(dataList[position], position)
        }

        /**
         * Counts only this adapter's strings, which keeps dataList[position] in bounds during
         * binding.
         */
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
