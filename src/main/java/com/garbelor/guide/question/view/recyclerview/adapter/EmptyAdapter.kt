/*
 * Supplies one empty-state row, inflated from view_empty, to a vlayout DelegateAdapter. The view
 * holder stores its root, reload text and icon in the adapter's fields, so callers reach the
 * current view through contentVisibility and setIconTopPadding. The private visible flag lives on
 * the adapter rather than the view, and each bind reapplies it, so a state set earlier survives
 * rebinding.
 */
package com.garbelor.guide.question.view.recyclerview.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.LayoutHelper
import com.alibaba.android.vlayout.layout.LinearLayoutHelper
import com.garbelor.guide.question.R
import com.garbelor.guide.question.convertDpToPx

class EmptyAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {

    var layContent: View? = null
    var vReload: TextView? = null
    var vEmptyIcon: ImageView? = null
    /**
     * Only contentVisibility sets this flag. It starts false, so the first bind hides the row.
     */
    private var visible = false

    private val singleLayoutHelper: LayoutHelper = LinearLayoutHelper()

    /**
     * Height given to the root whenever the row is shown. A new value takes effect on the next
     * show.
     */
    var contentHeight = convertDpToPx(260f)

    fun setIconTopPadding(space: Int) {
        vEmptyIcon?.setPadding(0, space,0,0)
    }

    /**
     * Any visibility other than GONE counts as shown and gets contentHeight, so INVISIBLE also
     * restores the full height. GONE sets the height to space, which is 0 px by default. The flag
     * updates even before any view exists.
     */
    fun contentVisibility(visibility: Int, space: Int = convertDpToPx(0f), bgColor: Int? = null) {
        layContent?.visibility = visibility
        if (visibility == View.GONE) {
            visible = false
            layContent?.layoutParams?.height = space
        } else {
            visible = true
            layContent?.layoutParams?.height = contentHeight
        }
        bgColor?.let {
            layContent?.setBackgroundColor(it)
        }
    }

    override fun onCreateLayoutHelper(): LayoutHelper {
        return singleLayoutHelper
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.view_empty, parent, false)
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
            vReload = itemView.findViewById(R.id.vReload)
            vEmptyIcon = itemView.findViewById(R.id.vEmptyIcon)
            vEmptyIcon?.setPadding(0,convertDpToPx(60f),0,0)
        }

        fun refresh() {
            contentVisibility(if (visible) View.VISIBLE else View.GONE)
        }
    }
}
