/*
 * Shows the member list in a FrameLayout built from a refresh list layout. Its RecyclerView
 * receives LiveGroupMemberAdapter first and a LoadMoreAdapter second, and the member adapter
 * starts with three items. Rows come from append, binding stores each item and position in its
 * holder, and tapping any row opens LiveGroupMemberInfoActivity.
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
import com.android.travelorange.startActivity
import com.android.travelorange.view.recyclerview.adapter.LoadMoreAdapter
import com.garbelor.guide.question.R

class LiveGroupMemberLayout
@JvmOverloads
constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    private val liveGroupMemberAdapter = LiveGroupMemberAdapter()
    private val loadMoreAdapter = LoadMoreAdapter()
    var type = -1

    init {
        LayoutInflater.from(context).inflate(R.layout.refresh_list_layout, this)
        findViewById<RecyclerView>(R.id.vRecycler).initialAdapter(listOf(liveGroupMemberAdapter, loadMoreAdapter))
        // The reset flag empties the list first, so the member adapter ends with three entries.
        liveGroupMemberAdapter.append(listOf("", "", ""), true)
    }

    class LiveGroupMemberAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateLayoutHelper(): LayoutHelper = LinearLayoutHelper()

        val dataList = mutableListOf<String>()

        /**
         * For a reset, the list is replaced and notifyDataSetChanged redraws every row. Otherwise
         * the new items are added to the end, and the range start is the new size minus the added
         * count. For example, 6 held plus 4 added gives 10 - 4 = 6, with count 4. addAll must run
         * before that subtraction.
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
         * The cast is sound because ViewHolder is the only type onCreateViewHolder returns.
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

            /**
             * The listener is set once per holder, so it stays in place as the holder is rebound
             * to other rows. It opens the same activity whatever pc or pos hold.
             */
            init {
                itemView.setOnClickListener {
                    itemView.startActivity(LiveGroupMemberInfoActivity::class.java)
                }
            }
            fun refresh(prizeConfig: String, position: Int) {
                pc = prizeConfig
                pos = position
            }
        }
    }
}
