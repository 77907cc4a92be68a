/*
 * Shows twelve month views starting from the current month and lets the user pick either a range
 * of free days or an existing group, then returns the choice as the activity result. onCreate
 * reads the action and the free-weekday string from the intent. With a non-empty action it first
 * queries the user's free time and groups, and the reply goes to the adapter's initGroupInfo,
 * which sorts the groups by month. The ViewHolder's click listener keeps the first tapped day in
 * adapter fields, checks the second tap with isTimeConflict, and reports the range through the
 * listener set in onCreate.
 */
package com.android.travelorange.business.group

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import com.android.travelorange.App
import com.android.travelorange.BaseActivity
import com.android.travelorange.Candy
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.GroupInfo
import com.android.travelorange.logd
import com.android.travelorange.setResultAndFinish
import com.android.travelorange.toJson
import com.android.travelorange.toast2
import com.android.travelorange.view.SimpleMonthView
import com.android.travelorange.zeroFill
import com.garbelor.guide.question.R

import java.util.Calendar

class GroupTripTimeActivity : BaseActivity() {

    private val DEFAULT_ACTION = ""
    /**
     * Each digit is a weekday that isTimeConflict accepts as free, with Monday as 1 and Sunday as
     * 7, so this default leaves every weekday free.
     */
    private val DEFAULT_FREE_TIME = "1234567"
    
    lateinit var action: String
    lateinit var freeTime: String

    lateinit var groupTripTimeAdapter: GroupTripTimeAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.group_trip_time_activity)
        // A missing extra becomes the empty action, which hides the tip view and skips the server
        // request below.
        action = intent.getStringExtra("action") ?: DEFAULT_ACTION
        freeTime = intent.getStringExtra("freeTime") ?: DEFAULT_FREE_TIME

        val vGroupTip = findViewById<LinearLayout>(R.id.vGroupTip)
        vGroupTip.visibility = if (action.isEmpty()) View.GONE else View.VISIBLE

        val vRecyclerView = findViewById<RecyclerView>(R.id.vRecycler)
        vRecyclerView.layoutManager = LinearLayoutManager(vRecyclerView.context)
        groupTripTimeAdapter = GroupTripTimeAdapter()
                .setListener(object : GroupTripTimeAdapter.OnTimeRangedSelectedListener {
                    override fun onTimeRangedSelected(year1: Int, month1: Int, day1: Int, year2: Int, month2: Int, day2: Int, groupInfo: GroupInfo?) {
                        // Months come in zero-based as Calendar gives them, so one is added before
                        // zeroFill. groupInfo is null for a free-day range and is the clicked
                        // group otherwise.
                        setResultAndFinish(
                            this@GroupTripTimeActivity, arrayOf("startTimeInfo", "endTimeInfo", "groupInfo"),
                            arrayOf(
                                """$year1-${(month1 + 1).zeroFill()}-${day1.zeroFill()}""",
                                """$year2-${(month2 + 1).zeroFill()}-${day2.zeroFill()}""",
                                toJson(groupInfo)
                            )
                        )
                    }
                })
        vRecyclerView.adapter = groupTripTimeAdapter
        // With no action, the month views are filled at once with the given freeTime and no
        // trips.
        if (DEFAULT_ACTION == action) {
            // 如果同时没有group&free time信息，不需要请求当前空闲时间和已有的group time信息
            groupTripTimeAdapter.initGroupInfo(action, freeTime, arrayListOf())
        }
        // Until this reply arrives, the adapter's freeTime is still empty, and its twelve months
        // are bound with no groups.
        if (DEFAULT_ACTION != action) {
            requestQueryFreeTime()
        }
    }

    private fun requestQueryFreeTime() {
        // The !! throws if no user is logged in.
        val user = App.get().getCurrentUser()!!
        requester(this)
                .queryFreeTime(user.userId)
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<GroupInfo, GroupInfo>() {
                    override fun onSuccess(t: GroupInfo) {
                        val freeTime = t.freeTime
                        // The server's free-time string replaces the one taken from the intent.
                        this@GroupTripTimeActivity.freeTime = freeTime
                        val respList = t.groupTimeArr
                        groupTripTimeAdapter.initGroupInfo(action, freeTime, respList)
                    }
                }.ui(ReqUi().toast2()))
    }

    /**
     * Holds the free weekdays and the groups sorted by month key, and binds them to twelve
     * SimpleMonthViews. It also keeps the pending first tap of a range across all its holders.
     */
    class GroupTripTimeAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private var action: String? = null

        /**
         * Empty until initGroupInfo runs. While it is empty, no weekday digit matches, so
         * isTimeConflict reports every day as a conflict.
         */
        private var freeTime: String = ""

        // group info
        private val groupInfoSparseArray = SparseArray<MutableList<GroupInfo>>()

        /**
         * Replaces all state and drops groups whose isLegalTime is false. Each remaining group is
         * added to every month from its start month through its end month. For example, a group
         * running from month 10 of year Y to month 1 of year Y+1 lands under keys Y*100+10,
         * Y*100+11, (Y+1)*100+0 and (Y+1)*100+1.
         */
        fun initGroupInfo(act: String, freeTimeInfo: String, respList: List<GroupInfo>) {
            this.action = act
            this.freeTime = freeTimeInfo
            groupInfoSparseArray.clear()
            for (r in respList) {
                if (!r.isLegalTime) {
                    continue
                }
                val startTimes = r.startTimes
                val endTimes = r.endTimes
                val startYear = startTimes[0]
                val startMonth = startTimes[1]
                val endYear = endTimes[0]
                val endMonth = endTimes[1]
                // If endYear is before startYear, this range is empty and the group is added
                // nowhere.
                for (y in 0..(endYear - startYear)) {
                    if (endYear - startYear == 0 && y == 0) {
                        // 同一年份
                        if (startMonth > endMonth) {
                            // A group in a single year whose start month is after its end month is
                            // skipped.
                            continue
                        }
                        for (m in startMonth..endMonth) {
                            fillGroupInfoInMonth(startYear, y, m, r)
                        }
                    } else if (endYear - startYear > 0) {
                        // 跨年份
                        if (y == 0) {
                            // 第一年
                            for (m in startMonth..11) {
                                fillGroupInfoInMonth(startYear, y, m, r)
                            }
                        } else if (y == endYear - startYear) {
                            // 最后一年
                            for (m in 0..endMonth) {
                                fillGroupInfoInMonth(startYear, y, m, r)
                            }
                        } else {
                            // 中间年份
                            for (m in 0..11) {
                                fillGroupInfoInMonth(startYear, y, m, r)
                            }
                        }
                    }
                }
            }
            notifyDataSetChanged()
        }

        private fun fillGroupInfoInMonth(startYear: Int, y: Int, m: Int, r: GroupInfo) {
            // Months run from 0 to 11, so year*100+month is unique per month. refresh builds its
            // keys the same way.
            val monthKey = (startYear + y) * 100 + m
            var groupInfoInMonth = groupInfoSparseArray.get(monthKey)
            if (groupInfoInMonth == null) {
                groupInfoInMonth = mutableListOf()
                groupInfoSparseArray.put(monthKey, groupInfoInMonth)
            }
            // Each month gets its own copy made by copySelfToHandlingCalendar, not the shared
            // response object.
            groupInfoInMonth.add(r.copySelfToHandlingCalendar())
        }

        // callback
        private var cb: OnTimeRangedSelectedListener? = null

        /**
         * Returns the adapter so the call can be chained onto the constructor, as onCreate does.
         */
        fun setListener(listener: OnTimeRangedSelectedListener): GroupTripTimeAdapter {
            cb = listener
            return this
        }

        interface OnTimeRangedSelectedListener {
            fun onTimeRangedSelected(year1: Int, month1: Int, day1: Int, year2: Int, month2: Int, day2: Int, groupInfo: GroupInfo?)
        }

        // for single time selected
        private var firstYear: Int? = null
        /**
         * firstYear, firstMonth and firstDay are set together by the first tap on a free day and
         * are never cleared here. After a rejected second tap, the next tap is still treated as
         * the end of the range.
         */
        private var firstMonth: Int? = null
        private var firstDay: Int? = null

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val itemView = SimpleMonthView(parent.context)
            return ViewHolder(itemView)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ViewHolder).refresh(position)
        }

        /**
         * The count never depends on the data: positions 0 to 11 are months offset from the month
         * the adapter was created in.
         */
        override fun getItemCount(): Int {
            // 总是显示12个月
            return 12
        }

        /**
         * cInit fixes the base month when the adapter is built. cCalculate is one scratch calendar
         * shared by every holder's refresh.
         */
        private val cInit = Calendar.getInstance()
        private val cCalculate = Calendar.getInstance()

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val simpleMonthView: SimpleMonthView = itemView as SimpleMonthView

            init {
                simpleMonthView.setListener(object : SimpleMonthView.OnTimeConfirmListener {
                    override fun onTimeConfirm(view: View, y: Int, m: Int, d: Int, clickedGroup: GroupInfo?): Boolean {
                        // Tapping before setListener has been called throws instead of silently
                        // dropping the choice.
                        if (null == cb) {
                            throw IllegalArgumentException("reset onTimeRangedSelectedListener to adapter first")
                        }
                        // A first day is pending, so this tap ends the range. A tap on a group is
                        // rejected outright.
                        if (null != firstYear && null != firstMonth && null != firstDay) {
                            if (null != clickedGroup) {
                                this@ViewHolder.logd("SimpleMonthView click single[$y-${m + 1}-$d] before group [${clickedGroup.groupName}]")
                                this@ViewHolder.toast2("出行时间选择冲突！")
                                return false
                            }
                            // 仅可以选择空闲时间段, 并且不能和已有团时间段冲突
                            val start = Calendar.getInstance()
                            start.set(firstYear!!, firstMonth!!, firstDay!!)
                            val end = Calendar.getInstance()
                            // Only year, month and day are set, so each calendar keeps its own
                            // time of day from getInstance.
                            end.set(y, m, d)
                            // 开始时间须小于结束时间
                            // 开始时间可选为选中日期
                            // 结束时间可选为向后选中日期
                            if (start.before(end)) {
                                // pass and检查冲突
                            } else {
                                // The later tap came first in time, so the two dates are swapped
                                // to make start the earlier one.
                                start.set(y, m, d)
                                end.set(firstYear!!, firstMonth!!, firstDay!!)
                            }
                            // 是否冲突
                            if (isTimeConflict(start, end.get(Calendar.YEAR), end.get(Calendar.MONTH), end.get(Calendar.DAY_OF_MONTH))) {
                                this@ViewHolder.toast2("出行时间选择冲突！")
                                return false
                            }
                            cb?.onTimeRangedSelected(
                                start.get(Calendar.YEAR),
                                start.get(Calendar.MONTH),
                                start.get(Calendar.DAY_OF_MONTH),
                                end.get(Calendar.YEAR),
                                end.get(Calendar.MONTH),
                                end.get(Calendar.DAY_OF_MONTH), null
                            )
                        } else if (null != clickedGroup) {
                            // With no pending first tap, a tap on a group behaves by action.
                            // Creating a group rejects it. Creating an order accepts only groups
                            // marked ORDER_BOOKABLE and reports that group's full span. Any other
                            // action does nothing but still returns true.
                            val startTimes = clickedGroup.startTimes
                            val endTimes = clickedGroup.endTimes
                            if (GroupInfo.ACTION_CREATE_GROUP == action) {
                                // 创建团&选择时间段，不允许选择[有团/不可预约]
                                this@ViewHolder.logd("SimpleMonthView create group but click group[${clickedGroup.groupName}]")
                                return false
                            } else if (GroupInfo.ACTION_CREATE_ORDER == action) {
                                // 预约, 只可以选择可预约的团
                                val groupReserve = clickedGroup.isReserve
                                if (null == groupReserve || groupReserve != GroupInfo.ORDER_BOOKABLE) {
                                    this@ViewHolder.logd("SimpleMonthView create order but click unbookable group[${clickedGroup.groupName}]")
                                    this@ViewHolder.toast2("\"${Candy.simpleText(clickedGroup.groupName, 12)}\"已被预约！")
                                    return false
                                }
                                cb!!.onTimeRangedSelected(startTimes[0], startTimes[1], startTimes[2], endTimes[0], endTimes[1], endTimes[2], clickedGroup)
                            }
                        } else {
                            // A first tap on a day with no group only stores the day; the range is
                            // finished by the next tap.
                            firstYear = y
                            firstMonth = m
                            firstDay = d
                        }
                        return true
                    }
                })
            }

            fun refresh(pos: Int) {
                // Resets to the base month before adding pos months. For example, base month 11
                // and pos 2 give month 1 of the next year, so the key is (year+1)*100+1.
                cCalculate.time = cInit.time
                cCalculate.add(Calendar.MONTH, pos)
                val monthKey = cCalculate.get(Calendar.YEAR) * 100 + cCalculate.get(Calendar.MONTH)
                val list = groupInfoSparseArray.get(monthKey) ?: mutableListOf()
                // An empty action is passed when initGroupInfo has not run yet.
                simpleMonthView.set(action ?: "", cCalculate.get(Calendar.YEAR), cCalculate.get(Calendar.MONTH), freeTime, list)
            }
        }

        /**
         * Walks day by day from start for as long as compareDateTime1LessThan2 holds against the
         * end date. It returns true at the first day that is not a free weekday or that falls
         * inside a group, and false once the walk ends.
         */
        fun isTimeConflict(start: Calendar, endYear: Int, endMonth: Int, endDay: Int): Boolean {
            val calcCalendar = Calendar.getInstance()
            calcCalendar.time = start.time
            val groupsInRange = mutableListOf<GroupInfo>()
            for (i in 0 until groupInfoSparseArray.size()) {
                // Groups are gathered from every month, so a group spanning several months appears
                // once per month in this list.
                groupsInRange.addAll(groupInfoSparseArray.get(groupInfoSparseArray.keyAt(i)))
            }
            while (true) {
                val y = calcCalendar.get(Calendar.YEAR)
                val m = calcCalendar.get(Calendar.MONTH)
                val d = calcCalendar.get(Calendar.DAY_OF_MONTH)
                if (!GroupInfo.compareDateTime1LessThan2(y, m, d, endYear, endMonth, endDay)) {
                    break
                }
                // check time range
                // 1 自由时间
                var weekDay = calcCalendar.get(Calendar.DAY_OF_WEEK) - 1
                if (weekDay == 0) {
                    weekDay = 7
                }
                // Matches the digit as a substring of freeTime, so "135" frees only Monday,
                // Wednesday and Friday.
                if (!freeTime.contains(weekDay.toString())) {
                    logd("SimpleMonthView range[$y-${m + 1}-$d] occupy freeTime[$freeTime]")
                    return true
                }
                // 2 是否包含已有的团
                for (groupInfo in groupsInRange) {
                    if (groupInfo.timeContains(y, m, d)) {
                        logd("SimpleMonthView range[$y-${m + 1}-$d] conflict group[${groupInfo.groupName}]")
                        return true
                    }
                }
                calcCalendar.add(Calendar.DAY_OF_MONTH, 1)
            }
            return false
        }
    }
}
