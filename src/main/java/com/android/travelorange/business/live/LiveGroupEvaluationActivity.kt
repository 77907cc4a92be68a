/*
 * Shows an evaluation screen with one header row above a list of evaluation rows and a load-more
 * footer, all in one RecyclerView built from vlayout delegate adapters. The header adapter always
 * reports a single item and keeps a count; set stores that count and triggers a full rebind. The
 * list adapter owns dataList, which append either replaces or extends. Each row's ViewHolder keeps
 * the item and position it was last bound with.
 */
package com.android.travelorange.business.live

import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.LayoutHelper
import com.alibaba.android.vlayout.layout.LinearLayoutHelper
import com.android.travelorange.BaseActivity
import com.android.travelorange.initialAdapter
import com.android.travelorange.toast
import com.android.travelorange.view.recyclerview.adapter.LoadMoreAdapter
import com.garbelor.guide.question.R

class LiveGroupEvaluationActivity : BaseActivity() {

    private val liveGroupEvaluationHeadAdapter = LiveGroupEvaluationHeadAdapter()
    private val liveGroupEvaluationAdapter = LiveGroupEvaluationAdapter()
    private val loadMoreAdapter = LoadMoreAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.live_group_evaluation_activity)

        // This list fixes the on-screen order: header first, then evaluation rows, then the
        // footer.
        findViewById<RecyclerView>(R.id.vRecycler).initialAdapter(
                listOf(liveGroupEvaluationHeadAdapter, liveGroupEvaluationAdapter, loadMoreAdapter))

        // Only the list adapter is filled here. Nothing in this activity calls set on the header,
        // so its count keeps its initial 0.
        liveGroupEvaluationAdapter.append(listOf("", "", ""), true)
    }

    class LiveGroupEvaluationHeadAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Holds the last value passed to set, starting at 0.
         */
        var count = 0

        /**
         * notifyDataSetChanged makes the single header row rebind after the count changes.
         */
        fun set(c: Int) {
            count = c
            notifyDataSetChanged()
        }

        override fun onCreateLayoutHelper(): LayoutHelper {
            return LinearLayoutHelper()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.live_group_evaluation_list_head, parent, false))
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ViewHolder).refresh()
        }

        /**
         * The header reports one item regardless of count, so it is shown even when the evaluation
         * list is empty.
         */
        override fun getItemCount(): Int {
            return 1
        }

        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val vState: ImageView = itemView.findViewById(R.id.vState)
            val vCount: TextView = itemView.findViewById(R.id.vCount)

            init {
                // A click on the header shows the same toast as the rows do.
                itemView.setOnClickListener {
                    toast("666")
                }
            }

            fun refresh() {

            }
        }
    }

    /**
     * Each evaluation row is inflated from live_group_narrator_evaluation_list_content and laid
     * out vertically by its own LinearLayoutHelper. Its rows follow the header in the shared
     * RecyclerView.
     */
    class LiveGroupEvaluationAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {
        val dataList = mutableListOf<String>()

        override fun onCreateLayoutHelper(): LayoutHelper {
            return LinearLayoutHelper()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.live_group_narrator_evaluation_list_content, parent, false))
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ViewHolder).refresh(dataList[position], position)
        }

        override fun getItemCount(): Int {
            return dataList.size
        }

        /**
         * With reset true, dataList is replaced and everything is rebound. Otherwise items are
         * appended, and only the new range is announced, starting at the previous size. For
         * example, 3 rows plus 4 new gives size 7, so the range starts at 7 - 4 = 3 with count 4.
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
            val vAvatar: ImageView = itemView.findViewById(R.id.vAvatar)
            val vTitle: TextView = itemView.findViewById(R.id.vTitle)
            val vTime: TextView = itemView.findViewById(R.id.vTime)

            /**
             * vi and pos record the last item and position passed to refresh; pos is -1 before the
             * first bind.
             */
            private var vi: String? = null
            private var pos = -1

            init {
                // The click toast is the same for every row and does not depend on the bound item.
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
