/*
 * Robolectric tests for the theme quiz activity and the Q&A message screen, run against the
 * in-process server behind TestApi, whose tables the assertions read directly. Each test starts
 * from a reset server and a fresh sign-in. The themeActivity helper walks home, then list, then
 * theme screen by building each activity from the intent the one before it started. Quiz tests
 * step the main looper and a test clock by the same 100 ms per poll, so countdowns move forward
 * while options are clicked and the result dialog is awaited.
 */
package com.android.travelorange.question

import android.content.Intent
import android.os.Looper
import android.support.v4.view.ViewPager
import android.view.View
import com.android.travelorange.TestApi
import com.android.travelorange.business.question.QaActiveActivity
import com.android.travelorange.business.question.QaActiveThemeActivity
import com.android.travelorange.business.question.QaActiveThemeListActivity
import com.android.travelorange.business.question.QaActiveThemeShareDialog
import com.android.travelorange.business.question.QaActiveThemeShareResultDialog
import com.android.travelorange.business.question.QaArenaDetailActivity
import com.android.travelorange.business.question.QaMsgActivity
import com.android.travelorange.clickText
import com.android.travelorange.idleUntil
import com.android.travelorange.profile.startedBy
import com.android.travelorange.testClock
import com.android.travelorange.lay
import com.android.travelorange.shows
import com.android.travelorange.texts
import com.android.travelorange.toastShows
import com.android.travelorange.view.TitleLayout
import com.garbelor.guide.question.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class QaActiveJobsTest {
    /**
     * Id of the user signed in by setUp; server rows are checked against it.
     */
    private var uid = 0L

    @Before
    fun setUp() {
        // Reset has to run before signIn, so that the session belongs to the fresh server state
        // and no rows are left over from an earlier test.
        TestApi.reset()
        uid = TestApi.signIn().userId
    }

    /**
     * A getter, so it reads TestApi.server.state again on every use and always sees the state
     * created by the latest reset.
     */
    private val state get() = TestApi.server.state

    /** Opens the Q&A home (its sign-in caches my Q&A info), then the theme activity list from its tile, then 西湖知识周. */
    private fun themeActivity(): QaActiveThemeActivity {
        // qaHome also dismisses the sign-in picture dialog, so later getLatestDialog checks do not
        // pick it up.
        val home = qaHome()
        home.findViewById<View>(R.id.layActiveTheme).performClick()
        // nextStartedActivity takes the intent the home tile started off the queue, and the list
        // is built from it with its extras.
        val list = Robolectric.buildActivity(QaActiveThemeListActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        idleUntil { list.window.decorView.shows("西湖知识周") }
        list.window.decorView.clickText("西湖知识周")
        // The theme screen gets the intent from the list click, which carries the chosen
        // activity's id.
        val act = Robolectric.buildActivity(QaActiveThemeActivity::class.java, shadowOf(list).nextStartedActivity).setup().get()
        idleUntil { act.window.decorView.shows("答题赢好礼") }
        return act
    }

    /** A theme activity's questions answered rightly are scored, ranked first today, and the result dialog shows. */
    @Test
    fun joinThemeActivity() {
        val theme = themeActivity()
        val clock = testClock()
        theme.findViewById<View>(R.id.vStart).performClick()
        val next = startedBy(theme)
        val quiz = Robolectric.buildActivity(QaActiveActivity::class.java, next).setup().get()
        val right = listOf("3年", "杭州")
        // Each poll advances both the looper and the clock by 100 ms, so a 20000 ms budget allows
        // about 200 polls. Polling stops once the latest dialog is the share result dialog.
        idleUntil(20000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            clock.advanceTimeBy(100, TimeUnit.MILLISECONDS)
            // Only an enabled, visible option whose texts include a right answer is clicked. When
            // none matches, for example while options are disabled after an answer, firstOrNull
            // gives null and the poll only advances time.
            listOf(R.id.layResultA, R.id.layResultB, R.id.layResultC, R.id.layResultD).map { quiz.findViewById<View>(it) }
                .firstOrNull { it.isEnabled && it.visibility == View.VISIBLE && it.texts().any { t -> t in right } }?.performClick()
            ShadowDialog.getLatestDialog() is QaActiveThemeShareResultDialog
        }
        // The first row of qaActivityResult must be this user's result for activity 74001 with a
        // positive score.
        val result = state.table("qaActivityResult")[0].asJsonObject
        assertEquals(listOf(74001L, uid), listOf(result["activityId"].asLong, result["userId"].asLong))
        assertTrue(result["score"].asInt > 0)
        // After the quiz the theme screen refreshes until the name 王小明 shows.
        idleUntil { theme.window.decorView.shows("王小明") }
    }

    /** A question with no options times out as a wrong answer, and the quiz still ends with its result. */
    @Test
    fun questionWithoutOptions() {
        // Gson's add replaces question 71003's answer with an empty array before any screen loads,
        // so the quiz receives that question with no options.
        state.table("qaQuestion").map { it.asJsonObject }.first { it["id"].asLong == 71003L }.add("answer", com.google.gson.JsonArray())
        val theme = themeActivity()
        val clock = testClock()
        theme.findViewById<View>(R.id.vStart).performClick()
        // No option is ever clicked here, so each question ends only when its countdown runs out
        // on the stepped clock.
        Robolectric.buildActivity(QaActiveActivity::class.java, startedBy(theme)).setup()
        idleUntil(20000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            clock.advanceTimeBy(100, TimeUnit.MILLISECONDS)
            ShadowDialog.getLatestDialog() is QaActiveThemeShareResultDialog
        }
        // One result row exists even though no answer was given.
        assertEquals(1, state.table("qaActivityResult").size())
    }

    /** Booking an activity reaches the server and the button then reads 已预约. */
    @Test
    fun bookActivity() {
        val theme = themeActivity()
        theme.findViewById<View>(R.id.vBook).performClick()
        idleUntil { theme.window.decorView.shows("已预约") }
        // The booking row on the server carries the signed-in user's id.
        assertEquals(uid, state.table("qaBespeak")[0].asJsonObject["userId"].asLong)
    }

    /** Sharing an activity to WeChat from the title menu earns a share reward on the server. */
    @Test
    fun shareActivity() {
        val theme = themeActivity()
        // vMenu is nullable, so the !! fails the test if the title layout has no menu view.
        theme.findViewById<TitleLayout>(R.id.layTitle).vMenu!!.performClick()
        idleUntil { ShadowDialog.getLatestDialog() is QaActiveThemeShareDialog }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.vWechat).performClick()
        // The wait is on the server's share table, not on the UI, because the share is only
        // visible there.
        idleUntil { state.table("qaActivityShare").size() == 1 }
        assertEquals(74001L, state.table("qaActivityShare")[0].asJsonObject["activityId"].asLong)
    }

    /** My Q&A messages: the secretary's and the arena ones; reading marks them read; an arena message opens its arena. */
    @Test
    fun readQaMessages() {
        // The unread flags are passed as the strings "true", not as booleans.
        val act = Robolectric.buildActivity(QaMsgActivity::class.java,
                Intent().putExtra("unreadSys", "true").putExtra("unreadArena", "true")).setup().get()
        val root = act.window.decorView
        // Messages load asynchronously, so the looper is stepped in 100 ms slices for up to 8000
        // ms until the system message text shows.
        idleUntil(8000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); root.shows("恭喜你称号提升到导游达人，获得5桔瓣>>") }
        // Page 1 of the pager holds the arena messages.
        act.findViewById<ViewPager>(R.id.vPager).currentItem = 1
        idleUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); root.shows("李华赞了你的擂台") }
        // After both tabs have shown, the first row of each message table has isRead set to 1.
        assertEquals(listOf(1, 1), listOf("qaSysMessage", "qaArenaMessage").map { state.table(it)[0].asJsonObject["isRead"].asInt })
        root.clickText("李华赞了你的擂台")
        // The arena message click is checked through the started intent's class name only;
        // component!! fails if the intent has no component.
        assertEquals(QaArenaDetailActivity::class.java.name, shadowOf(act).nextStartedActivity.component!!.className)
    }

    /** A booked activity is not booked twice; with today's try used up the share dialog offers more; an activity not yet begun cannot start. */
    @Test
    fun activityChecks() {
        val theme = themeActivity()
        theme.findViewById<View>(R.id.vBook).performClick()
        idleUntil { theme.window.decorView.shows("已预约") }
        // A second tap shows a toast and creates no second booking row.
        theme.findViewById<View>(R.id.vBook).performClick()
        assertTrue(toastShows("你已经预约了该活动"))
        assertEquals(1, state.table("qaBespeak").size())

        theme.findViewById<View>(R.id.vStart).performClick()
        // Polling nextStartedActivity takes the quiz intent off the queue, so the null check below
        // sees only what the second tap started.
        idleUntil { shadowOf(theme).nextStartedActivity != null }
        // With the day's try used, a second start opens the share dialog instead of starting the
        // quiz.
        theme.findViewById<View>(R.id.vStart).performClick()
        idleUntil { ShadowDialog.getLatestDialog() is QaActiveThemeShareDialog }
        assertEquals(null, shadowOf(theme).nextStartedActivity)

        // Activity 74003 is opened directly by its id extra, given as a string.
        val later = Robolectric.buildActivity(QaActiveThemeActivity::class.java, Intent().putExtra("questionActivityId", "74003")).setup().get()
        idleUntil { later.window.decorView.shows("尚未开始") }
        later.findViewById<View>(R.id.vStart).performClick()
        assertTrue(toastShows("活动未开始"))
        // Only the first start recorded a try. The refused second start and the not-yet-begun
        // activity added none.
        assertEquals(1, state.table("qaActivityTry").size())
    }

    /** A prize message whose prizes were all claimed says so. */
    @Test
    fun claimedPrizeMessage() {
        // With unreadArena set to "false", only the system messages are expected.
        val act = Robolectric.buildActivity(QaMsgActivity::class.java,
                Intent().putExtra("unreadSys", "true").putExtra("unreadArena", "false")).setup().get()
        val root = act.window.decorView
        // The escaped quotes are part of the text, which must match the shown text exactly.
        val text = "恭喜你在\"西湖知识周\"活动中获得导游旗！点击领奖>>"
        idleUntil(8000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); root.shows(text) }
        root.clickText(text)
        idleUntil { toastShows("奖品已兑") }
    }
}
