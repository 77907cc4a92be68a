/*
 * Builds the live group trip edit screen as one RecyclerView that stacks two vlayout delegate
 * adapters: a single "add" row that opens the item editor, then one row per string in a list. The
 * activity owns both adapters as fields and hands them to the RecyclerView once in onCreate. The
 * list adapter keeps its strings in its own mutable list, and append either replaces or extends
 * that list. It then sends the matching change notification so the RecyclerView redraws the right
 * rows.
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

/**
 * 时光笔记群编辑页面
 */

class LiveGroupTripEditActivity : BaseActivity() {

    /** 景点的Adapter **/
    private val liveGroupTripScenicSpotItemAdapter = LiveGroupTripScenicSpotItemAdapter()

    /** 景点添加Item **/
    private val liveGroupTripScenicSpotAddAdapter = LiveGroupTripScenicSpotAddAdapter()

    /**
     * activity创建的时候回调，执行初始化动作
     * [savedInstanceState]
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.live_group_trip_edit_activity)

        val vRecycler = findViewById<RecyclerView>(R.id.vRecycler)
        // The add adapter is listed before the item adapter, so the add row comes first in the
        // list passed to the RecyclerView.
        vRecycler.initialAdapter(listOf(liveGroupTripScenicSpotAddAdapter, liveGroupTripScenicSpotItemAdapter))
    }


    /**
     * Renders one linear-layout row per entry in dataList; the row count always equals
     * dataList.size.
     */
    class LiveGroupTripScenicSpotItemAdapter: DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {
        val dataList = mutableListOf<String>()
        override fun onCreateLayoutHelper(): LayoutHelper = LinearLayoutHelper()

        /**
         * With reset true, the old content is replaced and the whole adapter is redrawn. With
         * reset false, the new strings are added after the existing ones.
         */
        fun append(sourceList: List<String>, reset: Boolean) {
            if (reset) {
                dataList.run {
                    clear()
                    addAll(sourceList)
                }
                notifyDataSetChanged()
            } else {
                dataList.addAll(sourceList)
                // The start index is read after addAll, so the new size minus the added count
                // gives the first new slot. For example, 3 items plus 2 new gives size 5, so it
                // inserts at 5 - 2 = 3 with a count of 2.
                notifyItemRangeInserted(dataList.size - sourceList.size, sourceList.size)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.live_group_scenic_spot_list_content, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ViewHolder).refresh(dataList[position], position)
        }

        override fun getItemCount(): Int = dataList.size

        class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

            /** 封面 **/
            val vCover: ImageView = itemView.findViewById(R.id.vCover)

            /** 标题 **/
            val vTitle: TextView = itemView.findViewById(R.id.vTitle)

            /** 时间 **/
            val vTime: TextView = itemView.findViewById(R.id.vTime)

            /** 状态 **/
            val vState: TextView = itemView.findViewById(R.id.vState)

            /**
             * The click listener is set once per holder, not per bind, so it fires the same toast
             * whatever row the holder is showing.
             */
            init {
                itemView.setOnClickListener {
                    toast("666")
                }
            }

            private var vi: String? = null
            private var pos: Int = -1
            /**
             * Stores the bound string and its adapter position on the holder; called from
             * onBindViewHolder each time the holder is reused.
             */
            fun refresh(item: String, position: Int) {
                vi = item
                pos = position
            }
        }
    }

    /**
     * 景点添加Item
     */
    class LiveGroupTripScenicSpotAddAdapter: DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {

        override fun onCreateLayoutHelper(): LayoutHelper {
            return LinearLayoutHelper()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.live_group_scenic_spot_list_add, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ViewHolder).refresh()
        }

        /**
         * Always exactly one add row, independent of any data.
         */
        override fun getItemCount(): Int = 1

        class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
            private val vAdd: TextView = itemView.findViewById(R.id.vAdd)
            init {
                // Tapping the add text opens LiveGroupTripItemEditActivity, starting it from the
                // view's context.
                vAdd.setOnClickListener {
                    vAdd.startActivity(LiveGroupTripItemEditActivity::class.java)
                }
            }

            fun refresh() {

            }
        }
    }
}
