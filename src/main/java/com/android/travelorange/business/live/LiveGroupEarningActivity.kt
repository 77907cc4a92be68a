/*
 * Shows a total earnings line above a list of earnings rows. One RecyclerView is stacked from two
 * vlayout delegate adapters: the earnings list, followed by a LoadMoreAdapter. The list adapter
 * owns dataList, and append either replaces it or extends it, notifying the view to match. Each
 * row is bound to a ViewHolder that remembers the item and position it last received.
 */
package com.android.travelorange.business.live

import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.LayoutHelper
import com.alibaba.android.vlayout.layout.LinearLayoutHelper
import com.android.travelorange.BaseActivity
import com.android.travelorange.initialAdapter
import com.android.travelorange.toast
import com.android.travelorange.view.recyclerview.adapter.LoadMoreAdapter
import com.garbelor.guide.question.R

class LiveGroupEarningActivity : BaseActivity() {

    private val liveGroupEarningAdapter = LiveGroupEarningAdapter()
    private val loadMoreAdapter = LoadMoreAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.live_group_earning_activity)

        findViewById<TextView>(R.id.vTotal).text = "总收益 10亿！！恭喜你已经成为世界首富"

        // The order of this list sets display order, so the earnings rows come first and the
        // load-more footer follows them.
        findViewById<RecyclerView>(R.id.vRecycler).initialAdapter(
                listOf(liveGroupEarningAdapter, loadMoreAdapter))

        // Passing reset as true sends the items through the branch that clears dataList first, so
        // the list holds exactly these three.
        liveGroupEarningAdapter.append(listOf("", "", ""), true)
    }

    /**
     * Its own LinearLayoutHelper lays this adapter's rows out as one vertical run within the
     * shared RecyclerView.
     */
    class LiveGroupEarningAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {
        val dataList = mutableListOf<String>()

        override fun onCreateLayoutHelper(): LayoutHelper {
            return LinearLayoutHelper()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.live_group_earning_list_content, parent, false))
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ViewHolder).refresh(dataList[position], position)
        }

        override fun getItemCount(): Int {
            return dataList.size
        }

        /**
         * With reset true, the list is replaced and fully rebound. Otherwise the new items go at
         * the end, and only the inserted range is announced, starting at the old size. For
         * example, 3 rows plus 2 new gives size 5, so the range starts at 5 - 2 = 3 with count 2.
         * An empty sourceList with reset false announces a zero-length range.
         */
        fun append(sourceList: List<String>, reset: Boolean) {
            when {
                reset -> {
                    dataList.clear()
                    dataList.addAll(sourceList)
                    notifyDataSetChanged()
                }
                else -> {
                    dataList.addAll(sourceList)
                    notifyItemRangeInserted(dataList.size - sourceList.size, sourceList.size)
                }
            }
        }

        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val vTitle: TextView = itemView.findViewById(R.id.vTitle)
            val vInfo: TextView = itemView.findViewById(R.id.vInfo)


            /**
             * vi and pos hold the last bound item and adapter position; pos stays -1 until refresh
             * runs.
             */
            private var vi: String? = null
            private var pos = -1

            init {
                // Every row shows the same toast on click, whatever its item.
                itemView.setOnClickListener {
                    toast("666")
                }
            }

            fun refresh(item: String, position: Int) {
                vi = item
                pos = position


            }
        }
    }

}
