/*
 * Robolectric tests drive the guide-arrangement screens (calendar, free and busy forms, list,
 * detail, share) and check the results in the views and in the server's "guideArrange" table. Each
 * test taps views and then polls with idleUntil until the asynchronous result shows up. openForm
 * starts the calendar, builds the form from the Intent its button started and feeds the
 * date-picker result back with receiveResult. publishFree submits such a form, and the later tests
 * use it to seed one row before opening the list, detail or share flow. The single() checks assume
 * the table holds only rows the current test created.
 */
package com.android.travelorange.guide

import android.app.Activity
import android.content.Intent
import android.view.MotionEvent
import android.widget.EditText
import android.widget.TextView
import android.support.v7.widget.RecyclerView
import com.android.travelorange.RequestCode
import com.android.travelorange.TestApi
import com.android.travelorange.business.guide.GuideArrangeAddBusyActivity
import com.android.travelorange.business.guide.GuideArrangeAddFreeActivity
import com.android.travelorange.business.guide.GuideArrangeCalendarActivity
import com.android.travelorange.business.guide.GuideArrangeDetailActivity
import com.android.travelorange.business.guide.GuideArrangeListActivity
import com.android.travelorange.business.guide.GuideArrangeListDialog
import com.android.travelorange.idleUntil
import com.android.travelorange.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.garbelor.guide.question.R
import com.haibin.calendarview.CalendarView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class GuideArrangeJobsTest {

    /**
     * Runs before every test, so no test counts on rows or a sign-in left by another.
     */
    @Before
    fun setUp() {
        TestApi.reset()
        TestApi.signIn()
    }

    /**
     * Reads the table again on each call, so the result reflects the server's latest writes.
     */
    private fun arranges() = TestApi.server.state.table("guideArrange").map { it.asJsonObject }

    /**
     * Shifts today by offset days in the default time zone and formats the result as yyyy-MM-dd.
     * day(1) to day(3) covers three calendar days, which publishFreeTime checks as 3 × 86400 − 1
     * seconds.
     */
    private fun day(offset: Int) = SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().apply { add(Calendar.DATE, offset) }.time)

    /** Opens the calendar's [button] screen, picks the date range and types the remark (blank when null). */
    private fun <T : Activity> openForm(button: Int, cls: Class<T>, remark: String?, from: String? = day(1), to: String = day(3)): T {
        // The form is built from the Intent the button click started rather than directly, so it
        // receives whatever extras the calendar put in.
        val calendar = Robolectric.buildActivity(GuideArrangeCalendarActivity::class.java).setup().get()
        calendar.findViewById<TextView>(button).performClick()
        val form = Robolectric.buildActivity(cls, shadowOf(calendar).nextStartedActivity).setup().get()
        // A null remark leaves the field untouched, which is how the validation test reaches the
        // remark error.
        remark?.let { form.findViewById<EditText>(R.id.vRemark).setText(it) }
        // Passing from = null skips the picker, giving a form that has a remark but no dates.
        if (from != null) {
            form.findViewById<android.view.View>(R.id.layRangeTime).performClick()
            val pick = shadowOf(form).nextStartedActivityForResult
            // The picker must be started with RequestCode.TIME_RANGE for the result below to be
            // handled as a date range.
            assertEquals(RequestCode.TIME_RANGE, pick.requestCode)
            // Gives the form an OK result carrying the range under the startTimeInfo and
            // endTimeInfo extras.
            shadowOf(form).receiveResult(pick.intent, Activity.RESULT_OK, Intent().putExtra("startTimeInfo", from).putExtra("endTimeInfo", to))
        }
        return form
    }

    private fun publishFree(remark: String) {
        val form = openForm(R.id.vFree, GuideArrangeAddFreeActivity::class.java, remark)
        form.findViewById<TextView>(R.id.vSubmit).performClick()
        // Blocks until the form finishes; callers read the server table only after this returns.
        idleUntil { form.isFinishing }
    }

    /** A free period with its remark reaches the server, whole days, and the form closes. */
    @Test
    fun publishFreeTime() {
        publishFree("可接长线团")
        val row = arranges().single()
        // Type 1 is asserted for a free period here, and type 2 for a busy one in
        // markBusyTimeShowsOnCalendar.
        assertEquals(1, row["type"].asInt)
        assertEquals("可接长线团", row["remarks"].asString)
        // Start of day 1 to the last second of day 3 gives 3 × 86400 − 1 = 259199 seconds.
        assertEquals(3 * 86400 - 1L, row["endTime"].asLong - row["startTime"].asLong)
    }

    /** The remark comes first, then the dates; nothing is sent. */
    @Test
    fun freeAndBusyFormsNeedRemarkAndDates() {
        // Both forms must pass the same two checks in order: a missing remark is reported first,
        // and a remark without dates is reported second.
        for (cls in listOf(GuideArrangeAddFreeActivity::class.java, GuideArrangeAddBusyActivity::class.java)) {
            val button = if (cls == GuideArrangeAddFreeActivity::class.java) R.id.vFree else R.id.vBusy
            openForm(button, cls, null).findViewById<TextView>(R.id.vSubmit).performClick()
            assertEquals("请输入备注", ShadowToast.getTextOfLatestToast())
            openForm(button, cls, "备注", from = null).findViewById<TextView>(R.id.vSubmit).performClick()
            assertEquals("请设置日期", ShadowToast.getTextOfLatestToast())
        }
        // Neither refused submit may add a row.
        assertTrue(arranges().isEmpty())
    }

    /** A busy day is stored whole and the calendar marks it red. */
    @Test
    fun markBusyTimeShowsOnCalendar() {
        // Start and end fall on the same day, so the stored span is one whole day, 86400 − 1
        // seconds.
        val form = openForm(R.id.vBusy, GuideArrangeAddBusyActivity::class.java, "家中有事", day(0), day(0))
        form.findViewById<TextView>(R.id.vSubmit).performClick()
        idleUntil { form.isFinishing }
        val row = arranges().single()
        assertEquals(2, row["type"].asInt)
        assertEquals(86400 - 1L, row["endTime"].asLong - row["startTime"].asLong)

        // A new calendar activity is built, so the mark it shows comes from its own load, not from
        // the form that just closed.
        val calendar = Robolectric.buildActivity(GuideArrangeCalendarActivity::class.java).setup().get()
        val view = calendar.findViewById<CalendarView>(R.id.calendarView)
        val now = Calendar.getInstance()
        // Gives the zero-based cell of today in a 7-column grid that starts on Sunday (DAY_OF_WEEK
        // of Sunday is 1). For example, if the 1st is a Wednesday (4) and today is the 10th, cell
        // = 4 − 2 + 10 = 12, which is row 1, column 5.
        val cell = Calendar.getInstance().apply { set(Calendar.DATE, 1) }.get(Calendar.DAY_OF_WEEK) - 2 + now.get(Calendar.DATE)
        idleUntil {
            // Taps the centre of that cell, taking the view as 6 equal rows by 7 columns. The tap
            // is re-sent on each poll until the day dialog appears, in case the view has not been
            // laid out or filled yet.
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, (cell % 7 + 0.5f) * view.width / 7, (cell / 7 + 0.5f) * view.height / 6, 0))
            ShadowDialog.getLatestDialog() is GuideArrangeListDialog
        }
        val rows = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.vRecycler)
        // The dialog lists exactly one entry: the busy day just stored.
        assertEquals(1, rows.adapter!!.itemCount)
    }

    /** My published list shows the post; its row opens the post with its remark. */
    @Test
    fun listArrangementsAndViewOne() {
        publishFree("周末空闲")
        val list = Robolectric.buildActivity(GuideArrangeListActivity::class.java).setup().get()
        val recycler = list.findViewById<RecyclerView>(R.id.vRecycler)
        // Waits for the adapter data and for a bound child view, because getChildAt(0) needs a
        // laid-out row.
        idleUntil { recycler.adapter!!.itemCount > 0 && recycler.childCount > 0 }
        recycler.getChildAt(0).performClick()
        // The detail screen is built from the Intent the row click started, so it gets the extras
        // the list passed.
        val detail = Robolectric.buildActivity(GuideArrangeDetailActivity::class.java, shadowOf(list).nextStartedActivity).setup().get()
        idleUntil { detail.findViewById<TextView>(R.id.vContent).text.toString() == "周末空闲" }
    }

    /** The owner deletes a post from its screen; it leaves the server and the screen closes. */
    @Test
    fun deleteArrangement() {
        publishFree("临时")
        val id = arranges().single()["id"].asLong
        // Opens the detail screen directly, passing the row's id as gaiId and the signed-in user's
        // id as guideId.
        val intent = Intent().putExtra("gaiId", id).putExtra("guideId", TestApi.signIn().userId)
        val detail = Robolectric.buildActivity(GuideArrangeDetailActivity::class.java, intent).setup().get()
        // The content must have loaded before delete is tapped.
        idleUntil { detail.findViewById<TextView>(R.id.vContent).text.isNotEmpty() }
        detail.findViewById<TextView>(R.id.vDelete).performClick()
        idleUntil { detail.isFinishing }
        assertEquals("已删除", ShadowToast.getTextOfLatestToast())
        assertTrue(arranges().isEmpty())
    }

    /** Sharing the post as a mini-program card needs WeChat (not on this machine); a share WeChat reports done (not a cancelled one) earns the post its share. */
    @Test
    fun shareArrangementToWechat() {
        publishFree("可接亲子团")
        val intent = Intent().putExtra("gaiId", arranges().single()["id"].asLong).putExtra("guideId", TestApi.signIn().userId)
        val detail = Robolectric.buildActivity(GuideArrangeDetailActivity::class.java, intent).setup().get()
        idleUntil { detail.findViewById<TextView>(R.id.vContent).text.isNotEmpty() }
        detail.findViewById<android.view.View>(R.id.vShare).performClick()
        // The test machine has no WeChat client, so the share tap only shows a toast. Responses
        // are then handed to WXEntryActivity directly.
        assertEquals("尚未安装微信客户端", ShadowToast.getTextOfLatestToast())
        // errCode −2 (a cancelled share) arrives first and must not count; errCode 0 then must
        // raise shareNum to exactly 1.
        Robolectric.buildActivity(WXEntryActivity::class.java).get().onResp(SendMessageToWX.Resp().apply { errCode = -2 })
        Robolectric.buildActivity(WXEntryActivity::class.java).get().onResp(SendMessageToWX.Resp().apply { errCode = 0 })
        idleUntil { arranges().single()["shareNum"]?.asInt == 1 }
        // After shareNum reaches 1, the pause gives any late extra update time to land, so the
        // recheck catches a double count.
        Thread.sleep(300)
        assertEquals(1, arranges().single()["shareNum"].asInt)
    }
}
