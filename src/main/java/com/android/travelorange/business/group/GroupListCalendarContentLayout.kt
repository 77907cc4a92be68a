/*
 * Shows one group as a calendar-list row and opens its detail screen when tapped. set stores the
 * GroupInfo, shows its name and start day, and compares the current time with the start and end to
 * pick a status image and queryType. The click listener reads both fields, so set must run before
 * the row can be tapped.
 */
package com.android.travelorange.business.group

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import com.android.travelorange.analyticsOnEvent
import com.android.travelorange.api.resp.GroupInfo
import com.android.travelorange.secondsDayTimeInfo
import com.android.travelorange.startActivity
import com.garbelor.guide.question.R
import kotlinx.android.synthetic.main.group_list_calendar_content.view.*
import java.util.Calendar

class GroupListCalendarContentLayout @JvmOverloads constructor(context: Context,
                                                               attrs: AttributeSet? = null) :
        LinearLayout(context, attrs) {

    /**
     * The click listener reads this, so a tap before set has run finds it uninitialized.
     */
    private lateinit var gi: GroupInfo

    // 1: not started, 2: running, 3: finished
    private var queryType = 0

    init {
        LayoutInflater.from(context).inflate(R.layout.group_list_calendar_content, this)

        // Logs a status-specific analytics event. A queryType of 0, meaning set has not run, logs
        // nothing.
        setOnClickListener {
            when (queryType) {
                1 -> analyticsOnEvent("main_group_detail_id",
                        arrayOf("fromPageName", "groupStatus"),
                        arrayOf("日历列表", "未开始"))
                2 -> analyticsOnEvent("main_group_detail_id",
                        arrayOf("fromPageName", "groupStatus"),
                        arrayOf("日历列表", "进行中"))
                3 -> analyticsOnEvent("main_group_detail_id",
                        arrayOf("fromPageName", "groupStatus"),
                        arrayOf("日历列表", "已结束"))
            }

            // Opens the detail screen with this row's groupId.
            startActivity(GroupDetailActivity::class.java, mapOf("groupId" to gi.groupId))
        }
    }

    fun set(groupInfo: GroupInfo) {
        this.gi = groupInfo

        vGroupName.text = gi.groupName
        vStartTime.text = "团开始时间 ${secondsDayTimeInfo(gi.startTime, "yyyy-MM-dd")}"

        val cStart = Calendar.getInstance()
        // startTime and endTime are in seconds and are scaled to milliseconds; for example, 86400
        // becomes 86,400,000.
        cStart.timeInMillis = gi.startTime * 1000
        val cEnd = Calendar.getInstance()
        cEnd.timeInMillis = gi.endTime * 1000
        // The status reflects the time of this call and changes only when set is called again.
        val today = Calendar.getInstance()

        // Both comparisons are strict, so a current time exactly equal to startTime or endTime
        // falls to the last branch and counts as finished (3).
        if (today.after(cStart) && today.before(cEnd)) {
            queryType = 2
            vStatus.setImageResource(R.mipmap.group_calendar_running)
        } else if (today.before(cStart)) {
            queryType = 1
            vStatus.setImageResource(R.mipmap.group_calendar_new)
        } else {
            queryType = 3
            vStatus.setImageResource(R.mipmap.group_calendar_gone)
        }
    }
}
