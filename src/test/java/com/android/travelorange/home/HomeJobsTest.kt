/*
 * Robolectric tests that drive the home screen and its tip screens against the data in TestApi's
 * server, which setUp resets before each test so that no table rows or sign-in carry over. Most
 * tests get a ready MainActivity from home(), tap a view, and read the next started Intent from
 * the activity's shadow to check which screen and which extras the tap produces. Content that
 * loads after setup, such as the ticker, the two feeds and the service number, is awaited with
 * idleUntil before it is read. Tests that need a user call TestApi.signIn before building any
 * screen. The tip tests build each tip activity directly.
 */
package com.android.travelorange.home

import android.app.Activity
import android.content.Intent
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.android.travelorange.RequestCode
import com.android.travelorange.TestApi
import com.android.travelorange.business.WebActivity
import com.android.travelorange.business.account.LoginActivity
import com.android.travelorange.business.guide.GuideArrangeAddFreeActivity
import com.android.travelorange.business.guide.GuideArrangeCalendarActivity
import com.android.travelorange.business.guide.GuideInfoEditActivity
import com.android.travelorange.business.profile.AuditActivity
import com.android.travelorange.business.profile.AuditResultActivity
import com.android.travelorange.lay
import com.android.travelorange.texts
import com.android.travelorange.zeroTrim
import org.junit.Assert.assertTrue
import com.android.travelorange.business.demand.DemandListActivity
import com.android.travelorange.business.demand.WxDemandDetailActivity
import com.android.travelorange.business.demand.WxDemandLocationListActivity
import com.android.travelorange.business.demand.WxDemandSearchActivity
import com.android.travelorange.business.home.MainActivity
import com.android.travelorange.business.home.MainHomePageLayout
import com.android.travelorange.business.home.TipAuditActivity
import com.android.travelorange.business.home.TipGuideArrangeActivity
import com.android.travelorange.business.home.TipGuideInfoActivity
import com.android.travelorange.business.home.TipWxDemandActivity
import com.android.travelorange.business.search.SwitchCityActivity
import com.android.travelorange.business.ta.TaLocationListActivity
import com.android.travelorange.idleUntil
import com.android.travelorange.clickText
import com.garbelor.guide.question.R
import com.sunfusheng.marqueeview.MarqueeView
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeJobsTest {

    @Before
    fun setUp() = TestApi.reset()

    /**
     * Callers read vCount's text and the demand cards as soon as this returns, so it waits until
     * vCount is visible and does not return straight after setup.
     */
    private fun home(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idleUntil { main.findViewById<View>(R.id.vCount).visibility == View.VISIBLE }
        return main
    }

    /**
     * Reading nextStartedActivity takes that entry off the shadow's queue, so repeated calls walk
     * through the starts in order. A start with no component throws here.
     */
    private fun MainActivity.next() = shadowOf(this).nextStartedActivity.component!!.className

    /** The home tab shows the banners, the ticker and the city's latest WX demands; a banner opens its page. */
    @Test
    fun homeShowsBannersTickerAndNearbyDemands() {
        TestApi.signIn()
        val main = home()
        // With no city chosen, the signed-in home shows 上海市 and a count of 2 recent demands.
        assertEquals("上海市最近发布", main.findViewById<TextView>(R.id.vLocationImage).text.toString())
        assertEquals("刚刚发布了2个需求", main.findViewById<TextView>(R.id.vCount).text.toString())
        val cards = main.findViewById<RecyclerView>(R.id.layDemands)
        // This checks the adapter's item count, not the children laid out on screen.
        assertEquals(3, cards.adapter!!.itemCount)
        // the ticker comes from its own request
        idleUntil { main.findViewById<MarqueeView>(R.id.vMarquee).childCount > 0 }
        // The first ticker line is read as the MarqueeView's child 0, cast to TextView.
        assertEquals("王**刚刚被旅行社选中，接了一个团", (main.findViewById<MarqueeView>(R.id.vMarquee).getChildAt(0) as TextView).text.toString())

        val banner = main.findViewById<ViewPager>(R.id.vBanner)
        // The pager starts with no size here, so it is measured and laid out at exactly 720x300 to
        // give it child pages to click.
        banner.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY))
        banner.layout(0, 0, 720, 300)
        // Passing false selects the first page at once, with no smooth scroll.
        banner.setCurrentItem(0, false)
        // Clears the starts made during setup, so the read below returns the banner's start.
        shadowOf(main).clearNextStartedActivities()
        banner.getChildAt(0).performClick()
        val web = shadowOf(main).nextStartedActivity
        assertEquals(WebActivity::class.java.name, web.component!!.className)
        // The banner's page address travels in the "url" extra.
        assertEquals("http://127.0.0.1/fest.html", web.getStringExtra("url"))

        // The card list needs the same explicit measure and layout before child 0 exists.
        cards.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY))
        cards.layout(0, 0, 720, 300)
        cards.getChildAt(0).performClick()
        val detail = shadowOf(main).nextStartedActivity
        assertEquals(WxDemandDetailActivity::class.java.name, detail.component!!.className)
        // A missing "demandId" extra would read as the default 0 and fail this check.
        assertEquals(30001L, detail.getLongExtra("demandId", 0))
    }

    /** With no agency followed, the feed jumps from 关注 to 精选, which lists every WX demand. */
    @Test
    fun wxDemandFeedFallsBackToSelection() {
        TestApi.signIn()
        val main = home()
        val page = main.findViewById<MainHomePageLayout>(R.id.layPage)
        // Both conditions are awaited together: 精选 holds 3 demands, and the pager has moved to
        // page 1 because 关注 found nothing.
        idleUntil { page.layWxDemandList2.wxDemandAdapter.itemCount == 3 && page.findViewById<ViewPager>(R.id.vPager).currentItem == 1 }
        assertEquals(0, page.layWxDemandList1.wxDemandAdapter.itemCount)
    }

    /** 关注 lists the demands of the agencies I follow. */
    @Test
    fun followedFeedListsFollowedAgencies() {
        TestApi.signIn()
        // The follow row is inserted directly into the server table before the home screen is
        // built, so the first feed's request already sees user 10001 following 20002.
        TestApi.server.state.table("taFocus").add(com.google.gson.JsonObject().apply { addProperty("userId", 10001); addProperty("coverFocusId", 20002) })
        val page = home().findViewById<MainHomePageLayout>(R.id.layPage)
        // Both feeds are awaited so that the pager check below runs after loading. With a follow
        // present, the pager stays on page 0.
        idleUntil { page.layWxDemandList1.wxDemandAdapter.itemCount == 1 && page.layWxDemandList2.wxDemandAdapter.itemCount == 3 }
        assertEquals(30003L, page.layWxDemandList1.wxDemandAdapter.dataList[0].id)
        assertEquals(0, page.findViewById<ViewPager>(R.id.vPager).currentItem)
    }

    /** A city picked from the list of SwitchCityActivity comes back through MainActivity and reloads the city's demands. */
    @Test
    fun switchingCityReloadsRecentDemands() {
        // No sign-in here. The city switch works without a user.
        val main = home()
        main.findViewById<View>(R.id.vLocationSwitch).performClick()
        // The picker is started for a result. The test builds it from that same intent and feeds
        // its result intent back to MainActivity through receiveResult.
        val pick = shadowOf(main).nextStartedActivityForResult
        assertEquals(SwitchCityActivity::class.java.name, pick.intent.component!!.className)
        val picker = Robolectric.buildActivity(SwitchCityActivity::class.java, pick.intent).setup().get()
        // clickText serves as the wait condition, so the wait lasts until 杭州市 appears in the
        // picker's list.
        idleUntil { picker.window.decorView.clickText("杭州市") }
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(picker).resultIntent)
        val count = main.findViewById<TextView>(R.id.vCount)
        // The count changes to 1 demand only after the reload for 杭州市, so waiting on it covers
        // that request.
        idleUntil { count.text.toString() == "刚刚发布了1个需求" }
        assertEquals("杭州市最近发布", main.findViewById<TextView>(R.id.vLocationImage).text.toString())
    }

    /** The phone button dials the customer-service number from the server's config. */
    @Test
    fun phoneButtonDialsCustomerService() {
        val main = home()
        val tel = main.findViewById<View>(R.id.vTel)
        // The view is enabled only after the number arrives from the server config, so the click
        // waits for that.
        idleUntil { tel.isEnabled }
        tel.performClick()
        val dial = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        // ACTION_DIAL with a tel: URI opens the dialer with the number filled in. It does not
        // place the call.
        assertEquals("tel:000-12345678", dial.data.toString())
    }

    /** The shortcuts open the demand, agency and tip screens. */
    @Test
    fun shortcutsOpenTheirScreens() {
        val main = home()
        // Two entries lead to the same screen: vSearchInput and layWxDemand both open
        // WxDemandSearchActivity.
        val shortcuts = mapOf(R.id.vSearchInput to WxDemandSearchActivity::class.java, R.id.layWxDemand to WxDemandSearchActivity::class.java,
                R.id.vCount to WxDemandLocationListActivity::class.java, R.id.layTa to TaLocationListActivity::class.java,
                R.id.layDemand to DemandListActivity::class.java, R.id.vStep to TipWxDemandActivity::class.java,
                R.id.layInfo to TipGuideInfoActivity::class.java, R.id.layAudit to TipAuditActivity::class.java,
                R.id.layTime to TipGuideArrangeActivity::class.java)
        shadowOf(main).clearNextStartedActivities()
        // Each click is checked before the next one. A view that starts nothing makes next()
        // throw, so it cannot be matched against another click's intent.
        shortcuts.forEach { (id, screen) ->
            main.findViewById<View>(id).performClick()
            assertEquals(screen.name, main.next())
        }
    }

    /** The "how to get a group" guide shows the guides recently chosen and the selected WX demands. */
    @Test
    fun howToGetAGroupGuide() {
        // Built directly and without sign-in.
        val act = Robolectric.buildActivity(TipWxDemandActivity::class.java).setup().get()
        val root = act.window.decorView
        // root.lay() runs before every count so that newly loaded rows are counted. The wait ends
        // at exactly three texts containing 出发前往.
        idleUntil { root.lay(); root.texts().count { it.contains("出发前往") } == 3 }
        assertTrue(root.texts().contains("导游王**"))
        assertTrue(root.texts().any { it.endsWith("被旅行社选中，接了一个团") })
    }

    /** The profile tip shows my completeness and opens my profile editor; signed out it hides the card and asks to log in. */
    @Test
    fun profileCompletenessTip() {
        // Signed out: the profile card is GONE, and vEdit sends the user to LoginActivity.
        val out = Robolectric.buildActivity(TipGuideInfoActivity::class.java).setup().get()
        assertEquals(View.GONE, out.findViewById<View>(R.id.layGuideInfo).visibility)
        out.findViewById<View>(R.id.vEdit).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(out).nextStartedActivity.component!!.className)

        // signIn returns the user. The expected percent text is that user's infoDegree passed
        // through zeroTrim, with % appended.
        val me = TestApi.signIn()
        val act = Robolectric.buildActivity(TipGuideInfoActivity::class.java).setup().get()
        assertEquals("王小明", act.findViewById<TextView>(R.id.vDisplayName).text.toString())
        assertEquals(me.infoDegree().toString().zeroTrim() + "%", act.findViewById<TextView>(R.id.vPercent).text.toString())
        act.findViewById<View>(R.id.vEdit).performClick()
        assertEquals(GuideInfoEditActivity::class.java.name, shadowOf(act).nextStartedActivity.component!!.className)
    }

    /** The certification tip opens the certification form for a guide not yet certified, else the result. */
    @Test
    fun certificationTip() {
        // Signing in with this phone number picks an uncertified user, whose vValue1 shows 男.
        TestApi.signIn("13800000003")
        val uncertified = Robolectric.buildActivity(TipAuditActivity::class.java).setup().get()
        assertEquals("男", uncertified.findViewById<TextView>(R.id.vValue1).text.toString())
        uncertified.findViewById<View>(R.id.vAudit).performClick()
        assertEquals(AuditActivity::class.java.name, shadowOf(uncertified).nextStartedActivity.component!!.className)

        // Signing in with no argument switches to the default user, who is certified, so the same
        // button opens AuditResultActivity.
        TestApi.signIn()
        val certified = Robolectric.buildActivity(TipAuditActivity::class.java).setup().get()
        certified.findViewById<View>(R.id.vAudit).performClick()
        assertEquals(AuditResultActivity::class.java.name, shadowOf(certified).nextStartedActivity.component!!.className)
    }

    /** The schedule tip opens the calendar and the free-time editor. */
    @Test
    fun scheduleTip() {
        TestApi.signIn()
        val act = Robolectric.buildActivity(TipGuideArrangeActivity::class.java).setup().get()
        act.findViewById<View>(R.id.vCalendar).performClick()
        assertEquals(GuideArrangeCalendarActivity::class.java.name, shadowOf(act).nextStartedActivity.component!!.className)
        // The first read consumed the calendar start, so this read gets the free-time editor's
        // start.
        act.findViewById<View>(R.id.vFreeTime).performClick()
        assertEquals(GuideArrangeAddFreeActivity::class.java.name, shadowOf(act).nextStartedActivity.component!!.className)
    }
}
