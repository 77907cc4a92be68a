/*
 * Holds a two-page pager with a tab strip and reports whether the current page's list can still
 * scroll up, which the detail behavior uses to decide when to pull the header down. Both page
 * views are built once as fields and reused by the adapter, and set loads data into both pages at
 * once.
 */
package com.android.travelorange.business.ta

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.android.travelorange.api.resp.TaInfo
import com.android.travelorange.view.SmartTabLayout1
import com.android.travelorange.view.ViewPager2
import com.garbelor.guide.question.R

class TaDetailPageLayout : LinearLayout {

    private val pagerAdapter = TaDetailPageAdapter()
    lateinit var taInfo : TaInfo

    /**
     * Every page must implement this for canScrollVertically; a page that does not fails the cast
     * there.
     */
    interface ScrollableViewProvider {
        fun getScrollableView(): View
    }

    /**
     * Created with the layout and kept for its lifetime, so paging away and back re-adds the same
     * view with its loaded data.
     */
    val layTaWxDemandList = TaWxDemandListLayout(context)
    val layTaEvaluationList = TaEvaluationListLayout(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        LayoutInflater.from(context).inflate(R.layout.ta_detail_page_layout, this)
    }

    inner class TaDetailPageAdapter : PagerAdapter() {
        /**
         * Fixed at two; positions 0 and 1 map to getItem and getPageTitle.
         */
        override fun getCount() = 2

        override fun isViewFromObject(view: View, obj: Any): Boolean {
            // The page view itself is the key object returned by instantiateItem, so comparing
            // identity is enough.
            return view == obj
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            container.removeView(obj as View)
        }

        override fun getPageTitle(position: Int): CharSequence {
            return when(position) {
                0 -> "发布的需求"
                1 -> "收到的评价"
                else -> ""
            }
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val content = getItem(position)
            container.addView(content)

            return content
        }

        /**
         * Any position other than 0 or 1 throws.
         */
        fun getItem(position: Int): View {
            return when(position) {
                0 -> layTaWxDemandList
                1 -> layTaEvaluationList
                else -> throw RuntimeException("getItem error position $position")
            }
        }
    }


    override fun onFinishInflate() {
        super.onFinishInflate()

        // The pager and tab views exist only after the constructor has inflated the layout, so
        // they are wired here.
        val vPager = findViewById<ViewPager2>(R.id.vPager)
        vPager.adapter = pagerAdapter

        val vSmartTab = findViewById<SmartTabLayout1>(R.id.vSmartTab)
        vSmartTab.setViewPager(vPager)
    }

    fun canScrollVertically(): Boolean {
        val vPager = findViewById<ViewPager2>(R.id.vPager)
        // canScrollVertically(-1) is true while the current list can still scroll up, meaning it
        // is not at its top.
        val provider = pagerAdapter.getItem(vPager.currentItem) as ScrollableViewProvider
        return provider.getScrollableView().canScrollVertically(-1)
    }

    /**
     * Stores the info and asks both lists to load data for its userId, passing true to each.
     */
    fun set(ti: TaInfo) {
        taInfo = ti
        layTaWxDemandList.requestTaWxDemandList(taInfo.userId, true)
        layTaEvaluationList.requestTaEvaluationList(taInfo.userId, true)
    }

}
