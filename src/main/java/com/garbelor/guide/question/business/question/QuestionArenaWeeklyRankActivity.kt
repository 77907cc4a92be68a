/*
 * Shows two weekly ranking tabs, a champion list and a challenger list, in a ViewPager linked to a
 * SmartTabLayout1 tab strip. The screen opens on the second tab when the launching intent's
 * "position" extra is "1".
 */
package com.garbelor.guide.question.business.question

import android.os.Bundle
import android.support.v4.view.ViewPager

import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems
import com.garbelor.guide.question.BaseActivity
import com.garbelor.guide.question.R
import com.garbelor.guide.question.view.SmartTabLayout1

class QuestionArenaWeeklyRankActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        setAnalyticsPageName("擂台周榜单页面")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.question_arena_weekly_rank_activity)

        val viewPager = findViewById<ViewPager>(R.id.vPager)
        // With only two pages, a limit of 2 keeps both fragments alive while switching tabs.
        viewPager.offscreenPageLimit = 2

        // Page order sets the tab indexes: the champion fragment is index 0 and the challenger
        // fragment is index 1. Each fragment gets an empty Bundle.
        viewPager.adapter = FragmentPagerItemAdapter(
            supportFragmentManager,
            FragmentPagerItems.with(this).add(
                "擂台榜单",
                QuestionArenaWeeklyChampionFragment::class.java, Bundle()
            ).add(
                "挑战榜单",
                QuestionArenaWeeklyChallengerFragment::class.java, Bundle()
            ).create()
        )
        findViewById<SmartTabLayout1>(R.id.vSmartTab).setViewPager(viewPager)

        // The position is read as a string extra. Only exactly "1" selects the challenger tab; a
        // missing or different value leaves the first tab.
        val position = intent.getStringExtra("position")
        if (position != null && "1" == position) {
            findViewById<ViewPager>(R.id.vPager).currentItem = 1
        }
    }
}
