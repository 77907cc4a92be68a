/*
 * A vertical layout that shows two demand lists as pages of a pager, with a tab strip that follows
 * the pager. Both list views are built once when this layout is constructed, and the inner adapter
 * hands out those same instances. Whenever a page is instantiated, or requestWxDemandInfoList is
 * called, that page reloads from offset 0 with type "1" or "2". canScrollVertically lets a parent
 * ask whether the visible page can still scroll up.
 */
package com.android.travelorange.business.home

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import com.garbelor.guide.question.R
import kotlinx.android.synthetic.main.main_home_page_layout.view.*

class MainHomePageLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    // Inner class so it can read this instance's two list fields.
    private val pagerAdapter = MainHomeWxDemandPageAdapter()

    val layWxDemandList1: MainHomeWxDemandListLayout = MainHomeWxDemandListLayout(context)
    val layWxDemandList2: MainHomeWxDemandListLayout = MainHomeWxDemandListLayout(context)

    interface ScrollableViewProvider {
        val scrollableView: View
    }

    // Only the first list gets a back-reference, so only it can switch the pager to the second tab
    // when it comes back empty.
    init {
        View.inflate(context, R.layout.main_home_page_layout, this)
        layWxDemandList1.pageLayout = this
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        vPager.adapter = pagerAdapter
        vSmartTab.setViewPager(vPager)
    }

    // The cast requires every page view to implement ScrollableViewProvider, which both list
    // layouts do; direction -1 means toward the top.
    fun canScrollVertically(): Boolean {
        val item = pagerAdapter.getItem(vPager.currentItem) as ScrollableViewProvider
        return item.scrollableView.canScrollVertically(-1)
    }

    // Passing true resets each list to offset 0, so its content is replaced rather than appended.
    fun requestWxDemandInfoList() {
        layWxDemandList1.requestQueryWXDemandList("1", true)
        layWxDemandList2.requestQueryWXDemandList("2", true)
    }

    inner class MainHomeWxDemandPageAdapter : PagerAdapter() {
        /**
         * Fixed at two pages; getItem throws for any other position.
         */
        override fun getCount() = 2

        /**
         * Each page's key object is the page view itself, so the match is simple equality.
         */
        override fun isViewFromObject(view: View, `object`: Any) = view == `object`

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) = container.removeView(`object` as View)

        override fun getPageTitle(position: Int): CharSequence = when (position) {
            0 -> "关注"
            1 -> "精选"
            else -> ""
        }

        /**
         * Each time the pager re-creates a page, that page's list is reloaded from its first page.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val content = getItem(position)
            container.addView(content)
            when(position) {
                0 -> layWxDemandList1.requestQueryWXDemandList("1", true)
                1 -> layWxDemandList2.requestQueryWXDemandList("2", true)
            }
            return content
        }

        fun getItem(position: Int): View = when (position) {
            0 -> layWxDemandList1
            1 -> layWxDemandList2
            else -> throw RuntimeException("getItem error position $position")
        }

    }

}
