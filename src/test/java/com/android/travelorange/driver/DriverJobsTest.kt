package com.android.travelorange.driver

import android.app.Activity
import android.content.Intent
import android.view.View
import com.android.travelorange.message.findText
import com.android.travelorange.message.rowOf
import com.android.travelorange.profile.follow
import com.android.travelorange.profile.profileTab
import com.android.travelorange.profile.shown
import org.robolectric.Shadows.shadowOf
import android.widget.TextView
import com.android.travelorange.TestApi
import com.android.travelorange.business.guide.GuideCarInfoActivity
import com.android.travelorange.idleUntil
import com.garbelor.guide.question.R
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DriverJobsTest {
    @Before
    fun setUp() {
        TestApi.reset()
        TestApi.signIn()
    }

    /** GD17: my car certification shows the plate, the car type's name and its price range. */
    @Test
    fun viewCarCertification() {
        val intent = Intent(RuntimeEnvironment.getApplication(), GuideCarInfoActivity::class.java)
                .putExtra("certificateInfo", "{\"carType\": 2, \"drivingCarNum\": \"沪A12345\", \"carPhoto\": \"[]\"}")
        val info = Robolectric.buildActivity(GuideCarInfoActivity::class.java, intent).setup().get()
        idleUntil { info.findViewById<TextView>(R.id.vCarType).text.toString() == "商务7座" }
        assertEquals("沪A12345", info.findViewById<TextView>(R.id.vCarNumber).text.toString())
        assertEquals("￥500-800/天", info.findViewById<TextView>(R.id.vCarPrice).text.toString())
    }

    /** J53: the car type picked from the server's list is shown on the certification form. */
    @Test
    fun pickCarType() {
        TestApi.server.state.users[10001L]!!.addProperty("carStatus", 1)
        TestApi.signIn()
        val main = profileTab()
        while (shadowOf(main).nextStartedActivity != null) Unit
        shown(main.window.decorView, R.id.layDriver)!!.performClick()
        val audit: Activity = follow(main)
        audit.findViewById<View>(R.id.layVehicleMode).performClick()
        val request = shadowOf(audit).peekNextStartedActivityForResult()
        val types: Activity = follow(audit)
        var row: View? = null
        idleUntil { row = findText(types.window.decorView, "商务7座")?.let(::rowOf); row != null }
        row!!.performClick()
        assertEquals("2", shadowOf(types).resultIntent.getStringExtra("carType"))
        shadowOf(audit).receiveResult(request.intent, shadowOf(types).resultCode, shadowOf(types).resultIntent)
        idleUntil { audit.findViewById<TextView>(R.id.vCarType).text.toString() == "商务7座" }
    }
}
