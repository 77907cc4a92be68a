/*
 * Shows one guide's evaluations in two pager tabs, both backed by GuideEvaluationFragment2. The
 * first tab gets mode "tourist" and the second gets "ta", and both receive the same guideId from
 * the intent. A "ta" mode extra opens the second tab. When the signed-in user is the guide, an
 * analytics page name is also set.
 */
package com.android.travelorange.business.guide

import android.os.Bundle

import com.android.travelorange.App
import com.android.travelorange.BaseActivity
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems
import com.garbelor.guide.question.R
import kotlinx.android.synthetic.main.guide_evaluate_list_activity.*

class GuideEvaluateListActivity : BaseActivity() {

    private var guideId = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.guide_evaluate_list_activity)

        // A missing extra gives 0L, and that value is passed to both fragments unchanged.
        guideId = intent.getLongExtra("guideId", 0L)
        val mode = intent.getStringExtra("mode")

        val currentUser = App.get().currentUser
        // The name is set only when the current user's id equals guideId, that is, when users view
        // evaluations of themselves.
        if (null != currentUser && currentUser.userId == guideId) {
            setAnalyticsPageName("我的评价")
        }

        vPager.apply {
            // With only two pages, a limit of 5 keeps both fragments alive once they are created.
            offscreenPageLimit = 5
            adapter = FragmentPagerItemAdapter(supportFragmentManager, FragmentPagerItems.with(this@GuideEvaluateListActivity)
                    .add("游客评价", GuideEvaluationFragment2::class.java, Bundle().apply {
                        putString("mode", "tourist")
                        putLong("guideId", guideId)
                    })
                    .add("旅行社评价", GuideEvaluationFragment2::class.java, Bundle().apply {
                        putString("mode", "ta")
                        putLong("guideId", guideId)
                    })
                    .create())
        }

        vSmartTab.setViewPager(vPager)

        // Index 1 is the "ta" tab because it was added second; any other mode, including null,
        // stays on the first tab.
        if (mode == "ta") {
            vPager.currentItem = 1
        }
    }
}
