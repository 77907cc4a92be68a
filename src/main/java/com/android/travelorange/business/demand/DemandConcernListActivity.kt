/*
 * Shows the followed-demands screen: it names the page for analytics, runs the base activity
 * setup, inflates the layout and puts a DemandConcernListLayout into its content frame.
 */
package com.android.travelorange.business.demand

import android.os.Bundle
import android.widget.FrameLayout

import com.android.travelorange.BaseActivity
import com.garbelor.guide.question.R

class DemandConcernListActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        setAnalyticsPageName(anchor = "关注需求")
        super.onCreate(savedInstanceState)

        setContentView(R.layout.demand_concern_list_activity)

        // [内容体]
        findViewById<FrameLayout>(R.id.layContent).addView(DemandConcernListLayout(this))
    }
}
