/*
 * Robolectric tests for the Q&A home's daily sign-in and for exchanging points for 桔瓣, checked
 * against both the server state behind TestApi and the client's cache. openHomeAndSign opens the
 * home and waits for the sign-in picture dialog. serverMoney reads the balance on the server.
 */
package com.android.travelorange.question

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.android.travelorange.TestApi
import com.android.travelorange.api.resp.SelfKnowledgeInfo
import com.android.travelorange.business.question.QaExchangeMoneyDialog
import com.android.travelorange.business.question.QaHomeActivity
import com.android.travelorange.idleUntil
import com.android.travelorange.spReadString
import com.android.travelorange.view.SimpleImageDialog
import com.garbelor.guide.question.R
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class QaJobsTest {
    private var uid = 0L

    @Before
    fun setUp() {
        TestApi.reset()
        uid = TestApi.signIn().userId
    }

    /**
     * A user without orangeMoney counts as 0.
     */
    private fun serverMoney() = TestApi.server.state.users[uid]!!["orangeMoney"]?.asInt ?: 0

    private fun openHomeAndSign(): QaHomeActivity {
        val home = Robolectric.buildActivity(QaHomeActivity::class.java).setup().get()
        // The sign-in picture dialog shows once the sign-in has finished.
        idleUntil(8000) { ShadowDialog.getLatestDialog() is SimpleImageDialog }
        return home
    }

    /** Opening the Q&A home signs in for today once: +20 桔瓣 on the server and in the cached profile. */
    @Test
    fun openHomeSignsInOncePerDay() {
        openHomeAndSign()
        val today = SimpleDateFormat("yyyyMMdd").format(Date())
        // The sign date is stored as yyyyMMdd in the account preferences, under a key holding the
        // user id.
        assertEquals(today, spReadString(RuntimeEnvironment.getApplication(), "account", "daily_sign_question_$uid"))
        assertEquals(20, serverMoney())
        assertEquals(20, SelfKnowledgeInfo.load()!!.orangeMoney)
        ShadowDialog.getLatestDialog().dismiss()

        // A second opening the same day must add nothing. The 2500 ms real-time sleep and the
        // looper drain let any late request run before the balance is checked.
        Robolectric.buildActivity(QaHomeActivity::class.java).setup()
        idleUntil { SelfKnowledgeInfo.load()!!.orangeMoney == 20 }
        Thread.sleep(2500)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(20, serverMoney())
    }

    /** Points are exchanged for 桔瓣 from the home's exchange button; more than I have is refused. */
    @Test
    fun exchangePointsForOrangeMoney() {
        val home = openHomeAndSign()
        ShadowDialog.getLatestDialog().dismiss()
        val button = home.findViewById<TextView>(R.id.vExchange)
        idleUntil(8000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // The tag reads hide or display, and a click on hide switches the points to display.
            if (button.tag == "hide") button.performClick()
            button.tag == "display"
        }
        button.performClick()
        val dialog = ShadowDialog.getLatestDialog() as QaExchangeMoneyDialog
        val input = dialog.findViewById<EditText>(R.id.vInput)
        // Prefilled with 120. Entering 121, one more, shows the error and leaves the server
        // balance unchanged.
        assertEquals("120", input.text.toString())
        input.setText("121")
        dialog.findViewById<View>(R.id.vSubmit).performClick()
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.vError).visibility)
        assertEquals(20, serverMoney())

        input.setText("50")
        dialog.findViewById<View>(R.id.vSubmit).performClick()
        // Exchanging 50 points makes 20 + 50 = 70 桔瓣, and the server's integral reads "70" as a
        // string.
        idleUntil { SelfKnowledgeInfo.load()!!.orangeMoney == 70 }
        assertEquals("70", TestApi.server.state.users[uid]!!["integral"].asString)
    }
}
