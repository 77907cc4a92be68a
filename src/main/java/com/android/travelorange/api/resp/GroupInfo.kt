/*
 * Models a travel group whose start and end times are epoch seconds, and converts them into
 * calendar year, 0-based month and day triples for month-calendar display.
 * calcDisableDayAndFixedTimeRange is the main path: it clamps a group's start or end to a
 * requested month and returns that month's covered day numbers. Before overwriting the times it
 * saves a snapshot of the group in originData. Several methods share one companion Calendar,
 * calcCalendar, and each sets its date before reading from it.
 */
package com.android.travelorange.api.resp

import com.android.travelorange.BaseEntity
import com.android.travelorange.api.ApiEntity
import com.android.travelorange.calendar
import com.android.travelorange.zeroFill
import java.util.Calendar

class GroupInfo : ApiEntity() {

    lateinit var groupName: String //队伍名称
    lateinit var groupId: String
    /**
     * Held in seconds: startTimes and isGoingGroup multiply by 1000 for Calendar, and the clamping
     * code writes milliseconds / 1000 back.
     */
    var startTime: Long = 0L
    var endTime: Long = 0L
    var identificationCode: String? = null
    /**
     * When this equals ORDER_BOOKABLE (1) and containsBookable is false,
     * calcDisableDayAndFixedTimeRange returns an empty list.
     */
    var isReserve: Int? = null
    var groupOwner: Long? = null
    var guides: String? = null
    var startLocation: String? = null
    var endLocation: String? = null
    var groupIcon: String? = null
    var travelType = TRIP_TYPE_TEXT //自由行类型. 0 文字行程, 1 照片行程
    var meetingTime: Long = 0L
    lateinit var freeTime: String
    var groupNotice: Notice? = null
    var createTime: Long = 0L
    var contacts: String? = null
    var groupMemberNum: Int? = null
    /**
     * Snapshot taken by calcDisableDayAndFixedTimeRange before clamping, so the unclamped times
     * survive; the copy also carries any earlier originData.
     */
    var originData: GroupInfo? = null

    /**
     * Set to true only when calcDisableDayAndFixedTimeRange has replaced startTime with the first
     * day of a month; localFixedEndTime does the same for endTime.
     */
    var localFixedStartTime = false
    var localFixedEndTime = false

    companion object {
        val TRIP_TYPE_TEXT: Int = 0
        var TRIP_TYPE_IMAGE: Int = 1
            private set
        /**
         * Shared by every instance; set(y, m, d) changes only the date fields, so time-of-day
         * fields remain from whichever call used it last.
         */
        private val calcCalendar = Calendar.getInstance()
        var ORDER_BOOKABLE: Int = 1
            private set
        var ACTION_CREATE_GROUP = "createGroup"
            private set
        var ACTION_CREATE_ORDER = "createOrder"
            private set
        var ACTION_SELF_WATCHING = "selfWatching"
            private set
        /**
         * Orders by start year, then month, then day, ignoring time of day; 2023-05-10 08:00 and
         * 2023-05-10 20:00 compare as 0.
         */
        private val COMPARATOR = object : Comparator<GroupInfo> {
            override fun compare(o1: GroupInfo, o2: GroupInfo): Int {
                val o1StartTimes = o1.startTimes
                val o2StartTimes = o2.startTimes
                return if (o1StartTimes[0] <= o2StartTimes[0]) { // 1 <= 2
                    if (o1StartTimes[0] < o2StartTimes[0])
                        -1
                    else {
                        if (o1StartTimes[1] <= o2StartTimes[1]) {
                            if (o1StartTimes[1] < o2StartTimes[1])
                                -1
                            else {
                                if (o1StartTimes[2] <= o2StartTimes[2]) {
                                    if (o1StartTimes[2] < o2StartTimes[2])
                                        -1
                                    else
                                        0
                                } else
                                    1
                            }
                        } else {
                            1
                        }
                    }
                } else {
                    1
                }
            }
        }

        /**
         * month is 0-based; tag "single" may clamp both ends, "first" only the start, "last" only
         * the end, and any other tag clamps nothing.
         */
        fun calcDisableDayAndFixedTimeRange(data: GroupInfo?, year: Int, month: Int, tag: String, containsBookable: Boolean): MutableList<Int> {
            val ret = ArrayList<Int>()
            data ?: return ret
            try {
                // These strings are built before any clamping below, so they hold the unmodified
                // start and end, not the adjusted ones. The
                // month is 0-based, so it is shifted by one to match "yyyy-MM-dd".
                val stringStartTime = data.startTimes[0].toString() +
                        "-" + zeroFill(data.startTimes[1] + 1) +
                        "-" + zeroFill(data.startTimes[2])
                val stringEndTime = data.endTimes[0].toString() +
                        "-" + zeroFill(data.endTimes[1] + 1) +
                        "-" + zeroFill(data.endTimes[2])
                // For year 2023 and month 4 this gives "2023-05", the prefix the start and end
                // strings are matched against.
                val monthStartInfo = "${year.toString()}-${if (month + 1 < 10) "0" else ""}${month + 1}"
                if ("single" == tag ) { //开始活动时间与结束活动时间在同一个月
                    // Under "single" the snapshot is always taken, even when no clamping follows;
                    // "first" and "last" snapshot only when they clamp.
                    data.originData = data.copySelfToHandlingCalendar()
                    if (!stringStartTime.startsWith(monthStartInfo)) { // 修正, 起始时间一定在这个月第一天开始
                        // If the extension returns null, the !! throws, the catch below handles
                        // it, and the still-empty list is returned.
                        val cal = (monthStartInfo + "-01").calendar("yyyy-MM-dd")!!
                        data.startTime = cal.getTimeInMillis() / 1000 //原时间改变 localFixedStartTime
                        data.localFixedStartTime = true
                    }
                    if (!stringEndTime.startsWith(monthStartInfo)) { // 修正, 结束时间一定在这个月最后一天结束
                        // getActualMaximum gives the month's length, e.g. year 2024 month 1
                        // (February) yields 29.
                        calcCalendar.set(year, month, 1)
                        val maxDayOfCurrentMonth = calcCalendar.getActualMaximum(Calendar.DATE)
                        val cal = (monthStartInfo + "-" + maxDayOfCurrentMonth).calendar("yyyy-MM-dd")!!
                        data.endTime = cal.getTimeInMillis() / 1000 //原时间改变 localFixedEndTime
                        data.localFixedEndTime = true
                    }
                } else if ("first" == tag) { //活动开始时间是这个月开始
                    if (!stringStartTime.startsWith(monthStartInfo)) { // 修正, 起始时间一定在这个月第一天开始
                        data.originData = data.copySelfToHandlingCalendar()
                        val cal = (monthStartInfo + "-01").calendar("yyyy-MM-dd")!!
                        data.startTime = cal.getTimeInMillis() / 1000 //原时间改变 localFixedStartTime
                        data.localFixedStartTime = true
                    }
                } else if ("last" == tag) { //活动结束时间
                    if (!stringEndTime.startsWith(monthStartInfo)) { // 修正, 结束时间一定在这个月最后一天结束
                        data.originData = data.copySelfToHandlingCalendar()
                        calcCalendar.set(year, month, 1)
                        val maxDayOfCurrentMonth = calcCalendar.getActualMaximum(Calendar.DATE)
                        val cal = (monthStartInfo + "-" + maxDayOfCurrentMonth).calendar("yyyy-MM-dd")!!
                        data.endTime = cal.getTimeInMillis() / 1000 //原时间改变 localFixedEndTime
                        data.localFixedEndTime = true
                    }
                }
                // The bookable check runs after the clamping, so the group is still modified even
                // when the list comes back empty.
                if (!containsBookable) {
                    val reserve = data.isReserve
                    if (reserve != null && reserve == ORDER_BOOKABLE) {
                        ret.clear()
                        return ret
                    }
                }
                // Takes the day from the adjusted start and end times. If endDay <
                // startDay, the list stays empty.
                val startDay = data.startTimes[2]
                // Example, "single" for May 2023 with a group from 2023-04-28 to 2023-05-03: the
                // start is clamped to May 1, the end is left as is, and the result is [1, 2, 3].
                val endDay = data.endTimes[2]
                if (endDay >= startDay)
                    ret.addAll(startDay..endDay)
            } catch(e: Exception) {
                e.printStackTrace()
            }
            return ret
        }

        fun getCOMPARATOR(): Comparator<GroupInfo> {
            return COMPARATOR
        }

        /**
         * 日期1是否不晚于日期2
         */
        fun compareDateTime1LessThan2(year1: Int, month1: Int, day1: Int, year2: Int, month2: Int, day2: Int): Boolean {
            // Returns true when the first date is on or before the second; (2023, 4, 30) vs (2023,
            // 5, 1) gives true, and equal dates also give true.
            return if (year1 <= year2) {
                if (year1 != year2) {
                    true
                } else {
                    if (month1 <= month2) {
                        if (month1 != month2) {
                            true
                        } else {
                            day1 <= day2
                        }
                    } else false
                }
            } else false
        }
    }

    /**
     * Response payload fields; being lateinit, reading any of them before assignment throws
     * UninitializedPropertyAccessException.
     */
    lateinit var data: GroupInfo
    lateinit var groupTimeArr: List<GroupInfo>
    lateinit var groupList: List<GroupInfo>
    lateinit var groupObj: GroupInfo
    lateinit var groupInfo: GroupInfo

    override fun extraReal(): Any {
        return data
    }

    /**
     * Returns [year, 0-based month, day] in the device's default time zone; if conversion throws,
     * the array keeps its zeros.
     */
    val startTimes: IntArray
        get() {
            val result = IntArray(3)
            try {
                val cStartTime = Calendar.getInstance()
                cStartTime.timeInMillis = startTime * 1000
                result[0] = cStartTime.get(Calendar.YEAR)
                result[1] = cStartTime.get(Calendar.MONTH)
                result[2] = cStartTime.get(Calendar.DAY_OF_MONTH)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return result
        }

    val endTimes: IntArray
        get() {
            val result = IntArray(3)
            try {
                val cEndTime = Calendar.getInstance()
                cEndTime.timeInMillis = endTime * 1000
                result[0] = cEndTime.get(Calendar.YEAR)
                result[1] = cEndTime.get(Calendar.MONTH)
                result[2] = cEndTime.get(Calendar.DAY_OF_MONTH)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return result
        }

    /**
     * Copies only the listed fields; guides, startLocation, meetingTime, freeTime, groupNotice,
     * createTime and contacts keep their defaults, and reading an unset lateinit groupId or
     * groupName here throws.
     */
    fun copySelfToHandlingCalendar(): GroupInfo {
        val copy = GroupInfo()
        copy.localFixedStartTime = this.localFixedStartTime
        copy.localFixedEndTime = this.localFixedEndTime
        copy.groupId = this.groupId
        copy.startTime = this.startTime
        copy.endTime = this.endTime
        copy.groupName = this.groupName
        copy.isReserve = this.isReserve
        copy.identificationCode = this.identificationCode
        copy.groupIcon = this.groupIcon
        copy.travelType = this.travelType
        copy.groupOwner = this.groupOwner
        copy.endLocation = this.endLocation
        copy.groupMemberNum = this.groupMemberNum
        copy.originData = this.originData
        return copy
    }

    /**
     * Exposes the same result as a property under its own JVM getter name, so it does not clash
     * with the isGoingGroup() method.
     */
    @get:JvmName("isGoingGroupValue") val isGoingGroup get() = isGoingGroup()

    fun isGoingGroup(): Boolean {
        val cStartTime = Calendar.getInstance()
        cStartTime.timeInMillis = startTime * 1000
        val cEndTime = Calendar.getInstance()
        cEndTime.timeInMillis = endTime * 1000
        val cNow = Calendar.getInstance()
        // Both bounds are strict: at exactly the start or end instant this is false.
        return cNow.after(cStartTime) && cNow.before(cEndTime)
    }

    /**
     * True when the start year is non-zero (0 appears only if conversion failed) and the start
     * date is on or before the end date by year, month, then day.
     */
    val isLegalTime: Boolean
        get() = startTimes[0] != 0 &&
                startTimes[0] <= endTimes[0] &&
                (startTimes[0] != endTimes[0] || startTimes[1] <= endTimes[1]) &&
                (startTimes[0] != endTimes[0] || startTimes[1] != endTimes[1] || startTimes[2] <= endTimes[2])

    fun isStartToEndInOneWeek(): Boolean {
        val startYear = startTimes[0]
        val startMonth = startTimes[1]
        val startDay = startTimes[2]
        val endYear = endTimes[0]
        val endMonth = endTimes[1]
        val endDay = endTimes[2]
        // Spans crossing a month boundary return false, even when both days lie in the same
        // calendar week.
        if (startYear == endYear && startMonth == endMonth) {
            calcCalendar.set(startYear, startMonth, startDay)
            // WEEK_OF_MONTH depends on the locale's first day of the week, so the same dates can
            // give different answers on different devices.
            val startWeekOfMonth = calcCalendar.get(Calendar.WEEK_OF_MONTH)
            calcCalendar.set(endYear, endMonth, endDay)
            val endWeekOfMonth = calcCalendar.get(Calendar.WEEK_OF_MONTH)
            return startWeekOfMonth == endWeekOfMonth
        }
        return false
    }

    /**
     * 开始日期在该月中的日 (1日 - 31日), 不在该月返回 0
     */
    fun getStartDayNumInMonth(year: Int, month: Int): Int {
        val startYear = startTimes[0]
        val startMonth = startTimes[1]
        var startDay = startTimes[2]
        if (startYear != year ||
                startMonth != month) {
            startDay = 0
        }
        return startDay
    }

    /**
     * 结束日期在该月中的日 (1日 - 31日), 不在该月返回 0
     */
    fun getEndDayNumInMonth(year: Int, month: Int): Int {
        val endYear = endTimes[0]
        val endMonth = endTimes[1]
        var endDay = endTimes[2]
        if (endYear != year ||
                endMonth != month) {
            endDay = 0
        }
        return endDay
    }

    /**
     * 从开始到周末还有几天
     */
    fun startTimeToTheWeekEndDayNum(): Int {
        val startYear = startTimes[0]
        val startMonth = startTimes[1]
        val startDay = startTimes[2]
        calcCalendar.set(startYear, startMonth, startDay)
        val dayOfWeek = calcCalendar.get(Calendar.DAY_OF_WEEK)
        // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so a Saturday start gives 1 and a
        // Sunday start gives 7, counting the start day through Saturday inclusive.
        return (8 - dayOfWeek)
    }

    /**
     * 结束日期是星期几 (周日为 1, 周六为 7)
     */
    fun endTimeToTheWeekStartDayNum(): Int {
        val endYear = endTimes[0]
        val endMonth = endTimes[1]
        val endDay = endTimes[2]
        calcCalendar.set(endYear, endMonth, endDay)
        return calcCalendar.get(Calendar.DAY_OF_WEEK)
    }

    /**
     * Walks from the start date one day at a time until it passes the end date, so the work grows
     * with the span; e.g. a group from May 1 to May 3 checks three days.
     */
    fun timeContains(year: Int, month: Int, day: Int): Boolean {
        val startYear = startTimes[0]
        val startMonth = startTimes[1]
        val startDay = startTimes[2]
        val endYear = endTimes[0]
        val endMonth = endTimes[1]
        val endDay = endTimes[2]
        // Only the date fields are compared in the loop, so any time of day left in the shared
        // calendar does not change the result.
        calcCalendar.set(startYear, startMonth, startDay)
        val endCalender = Calendar.getInstance()
        endCalender.set(endYear, endMonth, endDay)
        while (true) {
            val notAfterEnd = compareDateTime1LessThan2(calcCalendar.get(Calendar.YEAR),
                    calcCalendar.get(Calendar.MONTH),
                    calcCalendar.get(Calendar.DAY_OF_MONTH),
                    endYear,
                    endMonth,
                    endDay)
            if (notAfterEnd) {
                val isSame = equalsDateTime(calcCalendar.get(Calendar.YEAR),
                        calcCalendar.get(Calendar.MONTH),
                        calcCalendar.get(Calendar.DAY_OF_MONTH),
                        year,
                        month,
                        day)
                if (isSame) {
                    return true
                }
                // add rolls over month and year ends, e.g. 2023-01-31 plus one day becomes
                // 2023-02-01.
                calcCalendar.add(Calendar.DATE, 1)
            } else {
                break
            }
        }
        return false
    }

    val isHistory: Boolean
        get() {
            val cEndTime = Calendar.getInstance()
            cEndTime.timeInMillis = endTime * 1000
            val cNow = Calendar.getInstance()
            // Becomes true once the end instant has passed, compared to the millisecond rather
            // than by calendar day.
            return cEndTime.before(cNow)
        }

    private fun equalsDateTime(year1: Int, month1: Int, day1: Int, year2: Int, month2: Int, day2: Int): Boolean {
        return year1 == year2 && month1 == month2 && day1 == day2
    }

    class Notice : BaseEntity() {
        var destinationInfo: String? = null
        var carryInfo: String? = null
        var state: String? = null
    }
}
