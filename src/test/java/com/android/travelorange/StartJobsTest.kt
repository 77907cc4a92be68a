package com.android.travelorange

import android.Manifest
import com.android.travelorange.business.SplashActivity
import com.android.travelorange.business.home.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartJobsTest {
    private val permissions = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION)

    @Before
    fun setUp() = TestApi.reset()

    /** J1: with its permissions granted, the launcher opens the tour on first run, else the main screen. */
    @Test
    fun launchOpensSplashOnFirstRunThenMain() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(*permissions)
        val first = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        idleUntil { shadowOf(first).nextStartedActivity?.also { assertEquals(SplashActivity::class.java.name, it.component!!.className) } != null }

        spWrite(app, "splash", "version", Candy.appVersionCode)
        val next = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        idleUntil { shadowOf(next).nextStartedActivity?.also { assertEquals(MainActivity::class.java.name, it.component!!.className) } != null }
    }
}
