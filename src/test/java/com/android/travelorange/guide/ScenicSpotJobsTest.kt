/*
 * Robolectric test that walks the scenic-spot editing chain from the spot page through the
 * province and city lists to the spot editor. It then checks the stored guideSight row and a
 * freshly opened spot page. tapThrough waits for a label, clicks its parent view and hands over to
 * next. next builds whichever activity the last started Intent names, so the chain needs no screen
 * classes spelled out.
 */
package com.android.travelorange.guide

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.android.travelorange.TestApi
import com.android.travelorange.business.guide.ScenicSpotActivity
import com.android.travelorange.idleUntil
import com.android.travelorange.withText
import com.garbelor.guide.question.R
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ScenicSpotJobsTest {

    @Before
    fun setUp() {
        TestApi.reset()
        TestApi.signIn()
    }

    /** Waits until [from] shows [text], taps it and opens the screen it starts. */
    private fun tapThrough(from: Activity, text: String): Activity {
        var view: TextView? = null
        idleUntil { from.window.decorView.withText(text)?.also { view = it } != null }
        (view!!.parent as View).performClick()
        return next(from)
    }

    @Suppress("UNCHECKED_CAST")
    private fun next(from: Activity): Activity {
        val intent = shadowOf(from).nextStartedActivity
        // Loads the class named in the Intent's component and builds it with that same Intent; a
        // null component fails at the !!.
        return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
    }

    /** A guide picks 浙江 > 杭州市 > 西湖 as 一般; it is stored and my scenic-spot page counts it, by city too. */
    @Test
    fun setFamiliarityAndViewIt() {
        // With the edit extra set to true the page starts at a count of 0 before anything is
        // chosen.
        val mine = Robolectric.buildActivity(ScenicSpotActivity::class.java, Intent().putExtra("edit", true)).setup().get()
        idleUntil { mine.findViewById<TextView>(R.id.vScenicSpotCount).text == "0个" }
        mine.findViewById<TextView>(R.id.vEdit).performClick()
        val provinces = next(mine)
        val cities = tapThrough(provinces, "浙江")
        val edit = tapThrough(cities, "杭州市")
        var tag: TextView? = null
        idleUntil { edit.window.decorView.withText("西湖")?.also { tag = it } != null }
        tag!!.performClick()
        val sheet = ShadowDialog.getLatestDialog()
        // Picks the level in the sheet; vSubmit then confirms it.
        sheet.window!!.decorView.withText("一般")!!.performClick()
        sheet.findViewById<View>(R.id.vSubmit).performClick()
        // The tag text changes to the spot name and level once saved, which is the signal that the
        // row can be read.
        idleUntil { edit.window.decorView.withText("西湖 | 一般") != null }
        val stored = TestApi.server.state.table("guideSight").single().asJsonObject
        // sightId and lv must match the spot and level picked above.
        assertEquals(501L, stored["sightId"].asLong)
        assertEquals(2, stored["lv"].asInt)

        // Leaving through vScenicSpot must finish the editor. A page opened without the edit extra
        // then counts one spot and one city, with the city row showing its spot count.
        edit.findViewById<TextView>(R.id.vScenicSpot).performClick()
        val again = Robolectric.buildActivity(ScenicSpotActivity::class.java).setup().get()
        idleUntil { again.findViewById<TextView>(R.id.vScenicSpotCount).text == "1个" }
        assertEquals("1个", again.findViewById<TextView>(R.id.vCityCount).text.toString())
        again.findViewById<View>(R.id.layCity).withText("杭州市 | 1个景点")!!
        assertEquals(true, edit.isFinishing)
    }
}
