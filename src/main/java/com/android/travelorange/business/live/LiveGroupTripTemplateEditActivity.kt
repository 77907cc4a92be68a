/*
 * Shows the editor for one group trip template as a list of scenic spot rows. onCreate inflates
 * the layout, sends the add button to the trip item editor, registers the single spot adapter
 * through initialAdapter, and seeds it with four entries. The adapter holds entries in dataList
 * and changes them only through append. Each bind hands a row's entry and position to its holder.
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
import com.android.travelorange.startActivity
import com.android.travelorange.toast
import com.garbelor.guide.question.R

import java.util.ArrayList

import kotlin.collections.listOf

class LiveGroupTripTemplateEditActivity : BaseActivity() {

    private val liveGroupTripScenicSpotItemAdapter = LiveGroupTripScenicSpotItemAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.live_group_template_edit_activity)

        findViewById<TextView>(R.id.vAdd)
            .setOnClickListener {
                startActivity(LiveGroupTripItemEditActivity::class.java)
            }

        initialAdapter(findViewById(R.id.vRecycler), listOf(liveGroupTripScenicSpotItemAdapter))
        // Passing reset = true leaves exactly these four entries, whatever the list held before.
        liveGroupTripScenicSpotItemAdapter.append(listOf("", "", "", ""), true)
    }

    class LiveGroupTripScenicSpotItemAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {
        val dataList: MutableList<String> = ArrayList()

        /**
         * A LinearLayoutHelper makes vlayout place this adapter's rows one after another in a
         * single column.
         */
        override fun onCreateLayoutHelper(): LayoutHelper {
            return LinearLayoutHelper()
        }

        /**
         * reset = true clears, refills and calls notifyDataSetChanged. reset = false records the
         * old size first, so the insert range starts after existing rows: 3 rows plus 4 new gives
         * start 3, count 4. An empty sourceList with reset = false announces a zero-length insert.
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
                .inflate(R.layout.live_group_scenic_spot_list_content, parent, false)
            return ViewHolder(view)
        }

        /**
         * Positions index dataList directly, so getItemCount must keep returning dataList.size for
         * this lookup to stay in range.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ViewHolder).refresh(dataList[position], position)
        }

        override fun getItemCount(): Int {
            return dataList.size
        }

        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            val vCover: ImageView = itemView.findViewById(R.id.vCover)
            val vTitle: TextView = itemView.findViewById(R.id.vTitle)
            val vTime: TextView = itemView.findViewById(R.id.vTime)
            val vState: TextView = itemView.findViewById(R.id.vState)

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
