/*
 * Shows two member lists, 团员 and 散客, as pages of a ViewPager with a tab strip. Both pages are
 * LiveGroupMemberLayout instances created once in onCreate, told apart only by the type value the
 * adapter assigns. The adapter adds and removes these same instances as the pager needs them, and
 * the tab strip is bound to the pager last.
 */
package com.android.travelorange.business.live

import android.os.Bundle
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.View
import android.view.ViewGroup
import com.android.travelorange.BaseActivity
import com.android.travelorange.view.SmartTabLayout1
import com.garbelor.guide.question.R

/**
 * 团员 散客
 */
class LiveGroupMemberActivity : BaseActivity() {

    /**
     * Two instances of one layout class; which list each shows is set through type in
     * instantiateItem, not at construction.
     */
    private lateinit var layLiveGroupMember1: LiveGroupMemberLayout
    private lateinit var layLiveGroupMember2: LiveGroupMemberLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.live_group_member_activity)

        val vPager: ViewPager = findViewById(R.id.vPager)
        layLiveGroupMember1 = LiveGroupMemberLayout(vPager.context)
        layLiveGroupMember2 = LiveGroupMemberLayout(vPager.context)

        vPager.adapter = object : PagerAdapter() {
            private val list: List<String> = listOf(
                "团员",
                "散客"
            )

            override fun instantiateItem(
                container: ViewGroup,
                position: Int
            ): Any {
                return when (position) {
                    0 -> {
                        // Type 0 goes with the 团员 title at index 0 and type 1 with 散客 at index 1;
                        // it is set again each time the page is instantiated, before the view is
                        // attached.
                        layLiveGroupMember1.type = 0
                        container.addView(layLiveGroupMember1)
                        layLiveGroupMember1
                    }
                    1 -> {
                        layLiveGroupMember2.type = 1
                        container.addView(layLiveGroupMember2)
                        layLiveGroupMember2
                    }
                    else -> View(container.context)
                }
            }

            override fun destroyItem(
                container: ViewGroup,
                position: Int,
                obj: Any
            ) {
                // Removing the view frees it to be added again by instantiateItem when the page
                // comes back.
                container.removeView(obj as View)
            }

            override fun isViewFromObject(
                view: View,
                obj: Any
            ): Boolean {
                return view == obj
            }

            override fun getCount(): Int {
                return list.size
            }

            // The pager only asks for positions 0 to getCount()-1, so list[position] stays in
            // range.
            override fun getPageTitle(position: Int): CharSequence {
                return list[position]
            }
        }

        val vSmartTab = findViewById<SmartTabLayout1>(R.id.vSmartTab)
        vSmartTab.setViewPager(findViewById(R.id.vPager))
    }
}
