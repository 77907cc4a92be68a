package com.android.travelorange.question

import android.os.Looper
import android.view.View
import android.widget.TextView
import com.android.travelorange.TestApi
import com.android.travelorange.business.question.QaActiveGuideLearnActivity
import com.android.travelorange.business.question.QaArenaSelfActivity
import com.android.travelorange.business.question.QaArenaSelfDialog
import com.android.travelorange.business.question.QaGuideLearnActivity
import com.android.travelorange.business.question.QaGuideLearnSelfActivity
import com.android.travelorange.business.question.QaHomeActivity
import com.android.travelorange.business.question.QaPrizeDialog
import com.android.travelorange.idleUntil
import com.android.travelorange.testClock
import com.android.travelorange.lay
import com.android.travelorange.shows
import com.android.travelorange.texts
import com.android.travelorange.view.SimpleImageDialog
import com.garbelor.guide.question.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.concurrent.TimeUnit

/** Opens the Q&A home and closes the picture its daily sign-in shows; given a test [clock], the home's timers wait on it. */
fun qaHome(clock: io.reactivex.schedulers.TestScheduler? = null): QaHomeActivity {
    val home = Robolectric.buildActivity(QaHomeActivity::class.java).setup().get()
    idleUntil(8000) { clock?.advanceTimeBy(100, TimeUnit.MILLISECONDS); ShadowDialog.getShownDialogs().any { it is SimpleImageDialog } }
    ShadowDialog.getShownDialogs().first { it is SimpleImageDialog }.dismiss()
    return home
}

@RunWith(RobolectricTestRunner::class)
class QaSelfJobsTest {
    private var uid = 0L

    @Before
    fun setUp() {
        TestApi.reset()
        uid = TestApi.signIn().userId
    }

    private val state get() = TestApi.server.state

    /** A certified guide's prize: its chance is taken down on the server, the prize popup shows it and a tap claims it. */
    @Test
    fun claimPrize() {
        TestApi.signIn("13800000002")
        qaHome()
        idleUntil(8000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); ShadowDialog.getShownDialogs().any { it is QaPrizeDialog } }
        // the chance is taken down by its own request, started with the popup's timer
        idleUntil { state.table("qaUserPrize")[0].asJsonObject["useStatusNum"].asInt == 0 }
        val dialog = ShadowDialog.getShownDialogs().first { it is QaPrizeDialog }
        assertTrue(dialog.window!!.decorView.shows("景区门票x1"))
        dialog.findViewById<View>(R.id.vSubmit).performClick()
        assertFalse(dialog.isShowing)
        assertTrue(ShadowDialog.getShownDialogs().none { it is com.android.travelorange.business.question.QaPrizeAuditDialog })
    }

    /** Practising the laws category: a right answer is uploaded and counts on my record and the practice ranking. */
    @Test
    fun practiseExamQuestions() {
        // On the test clock the home's delayed uploads of pending answers (5 s) stay off, so only
        // this screen's upload counts the answer.
        val clock = testClock()
        val home = qaHome(clock)
        home.findViewById<View>(R.id.layGuideLearn).performClick()
        val active = Robolectric.buildActivity(QaActiveGuideLearnActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        idleUntil { active.window.decorView.shows("每天练一练") }
        active.findViewById<View>(R.id.vStart).performClick()
        val self = Robolectric.buildActivity(QaGuideLearnSelfActivity::class.java, shadowOf(active).nextStartedActivity).setup().get()
        self.findViewById<View>(R.id.layLaws).performClick()
        val learn = Robolectric.buildActivity(QaGuideLearnActivity::class.java, shadowOf(self).nextStartedActivity).setup().get()
        idleUntil { learn.window.decorView.shows("3年") }
        listOf(R.id.layResultA, R.id.layResultB, R.id.layResultC, R.id.layResultD).map { learn.findViewById<View>(it) }
            .first { it.texts().contains("3年") }.performClick()
        idleUntil { clock.advanceTimeBy(100, TimeUnit.MILLISECONDS); learn.findViewById<View>(R.id.layNext1).isEnabled }
        learn.findViewById<View>(R.id.layNext1).performClick()
        // the server keeps the answer, then counts it
        idleUntil { state.users[uid]!!["correctScore"]?.asInt == 1 }
        assertEquals(listOf(71001L, 1L), listOf("questionId", "isTrue").map { state.table("qaAnswer")[0].asJsonObject[it].asLong })
    }

    /** An answer left pending by practice goes up once, under its own category, when the home opens. */
    @Test
    fun pendingAnswerUploadedOnceUnderItsCategory() {
        com.android.travelorange.Candy.spWrite("question", "tmpAnswer#$uid", """[{"questionId":71001,"type":2,"answerResult":true}]""")
        val clock = testClock()
        qaHome(clock)
        clock.advanceTimeBy(5, TimeUnit.SECONDS)
        idleUntil { com.android.travelorange.Candy.spReadString("question", "tmpAnswer#$uid", "").isEmpty() }
        Thread.sleep(300) // the home's other two timers fire together with this one
        assertEquals(1, state.table("qaAnswer").size())
        assertEquals(listOf(2), state.users[uid]!!["trainAnswer"].asJsonArray.map { it.asJsonObject["id"].asInt })
    }

    /** A heart on the practice ranking likes the guide ranked there. */
    @Test
    fun likeGuideOnRanking() {
        state.users[10002L]!!.addProperty("correctScore", 5)
        qaHome().findViewById<View>(R.id.layGuideLearn).performClick()
        val active = Robolectric.buildActivity(QaActiveGuideLearnActivity::class.java).setup().get()
        // the name shows in the progress list too: the heart works once the ranking is in
        idleUntil { active.findViewById<TextView>(R.id.vRankDisplayName1).text.toString() == "李华" }
        active.findViewById<View>(R.id.layPraise1).performClick()
        idleUntil { active.window.decorView.shows("1") }
        val praise = state.table("qaRankPraise")[0].asJsonObject
        assertEquals(listOf(10002L, 4L, uid), listOf(praise["userId"].asLong, praise["praiseType"].asLong, praise["byUserId"].asLong))
    }

    /** My arena profile's card shared to WeChat is counted on the server (with no WeChat app the share says so). */
    @Test
    fun shareMyArenaCard() {
        val home = qaHome()
        home.findViewById<View>(R.id.laySelfInfo).performClick()
        val self = Robolectric.buildActivity(QaArenaSelfActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        self.findViewById<View>(R.id.layShareCard).performClick()
        val card = ShadowDialog.getLatestDialog() as QaArenaSelfDialog
        card.findViewById<View>(R.id.vWechat).performClick()
        idleUntil { state.table("qaCardShare").size() == 1 }
        assertEquals("尚未安装微信客户端", ShadowToast.getTextOfLatestToast())
    }

    /** An uncertified guide's prize first asks for certification, which opens the audit screen. */
    @Test
    fun prizeNeedsCertification() {
        TestApi.signIn("13800000003")
        val home = qaHome()
        idleUntil(8000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); ShadowDialog.getShownDialogs().any { it is QaPrizeDialog } }
        ShadowDialog.getShownDialogs().first { it is QaPrizeDialog }.also { it.window!!.decorView.lay() }.findViewById<View>(R.id.vSubmit).performClick()
        (ShadowDialog.getLatestDialog() as com.android.travelorange.business.question.QaPrizeAuditDialog).findViewById<View>(R.id.vSubmit).performClick()
        assertEquals(com.android.travelorange.business.profile.AuditActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }
}
