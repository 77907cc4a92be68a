/*
 * Robolectric tests for creating live groups, itineraries, templates and custom scenic spots, and
 * for the guide's live room. Each test starts from a reset, signed-in TestApi. Most picker screens
 * never run: answer taps a view and returns a prepared Intent with RESULT_OK. spot does run the
 * spot editor and spot search, so that create gets a real result from them. The city answer is
 * shared by every test that needs a destination. idle advances the main looper 50 ms on each
 * check, so posted work in the screens can run. Outcomes are read from TestApi.server tables and
 * from the latest toast.
 */
package com.android.travelorange.live

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.android.travelorange.TestApi
import com.android.travelorange.business.live.LiveGroupActivity
import com.android.travelorange.business.live.LiveGroupCreateActivity
import com.android.travelorange.business.live.LiveGroupCreateCompleteActivity
import com.android.travelorange.business.live.LiveGroupTripItemEditActivity
import com.android.travelorange.business.live.LiveGroupTripScenicSpotActivity
import com.android.travelorange.business.live.LiveGroupTripScenicSpotCustomActivity
import com.android.travelorange.business.live.LiveGroupTripTemplateEditActivity
import com.android.travelorange.clickInDialog
import com.android.travelorange.business.live.LiveRoomGuideActivity
import org.robolectric.RuntimeEnvironment
import com.android.travelorange.idleUntil
import com.android.travelorange.textViews
import com.garbelor.guide.question.R
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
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

@RunWith(RobolectricTestRunner::class)
class LiveJobsTest {
    /**
     * Payload for "location" answers: type 1, cityId 1101, and a content object with id 1101 and
     * name 杭州. The tests later expect 杭州 on screen and 1101 in the cityInfo extra.
     */
    private val city = """{"type":1,"cityId":1101,"content":{"id":1101,"name":"杭州"}}"""

    @Before
    fun setUp() {
        TestApi.reset()
        TestApi.signIn()
    }

    /** City, name and one searched spot make a live group; its 4-character code shows, then the group home opens. */
    @Test
    fun createLiveGroupShowsInviteCode() {
        val a = Robolectric.buildActivity(LiveGroupCreateActivity::class.java).setup().get()
        // Each answer carries an "action" extra naming the field it fills, next to the "result"
        // value.
        answer(a, a.findViewById(R.id.layLocation), Intent().putExtra("action", "location").putExtra("result", city))
        answer(a, a.findViewById(R.id.layGroupName), Intent().putExtra("action", "groupName").putExtra("result", "西湖讲解团"))
        // vAdd is found by id among all text views, because it is created once the itinerary list
        // is built.
        idle { a.window.decorView.textViews().any { it.id == R.id.vAdd } }
        val add = a.window.decorView.textViews().first { it.id == R.id.vAdd }
        add.performClick()
        // vAdd starts the spot editor for a result. spot runs that editor from the same intent,
        // and its result comes back here.
        val started = shadowOf(a).nextStartedActivityForResult
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, spot(started.intent))
        a.findViewById<View>(R.id.vSubmit).performClick()

        // peekNextStartedActivity leaves the intent queued, so nextStartedActivity below can still
        // build the complete screen from it.
        idle { shadowOf(a).peekNextStartedActivity()?.component?.className == LiveGroupCreateCompleteActivity::class.java.name }
        // single() fails unless exactly one group was stored.
        val g = TestApi.server.state.table("liveGroups").single() as JsonObject
        assertEquals("西湖讲解团", g["groupName"].asString)
        assertTrue(g["sightsInfo"].asString.contains("灵隐寺"))
        val done = Robolectric.buildActivity(LiveGroupCreateCompleteActivity::class.java, shadowOf(a).nextStartedActivity).setup().get()
        // The four digit views are joined in order; it - 1 maps 1..4 onto vCode1..vCode4. The
        // result must equal the stored identificationCode.
        assertEquals(g["identificationCode"].asString, (1..4).joinToString("") {
            done.findViewById<TextView>(listOf(R.id.vCode1, R.id.vCode2, R.id.vCode3, R.id.vCode4)[it - 1]).text })
        done.findViewById<View>(R.id.vSubmit).performClick()
        assertEquals(LiveGroupActivity::class.java.name, shadowOf(done).nextStartedActivity.component!!.className)
    }

    /** Submit names the first thing missing. */
    @Test
    fun createLiveGroupChecks() {
        val a = Robolectric.buildActivity(LiveGroupCreateActivity::class.java).setup().get()
        a.findViewById<View>(R.id.vSubmit).performClick()
        // The checks run in order: city, then name, then at least one spot. Each field filled
        // moves the toast on to the next missing item.
        assertEquals("请选择目的地城市", ShadowToast.getTextOfLatestToast())
        answer(a, a.findViewById(R.id.layLocation), Intent().putExtra("action", "location").putExtra("result", city))
        a.findViewById<View>(R.id.vSubmit).performClick()
        assertEquals("请填写团名称", ShadowToast.getTextOfLatestToast())
        answer(a, a.findViewById(R.id.layGroupName), Intent().putExtra("action", "groupName").putExtra("result", "团"))
        a.findViewById<View>(R.id.vSubmit).performClick()
        assertEquals("起码添加1个景区", ShadowToast.getTextOfLatestToast())
        // None of the refused submits created a group.
        assertEquals(0, TestApi.server.state.table("liveGroups").size())
    }

    /** 存为模板 with a name stores the itinerary as a template. */
    @Test
    fun saveLiveItineraryAsTemplate() {
        val a = Robolectric.buildActivity(LiveGroupCreateActivity::class.java).setup().get()
        answer(a, a.findViewById(R.id.layLocation), Intent().putExtra("action", "location").putExtra("result", city))
        // Only a city is set here. The template name comes from the dialog's vInput.
        a.findViewById<View>(R.id.vTemplateSave).performClick()
        val d = ShadowDialog.getLatestDialog()
        d.findViewById<EditText>(R.id.vInput).setText("杭州一日游")
        d.findViewById<View>(R.id.vConfirm).performClick()
        // The table is read only after the 已保存 toast, which follows the save request.
        idle { ShadowToast.getTextOfLatestToast() == "已保存" }
        assertEquals("杭州一日游", (TestApi.server.state.table("liveTripTemplates").single() as JsonObject)["travelName"].asString)
        assertEquals("杭州", (TestApi.server.state.table("liveTripTemplates").single() as JsonObject)["cityName"].asString)
    }

    /** From the live group home, 进入 opens the room; starting joins the channels and shows the room tip, pausing stops. */
    @Test
    fun broadcastStartsAndPauses() {
        // RECORD_AUDIO is granted before the room is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val home = Robolectric.buildActivity(LiveGroupActivity::class.java,
                Intent().putExtra("liveGroupInfo", """{"groupId":"1","groupName":"西湖讲解团","identificationCode":"0042"}""")).setup().get()
        home.findViewById<View>(R.id.vEnter).performClick()
        val room = Robolectric.buildActivity(LiveRoomGuideActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        room.findViewById<View>(R.id.vResume).performClick()
        // Starting shows a room tip beginning with 旅游桔提倡健康的直播环境, and the label reads 正在讲解.
        idle { room.window.decorView.textViews().any { it.text.startsWith("旅游桔提倡健康的直播环境") } }
        assertEquals("正在讲解", room.findViewById<TextView>(R.id.vResumeText).text.toString())
        // The same button pauses, and the label changes to 继续讲解.
        room.findViewById<View>(R.id.vResume).performClick()
        assertEquals("继续讲解", room.findViewById<TextView>(R.id.vResumeText).text.toString())
    }

    /** A spot the search lacks is added with its photo: uploaded, created in the city, and handed back to the search's caller. */
    @Test
    fun addCustomScenicSpot() {
        val search = Robolectric.buildActivity(LiveGroupTripScenicSpotActivity::class.java, Intent().putExtra("cityInfo", """{"id":1101,"name":"杭州"}""")).setup().get()
        search.findViewById<EditText>(R.id.vSearchInput).setText("断桥")
        search.findViewById<View>(R.id.vSubmit).performClick()
        // The search for 断桥 in city 1101 finds nothing, so the empty view's add button is shown.
        idle { search.findViewById<View>(R.id.vEmptyAdd).isShown }
        search.findViewById<View>(R.id.vEmptyAdd).performClick()
        val asked = shadowOf(search).nextStartedActivityForResult
        val add = Robolectric.buildActivity(LiveGroupTripScenicSpotCustomActivity::class.java, asked.intent).setup().get()
        // The custom screen opens prefilled with the search text.
        assertEquals("断桥", add.findViewById<EditText>(R.id.vScenicSpotName).text.toString())
        add.findViewById<View>(R.id.vSubmit).performClick()
        assertEquals("请上传景区照片", ShadowToast.getTextOfLatestToast())

        // Storage permissions are granted only after the photo check, so the first submit is
        // refused for the missing photo alone.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        add.findViewById<View>(R.id.layScenicSpotPic).performClick()
        clickInDialog("从相册中选择")
        idle { shadowOf(add).peekNextStartedActivityForResult() != null }
        val gallery = shadowOf(add).nextStartedActivityForResult
        val photo = java.io.File(add.cacheDir, "bridge.png")
        // A real 300x200 PNG is written to the cache, and its file URI is returned as the gallery
        // result.
        photo.outputStream().use { android.graphics.Bitmap.createBitmap(300, 200, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(add).receiveResult(gallery.intent, Activity.RESULT_OK, Intent().setData(android.net.Uri.fromFile(photo)))
        add.findViewById<View>(R.id.vSubmit).performClick()
        // The screen finishes once the photo is uploaded and the spot is created.
        idle { add.isFinishing }

        // single with a predicate fails if no row, or more than one row, is named 断桥.
        val sight = TestApi.server.state.table("wxSight").map { it as JsonObject }.single { it["name"].asString == "断桥" }
        assertEquals(1101L, sight["cityId"].asLong)
        // pics is stored as a JSON array in a string. The last path segment of its first entry
        // must be a key among the uploaded files.
        val url = com.google.gson.JsonParser().parse(sight["pics"].asString).asJsonArray[0].asString
        assertTrue(TestApi.upload.files.containsKey(url.substringAfterLast("/")))
        // The custom screen's result goes back to the search. The search then sets its own result
        // with a "scenicSpot" extra naming 断桥.
        shadowOf(search).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(add).resultIntent)
        assertTrue(shadowOf(search).resultIntent.getStringExtra("scenicSpot")!!.contains("断桥"))
    }

    /** Template edit's 添加 opens the spot editor with no city: 添加景区 asks for one, and a city picked under 所在城市 scopes the spot search. */
    @Test
    fun spotEditorWithoutCity() {
        val t = Robolectric.buildActivity(LiveGroupTripTemplateEditActivity::class.java).setup().get()
        t.findViewById<View>(R.id.vAdd).performClick()
        val edit = Robolectric.buildActivity(LiveGroupTripItemEditActivity::class.java, shadowOf(t).nextStartedActivity).setup().get()
        edit.findViewById<View>(R.id.layScenicSpot).performClick()
        // With no city chosen, tapping 添加景区 only shows a toast.
        assertEquals("请先选择城市", ShadowToast.getTextOfLatestToast())
        answer(edit, edit.findViewById(R.id.layLocation), Intent().putExtra("action", "location").putExtra("result", city))
        assertEquals("杭州", edit.findViewById<TextView>(R.id.vLocation).text.toString())
        edit.findViewById<View>(R.id.layScenicSpot).performClick()
        val search = shadowOf(edit).nextStartedActivityForResult.intent
        assertEquals(LiveGroupTripScenicSpotActivity::class.java.name, search.component!!.className)
        // The search's cityInfo carries id 1101 from the answered city.
        assertTrue(search.getStringExtra("cityInfo")!!.contains("\"id\":1101"))
    }

    /** Runs the spot screen started with [intent]: searches 灵隐 in the city, picks it, sets 30 minutes and a fee; returns its result. */
    private fun spot(intent: Intent): Intent {
        val edit = Robolectric.buildActivity(LiveGroupTripItemEditActivity::class.java, intent).setup().get()
        // A fresh spot editor starts with the permission switch open and the fee field shown,
        // which is why vPayPrice can be filled below.
        assertTrue(edit.findViewById<com.android.travelorange.view.SwitchView>(R.id.vPermission).isOpened && edit.findViewById<View>(R.id.vPayPrice).isShown)
        edit.findViewById<View>(R.id.layScenicSpot).performClick()
        // peek leaves the search intent queued. The search is built from it, but the editor's
        // request is answered through answer below.
        val search = Robolectric.buildActivity(LiveGroupTripScenicSpotActivity::class.java, shadowOf(edit).peekNextStartedActivityForResult().intent).setup().get()
        search.findViewById<EditText>(R.id.vSearchInput).setText("灵隐")
        search.findViewById<View>(R.id.vSubmit).performClick()
        idle { search.window.decorView.textViews().any { it.text.toString() == "灵隐寺" } }
        search.window.decorView.textViews().first { it.text.toString() == "灵隐寺" }.performClick()
        // answer taps layScenicSpot again, which starts a new search request, and answers that
        // request with the result from the search run above.
        answer(edit, edit.findViewById(R.id.layScenicSpot), shadowOf(search).resultIntent)
        edit.findViewById<EditText>(R.id.vTime).setText("30")
        edit.findViewById<EditText>(R.id.vPayPrice).setText("20")
        edit.findViewById<View>(R.id.vSubmit).performClick()
        // Returned to the caller, which hands it to the create screen as the spot's result.
        return shadowOf(edit).resultIntent
    }

    /** Taps [view], which starts a screen for a result, and answers it with [data]. */
    private fun answer(a: Activity, view: View, data: Intent) {
        // The result is matched to the intent this click just started. A click that starts nothing
        // for a result makes this throw.
        view.performClick()
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, data)
    }


    /**
     * The limit 10000 goes to idleUntil. Every check first advances the main looper by 50 ms, so
     * timed work can come due between checks.
     */
    private fun idle(done: () -> Boolean) = idleUntil(10000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); done() }
}
