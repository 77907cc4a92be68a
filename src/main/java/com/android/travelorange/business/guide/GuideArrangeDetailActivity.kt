/*
 * Shows one guide schedule entry: a guide's profile header, the entry's time range and remarks,
 * and two month calendars marking its days and those of its appended entries. onCreate reads the
 * guide and entry ids from the intent, decides whether the viewer owns the entry, wires delete and
 * share, and requests the entry. Once it arrives, reset fills the profile and texts, and
 * resetMoreArrange builds the day marks into one shared map given to both calendars. A WeChat
 * share started here is tracked by a flag so that only its callback requests the share reward.
 */
package com.android.travelorange.business.guide

import android.os.Bundle
import android.view.View
import com.android.travelorange.App
import com.android.travelorange.BaseActivity
import com.android.travelorange.Bus
import com.android.travelorange.BusEvent
import com.android.travelorange.anim
import com.android.travelorange.asImageInto
import com.android.travelorange.asyncTask
import com.android.travelorange.calendar
import com.android.travelorange.currUser
import com.android.travelorange.info
import com.android.travelorange.loge
import com.android.travelorange.postEvent
import com.android.travelorange.secondsDayTimeInfo
import com.android.travelorange.setDrawableRight
import com.android.travelorange.toast
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.apiEmptyObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.EmptyEntity
import com.android.travelorange.api.resp.GuideArrangeInfo
import com.android.travelorange.api.resp.GuideInfo
import com.android.travelorange.utils.GlideOptions
import com.android.travelorange.utils.ShareHelper
import com.haibin.calendarview.Calendar
import com.garbelor.guide.question.R
import kotlinx.android.synthetic.main.guide_arrange_detail_activity.*

/**
 * 导游日程详情
 */
class GuideArrangeDetailActivity : BaseActivity() {

    // Day marks keyed by the scheme calendar's string form; both calendar views receive this same
    // map.
    private val map = HashMap<String, Calendar>()
    // Loaded entry; stays null until the info request succeeds, so delete and reward do nothing
    // before that.
    private var gai: GuideArrangeInfo? = null

    private var guideId = 0L
    private var gaiId = 0L
    // True only when a user is logged in and the entry's guide id equals that user's id; it gates
    // the bottom bar and where the profile comes from.
    private var edit = false
    // Set when this screen starts a share and cleared by the first matching callback, so a reward
    // is claimed once per share.
    private var wxSharePending = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.guide_arrange_detail_activity)

        guideId = intent.getLongExtra("guideId", 0)
        gaiId = intent.getLongExtra("gaiId", 0)

        val currUser = App.get().currentUser
        // With no logged-in user this is false and the screen is read-only.
        edit = currUser != null && guideId == currUser.userId

        this.vDelete.setOnClickListener {
            gai?.also {
                // Uses the loaded entry's id, not the intent's gaiId.
                requester().guideArrangeDel(it.id)
                        .requestSchedulers()
                        .attach(this@GuideArrangeDetailActivity)
                        .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                            override fun onSuccess(o: EmptyEntity) {
                                toast("已删除")
                                // Posts a refresh event before closing the screen.
                                postEvent(Bus.GUIDE_ARRANGE_INFO_REFRESH)
                                this@GuideArrangeDetailActivity.asyncTask(Runnable {
                                    finish()
                                })
                            }
                        }.ui(ReqUi().disable(vDelete).loadingDialog(this@GuideArrangeDetailActivity, "删除中")))
            }
        }

        this.vShare.setOnClickListener {
            wxSharePending = true
            // The flag is set before the share opens so the later callback can be matched to this
            // screen.
            ShareHelper.wechatSmallApp(this, "?id=$gaiId", "guideArrange")
        }
        // Content stays hidden until the entry loads and fades in.
        this.layContent.visibility = View.INVISIBLE
        for (v in arrayOf(this.vShadow, this.layBottom)) {
            // Owners keep the bottom bar's space but hide it until the entry loads; other users
            // never get it.
            v.visibility = if (edit) View.INVISIBLE else View.GONE
        }

        requestGuideArrangeInfo()
    }

    private fun requestGuideArrangeInfo() {
        requester().guideArrangeInfo(gaiId)
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<GuideArrangeInfo, GuideArrangeInfo>() {
                    // Only the inner guideArrangeInfo of the response is kept.
                    override fun onSuccess(o: GuideArrangeInfo) {
                        gai = o.guideArrangeInfo
                        reset()
                        layContent.anim(R.anim.fade_in, 0)
                        if (edit) {
                            // The bar and shadow fade in only for the owner, matching the
                            // INVISIBLE state set in onCreate.
                            arrayOf(layBottom, vShadow).forEach { it.anim(R.anim.fade_in, 0) }
                        }
                    }
                }.ui(ReqUi().loadingDialog(this, "请稍等")))
    }

    private fun refreshGuideInfo(guideInfo: GuideInfo) {
        this.vDisplayName.text = guideInfo.displayName()
        // Status 4 picks one badge and every other status the gray one.
        this.vDisplayName.setDrawableRight(if (guideInfo.status == 4) R.mipmap.demand_ta_audit else R.mipmap.demand_ta_audit_gray)
        guideInfo.icon.asImageInto(this.vAvatar, GlideOptions.Circle, null)
        val tagsBuilder = StringBuilder()
        // Tags join with "·": gender first (0 gives one label, any other value the other), then
        // location and tour experience, each only when non-empty.
        tagsBuilder.append(if (guideInfo.gender == 0) "女" else "男")

        if (guideInfo.location?.isNotEmpty() == true) {
            tagsBuilder.append("·").append(guideInfo.location)
        }

        if (guideInfo.tourTime()?.isNotEmpty() == true) {
            tagsBuilder.append("·").append(guideInfo.tourTime()).append("带团经验")
        }

        this.vValue1.text = tagsBuilder.toString()

        // When familiar is null, vValue2 keeps its layout text; otherwise each city name is
        // followed by a space.
        if (guideInfo.familiar != null) {
            val builder = StringBuilder()
            guideInfo.familiar?.forEach {
                builder.append(it.cityName).append(" ")
            }
            this.vValue2.text = "熟悉城市：$builder"
        }
    }

    private fun reset() {
        if (edit) {
            // The owner's profile comes from the local user, so no request is made.
            refreshGuideInfo(currUser())
        } else {
            requester().queryGuideInfo(guideId)
                    .requestSchedulers()
                    .attach(this)
                    .subscribe(object : SimpleObserver<GuideInfo, GuideInfo>() {
                        override fun onSuccess(o: GuideInfo) {
                            refreshGuideInfo(o.guideObj)
                        }
                    })
        }

        gai?.run {
            // Times are in seconds and formatted as start~end.
            vTime.text = "${startTime.secondsDayTimeInfo("MM-dd_CH")}~${endTime.secondsDayTimeInfo("MM-dd_CH")}"
            // Type 1 and type 2 get their own icons; any other type clears the icon.
            when (type) {
                1 -> vTime.setDrawableRight(R.mipmap.guide_info_time_free)
                2 -> vTime.setDrawableRight(R.mipmap.guide_info_time_busy)
                else -> vTime.setDrawableRight(null)
            }

            vContent.text = remarks
            vCreateTime.text = "${createTime.secondsDayTimeInfo("MM-dd_CH")}发布"
            resetMoreArrange(this)
        }
    }

    // Marks every day from start to end inclusive for the entry and for each appended entry, then
    // hands the map to both calendars.
    private fun resetMoreArrange(gai: GuideArrangeInfo) {
        val sc = gai.startTime.calendar()
        vMonth1.text = sc.info("yyyy-MM_CH")
        // The first view shows the start month and the second the month after; java.util.Calendar
        // months count from 0, hence +1, and adding one month from December moves to January of
        // the next year.
        calendarView1.scrollToCalendar(sc.get(java.util.Calendar.YEAR), sc.get(java.util.Calendar.MONTH) + 1, 1)
        sc.add(java.util.Calendar.MONTH, 1)
        vMonth2.text = sc.info("yyyy-MM_CH")
        calendarView2.scrollToCalendar(sc.get(java.util.Calendar.YEAR), sc.get(java.util.Calendar.MONTH) + 1, 1)

        val tmpEndCalendar = calendar()
        val tmpStartCalendar = calendar()

        // An end before the start is skipped, because the loop below would never reach the end
        // day.
        if (gai.endTime >= gai.startTime) {
            // Type 1 gets one color, and every other type gets the color that later marks take
            // precedence over.
            val color = if (gai.type == 1) {
                0xFF33C2F1.toInt()
            } else {
                0xFFFF2524.toInt()
            }

            // Seconds are turned into milliseconds.
            tmpEndCalendar.timeInMillis = 1000L * gai.endTime
            tmpStartCalendar.timeInMillis = 1000L * gai.startTime

            // Steps a day at a time and stops when year, month and day all match the end; for a
            // start on the 30th of a 31-day month and an end on the 2nd of the next month, it
            // marks 30, 31, 1 and 2.
            while (true) {
                val year1 = tmpEndCalendar.get(java.util.Calendar.YEAR)
                val month1 = tmpEndCalendar.get(java.util.Calendar.MONTH)
                val day1 = tmpEndCalendar.get(java.util.Calendar.DAY_OF_MONTH)

                val year2 = tmpStartCalendar.get(java.util.Calendar.YEAR)
                val month2 = tmpStartCalendar.get(java.util.Calendar.MONTH)
                val day2 = tmpStartCalendar.get(java.util.Calendar.DAY_OF_MONTH)

                val item = getSchemeCalendar(year2, month2, day2, color)
                // A day already marked is replaced unless its color is 0xFFFF2524, so once a day
                // has that color it keeps it: first type 1 then type 2 ends as type 2's color, and
                // the reverse order also keeps type 2's color.
                map[item.toString()]?.run {
                    if (this.schemeColor != 0xFFFF2524.toInt()) {
                        map[item.toString()] = item
                    }
                } ?: run {
                    map[item.toString()] = item
                }

                gai.loge("[$day2][$month2][${year2}]   [$day1][$month1][${year1}]")
                if (year2 == year1 && month2 == month1 && day2 == day1) {
                    break
                }
                tmpStartCalendar.add(java.util.Calendar.DAY_OF_MONTH, 1)
            }
        }

        // Appended entries add marks to the same map by the same rules.
        gai.guideAppend?.forEach {
            if (it.endTime < it.startTime) {
                return@forEach
            }

            val color = if (it.type == 1) {
                0xFF33C2F1.toInt()
            } else {
                0xFFFF2524.toInt()
            }

            // Both temporary calendars are reused from the main entry's pass.
            tmpEndCalendar.timeInMillis = 1000L * it.endTime
            tmpStartCalendar.timeInMillis = 1000L * it.startTime

            while (true) {
                val year1 = tmpEndCalendar.get(java.util.Calendar.YEAR)
                val month1 = tmpEndCalendar.get(java.util.Calendar.MONTH)
                val day1 = tmpEndCalendar.get(java.util.Calendar.DAY_OF_MONTH)

                val year2 = tmpStartCalendar.get(java.util.Calendar.YEAR)
                val month2 = tmpStartCalendar.get(java.util.Calendar.MONTH)
                val day2 = tmpStartCalendar.get(java.util.Calendar.DAY_OF_MONTH)

                val item = getSchemeCalendar(year2, month2, day2, color)
                map[item.toString()]?.run {
                    if (this.schemeColor != 0xFFFF2524.toInt()) {
                        map[item.toString()] = item
                    }
                } ?: run {
                    map[item.toString()] = item
                }

                gai.loge("[$day2][$month2][${year2}]   [$day1][$month1][${year1}]")
                if (year2 == year1 && month2 == month1 && day2 == day1) {
                    break
                }
                tmpStartCalendar.add(java.util.Calendar.DAY_OF_MONTH, 1)
            }
        }

        this.calendarView1.setSchemeDate(map)
        this.calendarView2.setSchemeDate(map)
    }

    private fun getSchemeCalendar(year: Int, month: Int, day: Int, color: Int): Calendar {
        val calendar = Calendar()
        calendar.year = year
        // The month arrives 0-based from java.util.Calendar and is stored 1-based for the calendar
        // view.
        calendar.month = month + 1
        calendar.day = day
        calendar.schemeColor = color
        // Sets an empty scheme text together with the color.
        calendar.scheme = ""
        return calendar
    }

    override fun handleBusEventImpl(event: BusEvent) {
        super.handleBusEventImpl(event)
        // Only a share this screen made, once WeChat reports it done, claims the reward.
        if (event.act == Bus.WX_SHARE_CALLBACK && wxSharePending && event.obj == 0) {
            wxSharePending = false
            requestShareRewards()
        }
    }

    private fun requestShareRewards() {
        // Does nothing when the entry has not loaded.
        gai?.also {
            requester().guideArrangeShareReward(it.id)
                    .requestSchedulers()
                    .attach(this)
                    .subscribe(apiEmptyObserver(this))
        }
    }
}
