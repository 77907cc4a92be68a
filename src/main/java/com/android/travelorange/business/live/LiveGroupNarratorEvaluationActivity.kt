/*
 * An activity showing narrator evaluations in a RecyclerView. onCreate sets the content view,
 * attaches the evaluation adapter ahead of a LoadMoreAdapter, and loads three items. The adapter
 * changes data only through append, binds each item and position into its ViewHolder, and every
 * row shows a fixed toast when tapped.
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

class LiveGroupNarratorEvaluationActivity : BaseActivity() {

    private val liveGroupNarratorEvaluationAdapter = LiveGroupNarratorEvaluationAdapter()
    private val loadMoreAdapter = LoadMoreAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.live_group_narrator_evaluation_activity)
        // findViewById only finds vRecycler after setContentView has run, so these two lines must
        // stay in this order.
        findViewById<RecyclerView>(R.id.vRecycler).initialAdapter(listOf(liveGroupNarratorEvaluationAdapter, loadMoreAdapter))
        // reset as true clears any previous rows before the three items are added.
        liveGroupNarratorEvaluationAdapter.append(listOf("", "", ""), true)
    }

    class LiveGroupNarratorEvaluationAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateLayoutHelper(): LayoutHelper = LinearLayoutHelper()

        val dataList = mutableListOf<String>()

        /**
         * Reset swaps in sourceList and redraws everything. A non-reset call adds to the end and
         * reports the insert from dataList.size - sourceList.size. For example, 2 held plus 5
         * added gives size 7, so the insert starts at 2 with count 5. Reading the size after
         * addAll keeps that start correct.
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
                ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.live_group_narrator_evaluation_list_content, parent, false))

        /**
         * onCreateViewHolder returns only ViewHolder, so the cast holds, and position stays below
         * dataList.size.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ViewHolder).refresh(dataList[position], position)
        }

        override fun getItemCount(): Int = dataList.size

        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val vAvatar: ImageView = itemView.findViewById(R.id.vAvatar)
            val vTitle: TextView = itemView.findViewById(R.id.vTitle)
            val vTime: TextView = itemView.findViewById(R.id.vTime)
            private var vi: String? = null
            private var pos = -1

            /**
             * Each holder gets one click listener when it is created. The listener reacts the same
             * way on every row and does not read vi or pos.
             */
            init {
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
