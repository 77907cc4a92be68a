/*
 * Shows one member's details across three ViewPager pages with a tab strip: joining info, gifts
 * sent and evaluations given. Each page is a separate layout class built once in onCreate. The
 * anonymous PagerAdapter maps positions 0, 1 and 2 to those instances, adding them on instantiate
 * and removing them on destroy, while titles and page count come from a three-entry list.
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
 * 某个成员基本资料
 */
class LiveGroupMemberInfoActivity : BaseActivity() {

    /**
     * Held as fields so the same instance is returned each time its position is re-created.
     */
    private lateinit var layLiveGroupMemberInfoGroup: LiveGroupMemberInfoGroupLayout
    private lateinit var layLiveGroupMemberInfoGift: LiveGroupMemberInfoGiftLayout
    private lateinit var layLiveGroupMemberInfoEvaluation: LiveGroupMemberInfoEvaluationLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.live_group_member_info_activity)

        val vPager: ViewPager = findViewById(R.id.vPager)
        layLiveGroupMemberInfoGroup = LiveGroupMemberInfoGroupLayout(vPager.context)
        layLiveGroupMemberInfoGift = LiveGroupMemberInfoGiftLayout(vPager.context)
        layLiveGroupMemberInfoEvaluation = LiveGroupMemberInfoEvaluationLayout(vPager.context)

        vPager.adapter = object : PagerAdapter() {
            private val list: List<String> = listOf(
                "入团信息",
                "送我的礼物",
                "给我的评价"
            )

            override fun instantiateItem(
                container: ViewGroup,
                position: Int
            ): Any {
                // With three pages the pager may destroy the page two away from the current one
                // and later call this again; the kept instance is re-added after destroyItem
                // removed it.
                return when (position) {
                    0 -> {
                        container.addView(layLiveGroupMemberInfoGroup)
                        layLiveGroupMemberInfoGroup
                    }
                    1 -> {
                        container.addView(layLiveGroupMemberInfoGift)
                        layLiveGroupMemberInfoGift
                    }
                    2 -> {
                        container.addView(layLiveGroupMemberInfoEvaluation)
                        layLiveGroupMemberInfoEvaluation
                    }
                    else -> View(container.context)
                }
            }

            override fun destroyItem(
                container: ViewGroup,
                position: Int,
                obj: Any
            ) {
                container.removeView(obj as View)
            }

            override fun isViewFromObject(
                view: View,
                obj: Any
            ): Boolean {
                // Identity comparison matches because each page's key object is the view instance
                // returned above.
                return view == obj
            }

            override fun getCount(): Int {
                // Three titles give three pages; a title added here needs a matching branch in
                // instantiateItem.
                return list.size
            }

            override fun getPageTitle(position: Int): CharSequence {
                return list[position]
            }
        }

        val vSmartTab = findViewById<SmartTabLayout1>(R.id.vSmartTab)
        // The same pager as vPager, found again by id and already carrying the adapter set above.
        vSmartTab.setViewPager(findViewById(R.id.vPager))
    }
}
