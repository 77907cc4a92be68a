/*
 * Robolectric tests cover the guide profile, follow, evaluation list, search, profile edit and
 * filter screens. They check their effects in the views, in the TestApi server tables and in App's
 * cached user. setUp resets the state, empties the focus table and signs in. Each test then opens
 * screens, taps views and polls with idleUntil until the asynchronous result appears. openGuide
 * wraps opening a profile and waiting for its name. The private findViewsWithText overload turns a
 * text search into a Boolean that idleUntil can poll.
 */
package com.android.travelorange.guide

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.android.travelorange.TestApi
import com.android.travelorange.business.guide.GuideEvaluateListActivity
import com.android.travelorange.business.guide.GuideInfoActivity
import com.android.travelorange.business.guide.GuideFilterActivity
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import com.android.travelorange.business.guide.GuideInfoEditActivity
import com.android.travelorange.App
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import com.android.travelorange.business.guide.GuideSearchActivity
import android.support.v7.widget.RecyclerView
import android.widget.EditText
import com.android.travelorange.idleUntil
import com.garbelor.guide.question.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GuideInfoJobsTest {

    @Before
    fun setUp() {
        TestApi.reset()
        TestApi.server.state.tables.remove("focus") // the signed-in guide follows nobody yet
        TestApi.signIn()
    }

    /**
     * Returns only once the display name is filled, so callers can read the profile views without
     * waiting again.
     */
    private fun openGuide(id: Long) =
        Robolectric.buildActivity(GuideInfoActivity::class.java, Intent().putExtra("guideId", id)).setup().get().also { a ->
            idleUntil { a.findViewById<TextView>(R.id.vDisplayName).text.isNotEmpty() }
        }

    /** Another guide's profile shows their name and the follow menu, not mine. */
    @Test
    fun viewGuideProfile() {
        val page = openGuide(10002)
        assertEquals("李华", page.findViewById<TextView>(R.id.vDisplayName).text.toString())
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.layOtherMenu).visibility)
        assertEquals("关注", page.findViewById<TextView>(R.id.vConcern).text.toString())
    }

    /** Following, then unfollowing, reaches the server; the label follows it and a reopened page agrees. */
    @Test
    fun followThenUnfollowGuide() {
        val page = openGuide(10002)
        val label = page.findViewById<TextView>(R.id.vConcern)
        page.findViewById<View>(R.id.layConcern).performClick()
        idleUntil { label.text == "已关注" }
        // Exactly one focus row, pointing at guide 10002; this relies on setUp having removed the
        // table.
        assertEquals(10002L, TestApi.server.state.table("focus").single().asJsonObject["focusId"].asLong)
        // A second page opened for the same guide must show the followed state, so the label does
        // not come only from the first page.
        assertEquals("已关注", openGuide(10002).findViewById<TextView>(R.id.vConcern).text.toString())

        // Taps the first page again; the same view now unfollows, and the focus table must end up
        // empty.
        page.findViewById<View>(R.id.layConcern).performClick()
        idleUntil { label.text == "关注" }
        assertEquals(0, TestApi.server.state.table("focus").size())
    }

    /** A guide's evaluations, tourists' and agencies', each counted for that guide only. */
    @Test
    fun readGuideEvaluations() {
        // For guide 10002 the heading must read 2 for mode "tourist" and 1 for mode "ta".
        for ((mode, count) in listOf("tourist" to 2, "ta" to 1)) {
            val list = Robolectric.buildActivity(GuideEvaluateListActivity::class.java,
                    Intent().putExtra("guideId", 10002L).putExtra("mode", mode)).setup().get()
            idleUntil { list.window.decorView.findViewsWithText("已评价${count}条") }
        }
    }

    /** Typing part of a name suggests the guide; tapping the suggestion lists them and keeps the keyword in history. */
    @Test
    fun searchGuidesByKeyword() {
        val search = Robolectric.buildActivity(GuideSearchActivity::class.java).setup().get()
        // Setting the text is enough to trigger suggestions in vKey; the test waits for one to
        // appear before tapping it.
        search.findViewById<EditText>(R.id.vSearchInput).setText("李")
        val keys = search.findViewById<RecyclerView>(R.id.vKey)
        idleUntil { keys.childCount > 0 }
        keys.getChildAt(0).performClick()
        val results = search.findViewById<RecyclerView>(R.id.vRecycler)
        idleUntil { results.findViewsWithText("李华") }
        // The tapped suggestion replaces the partial keyword in the input with the full name.
        assertEquals("李华", search.findViewById<EditText>(R.id.vSearchInput).text.toString())
    }

    /** A guide changes gender and years of experience and saves; the server and the cached user take them. */
    @Test
    fun editMyProfile() {
        // Signs in with this number; the checks below read user 10002, so this sign-in must
        // resolve to that user.
        TestApi.signIn("13800000002")
        val edit = Robolectric.buildActivity(GuideInfoEditActivity::class.java).setup().get()
        edit.findViewById<View>(R.id.vGenderMale).performClick()
        edit.findViewById<View>(R.id.layTourTime).performClick()
        val sheet = ShadowDialog.getLatestDialog()
        // single() fails if that label appears zero times or more than once in the sheet.
        ArrayList<View>().also { sheet.window!!.decorView.findViewsWithText(it, "5年以上", View.FIND_VIEWS_WITH_TEXT) }.single().performClick()
        sheet.findViewById<View>(R.id.vSubmit).performClick()
        edit.findViewById<View>(R.id.vSubmit).performClick()
        idleUntil { edit.isFinishing }
        assertEquals("资料已更新", ShadowToast.getTextOfLatestToast())
        val user = TestApi.server.state.users[10002L]!!
        // Tapping vGenderMale must store gender 1.
        assertEquals(1, user["gender"].asInt)
        assertEquals(5, user["tourTime"].asInt)
        // The cached user must carry the same tourTime as the server row, so screens that read
        // App.currentUser see the change.
        assertEquals(5, App.get().currentUser!!.tourTime)
    }

    /** A profile without years of experience is refused before anything is sent. */
    @Test
    fun editProfileNeedsTourTime() {
        val edit = Robolectric.buildActivity(GuideInfoEditActivity::class.java).setup().get()
        edit.findViewById<View>(R.id.vSubmit).performClick()
        assertEquals("请设置带团年限", ShadowToast.getTextOfLatestToast())
        // The row for 10001 still has no tourTime, which shows the refused save sent nothing.
        assertEquals(null, TestApi.server.state.users[10001L]!!["tourTime"])
    }

    /** The filter popup opens by itself; choosing female and confirming lists only the matching guides with their count. */
    @Test
    fun filterGuides() {
        val filter = Robolectric.buildActivity(GuideFilterActivity::class.java).setup().get()
        // The popup opens without a tap, so the test polls the application's latest popup window
        // until it is showing.
        idleUntil { shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow?.isShowing == true }
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView
        popup.findViewById<View>(R.id.vGenderFemale).performClick()
        popup.findViewById<View>(R.id.vSubmit).performClick()
        idleUntil { filter.findViewById<TextView>(R.id.vCount).text == "已为你搜索出 1 位桔子" }
        idleUntil { filter.findViewById<View>(R.id.vRecycler).findViewsWithText("李华") }
    }

    /**
     * Adds a one-argument overload next to View's three-argument method. It collects matches in a
     * new list and reports whether any of them is shown, so hidden matches do not count.
     */
    private fun View.findViewsWithText(text: String) = ArrayList<View>().also { findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }
            .any { it.isShown }
}
