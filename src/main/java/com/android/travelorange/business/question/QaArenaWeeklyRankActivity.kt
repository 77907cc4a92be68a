/*
 * Hosts a two-tab ViewPager, the arena list and the challenge list, joined to a SmartTabLayout1
 * tab strip. An intent extra "position" equal to "1" opens the second tab.
 */
package com.android.travelorange.business.question

import android.os.Bundle
import android.support.v4.view.ViewPager

import com.android.travelorange.BaseActivity
import com.android.travelorange.view.SmartTabLayout1
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems
import com.garbelor.guide.question.R

class QaArenaWeeklyRankActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        setAnalyticsPageName("擂台周榜单页面")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.qa_arena_weekly_rank_activity)
        findViewById<ViewPager>(R.id.vPager).apply {
            // With only two pages, a limit of 2 keeps both fragments alive while swiping between
            // them.
            offscreenPageLimit = 2
            adapter = FragmentPagerItemAdapter(supportFragmentManager, FragmentPagerItems.with(this@QaArenaWeeklyRankActivity)
                .add("擂台榜单", QaArenaWeeklyChampionFragment::class.java, Bundle())
                .add("挑战榜单", QaArenaWeeklyChallengerFragment::class.java, Bundle())
                .create()
            )
        }
        // The tab strip is bound after the pager has its adapter.
        findViewById<SmartTabLayout1>(R.id.vSmartTab).setViewPager(findViewById(R.id.vPager))
        // A missing extra, or any value other than "1", leaves the first tab selected.
        intent.getStringExtra("position")?.also {
            if ("1" == it) {
                findViewById<ViewPager>(R.id.vPager).currentItem = 1
            }
        }
    }

}
