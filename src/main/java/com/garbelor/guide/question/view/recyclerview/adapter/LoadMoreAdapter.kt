/*
 * Supplies one load-more footer row, inflated from list_load_more, to a vlayout DelegateAdapter.
 * The view holder stores its root, spinner image and text in the adapter's fields, then starts the
 * root hidden. Binding only logs, so what the footer shows depends only on the caller. refresh
 * switches between the animated loading look and the idle text. contentVisibility shows or
 * collapses the row.
 */
package com.garbelor.guide.question.view.recyclerview.adapter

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
import com.garbelor.guide.question.R
import com.garbelor.guide.question.convertDpToPx
import com.garbelor.guide.question.logd

class LoadMoreAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {

    var layContent: View? = null
    var contentHeight: Int? = null
    var vLoading: ImageView? = null
    var vLoadText: TextView? = null

    private val singleLayoutHelper: LayoutHelper = SingleLayoutHelper()

    /**
     * When loading, the image is shown and its animation started if its drawable is an
     * AnimationDrawable. Otherwise the animation is stopped first and then the image is hidden.
     * Only the spinner and the text change here, and the row's visibility is left to
     * contentVisibility.
     */
    fun refresh(loading: Boolean) {
        if (loading) {
            vLoading?.apply {
                visibility = View.VISIBLE
                (drawable as? AnimationDrawable)?.start()
            }
            vLoadText?.text = "正在加载更多数据"
        } else {
            vLoading?.run {
                (drawable as? AnimationDrawable)?.stop()
                visibility = View.GONE
            }
            vLoadText?.text = "别扯了，我是有底线的"
        }
    }

    fun contentVisibility(visibility: Int, space: Int = convertDpToPx(12f), bgColor: Int? = null, textColor: Int? = null) {
        // The root's current height is taken once and reused every time the row is shown. While no
        // root exists, the value stays null and the next call tries again.
        if (contentHeight == null) {
            contentHeight = layContent?.height
        }
        layContent?.visibility = visibility
        if (visibility == View.GONE) {
            // The collapsed height defaults to 12 dp converted to px, where the empty-state row
            // defaults to 0.
            layContent?.layoutParams?.height = space
        } else {
            layContent?.layoutParams?.height = contentHeight!!
        }
        bgColor?.let {
            layContent?.setBackgroundColor(it)
        }
        textColor?.let {
            vLoadText?.setTextColor(it)
        }
    }

    override fun onCreateLayoutHelper(): LayoutHelper {
        return singleLayoutHelper
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_load_more, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as ViewHolder).refresh()
    }

    override fun getItemCount(): Int {
        return 1
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        init {
            layContent = itemView
            vLoadText = itemView.findViewById(R.id.vLoadText)
            vLoading = itemView.findViewById(R.id.vLoading)
            layContent!!.visibility = View.GONE
        }

        fun refresh() {
            logd("LoadMoreAdapter refresh content !!")
        }
    }
}
