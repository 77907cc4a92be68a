/*
 * Browses groups one month at a time. A Calendar starting at the current month is moved back or
 * forward by the two buttons, and each move redraws the title and hands the new year and month to
 * the calendar view.
 */
package com.android.travelorange.business.group

import android.os.Bundle
import com.android.travelorange.BaseActivity
import com.android.travelorange.info
import com.garbelor.guide.question.R
import kotlinx.android.synthetic.main.group_list_activity.*
import java.util.Calendar

/**
 * 全部团：按月浏览自己的团
 */
class GroupListActivity : BaseActivity() {

    private val month = Calendar.getInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.group_list_activity)
        vPre.setOnClickListener {
            month.add(Calendar.MONTH, -1)
            refreshMonth()
        }
        vNext.setOnClickListener {
            month.add(Calendar.MONTH, 1)
            refreshMonth()
        }
        refreshMonth()
    }

    private fun refreshMonth() {
        vTimeTitle.text = month.info("yyyy年MM月")
        // Calendar.MONTH is zero-based, so March arrives here as 2, and stepping back from January
        // rolls YEAR down to December of the year before.
        layGroupListCalendar.set(month.get(Calendar.YEAR), month.get(Calendar.MONTH))
    }
}
