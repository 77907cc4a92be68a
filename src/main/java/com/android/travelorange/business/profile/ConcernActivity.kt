/*
 * Hosts two swipeable pages, titled "关注" and "粉丝", in a `ViewPager` linked to a tab strip. Both
 * page views are created once in `onCreate` and reused by the adapter. Adding a page to the
 * container also cross-links them: the concern page receives the fans page's adapter, and that
 * adapter receives the concern page. Each link is set only when its page is first instantiated.
 */
package com.android.travelorange.business.profile

import android.os.Bundle
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.View
import android.view.ViewGroup

import com.android.travelorange.BaseActivity
import com.android.travelorange.view.SmartTabLayout1
import com.garbelor.guide.question.R
import kotlinx.android.synthetic.main.concern_activity.*

class ConcernActivity : BaseActivity() {
    private lateinit var concernListLayout: ConcernListLayout
    private lateinit var fansListLayout: FansListLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        // Page name is set before `super.onCreate`, so it is already in place when the base
        // activity's creation runs.
        setAnalyticsPageName("我的关注")

        super.onCreate(savedInstanceState)
                setContentView(R.layout.concern_activity)

                /**
                 * ViewPager包含
                 */
                vPager.apply {
            concernListLayout = ConcernListLayout(context)
                    fansListLayout = FansListLayout(context)
                    // Page count and tab titles both come from `list`, so a new tab needs a
                    // matching branch in `instantiateItem`.
                    adapter = object : PagerAdapter() {
                        val list = listOf("关注", "粉丝")
                        override fun instantiateItem(container: ViewGroup, position: Int): Any {
                            val view: View
                            view = when (position) {
                                0 -> concernListLayout
                                .apply {
                                    // Gives the concern page a reference to the fans adapter.
                                    fansAdapter = fansListLayout.fansAdapter
                                            container.addView(this)
                                }
                                1 -> fansListLayout
                                .apply {
                                    // Reverse link, so the fans adapter can reach the concern
                                    // page.
                                    fansAdapter.concernLayout = concernListLayout
                                            container.addView(this)
                                }
                                else -> View(container.context) // Never reach
                            }
                            return view
                        }

                        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
                            // The same layout instances are added again later, so they must be
                            // detached here, because a view cannot be added while it still has a
                            // parent.
                            container.removeView(obj as View)
                        }

                        // The page view itself is the key returned by `instantiateItem`, so
                        // identity comparison is enough.
                        override fun isViewFromObject(view: View, obj: Any): Boolean = view == obj
                        override fun getCount(): Int = this.list.size
                        override fun getPageTitle(position: Int): CharSequence = this.list[position]
                    }
                }
        // Called after the adapter is set, so the tabs can read the page titles.
        vSmartTab.setViewPager(vPager)
    }
}
