/*
 * Shows a screen listing group trip templates. onCreate inflates the layout, points the add button
 * at the template editor, registers one adapter with the recycler through initialAdapter, and
 * seeds that adapter with four entries. The adapter keeps its rows in dataList and uses append
 * either to replace or to extend them, then tells the recycler which kind of change happened. On
 * each bind, a row's holder receives its entry and position.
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
import com.android.travelorange.startActivity
import com.android.travelorange.toast
import com.garbelor.guide.question.R

import java.util.ArrayList

import kotlin.collections.listOf

class LiveGroupTripTemplateActivity : BaseActivity() {

    /**
     * Created with the activity, so the same adapter instance is registered in onCreate and filled
     * right after.
     */
    private val liveGroupTripTemplateAdapter = LiveGroupTripTemplateAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.live_group_template_activity)
        findViewById<TextView>(R.id.vAdd).setOnClickListener {
            startActivity(LiveGroupTripTemplateEditActivity::class.java)
        }

        initialAdapter(findViewById(R.id.vRecycler), listOf(liveGroupTripTemplateAdapter))
        // reset = true makes the list exactly these four entries.
        liveGroupTripTemplateAdapter.append(listOf("", "", "", ""), true)
    }

    class LiveGroupTripTemplateAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {
        val dataList: MutableList<String> = ArrayList()

        override fun onCreateLayoutHelper(): LayoutHelper {
            return LinearLayoutHelper()
        }

        /**
         * With reset, the list is replaced and fully redrawn. Otherwise rows are appended and only
         * the new range is announced: 4 rows plus 2 new ones reports an insert at position 4 with
         * count 2.
         */
        fun append(sourceList: List<String>, reset: Boolean) {
            if (reset) {
                dataList.clear()
                dataList.addAll(sourceList)
                notifyDataSetChanged()
            } else {
                val start = dataList.size
                dataList.addAll(sourceList)
                notifyItemRangeInserted(start, sourceList.size)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.live_group_template_list_content, parent, false)
            return ViewHolder(view)
        }

        /**
         * The cast holds because onCreateViewHolder builds only this ViewHolder type.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ViewHolder).refresh(dataList[position], position)
        }

        override fun getItemCount(): Int {
            return dataList.size
        }

        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            val vTitle: TextView = itemView.findViewById(R.id.vTitle)
            val vInfo: TextView = itemView.findViewById(R.id.vInfo)

            private var vi: String? = null
            private var pos = -1
            fun refresh(item: String, position: Int) { vi = item; pos = position }

            init {
                itemView.setOnClickListener {
                    toast(this, "666")
                }
            }
        }
    }

}
