/*
 * Robolectric tests of what the app does as it starts. They cover the launcher's permission
 * handling and redirect, the tour, the main screen's bottom bar and centre menu, and the jobs that
 * run when the main screen opens: daily sign-in, version check, certification prompt and position
 * reports. Each test begins with TestApi.reset, shapes the server's data through
 * TestApi.server.state and signs in with TestApi.signIn where it needs a user. Activities are
 * built with Robolectric, and the main looper is idled, directly or through idleUntil, until the
 * expected activity, dialog, stored preference or server record appears.
 */
package com.android.travelorange

import android.Manifest
import android.content.pm.PackageManager
import com.amap.api.location.AMapLocation
import com.android.travelorange.business.SplashActivity
import com.android.travelorange.business.account.LoginActivity
import com.android.travelorange.business.community.ArticleCreateActivity
import com.android.travelorange.business.group.GroupTemplateListActivity
import com.android.travelorange.business.home.MainActivity
import com.android.travelorange.business.home.MainCommunityFragment2
import com.android.travelorange.business.home.MainMessageFragment
import com.android.travelorange.business.profile.ProfileAuditRewardDialog
import com.garbelor.guide.question.R
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StartJobsTest {
    /**
     * This list is used both to grant everything up front and, in the denial test, to mark each
     * permission as needing a rationale.
     */
    private val permissions = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION)
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * This is today's date as yyyyMMdd, the form compared against the daily sign-in and
     * version-check preferences.
     */
    private val today get() = todayTimeInfo("yyyyMMdd")

    /**
     * Resets TestApi before each test so that data added by one test does not carry over to the
     * next.
     */
    @Before
    fun setUp() = TestApi.reset()

    private fun startMain() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * The search is scoped to the bottom bar, vPrimaryMenu, so a matching id elsewhere in the
     * layout is not picked up.
     */
    private fun MainActivity.bar(id: Int) = findViewById<android.view.View>(R.id.vPrimaryMenu).findViewById<android.view.View>(id)

    /** With its permissions granted, the launcher opens the tour on first run, else the main screen (its fix reported signed-out). */
    @Test
    fun launchOpensSplashOnFirstRunThenMain() {
        shadowOf(app).grantPermissions(*permissions)
        val first = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        // The assertion inside the check fails at once if the first activity started is anything
        // but the splash.
        idleUntil { shadowOf(first).nextStartedActivity?.also { assertEquals(SplashActivity::class.java.name, it.component!!.className) } != null }

        // Storing the current version marks the tour as seen, so the second launcher goes to the
        // main screen instead.
        spWrite(app, "splash", "version", Candy.appVersionCode)
        // Calls run as they are made, so the signed-out report of the start's fix is answered before the redirect.
        io.reactivex.plugins.RxJavaPlugins.setIoSchedulerHandler { io.reactivex.schedulers.Schedulers.trampoline() }
        val next = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        // The fix is fed straight to the launcher's location manager, which stands for what the
        // map SDK would deliver.
        next.aMapLocationManager!!.onLocationChanged(AMapLocation("gps").apply { latitude = 30.25; longitude = 120.15 })
        idleUntil { shadowOf(next).nextStartedActivity?.also { assertEquals(MainActivity::class.java.name, it.component!!.className) } != null }
    }

    /** A denied permission shows the toast and asks again. */
    @Test
    fun launchAsksAgainWhenDenied() {
        // Every permission now reports that a rationale should be shown.
        permissions.forEach { shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(it, true) }
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        val asked = shadowOf(launcher).lastRequestedPermission
        // Answers the launcher's own request, using its request code and permission list, with
        // every permission denied.
        launcher.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        idleUntil { ShadowToast.getTextOfLatestToast() == "请开启以上权限保证应用能够正常运行" }
        // The check is on identity: a different request object means the launcher asked again.
        idleUntil { shadowOf(launcher).lastRequestedPermission !== asked }
        assertTrue(!launcher.isFinishing)
    }

    /** The tour's last page button stores the splash version and opens the main screen. */
    @Test
    fun tourEndsOnMainScreen() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val pager = splash.findViewById<android.support.v4.view.ViewPager>(R.id.vPager)
        // The test expects the confirm button to be visible on the last page only.
        pager.currentItem = pager.adapter!!.count - 1
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // ViewPager keeps neighbouring pages as children too, so the test picks the visible
        // iConfirm rather than the first one found.
        val confirm = (0 until pager.childCount).map { pager.getChildAt(it).findViewById<android.view.View>(R.id.iConfirm) }
                .first { it.visibility == android.view.View.VISIBLE }
        confirm.performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        // The default of 0 makes a missing preference fail the check.
        assertEquals(Candy.appVersionCode, spReadInt(app, "splash", "version", 0))
    }

    /** The bar switches sections; messages ask for login when nobody is signed in. */
    @Test
    fun bottomBarSwitchesSections() {
        val main = startMain()
        main.bar(R.id.laySection).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(main.supportFragmentManager.fragments.single { it is MainCommunityFragment2 }.isVisible)
        main.bar(R.id.layMessage).performClick()
        // With nobody signed in, the message entry opens login instead of switching sections.
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        TestApi.signIn()
        main.bar(R.id.layMessage).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(main.supportFragmentManager.fragments.single { it is MainMessageFragment }.isVisible)
        // Switching sections hides the previous fragment rather than removing it.
        assertTrue(main.supportFragmentManager.fragments.single { it is MainCommunityFragment2 }.isHidden)
    }

    /** The centre menu opens a post, and a group from a template. */
    @Test
    fun centreMenuOpensItsEntries() {
        TestApi.signIn()
        val main = startMain()
        main.bar(R.id.layCenter).performClick()
        // latestDialog is the centre menu that was just opened.
        latestDialog().findViewById<android.view.View>(R.id.layPost).performClick()
        assertEquals(ArticleCreateActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        main.bar(R.id.layCenter).performClick()
        latestDialog().findViewById<android.view.View>(R.id.layGroup).performClick()
        // The group entry opens a further dialog, where creating from a template is chosen.
        clickInDialog("模板创建")
        assertEquals(GroupTemplateListActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    /** A signed-in user is signed in for the day once at start. */
    @Test
    fun dailySignInAtStart() {
        val user = TestApi.signIn()
        startMain()
        // The preference key includes the user id, so each account keeps its own daily mark.
        idleUntil { spReadString(app, "account", "daily_sign_${user.userId}") == today }
        // The server records each sign-in as userId/day.
        assertTrue(TestApi.server.state.signs.contains("${user.userId}/${apiserver.Routes.today()}"))
        // After signing in for the day, the app's current user carries an integral of 123.0.
        assertEquals("123.0", App.get().currentUser!!.integral)
    }

    /** A newer version on the server shows the update dialog; "later" is remembered for today. */
    @Test
    fun versionCheckOffersUpdate() {
        // Raising the server's versionCode to one above the app's own makes the server's version
        // newer.
        TestApi.server.state.table("version")[0].asJsonObject.addProperty("versionCode", Candy.appVersionCode + 1)
        startMain()
        // Waits until the newest dialog shows the update title.
        idleUntil { latestDialogOrNull()?.window?.decorView?.withText("版本更新") != null }
        clickInDialog("以后再说")
        // Choosing "later" stores today's date as the day of the last version check.
        assertEquals(today, spReadString(app, "account", "daily_check_version"))
    }

    /** An invited user who is not certified is offered the certification. */
    @Test
    fun invitedUncertifiedUserGetsCertificationPrompt() {
        // Status 1 plus an invitation code makes this user invited but not certified.
        TestApi.server.state.userByPhone("13800000001")!!.apply { addProperty("status", 1); addProperty("fillInvitationCode", "A1") }
        TestApi.signIn()
        val main = startMain()
        // The main screen keeps the prompt in auditRewardDialog, so the test waits until that
        // dialog is showing.
        idleUntil { main.auditRewardDialog?.isShowing == true }
        assertTrue(latestDialog() is ProfileAuditRewardDialog)
    }

    /** With a group in progress, the position is reported on each fix. */
    @Test
    fun positionReportedWhileGroupInProgress() {
        // The value is in seconds, the unit used for startTime and endTime below.
        val now = System.currentTimeMillis() / 1000
        TestApi.server.state.table("groups").add(JsonObject().apply {
            addProperty("groupId", "G1"); addProperty("groupName", "西湖一日"); addProperty("groupOwner", 10001)
            // The group runs from an hour ago to an hour ahead, so it is in progress now. 10001 is
            // the user id the report is expected to carry.
            addProperty("guides", "10001"); addProperty("startTime", now - 3600); addProperty("endTime", now + 3600)
        })
        TestApi.signIn()
        val main = startMain()
        // Waits for the main screen to create its location manager before delivering a fix.
        idleUntil { main.aMapLocationManager != null }
        // The AMap SDK's part: a fix delivered to the manager.
        main.aMapLocationManager!!.onLocationChanged(AMapLocation("gps").apply { latitude = 30.25; longitude = 120.15; city = "杭州市" })
        // Waits for the first position report to reach the server.
        idleUntil { TestApi.server.state.table("positions").size() > 0 }
        assertEquals(10001L, TestApi.server.state.table("positions")[0].asJsonObject["userId"].asLong)
    }

}
