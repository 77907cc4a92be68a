/*
 * Drives the hand-offs from the profile tab against the test server: points, invite code, guide
 * and car certification, evaluations, demand history and group template tags. Most tests edit
 * fixture user 10001 before signing in, so the session starts with those fields. They then open a
 * screen and check its views, the intents it starts, the last toast or the server record.
 * ConcernJobsTest does the same for the follow list. It checks that unfollowing removes the
 * signed-in user's record from the server's focus table.
 */
package com.android.travelorange.profile

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.widget.TextView
import com.android.travelorange.App
import com.android.travelorange.Bus
import com.android.travelorange.TestApi
import com.android.travelorange.business.profile.AuditActivity
import com.android.travelorange.business.profile.driver.DriverAuditActivity
import com.android.travelorange.idleUntil
import com.android.travelorange.postEvent
import com.android.travelorange.withText
import com.garbelor.guide.question.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ProfileJobsTest {
    /**
     * A getter, so each read looks the user up in the current server state, which is the state
     * left by the latest reset.
     */
    private val user get() = TestApi.server.state.users[10001L]!!

    @Before
    fun setUp() = TestApi.reset()

    /** Signing in on the points screen marks today's task done; a completed share earns points. */
    @Test
    fun pointsSignInAndShare() {
        // Set before signIn, so the value is in place when the session is opened.
        user.addProperty("experience", "30")
        TestApi.signIn()
        val points: Activity = open(profileTab(), R.id.layIntegral)
        idleUntil { points.findViewById<TextView>(R.id.vSign).text.toString() == "去签到" }
        points.findViewById<View>(R.id.vSign).performClick()
        idleUntil { points.findViewById<TextView>(R.id.vSign).text.toString() == "已签到" }
        // Posts the share callback event with the value 0; the test then expects the share task to
        // read 已分享 and the stored integral to be 123.
        postEvent(points, Bus.WX_SHARE_CALLBACK, 0)
        idleUntil { points.findViewById<TextView>(R.id.vShare).text.toString() == "已分享" }
        assertEquals("123", user["integral"].asString)
    }

    /** The invite code is copied to the clipboard (user 10003's, from its 我的 tab). */
    @Test
    fun inviteGuidesCopiesCode() {
        // Signs in as another account; the copied code is expected to equal that account's user
        // id, 10003.
        TestApi.signIn("13800000003")
        val invite: Activity = open(profileTab(), R.id.layShare)
        invite.findViewById<View>(R.id.vCopy).performClick()
        val clipboard = App.get().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("10003", clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    /** A guide under review sees the submitted certification and can re-apply from the menu. */
    @Test
    fun certificationResultAndReapply() {
        // The test treats status 2 as under review; the licence number set here is what the result
        // screen must show before its menu is used.
        user.apply { addProperty("status", 2); addProperty("legallyNumber", "D-3100-123456"); addProperty("legallyLanguages", "英语") }
        TestApi.signIn()
        val result: Activity = open(profileTab(), R.id.layAudit)
        idleUntil { result.findViewById<TextView>(R.id.vNumber).text.toString() == "D-3100-123456" }
        result.findViewById<com.android.travelorange.view.TitleLayout>(R.id.layTitle).vMenu!!.performClick()
        val reapply: Activity = follow(result)
        assertEquals(AuditActivity::class.java, reapply.javaClass)
    }

    /** My evaluations, my demand history and a new group template open from the profile. */
    @Test
    fun profileHandOffs() {
        TestApi.signIn()
        val main = profileTab()
        // Drains every intent the tab started while opening, so the next nextStartedActivity
        // returns only the one the click below starts.
        while (shadowOf(main).nextStartedActivity != null) Unit
        shown(main.window.decorView, R.id.layEvaluate)!!.performClick()
        shadowOf(main).nextStartedActivity.let {
            assertEquals(com.android.travelorange.business.guide.GuideEvaluateListActivity::class.java.name, it.component!!.className)
            // getLongExtra falls back to 0, so a missing guideId fails this comparison instead of
            // throwing.
            assertEquals(10001L, it.getLongExtra("guideId", 0))
        }
        shown(main.window.decorView, R.id.layDemandHistory)!!.performClick()
        assertEquals(com.android.travelorange.business.demand.WxDemandHistoryListActivity::class.java.name,
                shadowOf(main).nextStartedActivity.component!!.className)
        val templates: Activity = open(main, R.id.layTemplate)
        templates.findViewById<com.android.travelorange.view.TitleLayout>(R.id.layTitle).vMenu!!.performClick()
        // The template menu opens a dialog; the add option is clicked by its text inside the
        // latest dialog's window.
        clickText(org.robolectric.shadows.ShadowDialog.getLatestDialog().window!!.decorView, "添加团模板")
        assertEquals(com.android.travelorange.business.group.GroupTemplateCreateActivity::class.java.name,
                shadowOf(templates).nextStartedActivity.component!!.className)
    }

    /** The form, prefilled from the profile and completed, is sent with its uploaded licence photo; the guide is then under review. */
    @Test
    fun applyForGuideCertification() {
        // These profile fields prefill the form; the test then sets only the ID number and the
        // certificate time, and adds one photo.
        user.apply { addProperty("status", 1); addProperty("birthday", 631152000L); addProperty("tourStartTime", 1420070400L)
            addProperty("legallyNumber", "D-3100-123456"); addProperty("legallyLanguages", "英语") }
        TestApi.signIn()
        val audit: Activity = open(profileTab(), R.id.layAudit)
        audit.findViewById<android.widget.EditText>(R.id.vIdCard).setText("11010119900101123X")
        audit.findViewById<View>(R.id.layCertificateTime).performClick()
        // Confirms the date picker with its finish button, accepting the date it offers.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById<View>(R.id.tx_finish).performClick()
        val pictures = audit.findViewById<android.view.ViewGroup>(R.id.layCertificatePictures)
        // Each poll also advances the main looper clock by 20 ms, so posts scheduled for later
        // run; the loop ends once the picture grid has a child.
        idleUntil { shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20)); pictures.childCount > 0 }
        (pictures.getChildAt(0) as android.view.ViewGroup).getChildAt(0).performClick()
        com.android.travelorange.driver.galleryPick(audit)
        audit.findViewById<View>(R.id.vSubmit).performClick()
        // Waits on the app's cached current user, with a longer limit, then checks below that the
        // server record agrees.
        idleUntil(15000) { App.get().currentUser!!.status == 2 }
        assertEquals(2, user["status"].asInt)
        // legallyPhotos is stored as a JSON array inside a string; the last path segment of its
        // first entry must be a file name the upload store received.
        val photos = com.google.gson.JsonParser().parse(user["legallyPhotos"].asString).asJsonArray
        org.junit.Assert.assertTrue(TestApi.upload.files.containsKey(photos[0].asString.substringAfterLast("/")))
    }

    /** A tag the server offers for group templates and one typed in are chosen for a new group template. */
    @Test
    fun pickTemplateTags() {
        TestApi.signIn()
        val create = org.robolectric.Robolectric.buildActivity(com.android.travelorange.business.group.GroupTemplateCreateActivity::class.java).setup().get()
        create.findViewById<View>(R.id.layTag).performClick()
        // Peeked rather than taken, so the request stays queued; its intent is handed back with
        // the tags screen's result below.
        val request = shadowOf(create).peekNextStartedActivityForResult()
        val tags: Activity = follow(create)
        idleUntil { tags.findViewById<View>(R.id.layTagOptions).withText("亲子") != null }
        tags.findViewById<View>(R.id.layTagOptions).withText("亲子")!!.performClick()
        tags.findViewById<View>(R.id.vAddTag).performClick()
        com.android.travelorange.latestDialog().findViewById<android.widget.EditText>(R.id.vInput).setText("摄影")
        com.android.travelorange.latestDialog().findViewById<View>(R.id.vConfirm).performClick()
        tags.findViewById<com.android.travelorange.view.TitleLayout>(R.id.layTitle).vMenu!!.performClick()
        // Passes the tags screen's result code and intent to the creator as its activity result.
        // The creator shows the tags joined with 、, so 亲子 then 摄影 gives 亲子、摄影.
        shadowOf(create).receiveResult(request.intent, shadowOf(tags).resultCode, shadowOf(tags).resultIntent)
        assertEquals("亲子、摄影", create.findViewById<TextView>(R.id.vTag).text.toString())
    }

    /** An ID number of the wrong form, then no licence photo, stop the submission before the server. */
    @Test
    fun guideCertificationChecks() {
        user.apply { addProperty("status", 1); addProperty("birthday", 631152000L); addProperty("tourStartTime", 1420070400L)
            addProperty("legallyNumber", "D-3100-123456"); addProperty("legallyLanguages", "英语"); addProperty("legallyTime", 1420070400L) }
        TestApi.signIn()
        val audit: Activity = open(profileTab(), R.id.layAudit)
        // Six digits, against the 18 characters of the number used next, so a toast must stop the
        // submission before any request is sent.
        audit.findViewById<android.widget.EditText>(R.id.vIdCard).setText("123456")
        audit.findViewById<View>(R.id.vSubmit).performClick()
        assertEquals("身份证内容似乎不正确", lastToast())
        audit.findViewById<android.widget.EditText>(R.id.vIdCard).setText("11010119900101123X")
        audit.findViewById<View>(R.id.vSubmit).performClick()
        assertEquals("导游证照片至少一张", lastToast())
        // The server still holds status 1, so neither rejected submission reached it.
        assertEquals(1, user["status"].asInt)
    }

    /** With 5 tags chosen, neither an offered tag nor a typed one can be added. */
    @Test
    fun templateTagLimit() {
        TestApi.signIn()
        // Yields 标签1、标签2、标签3、标签4、标签5, the same 、-joined form the screen returns in selected.
        val five = (1..5).joinToString("、") { "标签$it" }
        val tags = org.robolectric.Robolectric.buildActivity(com.android.travelorange.business.profile.TemplateTagEditActivity::class.java,
                android.content.Intent(App.get(), com.android.travelorange.business.profile.TemplateTagEditActivity::class.java).putExtra("selected", five)).setup().get()
        idleUntil { tags.findViewById<View>(R.id.layTagOptions).withText("亲子") != null }
        tags.findViewById<View>(R.id.layTagOptions).withText("亲子")!!.performClick()
        // The offered tag is refused with the limit message instead of being added.
        idleUntil { com.android.travelorange.shows(tags, "最多选择 5 个标签") }
        tags.findViewById<View>(R.id.vAddTag).performClick()
        // Passes when no dialog is showing, or when the one showing has no input field, so the add
        // button must not open the input dialog.
        assertNull(com.android.travelorange.latestDialogOrNull()?.takeIf { it.isShowing }?.findViewById<View>(R.id.vInput))
        tags.findViewById<com.android.travelorange.view.TitleLayout>(R.id.layTitle).vMenu!!.performClick()
        // The returned selection still equals the five tags passed in, so neither tag was added.
        assertEquals(five, shadowOf(tags).resultIntent.getStringExtra("selected"))
    }

    /** Car certification stays closed until the guide certification is approved. */
    @Test
    fun carCertificationNeedsApprovedGuide() {
        user.addProperty("status", 2)
        TestApi.signIn()
        val main = profileTab()
        // Drains the intents started while opening, as in profileHandOffs, so the null check below
        // sees only what the click starts.
        while (shadowOf(main).nextStartedActivity != null) Unit
        shown(main.window.decorView, R.id.layDriver)!!.performClick()
        assertEquals("导游资质认证通过后 才能进行车辆认证", lastToast())
        // No intent was started, so the toast is the only response.
        assertNull(shadowOf(main).nextStartedActivity)

        // The same main screen is reused after a fresh signIn with the new status; the click must
        // now open the car form.
        user.apply { addProperty("status", 4); addProperty("carStatus", 1) }
        TestApi.signIn()
        shown(main.window.decorView, R.id.layDriver)!!.performClick()
        assertEquals(DriverAuditActivity::class.java, follow<Activity>(main).javaClass)
    }
}

@RunWith(RobolectricTestRunner::class)
class ConcernJobsTest {
    @Before
    fun setUp() {
        TestApi.reset()
        // Gives user 10002 a real name, so the follow row can be found by that text.
        TestApi.server.state.users[10002L]!!.addProperty("realName", "李明")
        TestApi.signIn()
    }

    /** The guides I follow and my fans are listed; unfollowing removes the follow on the server. */
    @Test
    fun followsAndFans() {
        val concern: Activity = open(profileTab(), R.id.layConcern)
        idleUntil { concern.window.decorView.withText("已关注 1 位桔子") != null }
        idleUntil { concern.window.decorView.withText("已有 1 位粉丝") != null }
        // The row is located by the followed user's name; its vMenu button carries out the
        // unfollow.
        val row = com.android.travelorange.message.rowOf(concern.window.decorView.withText("李明")!!)
        row.findViewById<View>(R.id.vMenu).performClick()
        // Waits until no focus record has userId 10001, meaning the signed-in user follows no one
        // on the server.
        idleUntil { TestApi.server.state.table("focus").none { it.asJsonObject["userId"].asLong == 10001L } }
    }
}
