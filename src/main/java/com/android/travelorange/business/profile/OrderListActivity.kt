/*
 * Hosts four OrderFragment tabs in a ViewPager and binds the pager to the tab strip. Each tab gets
 * a different status argument: 0, 1, 2 or 4.
 */
package com.android.travelorange.business.profile

import android.os.Bundle
import android.support.v4.view.ViewPager
import com.android.travelorange.BaseActivity
import com.android.travelorange.view.SmartTabLayout1
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems
import com.garbelor.guide.question.R

class OrderListActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        setAnalyticsPageName("我的订单")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.order_list_activity)
        val viewPager = findViewById<ViewPager>(R.id.vPager)
        // A limit of 5 is more than the three neighbours any of the four tabs can have, so every
        // fragment stays alive once created and keeps its loaded list when the user switches tabs.
        viewPager.offscreenPageLimit = 5
        val adapter = FragmentPagerItemAdapter(supportFragmentManager, FragmentPagerItems.with(this)
                .add("全部", OrderFragment::class.java, Bundle().apply { putInt("status", 0) })
                .add("待付款", OrderFragment::class.java, Bundle().apply { putInt("status", 1) })
                .add("已付款", OrderFragment::class.java, Bundle().apply { putInt("status", 2) })
                .add("退款", OrderFragment::class.java, Bundle().apply { putInt("status", 4) })
                .create())
        viewPager.adapter = adapter
        findViewById<SmartTabLayout1>(R.id.vSmartTab).setViewPager(viewPager)
    }
}
