package com.android.travelorange.view.recyclerview.adapter

import android.graphics.drawable.AnimationDrawable
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.LayoutHelper
import com.alibaba.android.vlayout.layout.SingleLayoutHelper
import com.android.travelorange.Candy
import com.android.travelorange.convertDpToPx
import com.garbelor.guide.question.R

/**
 * Shows a single load-more footer in a vlayout DelegateAdapter. Callers call displayRefreshing
 * when a page request starts and hideRefreshing when it returns. Both drive refresh for the
 * spinner and text, and contentVisibility for the footer's size. The ViewHolder init captures the
 * views, so until a holder exists these calls leave every view untouched. The footer starts gone,
 * and binding applies no stored state again.
 */
class LoadMoreAdapter: DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {

    private val singleLayoutHelper = SingleLayoutHelper()

    var vLoadText: TextView? = null
    var vLoading: ImageView? = null
    var layContent: View? = null
    /**
     * Taken once from the footer's current height on the first contentVisibility call that finds
     * the view. While layContent is null it stays null and is read again on the next call.
     */
    var contentHeight: Int? = null

    /**
     * The first page keeps the footer collapsed but still starts the spinner; later pages show the
     * footer while loading.
     */
    fun displayRefreshing(firstPage: Boolean) {
        refresh(true)
        contentVisibility(if (firstPage) {
            View.GONE
        } else {
            View.VISIBLE
        })
    }

    /**
     * Footer visibility follows the total loaded, and the end text follows the size of the latest
     * page. Example with pageSize 20: total 35 and request 15 show the footer, switch to the end
     * text and return true, meaning no more pages. Total 8 collapses the footer. A request of 20
     * returns false and leaves the spinner running.
     */
    fun hideRefreshing(currentTotalCount: Int, currentRequestCount: Int, pageSize: Int = Candy.FETCH_SIZE): Boolean {
        contentVisibility(if (currentTotalCount < pageSize) View.GONE else View.VISIBLE)
        return if (currentRequestCount < pageSize) {
            refresh(false)
            true
        } else {
            false
        }
    }

    fun refresh(loading: Boolean) {
        if (loading) {
            vLoading?.apply {
                visibility = View.VISIBLE
                if (drawable != null && drawable is AnimationDrawable) {
                    (drawable as AnimationDrawable).start()
                }
            }
            vLoadText?.text = "正在加载更多数据"
        } else {
            vLoading?.apply {
                if (drawable != null && drawable is AnimationDrawable) {
                    (drawable as AnimationDrawable).stop()
                }
                visibility = View.GONE
            }
            vLoadText?.text = "别扯了，我是有底线的"
        }
    }

    /**
     * GONE sets the height to space, 12 dp by default, so a small gap remains. Other values
     * restore contentHeight, and only when it is known. Null colors are left unchanged.
     */
    fun contentVisibility(visibility: Int, space: Int = convertDpToPx(12f), bgColor: Int? = null, textColor: Int? = null) {
        if (contentHeight == null) {
            contentHeight = layContent?.height
        }
        layContent?.visibility = visibility
        if (visibility == View.GONE) {
            layContent?.layoutParams?.apply {
                height = space
            }
        } else {
            layContent?.layoutParams?.apply {
                contentHeight?.also {
                    height = it
                }
            }
        }
        bgColor?.apply {
            layContent?.setBackgroundColor(this)
        }
        textColor?.apply {
            vLoadText?.setTextColor(this)
        }
    }

    override fun onCreateLayoutHelper(): LayoutHelper {
        return singleLayoutHelper
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_load_more, parent, false))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewHolder = holder as ViewHolder
        // The holder's refresh is empty, so binding keeps whatever state the last refresh and
        // contentVisibility calls left on the views.
        viewHolder.refresh()
    }

    override fun getItemCount(): Int = 1

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {
            layContent = itemView
            vLoadText = itemView.findViewById(R.id.vLoadText)
            vLoading = itemView.findViewById(R.id.vLoading)
            // Starts hidden until contentVisibility shows it.
            layContent!!.visibility = View.GONE
        }

        fun refresh() {
        }
    }

}
