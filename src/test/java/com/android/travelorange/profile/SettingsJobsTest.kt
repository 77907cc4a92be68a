/*
 * Robolectric tests drive the settings screen and the screens it opens against the test server
 * held by TestApi, checking both what the views show and what that server's state records. Each
 * test starts from setUp, which resets the server, signs in and opens settings from the profile
 * tab through the open and follow helpers declared in the wallet tests' file. Tests then click
 * views, wait with idleUntil for asynchronous work to land, and read server tables or the user
 * record directly. Because the user getter reads the server's record on every access, assertions
 * see changes the app made, including deletion.
 */
package com.android.travelorange.profile

import android.Manifest
import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.android.travelorange.App
import com.android.travelorange.Candy
import com.android.travelorange.TestApi
import com.android.travelorange.api.ApiEntity
import com.android.travelorange.api.ApiServiceImpl
import com.android.travelorange.api.UpdateService
import com.android.travelorange.idleUntil
import com.android.travelorange.withText
import com.garbelor.guide.question.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SettingsJobsTest {
    /**
     * A getter rather than a stored value: each access looks the record up again, so it reflects
     * server-side edits and becomes null once the account is deleted.
     */
    private val user get() = TestApi.server.state.users[10001L]

    /**
     * Assigned in setUp before every test, so each test gets a freshly opened settings screen.
     */
    private lateinit var settings: Activity

    @Before
    fun setUp() {
        // The order matters: the server is reset before signing in, and signing in comes before
        // profileTab, which keys a preference by the current user's id.
        TestApi.reset()
        TestApi.signIn()
        settings = open(profileTab(), R.id.laySettings)
    }

    /** Clearing the cache shows 0B. */
    @Test
    fun clearCache() {
        settings.findViewById<View>(R.id.layClear).performClick()
        // The cleared size is shown asynchronously, so the test polls until the label reads 0B
        // rather than checking right after the click.
        idleUntil { settings.findViewById<TextView>(R.id.vClearValue).text.toString() == "0B" }
    }

    /** Choosing 双休 stores the setting on the server and shows it. */
    @Test
    fun setWhenIAcceptOrders() {
        settings.findViewById<View>(R.id.layOrder).performClick()
        // The choice is made from the latest dialog's view tree; clickText fails with a null error
        // if no view shows that text.
        clickText(ShadowDialog.getLatestDialog().window!!.decorView, "双休")
        idleUntil { settings.findViewById<TextView>(R.id.vOrderState).text.toString() == "双休" }
        // The test pins the value the server stores in the first userSetup entry for this choice,
        // "2", without any other meaning attached here.
        assertEquals("2", user!!.getAsJsonArray("userSetup")[0].asJsonObject["content"].asString)
    }

    /** Logging out ends the server session and clears the user. */
    @Test
    fun logOut() {
        settings.findViewById<View>(R.id.layExit).performClick()
        idleUntil { App.get().currentUser == null }
        idleUntil { settings.isFinishing }
        // A request made after logout is answered with ERR_EXPIRED_SESSION, which shows the
        // session ended on the server and not only in the app's local state.
        assertEquals(ApiEntity.ERR_EXPIRED_SESSION, ApiServiceImpl.get().apiService.queryUploadToken().blockingFirst().err)
    }

    /** A newer version found by "check for update" is downloaded by the update service. */
    @Test
    fun checkForUpdateDownloadsNewerVersion() {
        TestApi.server.state.table("version")[0].asJsonObject.apply {
            // A versionCode one above the app's own makes the server's entry count as newer.
            addProperty("versionCode", Candy.appVersionCode + 1); addProperty("updateUrl", "http://127.0.0.1/guide.apk")
        }
        // Robolectric reports permissions as not granted until a test grants them, so storage
        // writing is granted before the update is started.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val about: Activity = open(settings, R.id.layAbout)
        about.findViewById<View>(R.id.vUpdate).performClick()
        var update: View? = null
        // The dialog may not exist yet, so a null dialog or a missing button both keep the loop
        // waiting; the found view is kept for the click.
        idleUntil { update = ShadowDialog.getLatestDialog()?.let { it.window!!.decorView.withText("立即更新") }; update != null }
        update!!.performClick()
        var service: android.content.Intent? = null
        // The first started service is captured inside the loop, since reading nextStartedService
        // takes it off the queue.
        idleUntil { shadowOf(about).nextStartedService?.also { service = it } != null }
        assertEquals(UpdateService::class.java.name, service!!.component!!.className)
        assertEquals("http://127.0.0.1/guide.apk", service!!.getStringExtra("apkUrl"))
    }

    /** Feedback of at least 5 characters reaches the server; a shorter one is refused on the screen. */
    @Test
    fun sendFeedback() {
        val feedback: Activity = open(settings, R.id.layFeedback)
        // Even counting its two spaces this input has 4 characters, so the refusal holds whether
        // or not the screen trims it.
        feedback.findViewById<EditText>(R.id.vInput).setText(" 太短 ")
        feedback.findViewById<View>(R.id.vSubmit).performClick()
        assertEquals("内容不得少于5个字", lastToast())
        // Ten characters, above the minimum of 5, so this entry is sent and the screen closes.
        feedback.findViewById<EditText>(R.id.vInput).setText("接单提醒能再早一点吗")
        feedback.findViewById<View>(R.id.vSubmit).performClick()
        idleUntil { feedback.isFinishing }
        // Exactly one row: the refused short entry must not have reached the server.
        assertEquals(1, TestApi.server.state.table("feedback").size())
    }

    /** An account with nothing left in it is deleted; one with a balance gets the failure page. */
    @Test
    fun deleteAccount() {
        // The balance is written on the server before the screen is opened, so the check made on
        // submit sees it.
        user!!.addProperty("balance", "5.00")
        val unregister: Activity = open(settings, R.id.layUnregister)
        unregister.findViewById<View>(R.id.vSubmit).performClick()
        // follow takes the next screen started by the unregister screen, here the refusal page.
        val refused: Activity = follow(unregister)
        assertEquals("由于以下原因，导致账户无法注销", refused.findViewById<TextView>(R.id.vText3).text.toString())

        user!!.addProperty("balance", "0.00")
        // The same unregister screen is reused after the balance is zeroed; its second submit
        // starts the success page.
        unregister.findViewById<View>(R.id.vSubmit).performClick()
        val done: Activity = follow(unregister)
        assertEquals("账号注销成功", done.findViewById<TextView>(R.id.vText3).text.toString())
        assertNull(App.get().currentUser)
        // Null here means the server removed the user record, not just that the app signed out.
        assertNull(user)
        assertTrue(settings.isFinishing)
    }
}
