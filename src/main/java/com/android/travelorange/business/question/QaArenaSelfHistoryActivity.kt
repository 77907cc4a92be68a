/*
 * Shows the user's arena history as two tabs, "创建的" and "挑战的". Each tab is its own fragment class,
 * and both receive a "status" argument of 0. vSmartTab is bound to the pager so that the tabs
 * follow the pages.
 */
package com.android.travelorange.business.question

import android.os.Bundle

import com.android.travelorange.BaseActivity
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems
import com.garbelor.guide.question.R
import kotlinx.android.synthetic.main.qa_arena_self_history_activity.*

/**
 * 个人擂台记录
 */
class QaArenaSelfHistoryActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        setAnalyticsPageName("答题个人擂台记录界面")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.qa_arena_self_history_activity)

        // A limit of 3 covers more than the two pages, so neither fragment is destroyed when
        // switching tabs.
        vPager.offscreenPageLimit = 3
        vPager.adapter = FragmentPagerItemAdapter(
                supportFragmentManager,
                FragmentPagerItems.with(this)
                        .add("创建的", QaArenaSelfHistoryChampionFragment::class.java, Bundle().apply {
                            putInt("status", 0)
                        })
                        .add("挑战的", QaArenaSelfHistoryChallengerFragment::class.java, Bundle().apply {
                            putInt("status", 0)
                        })
                        .create()
        )
        // Called after the adapter is assigned, so the tab strip can take its tab titles from the
        // adapter.
        vSmartTab.setViewPager(vPager)
    }
}
