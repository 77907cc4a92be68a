/*
 * Two-page guide profile section built from a ViewPager2 with a tab strip: page 0 is the
 * arrangement list and page 1 is the evaluation list. set stores the guide info and starts loading
 * both pages with its userId. canScrollVertically asks the current page, through
 * ScrollableViewProvider, whether its scrollable view can still scroll up.
 */
package com.android.travelorange.business.guide

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import com.android.travelorange.api.resp.GuideInfo
import com.android.travelorange.view.SmartTabLayout1
import com.android.travelorange.view.ViewPager2
import com.garbelor.guide.question.R

class GuideInfoPageLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

  private val pagerAdapter = GuideInfoPageAdapter()

  /**
   * Reading gi before set has been called throws UninitializedPropertyAccessException.
   */
  lateinit var gi: GuideInfo
  /**
   * Both pages are created once and reused: instantiateItem adds the same instance each time and
   * destroyItem only detaches it, so loaded data survives page swaps.
   */
  val layArrangeList = GuideArrangeListLayout(context)
  val layEvaluationList = GuideInfoEvaluationListLayout(context)

  init {
    LayoutInflater.from(context).inflate(R.layout.guide_info_page_layout, this)
  }

  override fun onFinishInflate() {
    super.onFinishInflate()
    findViewById<ViewPager2>(R.id.vPager).apply {
      adapter = pagerAdapter
    }
    findViewById<SmartTabLayout1>(R.id.vSmartTab).setViewPager(findViewById<ViewPager2>(R.id.vPager))
  }

  fun canScrollVertically(): Boolean {
    // Every page from getItem must implement ScrollableViewProvider or this cast throws; -1 checks
    // upward scrolling, so the result is true while the page is not at its top.
    return (pagerAdapter.getItem(findViewById<ViewPager2>(R.id.vPager).currentItem) as ScrollableViewProvider)
        .getScrollableView().canScrollVertically(-1)
  }

  fun set(guideInfo: GuideInfo) {
    this.gi = guideInfo
    layArrangeList.requestGuideArrangeTime(true, gi.userId)
    // The evaluation layout uses the guide's userId as its guide id.
    layEvaluationList.requestEvaluationList(gi.userId)
  }

  interface ScrollableViewProvider {
    fun getScrollableView(): View
  }

  inner class GuideInfoPageAdapter : PagerAdapter() {
    /**
     * Each page object is its own view, so an equality check is enough.
     */
    override fun isViewFromObject(view: View, obj: Any) = view == obj

    /**
     * This count must match getPageTitle and getItem, which cover only positions 0 and 1.
     */
    override fun getCount(): Int = 2

    override fun getPageTitle(position: Int): CharSequence {
      return when (position) {
        0 -> "动态"
        1 -> "收到的评价"
        else -> ""
      }
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
      return getItem(position).also {
        container.addView(it)
      }
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
      container.removeView(obj as View)
    }

    fun getItem(position: Int): View {
      return when (position) {
        0 -> layArrangeList
        1 -> layEvaluationList
        else -> throw RuntimeException("getItem error position $position")
      }
    }
  }
}
