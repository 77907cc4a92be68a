/*
 * Shows the scenic spot statistics screen by inflating its layout in onCreate; nothing else is set
 * up here.
 */
package com.android.travelorange.business.live

import android.os.Bundle

import com.android.travelorange.BaseActivity
import com.garbelor.guide.question.R

class LiveScenicSpotStatisticalActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.live_scenic_spot_statistical_activity)
    }

}
