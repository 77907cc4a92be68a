/*
 * Shows the user's arena history as two swipeable tabs: arenas they created and ones they
 * challenged. A FragmentPagerItemAdapter builds one fragment per tab from a class and an argument
 * bundle. SmartTabLayout1 is then bound to the ViewPager.
 */
package com.garbelor.guide.question.business.question

import android.os.Bundle
import android.support.v4.view.ViewPager

import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems
import com.garbelor.guide.question.BaseActivity
import com.garbelor.guide.question.R
import com.garbelor.guide.question.view.SmartTabLayout1

class QuestionArenaSelfHistoryActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        setAnalyticsPageName("答题个人擂台记录界面")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.question_arena_self_history_activity)

        val viewPager = findViewById<ViewPager>(R.id.vPager)
        // The limit of 3 exceeds the two pages, so neither fragment is destroyed when swiping.
        viewPager.offscreenPageLimit = 3
        val adapter = FragmentPagerItemAdapter(
                supportFragmentManager,
                FragmentPagerItems.with(this)
                        .add("创建的", QuestionArenaSelfHistoryChampionFragment::class.java, Bundle().apply { putInt("status", 0) })
                        .add("挑战的", QuestionArenaSelfHistoryChallengerFragment::class.java, Bundle().apply { putInt("status", 0) })
                        .create()
        )
        viewPager.adapter = adapter
        // The tab strip is bound after the adapter is set, so it can build one tab per adapter
        // page.
        findViewById<SmartTabLayout1>(R.id.vSmartTab)
                .setViewPager(viewPager)
    }
}
