/*
 * Shows a month calendar with a list of that month's groups beneath it, both filled from one month
 * query to the server. set(year, month) stores the month, clears the calendar and list, then sends
 * the request. Pull-to-refresh and a GROUP_INFO_CHANGED bus event resend the same request. A reply
 * is drawn only if it matches the month stored when it arrives. Tapping a day that has a group
 * logs that group's status relative to now and opens its detail screen.
 */
package com.android.travelorange.business.group

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout

import com.android.travelorange.Bus
import com.android.travelorange.BusEvent
import com.android.travelorange.analyticsOnEvent
import com.android.travelorange.animDelay
import com.android.travelorange.calendar
import com.android.travelorange.convertDpToPx
import com.android.travelorange.startActivity
import com.android.travelorange.timeInSeconds
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.GroupInfo
import com.android.travelorange.utils.PtrHeaderHelper
import com.android.travelorange.view.SimpleMonthView
import com.garbelor.guide.question.R

import `in`.srain.cube.views.ptr.PtrDefaultHandler
import `in`.srain.cube.views.ptr.PtrFrameLayout
import `in`.srain.cube.views.ptr.PtrHandler

import java.util.Calendar

import kotlinx.android.synthetic.main.group_list_calendar_layout.view.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class GroupListCalendarLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    /**
     * Passed unchanged as the free-time argument on every vSimpleMonth.set call.
     */
    private val DEFAULT_FREE_TIME = "1234567"

    // 保存月份信息，方便刷新数据
    private var mYear: Int = -1
    /**
     * Both stay -1 until set runs; each request and the stale-reply check read them.
     */
    private var mMonth: Int = -1

    init {
        LayoutInflater.from(context).inflate(R.layout.group_list_calendar_layout, this)

        // A tap with a null groupInfo does nothing; otherwise the status is picked by comparing
        // now with the group's start and end.
        vSimpleMonth.setListener(object : SimpleMonthView.OnTimeConfirmListener {
            override fun onTimeConfirm(
                view: View,
                year: Int,
                month: Int,
                day: Int,
                groupInfo: GroupInfo?
            ): Boolean {
                groupInfo?.let {
                    val cStart = it.startTime.calendar()
                    val cEnd = it.endTime.calendar()
                    val todayCalendar = Calendar.getInstance()
                    // Both checks are strict. Start on the 1st and end on the 10th: today the 5th
                    // gives in progress, today the 12th gives ended. A now exactly equal to the
                    // start is neither after nor before it, so it also falls to ended.
                    if (todayCalendar.after(cStart) && todayCalendar.before(cEnd)) {
                        // 今天在团组时间范围内，进行中
                        this@GroupListCalendarLayout.analyticsOnEvent(
                            "main_group_detail_id",
                            arrayOf("fromPageName", "groupStatus"),
                            arrayOf("日历", "进行中")
                        )
                    } else if (todayCalendar.before(cStart)) {
                        // 今天在团组开始以前，未开始
                        this@GroupListCalendarLayout.analyticsOnEvent(
                            "main_group_detail_id",
                            arrayOf("fromPageName", "groupStatus"),
                            arrayOf("日历", "未开始")
                        )
                    } else {
                        // 已结束
                        this@GroupListCalendarLayout.analyticsOnEvent(
                            "main_group_detail_id",
                            arrayOf("fromPageName", "groupStatus"),
                            arrayOf("日历", "已结束")
                        )
                    }
                    this@GroupListCalendarLayout.startActivity(
                        GroupDetailActivity::class.java,
                        mapOf("groupId" to it.groupId)
                    )
                }
                // Returns false for every tap, with or without a group.
                return false
            }
        })
        layRefresh.apply {
            // Keeps the content in place while the header is pulled.
            setPinContent(true)
            PtrHeaderHelper.initMaterial(context, this)
            setPtrHandler(object : PtrHandler {
                override fun onRefreshBegin(frame: PtrFrameLayout?) {
                    requestQueryGroupInfoOfTargetMonth()
                }

                override fun checkCanDoRefresh(
                    frame: PtrFrameLayout?,
                    content: View?,
                    header: View?
                ): Boolean {
                    // Pulling is allowed only when layScroll, not the content view passed in,
                    // can't scroll further up.
                    return PtrDefaultHandler.checkContentCanBePulledDown(
                        frame,
                        this@apply.layScroll,
                        header
                    )
                }
            })
        }


        // A single blank entry is shown until set replaces the list through refreshListInfo.
        layContent.addView(GroupListCalendarContentLayout(context))
    }

    fun set(year: Int, month: Int) {
        this.mYear = year
        this.mMonth = month
        // The calendar and list are emptied at once, so the previous month's groups don't stay on
        // screen while the request runs.
        val initialEmpty = mutableListOf<GroupInfo>()
        vSimpleMonth.set(GroupInfo.ACTION_SELF_WATCHING, mYear, mMonth, DEFAULT_FREE_TIME, initialEmpty)
        refreshListInfo(initialEmpty)
        requestQueryGroupInfoOfTargetMonth()
    }

    /** 请求对应月份的团组信息 */
    private fun requestQueryGroupInfoOfTargetMonth() {
        val query = Calendar.getInstance()
        // The query time is the 1st of the month at 00:00:00 local time. Calendar months are
        // zero-based, so month 0 is January.
        query.set(mYear, mMonth, 1, 0, 0, 0)
        val queryTimeInSeconds = query.timeInSeconds()
        // The requested month is captured so the reply can be checked against the fields as they
        // are when it arrives.
        val reqYear = mYear
        val reqMonth = mMonth
        requestSchedulers(requester().queryGroupInfoByMonth(queryTimeInSeconds))
            .attach(this)
            .subscribe(object : SimpleObserver<GroupInfo, GroupInfo>() {
                override fun onSuccess(o: GroupInfo) {
                    // Example: the user moves from March (2) to April (3) before March's reply
                    // comes back. Then reqMonth 2 ≠ mMonth 3, so the reply is ignored.
                    if (reqYear != mYear || reqMonth != mMonth) return
                    vSimpleMonth.set(
                        GroupInfo.ACTION_SELF_WATCHING,
                        mYear,
                        mMonth,
                        DEFAULT_FREE_TIME,
                        o.groupTimeArr
                    )
                    refreshListInfo(o.groupTimeArr)
                }
            }.ui(ReqUi().pull(layRefresh)))
    }

    /** 刷新下方的团组列表信息 */
    @SuppressLint("InflateParams")
    private fun refreshListInfo(groupInfoList: List<GroupInfo>) {
        // Every previous entry, including the empty-state view, is cleared before rebuilding.
        layContent.removeAllViewsInLayout()
        groupInfoList.forEach {
            layContent.addView(GroupListCalendarContentLayout(context).apply {
                set(it)
            })
        }
        // An empty month gets the empty-state view instead, padded 30dp from the top.
        if (groupInfoList.isEmpty()) {
            LayoutInflater.from(context).inflate(R.layout.view_empty, null).apply {
                visibility = View.VISIBLE
                setPadding(0, this@GroupListCalendarLayout.convertDpToPx(30F), 0, 0)
                this@GroupListCalendarLayout.layContent.addView(this)
            }

        }

        // The rebuilt list fades in on each refresh.
        layContent.animDelay(R.anim.fade_in, 0)
    }

    // 注册/注销 EventBus 监听
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Registering on attach and unregistering on detach keeps the calls paired, so a detached
        // view receives no events.
        EventBus.getDefault().register(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun handleBusEvent(event: BusEvent) {
        when (event.act) {
            // Any other bus action is ignored.
            Bus.GROUP_INFO_CHANGED -> requestQueryGroupInfoOfTargetMonth()

        }
    }
}
