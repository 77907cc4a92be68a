/*
 * Shows one placeholder item in a vlayout DelegateAdapter, and callers resize or hide it through
 * contentVisibility. The view holder's init writes the inflated views into the adapter's fields.
 * Calls made before a holder exists therefore only record the visible flag and the hidden height.
 * On each bind, refresh applies that recorded state to the current view again, so the state
 * survives view recycling.
 */
package com.android.travelorange.view.recyclerview.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.LayoutHelper
import com.alibaba.android.vlayout.layout.LinearLayoutHelper
import com.android.travelorange.convertDpToPx
import com.garbelor.guide.question.R

class EmptyAdapter: DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {

    private val singleLayoutHelper = LinearLayoutHelper()
    private var visible = false
    /**
     * Height in pixels the item keeps while gone. It starts at 0 dp, and each GONE call to
     * contentVisibility replaces it with that call's space.
     */
    private var hiddenSpace = convertDpToPx(0f)
    /**
     * Height applied on every non-GONE call. Change it before calling contentVisibility for the
     * new value to take effect.
     */
    var contentHeight = convertDpToPx(260f)
    var vReload: TextView? = null
    var vEmptyIcon: ImageView? = null
    var layContent: View? = null

    fun setIconTopPadding(space: Int) {
        vEmptyIcon?.setPadding(0, space, 0, 0)
    }

    /**
     * GONE collapses the item to space pixels instead of removing it; for example, space 20 leaves
     * a 20 px gap. Any other visibility restores contentHeight. A null bgColor leaves the
     * background as it is.
     */
    fun contentVisibility(visibility: Int, space: Int = convertDpToPx(0f), bgColor: Int? = null) {
        layContent?.visibility = visibility
        if (visibility == View.GONE) {
            visible = false
            hiddenSpace = space
            layContent?.layoutParams?.apply {
                height = space
            }
        } else {
            visible = true
            layContent?.layoutParams?.apply {
                height = contentHeight
            }
        }
        bgColor?.apply {
            layContent?.setBackgroundColor(this)
        }
    }

    override fun onCreateLayoutHelper(): LayoutHelper {
        return singleLayoutHelper
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.view_empty, parent, false))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewHolder = holder as ViewHolder
        viewHolder.refresh()
    }

    /**
     * The adapter always contributes exactly one item.
     */
    override fun getItemCount(): Int = 1

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {
            layContent = itemView
            vReload = itemView.findViewById(R.id.vReload)
            vEmptyIcon = itemView.findViewById(R.id.vEmptyIcon)
            vEmptyIcon?.setPadding(0, convertDpToPx(60f), 0, 0)
        }

        fun refresh() {
            contentVisibility(if (visible) View.VISIBLE else View.GONE, hiddenSpace)

        }
    }

}
