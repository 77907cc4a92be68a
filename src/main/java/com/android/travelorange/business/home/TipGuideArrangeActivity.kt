/*
 * Shows a scheduling reminder with two underlined text links. One opens the arrangement calendar
 * and the other opens the add-free-time screen. Each link navigates only while isLogined() is
 * true; otherwise the click does nothing here.
 */
package com.android.travelorange.business.home

import android.os.Bundle
import android.widget.TextView
import com.android.travelorange.BaseActivity
import com.android.travelorange.business.guide.GuideArrangeAddFreeActivity
import com.android.travelorange.business.guide.GuideArrangeCalendarActivity
import com.android.travelorange.isLogined
import com.android.travelorange.startActivity
import com.garbelor.guide.question.R

/**
 * 安排日程提醒
 */
class TipGuideArrangeActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.tip_guide_arrange_activity)
        // Setting the flag on the TextView's own Paint underlines its text without needing spanned
        // text.
        findViewById<TextView>(R.id.vCalendar).paint.isUnderlineText = true
        findViewById<TextView>(R.id.vFreeTime).paint.isUnderlineText = true
        findViewById<TextView>(R.id.vCalendar).setOnClickListener {
            if (isLogined()) {
                startActivity(GuideArrangeCalendarActivity::class.java)
            }
        }
        findViewById<TextView>(R.id.vFreeTime).setOnClickListener {
            if (isLogined()) {
                startActivity(GuideArrangeAddFreeActivity::class.java)
            }
        }
    }
}
