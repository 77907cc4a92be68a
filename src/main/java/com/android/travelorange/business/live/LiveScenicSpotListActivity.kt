/*
 * Shows the trip's scenic spot list for a live session. onCreate wires the edit and submit
 * buttons, stacks a one-row header adapter above the spot adapter in the recycler, and hooks
 * pull-to-refresh to a callback that ends the refresh. The header reads the count held in its
 * adapter, and set changes that count and redraws it. The spot adapter keeps its rows in dataList
 * and changes them through append, and submitting opens LiveRoomGuideActivity.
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
import com.android.travelorange.initialPullEvent
import com.android.travelorange.startActivity
import com.android.travelorange.toast
import com.garbelor.guide.question.R

import `in`.srain.cube.views.ptr.PtrFrameLayout

import java.util.ArrayList

import kotlin.collections.listOf

class LiveScenicSpotListActivity : BaseActivity() {

    private val liveScenicSpotAdapter = LiveScenicSpotAdapter()
    private val liveScenicSpotHeadAdapter = LiveScenicSpotHeadAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.live_scenic_spot_list_activity)

        findViewById<TextView>(R.id.vScenicSpotEdit)
            .setOnClickListener {
                toast(this, "666")
            }

        findViewById<TextView>(R.id.vSubmit)
            .setOnClickListener {
                startActivity(LiveRoomGuideActivity::class.java)
            }

        // DelegateAdapter lays adapters out in list order, so the header must come first to sit on
        // top.
        initialAdapter(findViewById(R.id.vRecycler)
            , listOf(liveScenicSpotHeadAdapter, liveScenicSpotAdapter))

        // The callback calls refreshComplete only while the layout is still refreshing, which ends
        // the pull state after the toast call.
        initialPullEvent(findViewById<PtrFrameLayout>(R.id.layRefresh), Runnable {
            toast(this, "666")
            if (findViewById<PtrFrameLayout>(R.id.layRefresh).isRefreshing) {
                findViewById<PtrFrameLayout>(R.id.layRefresh).refreshComplete()
            }
        }, findViewById<RecyclerView>(R.id.vRecycler))
    }

    class LiveScenicSpotHeadAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Zero or negative hides the number in the title. Only set should change it, since a
         * direct write skips the redraw.
         */
        var count: Long = 0

        override fun onCreateLayoutHelper(): LayoutHelper {
            return LinearLayoutHelper()
        }

        fun set(c: Long) {
            count = c
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.live_scenic_spot_list_head, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ViewHolder).refresh()
        }

        /**
         * Always exactly one row, the title, whatever count holds.
         */
        override fun getItemCount(): Int {
            return 1
        }

        /**
         * Declared inner so refresh can read the adapter's count at bind time.
         */
        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val vTitle: TextView = itemView.findViewById(R.id.vTitle)

            fun refresh() {
                // Count 0 gives the bare title, and count 3 gives the title followed by (3).
                if (count <= 0) {
                    vTitle.text = "本团行程"
                } else {
                    vTitle.text = "本团行程($count)"
                }
            }
        }
    }

    class LiveScenicSpotAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {
        val dataList: MutableList<String> = ArrayList()

        override fun onCreateLayoutHelper(): LayoutHelper {
            return LinearLayoutHelper()
        }

        /**
         * reset = true swaps in sourceList and redraws everything. Otherwise the insert starts at
         * the previous size: 2 rows plus 5 gives an insert at 2 with count 5.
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
                .inflate(R.layout.live_scenic_spot_list_content, parent, false)
            return ViewHolder(view)
        }

        /**
         * The cast matches the only holder type onCreateViewHolder creates, and position indexes
         * dataList as sized by getItemCount.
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
            val vMenu: ImageView = itemView.findViewById(R.id.vMenu)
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
