/*
 * Robolectric tests that drive the search and pick screens (stay address, city list, city switch,
 * scenic spot list) through their views and check what each screen hands back to its caller. Each
 * test builds an activity with the extras a caller would send, types or taps, waits with
 * idleUntil, and then decodes the JSON in the result intent with Gson. Where one picker starts
 * another for a result, the test builds the started activity from the captured intent and passes
 * its result intent back with receiveResult. setUp resets TestApi and then signs in before every
 * test.
 */
package com.android.travelorange.search

import android.app.Activity
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.widget.EditText
import android.widget.TextView
import com.android.travelorange.TestApi
import com.android.travelorange.api.resp.StayInfo
import com.android.travelorange.business.search.SearchStayAddressActivity
import com.android.travelorange.business.search.SearchCityActivity
import com.android.travelorange.business.search.SwitchCityActivity
import com.android.travelorange.business.search.SearchCityAndScenicSpotResultAdapter
import com.android.travelorange.business.search.SearchScenicSpotListActivity
import com.android.travelorange.api.resp.ScenicSpotInfo
import com.android.travelorange.latestDialog
import com.android.travelorange.spWrite
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import java.time.Duration
import com.android.travelorange.spReadString
import android.view.View
import android.view.ViewGroup
import org.junit.Assert.assertTrue
import com.android.travelorange.idleUntil
import com.garbelor.guide.question.R
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SearchJobsTest {

    /**
     * Resets first, then signs in, so every test starts signed in on reset state; the history key
     * read later ends in #10001.
     */
    @Before
    fun setUp() {
        TestApi.reset()
        TestApi.signIn()
    }

    /**
     * The "flag" value "2" is what returned() expects the screen to echo back.
     */
    private fun openStaySearch() = Robolectric.buildActivity(SearchStayAddressActivity::class.java, Intent().putExtra("flag", "2")).setup().get()

    /**
     * Waits until the search finishes, requires RESULT_OK and the unchanged "flag" extra, then
     * decodes the "result" JSON string into a StayInfo.
     */
    private fun returned(a: Activity): StayInfo {
        idleUntil { a.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        assertEquals("2", shadowOf(a).resultIntent.getStringExtra("flag"))
        return Gson().fromJson(shadowOf(a).resultIntent.getStringExtra("result"), StayInfo::class.java)
    }

    /** Typing finds the matching hotels; tapping one returns it for the day, and it is in the history next time, once however often it is picked; clearing the text shows the history again. */
    @Test
    fun searchAndPickHotel() {
        // The same hotel is picked twice, so the history check below can show that a repeat pick
        // adds no second entry.
        repeat(2) {
            val search = openStaySearch()
            search.findViewById<EditText>(R.id.vSearchInput).setText("西湖")
            val results = search.findViewById<RecyclerView>(R.id.vSearchResult)
            // Typing "西湖" gives exactly two rows, and the second row (index 1) is the one expected
            // to be that hotel.
            idleUntil { results.childCount == 2 }
            results.getChildAt(1).performClick()
            assertEquals("西湖柳莺宾馆", returned(search).hotelName)
        }

        val again = openStaySearch()
        val history = again.findViewById<RecyclerView>(R.id.vHistory)
        idleUntil { history.childCount > 0 }
        // After two picks of the same hotel the history still holds exactly one row.
        assertEquals(1, history.childCount)
        again.findViewById<EditText>(R.id.vSearchInput).setText("西湖")
        // Typing hides the history list; clearing the text brings it back.
        idleUntil { !history.isShown }
        again.findViewById<EditText>(R.id.vSearchInput).setText("")
        idleUntil { history.isShown }
        history.getChildAt(0).performClick()
        // The history row returns the picked hotel's id, which the test expects to be 902.
        assertEquals(902L, returned(again).id)
    }

    /** Waits until [pick] lists [name], then taps its row. */
    private fun tapWhenShown(pick: Activity, name: String) {
        // row is assigned inside the wait condition, so the view found on the passing check is the
        // one that gets tapped.
        var row: View? = null
        idleUntil { clickableWithText(pick.window.decorView, name)?.also { row = it } != null }
        row!!.performClick()
    }

    /**
     * Depth-first search in child order for a shown TextView whose text starts with the prefix, so
     * "南京" also matches "南京市". From that TextView it climbs the parent chain and returns the first
     * clickable view, which may be the TextView itself.
     */
    private fun clickableWithText(root: View, prefix: String): View? = when {
        root is TextView && root.text.startsWith(prefix) && root.isShown ->
            generateSequence(root as View) { it.parent as? View }.firstOrNull { it.isClickable }
        root is ViewGroup -> (0 until root.childCount).asSequence().mapNotNull { clickableWithText(root.getChildAt(it), prefix) }.firstOrNull()
        else -> null
    }

    /** The city list comes from the server; tapping a city returns it to the caller and records it as history. */
    @Test
    fun pickCityFromList() {
        // The "action" extra comes back unchanged in the result, so the caller can tell which
        // request was answered.
        val pick = Robolectric.buildActivity(SearchCityActivity::class.java, Intent().putExtra("action", "area")).setup().get()
        tapWhenShown(pick, "南京")
        idleUntil { pick.isFinishing }
        val result = shadowOf(pick).resultIntent
        assertEquals("area", result.getStringExtra("action"))
        assertEquals("南京市", Gson().fromJson(result.getStringExtra("result"), SearchCityAndScenicSpotResultAdapter.Item::class.java).content!!.name)
        // History is read from the "city" preferences under this exact key, and it must now
        // mention the picked city.
        assertTrue(spReadString(pick, "city", "searchHistory[true]#10001").contains("南京"))
    }

    /** Switching the city from the domestic list returns the chosen city to the caller. */
    @Test
    fun switchCity() {
        // Here the echoed action is "endLocation". The city id 1201 expected below also appears in
        // the pinyin search and as the cityId of a picked spot.
        val pick = Robolectric.buildActivity(SwitchCityActivity::class.java, Intent().putExtra("action", "endLocation")).setup().get()
        tapWhenShown(pick, "南京")
        idleUntil { pick.isFinishing }
        val result = shadowOf(pick).resultIntent
        assertEquals("endLocation", result.getStringExtra("action"))
        assertEquals(1201L, Gson().fromJson(result.getStringExtra("result"), SearchCityAndScenicSpotResultAdapter.Item::class.java).content!!.id)
    }

    /** "确定" with typed text returns it as a free-text stay. */
    @Test
    fun typedStayIsReturned() {
        val search = openStaySearch()
        search.findViewById<EditText>(R.id.vSearchInput).setText("朋友家")
        // Submitting with no result tapped returns the typed text itself as the hotel name.
        search.findViewById<TextView>(R.id.vSubmit).performClick()
        assertEquals("朋友家", returned(search).hotelName)
    }

    /**
     * Both flags travel as strings ("true", or multi.toString()), not as boolean extras.
     */
    private fun scenicPick(multi: Boolean) = Robolectric.buildActivity(SearchCityActivity::class.java, Intent().putExtra("action", "scenic")
            .putExtra("isScenicSpotMode", "true").putExtra("multi", multi.toString())).setup().get()

    /** A keyword finds the scenic spots named so, with their city; tapping one returns it. */
    @Test
    fun searchScenicSpotByKeyword() {
        val pick = scenicPick(false)
        pick.findViewById<EditText>(R.id.vSearchInput).setText("西")
        // Unlike the stay search, the scenic keyword search waits for a vSubmit tap before
        // running.
        pick.findViewById<View>(R.id.vSubmit).performClick()
        val results = pick.findViewById<RecyclerView>(R.id.vSearchResult)
        idleUntil { results.childCount == 1 }
        // Each row label is the spot name followed by its city in parentheses.
        assertEquals("西湖(杭州市)", results.getChildAt(0).findViewById<TextView>(R.id.vName).text.toString())
        results.getChildAt(0).performClick()
        idleUntil { pick.isFinishing }
        // A scenic spot comes back in content2, while a city pick fills content.
        assertEquals(501L, Gson().fromJson(shadowOf(pick).resultIntent.getStringExtra("result"), SearchCityAndScenicSpotResultAdapter.Item::class.java).content2!!.id)
    }

    /** A city of the scenic picker lists its spots; the checked ones go back to the caller together. */
    @Test
    fun pickScenicSpotsOfCity() {
        val pick = scenicPick(true)
        tapWhenShown(pick, "杭州")
        // In multi mode, tapping a city starts the spot list for a result. The test builds that
        // activity itself from the captured intent.
        val asked = shadowOf(pick).nextStartedActivityForResult
        val spots = Robolectric.buildActivity(SearchScenicSpotListActivity::class.java, asked.intent).setup().get()
        val list = spots.findViewById<RecyclerView>(R.id.vRecycler)
        idleUntil { list.childCount == 2 }
        list.getChildAt(0).performClick()
        list.getChildAt(1).performClick()
        // vSubmit must be visible once spots are checked.
        assertEquals(View.VISIBLE, spots.findViewById<View>(R.id.vSubmit).visibility)
        spots.findViewById<View>(R.id.vSubmit).performClick()
        // Passing the spot list's result back makes the picker finish, and it returns every
        // checked spot as a JSON array under "results", in tap order.
        shadowOf(pick).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(spots).resultIntent)
        assertTrue(pick.isFinishing)
        val picked = Gson().fromJson(shadowOf(pick).resultIntent.getStringExtra("results"), Array<ScenicSpotInfo>::class.java)
        assertEquals(listOf("西湖", "灵隐寺"), picked.map { it.name })
    }

    /** Tapping a spot of the city returns it at once, with its city. */
    @Test
    fun pickOneScenicSpot() {
        val pick = scenicPick(false)
        tapWhenShown(pick, "南京")
        val asked = shadowOf(pick).nextStartedActivityForResult
        val spots = Robolectric.buildActivity(SearchScenicSpotListActivity::class.java, asked.intent).setup().get()
        val list = spots.findViewById<RecyclerView>(R.id.vRecycler)
        idleUntil { list.childCount == 1 }
        list.getChildAt(0).performClick()
        // In single mode, tapping a spot finishes the list at once, with no submit step.
        assertTrue(spots.isFinishing)
        shadowOf(pick).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(spots).resultIntent)
        val item = Gson().fromJson(shadowOf(pick).resultIntent.getStringExtra("result"), SearchCityAndScenicSpotResultAdapter.Item::class.java)
        assertEquals(listOf("中山陵", "南京市"), listOf(item.content2!!.name, item.content2!!.cityName))
        // The returned item carries both the spot's city name and the city id.
        assertEquals(1201L, item.cityId)
    }

    /** A custom place typed in the dialog goes back as the picked spot; a blank name is asked for again. */
    @Test
    fun addCustomPlace() {
        // belongCity is given as a JSON string extra.
        val spots = Robolectric.buildActivity(SearchScenicSpotListActivity::class.java,
                Intent().putExtra("belongCity", """{"id":1101,"name":"杭州"}""")).setup().get()
        spots.findViewById<View>(R.id.vInput).performClick()
        // Confirming with an empty name shows a toast and leaves the screen open.
        latestDialog().findViewById<View>(R.id.vConfirm).performClick()
        assertTrue(com.android.travelorange.toastShows("请输入自定义地点名称") && !spots.isFinishing)
        latestDialog().findViewById<EditText>(R.id.vInput).setText("断桥")
        latestDialog().findViewById<View>(R.id.vConfirm).performClick()
        assertTrue(spots.isFinishing)
        // The custom place comes back as a ScenicSpotInfo JSON under "scenicSpot".
        assertEquals("断桥", Gson().fromJson(shadowOf(spots).resultIntent.getStringExtra("scenicSpot"), ScenicSpotInfo::class.java).name)
    }

    /** The location row's refresh asks AMap for a fix; the device's GPS fix is reported, sent to the server, and the toast names the city. */
    @Test
    fun locateByGps() {
        val app = RuntimeEnvironment.getApplication()
        // Seeds "南京" as lastCity in the "location" preferences before the screen is built.
        spWrite(app, "location", "lastCity", "南京")
        // Location permissions are granted and the GPS provider is enabled before the activity
        // exists, so its first request can go through.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION)
        val gps = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val pick = Robolectric.buildActivity(SwitchCityActivity::class.java, Intent().putExtra("action", "area")).setup().get()
        var refresh: View? = null
        // The refresh view is looked up from the decor view and has to be shown before it is
        // tapped.
        idleUntil { pick.window.decorView.findViewById<View>(R.id.vLocationRefresh)?.takeIf { it.isShown }?.also { refresh = it } != null }
        refresh!!.performClick()
        // Waits until something has registered a GPS listener, so a simulated fix has a receiver.
        idleUntil { gps.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isNotEmpty() }
        // On each pass the main looper advances one second and a fresh fix (current time and
        // elapsed-realtime stamps, 8 satellites) is sent. Passes repeat until the toast naming the
        // city appears.
        idleUntil {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            gps.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 32.06; longitude = 118.79; altitude = 12.0; accuracy = 10f; time = System.currentTimeMillis()
                elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos(); extras = android.os.Bundle().apply { putInt("satellites", 8) }
            })
            com.android.travelorange.toastShows("定位完成！你当前在南京")
        }
        // The fix must also reach the server as a "positions" row for user 10001.
        idleUntil { TestApi.server.state.table("positions").any { it.asJsonObject["userId"].asLong == 10001L } }
        // The stored position string starts with the latitude, so 32.06 appears as "[32.0…".
        assertTrue(TestApi.server.state.table("positions")[0].asJsonObject["position"].asString.startsWith("[32.0"))
    }

    /** A pinyin keyword finds the city; picking it returns it and keeps it in the history. */
    @Test
    fun searchCityByPinyin() {
        val pick = Robolectric.buildActivity(SwitchCityActivity::class.java, Intent().putExtra("action", "area")).setup().get()
        // "nanj" is a pinyin prefix; the single result row is labelled with the city and its
        // province in parentheses.
        pick.findViewById<EditText>(R.id.vSearchInput).setText("nanj")
        pick.findViewById<View>(R.id.vSubmit).performClick()
        val results = pick.findViewById<RecyclerView>(R.id.vSearchResult)
        idleUntil { results.childCount == 1 }
        assertEquals("南京市(江苏)", results.getChildAt(0).findViewById<TextView>(R.id.vName).text.toString())
        results.getChildAt(0).performClick()
        idleUntil { pick.isFinishing }
        assertEquals(1201L, Gson().fromJson(shadowOf(pick).resultIntent.getStringExtra("result"), SearchCityAndScenicSpotResultAdapter.Item::class.java).content!!.id)
        assertTrue(spReadString(pick, "city", "searchHistory[true]#10001").contains("南京"))
    }
}
