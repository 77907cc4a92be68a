/*
 * Fades the post list activity's title bar in as the list scrolls. It does this by estimating the
 * scroll offset on every scroll and mapping it to a fraction of the activity's header height.
 */
package com.android.travelorange.business.community

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import com.garbelor.guide.question.R

class PostListScrollListener(
        private val list: RecyclerView,
        private val activity: CommunityPostListActivity): RecyclerView.OnScrollListener() {

    var offsetY = 0

    // Approximates the scroll offset from the first visible item's height and top.
    val scrollYDistance: Int
        get() {
            val position = (list.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
            val firstVisiableChildView = (list.layoutManager as LinearLayoutManager).findViewByPosition(position)
            val itemHeight = firstVisiableChildView?.height ?: 0
            // The items above are counted as the height of the first visible one. For example,
            // position 3, height 200 and top -50 give 600 + 50 = 650.
            return position * itemHeight - (firstVisiableChildView?.top ?: 0)
        }

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        offsetY = scrollYDistance
        // Fades the title bar in while the header scrolls away.
        activity.layTitle?.apply {
            // Example: with a header height of 400 and an offset of 100, the fraction is 0.25. At
            // or past the header height it stays at 1.
            val persent = if (offsetY < activity.headerHeight) offsetY.toFloat() / activity.headerHeight.toFloat() else 1f
            // Blends from fully transparent white to opaque white.
            val color = activity.colorEvaluator.evaluate(persent, 0x00ffffff, 0xFFFFFFFF.toInt())
            setBackgroundColor(color)
            titleAlpha(persent)
            findViewById<View>(R.id.vUnderline)?.alpha = persent
            findViewById<View>(R.id.vStatusBarPlaceholder)?.alpha = persent
        }
    }

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
    }
}
