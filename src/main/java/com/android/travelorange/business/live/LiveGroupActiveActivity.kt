/*
 * Lists group activity entries above a load-more footer. It uses initialAdapter to chain
 * LiveGroupActiveAdapter and LoadMoreAdapter on one RecyclerView. On create, the list is reset to
 * three empty strings, so three rows show. Rows hold their item and position and show a toast when
 * tapped.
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

class LiveGroupActiveActivity : BaseActivity() {

    private val liveGroupActiveAdapter = LiveGroupActiveAdapter()
    private val loadMoreAdapter = LoadMoreAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.live_group_active_activity)
        // The adapter order in this list sets the on-screen order, so activity rows come before
        // the load-more footer.
        initialAdapter(findViewById(R.id.vRecycler), listOf(
                liveGroupActiveAdapter,
                loadMoreAdapter
        ))
        liveGroupActiveAdapter.append(listOf("", "", ""), true)
    }

    class LiveGroupActiveAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {

        val dataList = mutableListOf<String>()

        override fun onCreateLayoutHelper(): LayoutHelper {
            return LinearLayoutHelper()
        }

        /**
         * With reset, the list is replaced and fully redrawn. Without reset, only the new tail is
         * announced, starting at the new size minus the added count. With 3 rows and 2 added, the
         * insert starts at index 3 with count 2.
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

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context).inflate(
                    R.layout.live_group_active_list_content, parent, false
            ))
        }

        /**
         * The cast holds because onCreateViewHolder only ever creates this adapter's ViewHolder.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ViewHolder).refresh(dataList[position], position)
        }

        override fun getItemCount(): Int {
            return dataList.size
        }

        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            val vAvatar: ImageView = itemView.findViewById(R.id.vAvatar)
            val vTitle: TextView = itemView.findViewById(R.id.vTitle)
            val vTime: TextView = itemView.findViewById(R.id.vTime)
            private var vi: String? = null
            /**
             * pos stays -1 until the holder is first bound.
             */
            private var pos: Int = -1

            init {
                // The listener is attached once per holder in init, so rebinding a recycled holder
                // does not add more listeners.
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
