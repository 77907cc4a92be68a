/*
 * Robolectric tests of trip editing: the text trip editor with one fragment page per day, image
 * trips, trip templates and sight introductions. They set up groups and trips directly through
 * ApiServiceImpl with blockingFirst, so the server data exists before any screen opens, then drive
 * the screens. Child screens started for a result are built from the captured intent, and their
 * result intents are passed back with receiveResult. Gallery picks are faked by writing a PNG into
 * the cache directory. Assertions read TestApi.server.state tables ("travels", "tripTemplates")
 * and TestApi.upload.files.
 */
package com.android.travelorange.trip

import android.app.Activity
import android.content.Intent
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import com.android.travelorange.TestApi
import com.android.travelorange.api.ApiServiceImpl
import com.android.travelorange.api.resp.GroupInfo
import com.android.travelorange.business.search.SearchStayAddressActivity
import com.android.travelorange.business.search.SearchCityActivity
import com.android.travelorange.business.search.SearchScenicSpotListActivity
import com.android.travelorange.business.group.GroupCreateCompleteActivity
import com.android.travelorange.business.group.GroupDetailActivity
import com.android.travelorange.business.trip.TripCreateActivity
import com.android.travelorange.business.trip.TripCreateImageActivity
import com.android.travelorange.business.trip.TripDetailActivity
import com.android.travelorange.business.trip.TripDetailDailyActivity
import com.android.travelorange.business.trip.TripDetailImageActivity
import com.android.travelorange.clickInDialog
import com.android.travelorange.latestDialogOrNull
import com.android.travelorange.business.PropertyEditActivity
import com.android.travelorange.business.trip.TripCreateScenicSpotActivity
import com.android.travelorange.business.trip.TripTemplateCreateActivity
import com.android.travelorange.business.trip.TripTemplateEditSearchPoiActivity
import com.android.travelorange.business.trip.TripTemplateListActivity
import com.android.travelorange.business.trip.TripTemplateListLayout
import com.android.travelorange.profile.follow
import com.android.travelorange.profile.open
import com.android.travelorange.profile.profileTab
import com.android.travelorange.clickText
import com.android.travelorange.idleUntil
import com.android.travelorange.lay
import com.android.travelorange.texts
import com.android.travelorange.toJson
import com.garbelor.guide.question.R
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TripJobsTest {

    /**
     * Every test starts from a reset TestApi with the user signed in; tables are counted or read
     * on that basis.
     */
    @Before
    fun setUp() {
        TestApi.reset()
        TestApi.signIn()
    }

    /** The first of two days, with a group lunch, a searched hotel and a hotel photo, reaches the server with the photo uploaded. */
    @Test
    fun textTripDaySyncsWithUploadedHotelPhoto() {
        // The group spans two days, and only day 0 is edited here.
        val g = newGroup()
        val a = tripEditor(g)
        val day = dayView(a, 0)
        day.findViewById<View>(R.id.vLunchGroup).performClick()
        pickHotel(a, day, "国宾", "西湖国宾馆")
        day.findViewById<EditText>(R.id.vStayRemark).setText("湖景房")
        pickPhoto(a, day.findViewById(R.id.vRecycler))
        // The title bar's menu view submits the trip.
        a.layTitle!!.vMenu!!.performClick()

        // Waits up to 20000 for exactly one stored travel that has hotelInfo. On timeout the
        // AssertionError carries the texts on screen for diagnosis.
        runCatching { idleUntil(20000) { travels().singleOrNull()?.has("hotelInfo") == true } }.onFailure { throw AssertionError("screen ${a.window.decorView.texts()}", it) }
        val t = travels().single()
        assertEquals(g.startTime, t["groupDate"].asLong)
        // Tapping vLunchGroup stores lunch code 3; tapping vDinnerGroup stores 3 for dinner in
        // textTripEditedFromTripView.
        assertEquals(3, t["dinnerInfo"].asJsonArray[0].asJsonObject["lunch"].asInt)
        val hotel = t["hotelInfo"].asJsonArray[0].asJsonObject
        assertEquals("西湖国宾馆", hotel["hotelName"].asString)
        assertEquals("湖景房", hotel["desc"].asString)
        // hotelImage is itself a JSON array in a string. Its one URL must end in a file name that
        // the upload fake received.
        val url = com.google.gson.JsonParser().parse(hotel["hotelImage"].asString).asJsonArray.single().asString
        assertTrue(TestApi.upload.files.containsKey(url.substringAfterLast("/")))
    }

    /** The group's 行程 opens the text trip with its overview counted from the server's days. */
    @Test
    fun groupTripShowsServerDays() {
        val trip = groupTrip()
        val texts = trip.window.decorView.texts()
        // Six meals are three per day over the group's two days. Only day 0 holds stored meal
        // codes, and the rest count as 自理.
        assertTrue(texts.toString(), texts.contains("用餐 共6次 | 团餐1次 自助1次 自理4次"))
        assertTrue(texts.toString(), texts.contains("酒店 共入住1次"))
    }

    /** The day icon of the trip editor previews the day as entered. */
    @Test
    fun dayIconPreviewsTheDay() {
        val g = newGroup()
        val a = tripEditor(g)
        val day = dayView(a, 0)
        day.findViewById<View>(R.id.vBreakfastBuffet).performClick()
        day.findViewById<EditText>(R.id.vDinnerRemark).setText("西湖醋鱼")
        day.findViewById<View>(R.id.vTemplate).performClick()
        // The preview is the activity that the day icon started from the editor.
        val preview: TripDetailDailyActivity = follow(a)
        preview.window.decorView.lay()
        idleUntil { preview.findViewById<android.widget.TextView>(R.id.vDining) != null }
        // Meals not set show as 自理, and a remark is appended in parentheses.
        assertEquals("早餐：自助餐\n午餐：自理\n晚餐：自理(西湖醋鱼)", preview.findViewById<android.widget.TextView>(R.id.vDining).text.toString())
        // With no hotel chosen, the stay line reads "暂无内容".
        assertEquals("暂无内容", preview.findViewById<android.widget.TextView>(R.id.vStay).text.toString())
    }

    /** Photos picked for an image trip are uploaded, stored as the group's image trip, and the group's QR screen follows. */
    @Test
    fun imageTripUploadsPhotos() {
        // travelType 1 makes the group an image-trip group.
        val g = newGroup(travelType = 1)
        val a = Robolectric.buildActivity(TripCreateImageActivity::class.java, Intent().putExtra("groupInfo", toJson(g))).setup().get()
        // Storage permissions are granted before the add tap, so the photo picker can be started.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        a.findViewById<View>(R.id.layAdd).performClick()
        clickInDialog("从相册中选择")
        idleUntil { shadowOf(a).peekNextStartedActivityForResult() != null }
        galleryAnswers(a)
        a.findViewById<View>(R.id.laySubmit).performClick()
        // Submitting uploads the photo, stores the trip and then starts
        // GroupCreateCompleteActivity; the wait ends only when that start is seen.
        idleUntil(15000) { shadowOf(a).peekNextStartedActivity()?.component?.className == GroupCreateCompleteActivity::class.java.name }
        val t = travels().single()
        assertEquals(1, t["travelType"].asInt)
        val url = com.google.gson.JsonParser().parse(t["travelImage"].asString).asJsonArray.single().asString
        assertTrue(TestApi.upload.files.containsKey(url.substringAfterLast("/")))
    }

    /** A trip day set as a template, named, with another hotel picked, is stored as my template with the day's sights, meals and that hotel. */
    @Test
    fun dayBecomesTemplate() {
        val trip = groupTrip()
        trip.window.decorView.clickText("设为模板")
        val create: TripTemplateCreateActivity = follow(trip)
        create.findViewById<EditText>(R.id.vTripName).setText("西湖半日")
        pickHotel(create, create.window.decorView, "柳莺", "西湖柳莺宾馆")
        create.layTitle!!.vMenu!!.performClick()
        idleUntil(10000) { create.isFinishing }
        // single with a predicate fails if no template or several templates have that name.
        val t = TestApi.server.state.table("tripTemplates").map { it as JsonObject }.single { it["travelName"].asString == "西湖半日" }
        assertEquals(10001L, t["userId"].asLong)
        // "scenicSpoInfo" is the key the stored template uses. Its first day's sights come from
        // the day in groupTrip.
        val sights = t["scenicSpoInfo"].asJsonArray[0].asJsonObject["sightsInfo"].asJsonArray.map { it.asJsonObject }
        assertEquals(listOf("西湖", "灵隐寺"), sights.map { it["sightsName"].asString })
        assertEquals(3, t["dinnerInfo"].asJsonArray[0].asJsonObject["lunch"].asInt)
        assertEquals("西湖柳莺宾馆", t["hotelInfo"].asJsonArray[0].asJsonObject["hotelName"].asString)
    }

    /** 我的模板 lists my trip templates only, a tag narrows them; tapping one previews its day. */
    @Test
    fun myTripTemplatesPreview() {
        val templates: Activity = open(profileTab(), R.id.layTemplate)
        // The view is laid out on every pass, so the list binds rows after the server answers;
        // only my templates appear.
        idleUntil { templates.window.decorView.also { it.lay() }.texts().contains("杭州经典一日") }
        assertTrue(!templates.window.decorView.texts().contains("南京一日"))
        // Picks the pager child that is the trip-template list; it fails unless exactly one such
        // child exists.
        val tripList = templates.findViewById<android.view.ViewGroup>(R.id.vPager).let { p -> (0 until p.childCount).map(p::getChildAt) }.single { it is TripTemplateListLayout }
        assertTrue(tripList.texts().contains("杭州自由一日"))
        // The 亲子 tag narrows the list, and the layout pass rebinds it before the check.
        tripList.clickText("亲子")
        tripList.lay()
        assertTrue(!tripList.texts().contains("杭州自由一日"))
        templates.window.decorView.clickText("杭州经典一日")
        val preview: TripDetailDailyActivity = follow(templates)
        preview.window.decorView.lay()
        assertEquals("早餐：自助餐\n午餐：团餐(楼外楼)\n晚餐：自理", preview.findViewById<android.widget.TextView>(R.id.vDining).text.toString())
    }

    /** A sight typed in the sight search (no catalogue id), then the spots of a city picked through the day's edit button, are sent with the day. */
    @Test
    fun typedSightSyncsWithTheDay() {
        val g = newGroup()
        val a = tripEditor(g)
        // vAddScenicSpot opens the POI search for a result.
        dayView(a, 0).findViewById<View>(R.id.vAddScenicSpot).performClick()
        val asked = shadowOf(a).nextStartedActivityForResult
        val search = Robolectric.buildActivity(TripTemplateEditSearchPoiActivity::class.java, asked.intent).setup().get()
        search.findViewById<EditText>(R.id.vInput).setText("雷峰塔")
        // The typed sight is returned from the menu tap without choosing a catalogue entry.
        search.layTitle!!.vMenu!!.performClick()
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(search).resultIntent)
        // The edit button is only shown once the day holds a sight.
        idleUntil { dayView(a, 0).findViewById<View>(R.id.vEditScenicSpot).isShown }
        dayView(a, 0).findViewById<View>(R.id.vEditScenicSpot).performClick()
        val multi = shadowOf(a).nextStartedActivityForResult
        val pick = Robolectric.buildActivity(SearchCityActivity::class.java, multi.intent).setup().get()
        // Layout and the tap on "杭州市" are retried until the tap succeeds, since the city list
        // arrives from the server.
        idleUntil { pick.window.decorView.also { it.lay() }.clickText("杭州市") }
        val city = shadowOf(pick).nextStartedActivityForResult
        val spots = Robolectric.buildActivity(SearchScenicSpotListActivity::class.java, city.intent).setup().get()
        val list = spots.findViewById<RecyclerView>(R.id.vRecycler)
        idleUntil { list.childCount == 2 }
        list.getChildAt(0).performClick()
        list.getChildAt(1).performClick()
        spots.findViewById<View>(R.id.vSubmit).performClick()
        // Results are forwarded from the inside out: the spot list to the city picker, then the
        // picker to the editor.
        shadowOf(pick).receiveResult(city.intent, Activity.RESULT_OK, shadowOf(spots).resultIntent)
        shadowOf(a).receiveResult(multi.intent, Activity.RESULT_OK, shadowOf(pick).resultIntent)
        a.layTitle!!.vMenu!!.performClick()
        idleUntil { travels().singleOrNull()?.has("hotelInfo") == true }
        val sights = travels().single()["scenicSpoInfo"].asJsonArray[0].asJsonObject["sightsInfo"].asJsonArray.map { it.asJsonObject }
        assertEquals(listOf("雷峰塔", "西湖", "灵隐寺"), sights.map { it["sightsName"].asString })
        // The typed sight keeps its place first and is stored with a negative sightsId, since it
        // has no catalogue id.
        assertTrue(sights[0]["sightsId"].asLong < 0)
    }

    /** The trip view's menu opens the days prefilled; sent from the last day, the stored day is edited, the other created, and the view reloads. */
    @Test
    fun textTripEditedFromTripView() {
        val trip = groupTrip()
        trip.layTitle!!.vMenu!!.performClick()
        val a: TripCreateActivity = follow(trip)
        dayView(a, 0).findViewById<View>(R.id.vDinnerGroup).performClick()
        // Moves to day 1, the last day, before submitting.
        a.findViewById<android.support.v4.view.ViewPager>(R.id.vPager).currentItem = 1
        a.layTitle!!.vMenu!!.performClick()
        idleUntil(10000) { trip.window.decorView.also { it.lay() }.texts().contains("用餐 共6次 | 团餐2次 自助1次 自理3次") }
        // The stored day is edited, with dinner now 3 after vDinnerGroup, and day 1 is newly
        // created. The view's counts move from 团餐1/自理4 to 团餐2/自理3.
        assertEquals(listOf(3, 1), travels().map { it["dinnerInfo"].asJsonArray[0].asJsonObject["dinner"].asInt })
    }

    /** Recreated, as on rotation, the editor shows its days again. */
    @Test
    fun tripEditorSurvivesRecreation() {
        // recreate() destroys and rebuilds the editor, and day 0's date label must be shown again.
        val a = Robolectric.buildActivity(TripCreateActivity::class.java, Intent().putExtra("groupInfo", toJson(newGroup()))).setup().recreate().get()
        assertEquals("2030年05月05日 星期日", dayView(a, 0).findViewById<android.widget.TextView>(R.id.vTripTime).text.toString())
    }

    /** The image trip's menu opens its pictures; one more photo is uploaded, the stored trip edited and the screen closes. */
    @Test
    fun imageTripEditedFromTripView() {
        val g = newGroup(travelType = 1)
        // One image is stored first, so the edit screen starts with one picture.
        ApiServiceImpl.get().apiService.createTripImage(g.groupId, """["http://img.example/1.jpg"]""").blockingFirst()
        val view = Robolectric.buildActivity(TripDetailImageActivity::class.java, Intent().putExtra("groupInfo", toJson(g)).putExtra("edit", "true")).setup().get()
        idleUntil { view.findViewById<RecyclerView>(R.id.vRecycler).adapter!!.itemCount == 1 }
        view.layTitle!!.vMenu!!.performClick()
        val a: TripCreateImageActivity = follow(view)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        a.findViewById<View>(R.id.layAdd).performClick()
        clickInDialog("从相册中选择")
        idleUntil { shadowOf(a).peekNextStartedActivityForResult() != null }
        galleryAnswers(a)
        a.findViewById<View>(R.id.laySubmit).performClick()
        idleUntil(15000) { a.isFinishing }
        // The existing URL stays first and the newly uploaded one is appended after it.
        val images = com.google.gson.JsonParser().parse(travels().single()["travelImage"].asString).asJsonArray.map { it.asString }
        assertEquals("http://img.example/1.jpg", images[0])
        assertTrue(TestApi.upload.files.containsKey(images[1].substringAfterLast("/")))
        // The trip view reloads and shows both pictures.
        idleUntil { view.findViewById<RecyclerView>(R.id.vRecycler).adapter!!.itemCount == 2 }
    }

    /** The template list screen, started for a day, hands the chosen template back with that day's action. */
    @Test
    fun templatePickedForADay() {
        // The action string is handed back unchanged with the chosen template.
        val list = Robolectric.buildActivity(TripTemplateListActivity::class.java, Intent().putExtra("action", "template#1904140800")).setup().get()
        idleUntil { list.window.decorView.also { it.lay() }.texts().contains("杭州经典一日") }
        list.window.decorView.clickText("杭州经典一日")
        idleUntil { list.isFinishing }
        val result = shadowOf(list).resultIntent
        assertEquals("template#1904140800", result.getStringExtra("action"))
        val t = com.google.gson.JsonParser().parse(result.getStringExtra("result")).asJsonObject
        assertEquals("杭州经典一日", t["travelName"].asString)
        assertEquals("楼外楼", t["dinnerInfo"].asJsonArray[0].asJsonObject["lunchDesc"].asString)
    }

    /** A sight's screen loads its introduction from the server; an edited introduction goes back with the sight. */
    @Test
    fun sightIntroductionEdited() {
        // The action extra must come back untouched in the result.
        val a = Robolectric.buildActivity(TripCreateScenicSpotActivity::class.java,
                Intent().putExtra("scenicSpotInfo", """{"id":501,"name":"西湖"}""").putExtra("action", "scenicSpots#1904140800#1")).setup().get()
        // The description is loaded from the server for sight id 501.
        idleUntil { a.findViewById<android.widget.TextView>(R.id.vDesc).text.toString() == "西湖十景，苏堤春晓" }
        a.findViewById<View>(R.id.vDescEdit).performClick()
        val asked = shadowOf(a).nextStartedActivityForResult
        val edit = Robolectric.buildActivity(PropertyEditActivity::class.java, asked.intent).setup().get()
        edit.findViewById<EditText>(R.id.vInput).setText("苏堤春晓，断桥残雪")
        edit.layTitle!!.vMenu!!.performClick()
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(edit).resultIntent)
        a.layTitle!!.vMenu!!.performClick()
        val result = shadowOf(a).resultIntent
        assertEquals("scenicSpots#1904140800#1", result.getStringExtra("action"))
        val sight = com.google.gson.JsonParser().parse(result.getStringExtra("result")).asJsonObject
        assertEquals(501L, sight["id"].asLong)
        assertEquals("苏堤春晓，断桥残雪", sight["description"].asString)
    }

    /** A template without a name is not sent; an image trip holding 9 pictures takes no more. */
    @Test
    fun checksStopTheSubmit() {
        // The template count is read before the attempt, so the check can show that nothing was
        // added.
        val templates = TestApi.server.state.table("tripTemplates").size()
        val create = Robolectric.buildActivity(TripTemplateCreateActivity::class.java).setup().get()
        create.layTitle!!.vMenu!!.performClick()
        idleUntil { shows(create, "请输入行程模板名称") }
        assertEquals(templates, TestApi.server.state.table("tripTemplates").size())

        // Nine pictures are already present, and the add tap must only show the limit toast.
        val urls = toJson((1..9).map { "http://img.example/$it.jpg" })
        val image = Robolectric.buildActivity(TripCreateImageActivity::class.java, Intent().putExtra("groupInfo", toJson(newGroup(travelType = 1)))
                .putExtra("edit", "true").putExtra("imageUrlList", urls)).setup().get()
        image.findViewById<View>(R.id.layAdd).performClick()
        idleUntil { shows(image, "最多上传9张图片") }
        // No picker dialog may be showing after the refused add.
        assertTrue(latestDialogOrNull()?.isShowing != true)
    }

    /** A group with a text trip day (two sights, a group lunch, a hotel), opened from the group's 行程. */
    private fun groupTrip(): TripDetailActivity {
        val g = newGroup()
        // One stored day with two catalogue sights, a meal-code object and a hotel, dated at the
        // group's start time.
        ApiServiceImpl.get().apiService.createTrip(g.groupId, "[]", """[{"startTime":0,"desc":"","sort":1,"sights":[{"sightsId":501,"sightsName":"西湖"},{"sightsId":502,"sightsName":"灵隐寺"}]}]""",
                """{"breakfast":2,"lunch":3,"dinner":1}""", """{"hotelName":"西湖国宾馆","hotelImage":"","desc":""}""", g.startTime, 0).blockingFirst()
        val detail = Robolectric.buildActivity(GroupDetailActivity::class.java, Intent().putExtra("groupId", g.groupId)).setup().get()
        // Waiting for the group code means the detail has loaded before 行程 is tapped.
        idleUntil { detail.findViewById<android.widget.TextView>(R.id.vCode).text.toString() == g.identificationCode }
        detail.findViewById<View>(R.id.layGroupTrip).performClick()
        val trip: TripDetailActivity = follow(detail)
        // "景点 共2处" shows that the two stored sights have been loaded.
        idleUntil { trip.window.decorView.also { it.lay() }.texts().contains("景点 共2处") }
        return trip
    }

    /**
     * Start is epoch seconds in the default time zone, and Calendar months are zero-based. End is
     * the last second of the final day: with days = 2 it is start + 172800 - 1 = start + 172799.
     * The response is cast to GroupInfo and its groupObj returned.
     */
    private fun newGroup(start: Long = java.util.GregorianCalendar(2030, 4, 5).timeInMillis / 1000, days: Int = 2, travelType: Int = 0): GroupInfo =
        (ApiServiceImpl.get().apiService.createGroup("", "西湖游", start, start + days * 86400L - 1, start, """{"name":"断桥","lat":"30.26","lng":"120.15"}""",
                """[{"city_id":"101","city_name":"杭州"}]""", """[{"contact_name":"张三","contact_phone":"13700000000"}]""",
                """[{"guide_name":"王小明","guide_phone":"13800000001"}]""", """[{"city_id":"101","city_name":"杭州","city_description":"杭州多雨"}]""",
                """[{"instructions_name":"身份证","instructions_state":"true"}]""", travelType, null).blockingFirst().extraReal() as GroupInfo).groupObj

    /** The trip editor started for group [g]. */
    private fun tripEditor(g: GroupInfo) = Robolectric.buildActivity(TripCreateActivity::class.java, Intent().putExtra("groupInfo", toJson(g))).setup().get()

    /** The page of day [pos] in the trip editor, laid out so its lists bind their rows. */
    private fun dayView(a: FragmentActivity, pos: Int): View {
        // Day pages are fragments identified by their "pos" argument. The wait lasts until the
        // page for pos has created its view.
        idleUntil { a.supportFragmentManager.fragments.any { it.arguments?.getInt("pos") == pos && it.view != null } }
        return a.supportFragmentManager.fragments.first { it.arguments?.getInt("pos") == pos }.view!!.also { it.lay() }
    }

    /** Taps the hotel of [day] in [a], searches [key] and picks [name]; the search's answer goes back to [a]. */
    private fun pickHotel(a: Activity, day: View, key: String, name: String) {
        day.findViewById<View>(R.id.vStayAddress).performClick()
        // The day's stay tap starts the hotel search, which is built from the captured request.
        val asked = shadowOf(a).nextStartedActivityForResult
        val search = Robolectric.buildActivity(SearchStayAddressActivity::class.java, asked.intent).setup().get()
        search.findViewById<EditText>(R.id.vSearchInput).setText(key)
        // The result list is laid out on each pass, so rows for the searched key are bound before
        // the name is looked for.
        idleUntil { search.findViewById<View>(R.id.vSearchResult).also { it.lay() }.texts().contains(name) }
        search.findViewById<View>(R.id.vSearchResult).clickText(name)
        idleUntil { search.isFinishing }
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(search).resultIntent)
    }

    /** Taps the add tile of a picture grid and picks a photo in the gallery. */
    private fun pickPhoto(a: Activity, grid: RecyclerView) {
        // A 600 by 600 layout binds the grid's rows. The last row is the add tile, and its first
        // child takes the tap.
        grid.lay(600, 600)
        grid.getChildAt(grid.childCount - 1).let { (it as android.view.ViewGroup).getChildAt(0) }.performClick()
        galleryAnswers(a)
    }

    /** The gallery hands a new photo back to the picker's request. */
    private fun galleryAnswers(a: Activity) {
        // The picker request must be ACTION_GET_CONTENT before a photo is handed back.
        val asked = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, asked.intent.action)
        // The file name uses nanoTime, so every call writes a new 200x200 PNG into the cache
        // directory.
        val photo = java.io.File(RuntimeEnvironment.getApplication().cacheDir, "photo${System.nanoTime()}.png")
        photo.outputStream().use { android.graphics.Bitmap.createBitmap(200, 200, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
        // The photo goes back as the data Uri of a RESULT_OK intent on the same request.
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(android.net.Uri.fromFile(photo)))
    }

    /**
     * Matches a fragment anywhere in any text on screen, such as a toast message.
     */
    private fun shows(a: Activity, part: String) = a.window.decorView.texts().any { it.contains(part) }

    /**
     * Rows of the server's "travels" table, cast to JsonObject for field reads.
     */
    private fun travels() = TestApi.server.state.table("travels").map { it as JsonObject }
}
