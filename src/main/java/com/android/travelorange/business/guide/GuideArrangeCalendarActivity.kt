/*
 * Shows the current user's guide arrangements on a month calendar. Each month is fetched when the
 * view reports a month change, and every day an arrangement covers is colored. Fetched lists are
 * cached per month in dataList, while map collects the day marks of all loaded months and is
 * handed whole to the CalendarView. Tapping a day filters that month's cached list and opens a
 * dialog. A GUIDE_ARRANGE_INFO_REFRESH bus event clears both caches and reloads the last reported
 * month.
 */
package com.android.travelorange.business.guide

import android.os.Bundle
import android.util.SparseArray
import android.widget.TextView
import com.android.travelorange.BaseActivity
import com.android.travelorange.Bus
import com.android.travelorange.BusEvent
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.resp.GuideArrangeInfo
import com.android.travelorange.api.resp.GuideArrangeInfo2Active
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.business.group.GroupListActivity
import com.android.travelorange.calendar
import com.android.travelorange.currUser
import com.android.travelorange.loge
import com.android.travelorange.secondsMonthSecondsStartCalendar
import com.android.travelorange.startActivity
import com.android.travelorange.timeInSeconds
import com.haibin.calendarview.Calendar
import com.haibin.calendarview.CalendarView
import com.garbelor.guide.question.R

class GuideArrangeCalendarActivity: BaseActivity() {
    /**
     * Keyed by the mark's toString(), so one mark is held per day, and marks from earlier months
     * stay in it.
     */
    private val map = HashMap<String, Calendar>()
    /**
     * Keyed by year * 100 + month with a 1-based month, so March 2024 is stored under 202403.
     */
    private val dataList = SparseArray<List<GuideArrangeInfo>>()
    /**
     * Set together with currMonth by the month-change listener and reused by the refresh event to
     * know which month to reload.
     */
    private var currYear = 0
    private var currMonth = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.guide_arrange_calendar_activity)

        findViewById<TextView>(R.id.vHistory).setOnClickListener {
            startActivity(GroupListActivity::class.java)
        }
        findViewById<TextView>(R.id.vArrangeList).setOnClickListener {
            startActivity(GuideArrangeListActivity::class.java)
        }
        findViewById<TextView>(R.id.vBusy).setOnClickListener {
            startActivity(GuideArrangeAddBusyActivity::class.java)
        }
        findViewById<TextView>(R.id.vFree).setOnClickListener {
            startActivity(GuideArrangeAddFreeActivity::class.java)
        }
        findViewById<TextView>(R.id.vPre).setOnClickListener {
            findViewById<CalendarView>(R.id.calendarView).scrollToPre(true)
        }
        findViewById<TextView>(R.id.vNext).setOnClickListener {
            findViewById<CalendarView>(R.id.calendarView).scrollToNext(true)
        }

        findViewById<CalendarView>(R.id.calendarView).setOnMonthChangeListener(object: CalendarView.OnMonthChangeListener{
            override fun onMonthChange(year: Int, month: Int) {
                loge(this@GuideArrangeCalendarActivity, "on Month Change $year   $month")
                findViewById<TextView>(R.id.vTimeTitle).text = "${year}年${month}月"
                currYear = year
                currMonth = month
                // Does nothing when the month is already cached, because its marks are then
                // already in map.
                requestArrangeTimeList(year, month)
            }
        })

        findViewById<CalendarView>(R.id.calendarView).setOnCalendarSelectListener(object: CalendarView.OnCalendarSelectListener{
            override fun onCalendarOutOfRange(calendar: Calendar?) {

            }

            override fun onCalendarSelect(calendar: Calendar?, isClick: Boolean) {
                calendar ?: return
                loge(calendar, "CalendarView onCalendarSelect ${calendar.year} ${calendar.month} ${calendar.day}")
                // calendar.month is passed on as 1-based, matching the dataList key that
                // showListDialog reads.
                showListDialog(calendar.year, calendar.month, calendar.day)
            }
        })
    }

    private fun requestArrangeTimeList(year: Int, month: Int){
        val index = year * 100 + month
        val list = dataList.get(index)
        // Only a missing month triggers a request.
        list ?: let {
            val user = currUser(this)
            val query = user.userId
            val start = timeInSeconds(secondsMonthSecondsStartCalendar(year, month - 1))
            // The end bound is the start of the following month, so the query spans exactly one
            // month, and add() rolls December over into January of the next year.
            val end = timeInSeconds(secondsMonthSecondsStartCalendar(year, month - 1).apply { add(java.util.Calendar.MONTH, 1)})
            requester(this).guideArrangeCalendar(0, Int.MAX_VALUE, query, start, end).requestSchedulers()
                    .attach(this).subscribe(object: SimpleObserver<List<GuideArrangeInfo>, GuideArrangeInfo2Active>(){
                        override fun onSuccess(o: List<GuideArrangeInfo>) {
                            // The list is cached before marking so that showListDialog can find it
                            // later.
                            dataList.put(index, o)
                            notifyArrangeAppend(o)
                        }
                    }.ui(ReqUi().loading(findViewById(R.id.vSearching))))
        }
    }

    private fun notifyArrangeAppend(o: List<GuideArrangeInfo>) {
        val calendarEnd = calendar()
        val calendarStart = calendar()
        o.forEach { arrange ->
            if(arrange.endTime < arrange.startTime){
                return@forEach
            }
            // Type 1 gets the first color and any other type gets the second, which takes priority
            // on shared days.
            val color = if (arrange.type == 1){
                0xFF33C2F1.toInt()
            }else{
                0xFFFF2524.toInt()
            }
            // startTime and endTime are in seconds, so they are scaled to milliseconds.
            calendarEnd.timeInMillis = arrange.endTime * 1000
            calendarStart.timeInMillis = arrange.startTime * 1000
            // Mark every day from start to end; an existing mark in the second color is never overwritten
            do{
                val eYear = calendarEnd[java.util.Calendar.YEAR]
                val eMonth = calendarEnd[java.util.Calendar.MONTH]
                val eDay = calendarEnd[java.util.Calendar.DATE]
                val sYear = calendarStart[java.util.Calendar.YEAR]
                val sMonth = calendarStart[java.util.Calendar.MONTH]
                val sDay = calendarStart[java.util.Calendar.DATE]
                val tmpS = getSchemeCalendar(sYear,sMonth,sDay,color)
                // If type 1 and another type both cover a day, the day ends in the second color in
                // either order. A later type 1 mark cannot replace a second-color mark, while a
                // second-color mark replaces a type 1 one.
                map[tmpS.toString()]?.apply {
                    if(schemeColor != 0xFFFF2524.toInt()){
                        map[tmpS.toString()] = tmpS
                    }
                }?: kotlin.run {
                    map[tmpS.toString()] = tmpS
                }
                loge(this, "[$sDay][$sMonth][$sYear]   [$eDay][$eMonth][$eYear]")
                // Days are compared by date, not by time, so partial days count. A span from 22:00
                // on the 5th to 01:00 on the 7th marks the 5th, 6th and 7th.
                if((sYear == eYear) && (sMonth == eMonth) && (sDay == eDay)){
                    break
                }
                // Adding to DATE rolls over month and year ends, so spans crossing a month
                // boundary keep marking.
                calendarStart.add(java.util.Calendar.DATE, 1)
            }while (true)
        }
        // The whole map is passed, so marks of previously loaded months are re-applied as well.
        findViewById<CalendarView>(R.id.calendarView).setSchemeDate(map)
    }

    private fun getSchemeCalendar(year: Int, month: Int, day: Int, color: Int): Calendar {
        val calendar = Calendar()
        calendar.year = year
        // Calendar.MONTH is zero-based, so one is added to get the month form used by the calendar
        // view.
        calendar.month = month + 1
        calendar.day = day
        calendar.schemeColor = color// 如果单独标记颜色、则会使用这个颜色
        calendar.scheme = ""
        return calendar
    }

    override fun handleBusEventImpl(event: BusEvent) {
        super.handleBusEventImpl(event)
        if(event.act == Bus.GUIDE_ARRANGE_INFO_REFRESH){
            // Both caches are cleared so that stale marks disappear, and other months are fetched
            // again when scrolled back to.
            map.clear()
            dataList.clear()
            requestArrangeTimeList(currYear, currMonth)
        }
    }

    private fun showListDialog(year: Int, month: Int, day: Int){
        val list = ArrayList<GuideArrangeInfo>()
        // Only an already fetched month is searched. If it is not cached yet, the list stays empty
        // and no dialog opens.
        val cachedList = dataList.get(year * 100 + month)
        cachedList?.apply {
            // An arrangement is listed for a day if its span overlaps that day, from the day's
            // start up to the start of the next day.
            val currSt = timeInSeconds(this@GuideArrangeCalendarActivity.secondsMonthSecondsStartCalendar(year, month - 1, day))
            val nextSt = timeInSeconds(this@GuideArrangeCalendarActivity.secondsMonthSecondsStartCalendar(year, month - 1, day).apply { add(java.util.Calendar.DATE, 1) })
            forEach {
                // An arrangement ending exactly at the day's start is included because of >=, but
                // one starting exactly at the next day's start is not.
                if(it.startTime < nextSt && it.endTime >= currSt){
                    list.add(it)
                }
            }
        }
        // A day with no matching arrangement opens nothing.
        if(!list.isEmpty()){
            GuideArrangeListDialog.Builder(this).setArrangeList(list).create().show()
        }
    }
}
