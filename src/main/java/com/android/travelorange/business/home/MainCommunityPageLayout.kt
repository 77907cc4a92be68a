/*
 * Shows two scrolling community lists as the two pages of a tabbed pager and forwards search and
 * scroll queries to them. After the layout is inflated, `onFinishInflate` gives the pager an inner
 * adapter and ties the tab strip to that pager. The adapter serves the two list layouts, which are
 * made once with this view. `canScrollVertically` and `request` both go to those same two
 * instances.
 */
package com.android.travelorange.business.home

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.resp.ContentInfo
import com.android.travelorange.view.SmartTabLayout1
import com.android.travelorange.view.ViewPager2
import com.garbelor.guide.question.R

class MainCommunityPageLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    /**
     * Reads the two list properties when asked for pages, so both pages share state with `request`
     * and `canScrollVertically`.
     */
    private val pagerAdapter = MainCommunityPageAdapter()

    val layCommunityItemList1 = MainCommunityItem1ListLayout(context)

    val layCommunityItemList2 = MainCommunityItem2ListLayout(context)

    init {
        LayoutInflater.from(context).inflate(R.layout.main_community_page_layout, this)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        // The pager and tab strip only exist once the XML has been inflated, so they are wired
        // here rather than in `init`.
        findViewById<ViewPager2>(R.id.vPager).adapter = pagerAdapter
        // The adapter must already be on the pager, since the tab strip builds its tabs from the
        // pager's adapter.
        findViewById<SmartTabLayout1>(R.id.vSmartTab).setViewPager(findViewById(R.id.vPager))
    }

    /**
     * Every page must implement `ScrollableViewProvider`, or the cast throws. Direction -1 asks
     * whether the current page can still scroll up, that is, whether it is not at its top.
     */
    fun canScrollVertically(): Boolean {
        val item = pagerAdapter.getItem(findViewById<ViewPager2>(R.id.vPager).currentItem)
        return (item as ScrollableViewProvider).getScrollableView().canScrollVertically(-1)
    }

    /**
     * Both lists reload with the same keyword, but only the first page's request reports to `cb`.
     */
    fun request(keyword: String = "", cb: SimpleObserver<ContentInfo, ContentInfo>? = null) {
        layCommunityItemList1.requestCommunityHomeList(true, keyword, cb)
        layCommunityItemList2.requestCommunityHomeList(true, keyword)
    }

    interface ScrollableViewProvider {

        fun getScrollableView(): View
    }

    inner class MainCommunityPageAdapter : PagerAdapter() {

        override fun isViewFromObject(view: View, obj: Any): Boolean = view == obj

        override fun getCount(): Int = 2

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            container.removeView(obj as View)
        }

        override fun getPageTitle(position: Int): CharSequence {
            return when (position) {
                0 -> "干货"
                1 -> "社区"
                else -> ""
            }
        }

        /**
         * Each time the pager instantiates a page, including after it was destroyed off-screen,
         * that page reloads with an empty keyword.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val item = getItem(position)
            container.addView(item)

            when (position) {
                0 -> layCommunityItemList1.requestCommunityHomeList(true, "")
                1 -> layCommunityItemList2.requestCommunityHomeList(true, "")
            }

            return item
        }

        /**
         * Only positions 0 and 1 exist, matching `getCount`. Any other position throws.
         */
        fun getItem(position: Int): View {
            return when (position) {
                0 -> layCommunityItemList1
                1 -> layCommunityItemList2
                else -> throw RuntimeException("getItem error position " + position)
            }
        }
    }
}
