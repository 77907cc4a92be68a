/*
 * Robolectric tests that drive the demand, WX demand and travel-agency screens against the server
 * state exposed by TestApi, which is reset before each test. Each test builds an activity and acts
 * on its views. It then waits with idleUntil for the asynchronous answer and checks view texts,
 * toasts, started intents and rows in the state's tables. Several tests first add rows straight
 * into those tables (sign-ups, evaluations) so that a screen built afterwards loads them. The
 * helpers detail and oldDetail build a detail screen and return only once its data has arrived.
 */
package com.android.travelorange.demand

import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.android.travelorange.TestApi
import com.android.travelorange.business.account.LoginActivity
import com.android.travelorange.business.demand.DemandConcernListActivity
import com.android.travelorange.business.demand.DemandDetailActivity
import com.android.travelorange.business.demand.DemandFilterActivity
import com.android.travelorange.business.demand.DemandListActivity
import com.android.travelorange.business.profile.AuditActivity
import com.android.travelorange.business.demand.WxDemandApplyDialog
import com.android.travelorange.business.demand.WxDemandDetailActivity
import com.android.travelorange.business.demand.WxDemandHistoryListActivity
import com.android.travelorange.business.demand.WxDemandLocationListActivity
import com.android.travelorange.business.demand.WxDemandSearchActivity
import com.android.travelorange.business.ta.TaDetailActivity
import com.android.travelorange.business.ta.TaEvaluationActivity
import com.android.travelorange.business.ta.TaLocationListActivity
import com.android.travelorange.business.ta.TaRelationIntroActivity
import com.android.travelorange.idleUntil
import com.android.travelorange.clickText
import com.android.travelorange.lay
import com.android.travelorange.texts
import com.android.travelorange.wxapi.WXEntryActivity
import com.garbelor.guide.question.R
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * Every test runs under Robolectric, so activities, dialogs, popups and toasts are read through
 * shadows rather than on a device.
 */
@RunWith(RobolectricTestRunner::class)
class DemandJobsTest {

    /**
     * Resetting before every test is what lets assertions count rows from zero, for example
     * wxSignUps being 1 after one sign-up and 0 after cancelling.
     */
    @Before
    fun setUp() = TestApi.reset()

    /**
     * A getter rather than a stored value, so each use reads the state installed by the latest
     * reset.
     */
    private val state get() = TestApi.server.state

    /**
     * Builds the WX demand detail for the given demandId and returns it only once the page is
     * filled, so callers can read its texts without waiting again.
     */
    private fun detail(id: Long): WxDemandDetailActivity {
        val act = Robolectric.buildActivity(WxDemandDetailActivity::class.java, Intent().putExtra("demandId", id)).setup().get()
        // A visible submit button together with a non-empty title is taken as the sign that the
        // demand's data has been bound.
        idleUntil { act.findViewById<View>(R.id.vSubmit).visibility == View.VISIBLE && act.findViewById<TextView>(R.id.vTitle1).text.isNotEmpty() }
        return act
    }

    /** A keyword search lists the matching WX demands and is kept in the search history. */
    @Test
    fun keywordSearchListsMatchingDemands() {
        val act = Robolectric.buildActivity(WxDemandSearchActivity::class.java).setup().get()
        act.findViewById<EditText>(R.id.vSearchInput).setText("亲子")
        act.findViewById<View>(R.id.vSubmit).performClick()
        val list = act.findViewById<RecyclerView>(R.id.vRecycler)
        // The search-key panel is hidden once results replace it, which is the signal that the
        // answer has arrived.
        idleUntil { act.findViewById<View>(R.id.laySearchKey).visibility == View.GONE }
        // The RecyclerView is laid out by hand so that its rows exist as child views before
        // texts() reads them.
        list.lay()
        assertTrue(list.texts().contains("杭州市出发前往黄山市，导服费250元/天。需要导游1位"))
        assertTrue(list.texts().none { it.startsWith("上海市出发") })
        // The history is stored as a JSON array string under wxDemandKey in the "search"
        // preferences; mode 0 is MODE_PRIVATE.
        assertEquals("[\"亲子\"]", act.getSharedPreferences("search", 0).getString("wxDemandKey", ""))
    }

    /** The team filter ("全陪") narrows the WX demands, and so do the guide's age and language; "自动" puts the most signed-up first, "最近" the latest. */
    @Test
    fun filterWxDemandsByTeamNature() {
        val act = Robolectric.buildActivity(WxDemandSearchActivity::class.java).setup().get()
        val filter = act.findViewById<View>(R.id.layFilterCondition)
        filter.findViewById<View>(R.id.vFilterTeam).performClick()
        assertTrue(filter.findViewById<View>(R.id.layTeamFeature).clickText("全陪"))
        filter.findViewById<View>(R.id.vSubmit).performClick()
        val list = act.findViewById<RecyclerView>(R.id.vRecycler)
        // Layout runs inside the poll because rows only become views after a layout pass that
        // follows the data's arrival.
        idleUntil { list.lay(); list.texts().any { it.contains("出发前往") } }
        // Of the seeded demands, only the Shanghai to Beijing one matches the "全陪" team condition.
        assertEquals(listOf("上海市出发前往北京市，导服费450元/天。需要导游2位"), list.texts().filter { it.contains("出发前往") })

        // the demands listed (from where to where); a new answer is awaited as a change of them
        val shown = { list.lay(); list.texts().filter { it.contains("出发前往") }.map { it.substringBefore("，") } }
        // The earlier list stays on screen until the new answer replaces it, so the wait is for
        // any change from the list captured before submitting; callers pass shown() before their
        // clicks take effect.
        val next = { before: List<String> -> idleUntil { shown() != before }; shown() }
        filter.findViewById<View>(R.id.vFilterTeam).performClick()
        filter.findViewById<View>(R.id.layTeamFeature).clickText("不限")
        filter.findViewById<View>(R.id.vFilterGuide).performClick()
        filter.findViewById<View>(R.id.layGuideAge).clickText("20~30")
        filter.findViewById<View>(R.id.layGuideLanguage).clickText("英语")
        filter.findViewById<View>(R.id.vSubmit).performClick()
        // With team back to "不限" and the guide's age 20~30 and language English, only the Shanghai
        // to Suzhou demand remains.
        assertEquals(listOf("上海市出发前往苏州市"), next(shown()))

        // Gives demand 30003 one sign-up from user 10002, so under the default order the Hangzhou
        // to Huangshan demand moves to the top, as the next assertion expects.
        state.table("wxSignUps").add(JsonObject().apply { addProperty("demandId", 30003); addProperty("userId", 10002) })
        filter.findViewById<View>(R.id.vFilterGuide).performClick()
        // Reset clears the guide conditions, so all three seeded demands come back.
        filter.findViewById<View>(R.id.vReset).performClick()
        filter.findViewById<View>(R.id.vSubmit).performClick()
        assertEquals(listOf("杭州市出发前往黄山市", "上海市出发前往苏州市", "上海市出发前往北京市"), next(shown()))
        filter.findViewById<View>(R.id.vFilterOther).performClick()
        filter.findViewById<View>(R.id.vOtherRecently).performClick()
        // The "最近" option reorders the same three demands by time.
        assertEquals(listOf("上海市出发前往苏州市", "上海市出发前往北京市", "杭州市出发前往黄山市"), next(shown()))
    }

    /** The city's recently published WX demands. */
    @Test
    fun cityListShowsItsRecentDemands() {
        // The city passed as locationCity selects which demands are listed, so Shanghai departures
        // must be absent.
        val act = Robolectric.buildActivity(WxDemandLocationListActivity::class.java, Intent().putExtra("locationCity", "杭州市")).setup().get()
        val list = act.findViewById<RecyclerView>(R.id.vRecycler)
        idleUntil { list.lay(); list.texts().any { it.startsWith("杭州市出发") } }
        assertTrue(list.texts().none { it.startsWith("上海市出发") })
    }

    /** The detail page shows the demand; signing up and cancelling reach the server and the page. */
    @Test
    fun signUpAndCancelForWxDemand() {
        // Signing in first is what makes the submit button read "立即报名" rather than leading to
        // login.
        TestApi.signIn()
        val act = detail(30001)
        assertEquals("上海市出发前往苏州市，导服费300元/天。需要导游1位", act.findViewById<TextView>(R.id.vTitle1).text.toString())
        assertEquals("上海春秋旅行社", act.findViewById<TextView>(R.id.vTaName).text.toString())
        val submit = act.findViewById<TextView>(R.id.vSubmit)
        assertEquals("立即报名", submit.text.toString())

        submit.performClick()
        // The button's text turning to "取消报名" marks the server having accepted the sign-up.
        idleUntil { submit.text.toString() == "取消报名" }
        assertEquals(1, state.table("wxSignUps").size())
        assertTrue(ShadowDialog.getLatestDialog() is WxDemandApplyDialog)
        // The count line reflects the single sign-up just made.
        assertEquals("1位导游已经报名该需求", act.findViewById<TextView>(R.id.vApplyCount).text.toString())

        // The apply dialog opened by signing up is dismissed before the second click cancels.
        ShadowDialog.getLatestDialog().dismiss()
        submit.performClick()
        idleUntil { submit.text.toString() == "立即报名" }
        assertEquals(0, state.table("wxSignUps").size())
    }

    /** Signing up needs a signed-in user. */
    @Test
    fun signUpSignedOutOpensLogin() {
        // No signIn here, so after the reset no user is signed in.
        val act = detail(30001)
        act.findViewById<View>(R.id.vSubmit).performClick()
        // nextStartedActivity pops the first intent the page started, which must be the login
        // screen; no sign-up row is written.
        assertEquals(LoginActivity::class.java.name, shadowOf(act).nextStartedActivity.component!!.className)
        assertEquals(0, state.table("wxSignUps").size())
    }

    /** With no WeChat app the share says so; a share WeChat reports done is rewarded and counted. */
    @Test
    fun shareWxDemand() {
        TestApi.signIn()
        val act = detail(30001)
        act.findViewById<View>(R.id.vShare).performClick()
        assertEquals("尚未安装微信客户端", ShadowToast.getTextOfLatestToast())
        // The WeChat callback activity is only constructed, not set up, and is handed a response
        // with errCode 0, the success code, as if WeChat had reported the share as done.
        Robolectric.buildActivity(WXEntryActivity::class.java).get().onResp(SendMessageToWX.Resp().apply { errCode = 0 })
        idleUntil { act.findViewById<TextView>(R.id.vShareCount).text.toString() == "1" }
        // The test expects the shared demand to be the first wxDemands row, with shareNum raised
        // to 1.
        assertEquals(1, state.table("wxDemands")[0].asJsonObject["shareNum"].asInt)
    }

    /** The demand link goes to WeChat or QQ; with neither app here, each says so. */
    @Test
    fun shareOldDemandLink() {
        val act = oldDetail()
        // The title bar's menu opens the share sheet. It is opened again before the QQ choice, so
        // getLatestDialog returns the fresh sheet.
        act.findViewById<com.android.travelorange.view.TitleLayout>(R.id.layTitle).vMenu!!.performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.v_wechat).performClick()
        assertEquals("尚未安装微信客户端", ShadowToast.getTextOfLatestToast())
        act.findViewById<com.android.travelorange.view.TitleLayout>(R.id.layTitle).vMenu!!.performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.v_qq).performClick()
        // With QQ absent, the QQ share reports an error through a toast.
        assertEquals("QQ分享发生了错误", ShadowToast.getTextOfLatestToast())
    }

    /** "not interested" needs a reason; the demand then leaves my WX demand lists. */
    @Test
    fun notInterestedDemandLeavesMyLists() {
        TestApi.signIn()
        val act = detail(30001)
        act.findViewById<View>(R.id.vMore).performClick()
        // The "more" menu is a PopupWindow, so it is found through the application shadow rather
        // than as a dialog.
        val pop = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        pop.contentView.findViewById<View>(R.id.vMenu2).performClick()
        val sheet = ShadowDialog.getLatestDialog()
        sheet.findViewById<View>(R.id.vSubmit).performClick()
        // Submitting with no reason picked is refused with a toast, and nothing is sent.
        assertEquals("请选择原因", ShadowToast.getTextOfLatestToast())
        // The reason is chosen by its text inside the sheet's window.
        sheet.window!!.decorView.clickText("导服费")
        sheet.findViewById<View>(R.id.vSubmit).performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() == "操作完成" }
        val search = Robolectric.buildActivity(WxDemandSearchActivity::class.java).setup().get()
        search.findViewById<View>(R.id.vSubmit).performClick()
        val list = search.findViewById<RecyclerView>(R.id.vRecycler)
        // Three seeded demands are listed by an empty search, so after one is marked not
        // interested exactly two should remain.
        idleUntil { list.lay(); list.texts().count { it.contains("出发前往") } == 2 }
        assertTrue(list.texts().none { it.startsWith("上海市出发前往苏州市") })
    }

    /** The agency is dialled only after signing up and only when its phone is public. */
    @Test
    fun phoningTheAgencyNeedsSignUpAndPublicPhone() {
        TestApi.signIn()
        // Signed in but not signed up for 30001, so the phone button only toasts.
        val open = detail(30001)
        open.findViewById<View>(R.id.vTel).performClick()
        assertEquals("你还没有报名", ShadowToast.getTextOfLatestToast())

        // The sign-up is inserted before the page is built because the detail reads its sign-up
        // status when it loads.
        state.table("wxSignUps").add(JsonObject().apply { addProperty("demandId", 30002); addProperty("userId", 10001) })
        val hidden = detail(30002)
        hidden.findViewById<View>(R.id.vTel).performClick()
        // Demand 30002 is signed up for, but its agency's phone is not public.
        assertEquals("旅行社没有公开电话", ShadowToast.getTextOfLatestToast())

        // The same row for 30001 lets a freshly built page treat the user as signed up, so the
        // phone is dialled.
        state.table("wxSignUps").add(JsonObject().apply { addProperty("demandId", 30001); addProperty("userId", 10001) })
        val signed = detail(30001)
        signed.findViewById<View>(R.id.vTel).performClick()
        val dial = shadowOf(signed).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        // The dial intent carries the agency's public number as a tel: URI; ACTION_DIAL opens the
        // dialer without placing the call.
        assertEquals("tel:02188880001", dial.data.toString())
    }

    /** A report needs a reason; the chosen reason reaches the server. */
    @Test
    fun reportWxDemand() {
        TestApi.signIn()
        val act = detail(30001)
        act.findViewById<View>(R.id.vMore).performClick()
        val pop = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        // The report entry is picked by its text in the popup, where the not-interested test used
        // the view id.
        pop.contentView.clickText("举报")
        val sheet = ShadowDialog.getLatestDialog()
        sheet.findViewById<View>(R.id.vSubmit).performClick()
        assertEquals("请选择原因", ShadowToast.getTextOfLatestToast())
        sheet.window!!.decorView.clickText("电话空号")
        sheet.findViewById<View>(R.id.vSubmit).performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() == "举报信息已提交" }
        // After the reset the reports table holds only this report, at index 0.
        val report = state.table("reports")[0].asJsonObject
        assertEquals(30001L, report["demandId"].asLong)
        assertEquals("电话空号", report["content"].asString)
    }

    /** Demands opened earlier show in the browsing history, latest first. */
    @Test
    fun browsingHistoryListsOpenedDemands() {
        TestApi.signIn()
        // Opening 30003 and then 30001 records both in the history, in that order.
        detail(30003)
        detail(30001)
        val act = Robolectric.buildActivity(WxDemandHistoryListActivity::class.java).setup().get()
        val list = act.findViewById<RecyclerView>(R.id.vRecycler)
        // The wait ends once any matching row is shown; the assertion below then requires both
        // rows, most recent first.
        idleUntil { list.lay(); list.texts().any { it.endsWith("元/天。需要导游1位") } }
        assertEquals(listOf("上海市出发前往苏州市，导服费300元/天。需要导游1位", "杭州市出发前往黄山市，导服费250元/天。需要导游1位"),
                list.texts().filter { it.contains("出发前往") })
    }

    /** The agency's page shows its profile, demands and average score; following it shows on the page and the server. */
    @Test
    fun agencyProfileAndFollow() {
        TestApi.signIn()
        // Two evaluations of agency 20001, with scores 5 and 4, so the page shows their mean, (5 +
        // 4) / 2 = 4.5.
        for ((guide, score) in listOf(10002 to 5, 10003 to 4)) state.table("taEvaluations").add(JsonParser().parse(
                """{"userId": $guide, "demandId": 30001, "evaUserId": 20001, "evaUserType": 3, "evaScore": $score, "evaContent": "好", "evaTime": 1765900000}"""))
        val act = Robolectric.buildActivity(TaDetailActivity::class.java, Intent().putExtra("taId", 20001L)).setup().get()
        val concern = act.findViewById<TextView>(R.id.vTaConcern)
        // "+ 关注" shows that the profile has loaded and that the agency is not yet followed.
        idleUntil { concern.text.toString() == "+ 关注" }
        assertEquals("需求 2", act.findViewById<TextView>(R.id.vDemandCount).text.toString())
        assertEquals("评分 4.5", act.findViewById<TextView>(R.id.vScore).text.toString())
        concern.performClick()
        idleUntil { concern.text.toString() == "已关注" }
        // Following writes a taFocus row whose coverFocusId is the agency's id.
        assertEquals(20001L, state.table("taFocus")[0].asJsonObject["coverFocusId"].asLong)
        act.findViewById<View>(R.id.vTaRelation).performClick()
        assertEquals(TaRelationIntroActivity::class.java.name, shadowOf(act).nextStartedActivity.component!!.className)
    }

    /** Evaluating the agency of a WX demand checks score and text, then stores the evaluation. */
    @Test
    fun evaluateAgency() {
        TestApi.signIn()
        val act = detail(30001)
        act.findViewById<View>(R.id.vTaEvaluation).performClick()
        // The intent the detail started is reused to build the evaluation screen, so it receives
        // the same extras.
        val started = shadowOf(act).nextStartedActivity
        assertEquals(TaEvaluationActivity::class.java.name, started.component!!.className)
        val eva = Robolectric.buildActivity(TaEvaluationActivity::class.java, started).setup().get()
        eva.findViewById<View>(R.id.vSubmit).performClick()
        assertEquals("还没有打分呢", ShadowToast.getTextOfLatestToast())
        // The score is set directly on the score view instead of by touch.
        eva.findViewById<com.android.travelorange.business.demand.ScoreView2>(R.id.vScore).currScore = 4
        eva.findViewById<View>(R.id.vSubmit).performClick()
        // The checks come in order: score first, then text; each failure only toasts.
        assertEquals("请输入评价内容", ShadowToast.getTextOfLatestToast())
        eva.findViewById<EditText>(R.id.vInput).setText("很专业")
        eva.findViewById<View>(R.id.vSubmit).performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() == "评价提交完成" }
        val saved = state.table("taEvaluations")[0].asJsonObject
        assertEquals(4, saved["evaScore"].asInt)
        assertEquals(20001L, saved["evaUserId"].asLong)
        // Once the evaluation has been saved, the detail refuses a second evaluation.
        act.findViewById<View>(R.id.vTaEvaluation).performClick()
        assertEquals("已评价过", ShadowToast.getTextOfLatestToast())
    }

    /** The agencies of a city; a row opens the agency. */
    @Test
    fun cityAgencies() {
        val act = Robolectric.buildActivity(TaLocationListActivity::class.java, Intent().putExtra("locationCity", "上海市")).setup().get()
        val list = act.findViewById<RecyclerView>(R.id.vRecycler)
        // Agencies are filtered by the city extra, so the Hangzhou agency must not be listed.
        idleUntil { list.lay(); list.texts().contains("上海春秋旅行社") }
        assertTrue(!list.texts().contains("杭州西湖国旅"))
        list.clickText("上海春秋旅行社")
        val open = shadowOf(act).nextStartedActivity
        assertEquals(TaDetailActivity::class.java.name, open.component!!.className)
        // The row opens the agency detail with its id in the taId extra.
        assertEquals(20001L, open.getLongExtra("taId", 0))
    }

    /** The recommended (old) demands; a row opens its details. */
    @Test
    fun recommendedDemandsAndDetails() {
        val act = Robolectric.buildActivity(DemandListActivity::class.java).setup().get()
        val root = act.window.decorView
        // The list is read from the whole decor view; "杭州一日游地陪" is expected not to be recommended.
        idleUntil { root.lay(); root.texts().contains("五一华东五市导游") }
        assertTrue(!root.texts().contains("杭州一日游地陪"))
        root.clickText("五一华东五市导游")
        val open = shadowOf(act).nextStartedActivity
        assertEquals(DemandDetailActivity::class.java.name, open.component!!.className)
        // The started intent is reused so the detail receives the clicked demand's extras.
        val detail = Robolectric.buildActivity(DemandDetailActivity::class.java, open).setup().get()
        idleUntil { detail.findViewById<TextView>(R.id.vTitle).text.toString() == "五一华东五市导游" }
        assertEquals("350元/天", detail.findViewById<TextView>(R.id.vCost).text.toString())
    }

    /** A demand without an id is refused. */
    @Test
    fun demandDetailWithoutId() {
        Robolectric.buildActivity(DemandDetailActivity::class.java).setup()
        // Without an extra the id reads as 0, and the page refuses it with a toast.
        assertEquals("数据有毒 id=0", ShadowToast.getTextOfLatestToast())
    }

    /**
     * Builds the DemandDetailActivity for demand "50001", passed as a String, and waits until both
     * its button and its title have text.
     */
    private fun oldDetail(): DemandDetailActivity {
        val act = Robolectric.buildActivity(DemandDetailActivity::class.java, Intent().putExtra("demandInfoId", "50001")).setup().get()
        idleUntil { act.findViewById<TextView>(R.id.vSubmit).text.isNotEmpty() && act.findViewById<TextView>(R.id.vTitle).text.isNotEmpty() }
        return act
    }

    /** An audited guide signs up for, and hearts, an (old) demand; both reach the server. */
    @Test
    fun signUpAndCollectOldDemand() {
        TestApi.signIn()
        val act = oldDetail()
        val submit = act.findViewById<TextView>(R.id.vSubmit)
        submit.performClick()
        idleUntil { submit.text.toString() == "取消报名" }
        // Signing up writes one demandSignUps row, and the button switches to "取消报名".
        assertEquals(1, state.table("demandSignUps").size())

        act.findViewById<View>(R.id.layConcern).performClick()
        // The heart count goes from 3 to 4 and then back to 3, matching a demandCollections row
        // being added and then removed.
        idleUntil { act.findViewById<TextView>(R.id.vConcernText).text.toString() == "4" }
        assertEquals(1, state.table("demandCollections").size())
        act.findViewById<View>(R.id.layConcern).performClick()
        idleUntil { act.findViewById<TextView>(R.id.vConcernText).text.toString() == "3" }
        assertEquals(0, state.table("demandCollections").size())
    }

    /** A guide not yet certified is sent to certification instead of signing up. */
    @Test
    fun uncertifiedGuideCannotSignUp() {
        // The account signed in here is expected to be an uncertified guide.
        TestApi.signIn("13800000003")
        val act = oldDetail()
        act.findViewById<View>(R.id.vSubmit).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.window!!.decorView.texts().contains("你还没有认证，不能报名此需求！\n马上去认证吧！"))
        dialog.window!!.decorView.clickText("知道了")
        // Pressing "知道了" starts the audit screen, and no sign-up row is written.
        assertEquals(AuditActivity::class.java.name, shadowOf(act).nextStartedActivity.component!!.className)
        assertEquals(0, state.table("demandSignUps").size())
    }

    /** The demands I hearted. */
    @Test
    fun collectedDemands() {
        TestApi.signIn()
        val act = oldDetail()
        act.findViewById<View>(R.id.layConcern).performClick()
        // The wait is on the server's row, so the collections list built next is sure to include
        // the demand.
        idleUntil { state.table("demandCollections").size() == 1 }
        val list = Robolectric.buildActivity(DemandConcernListActivity::class.java).setup().get().window.decorView
        idleUntil { list.lay(); list.texts().contains("五一华东五市导游") }
    }

    /** The latest tab orders the old demands by time, the hot tab by reads. */
    @Test
    fun latestAndHotOldDemands() {
        val act = Robolectric.buildActivity(DemandFilterActivity::class.java).setup().get()
        val pager = act.findViewById<android.support.v4.view.ViewPager>(R.id.vPager)
        // Moving to the second page makes the pager create both pages.
        pager.currentItem = 1
        // When a child is not there yet, the pager itself is searched, so the lambda never fails
        // on a missing page.
        val titles = { i: Int -> (pager.getChildAt(i) ?: pager).texts().filter { it == "杭州一日游地陪" || it == "五一华东五市导游" } }
        // Both pages must exist and each must show both titles before their orders are compared.
        idleUntil { pager.lay(); pager.childCount >= 2 && (0 until pager.childCount).all { titles(it).size == 2 } }
        val orders = (0 until pager.childCount).map { titles(it) }
        // The two orders are checked without tying either one to a child index, since the
        // assertion only needs one page in each order.
        assertTrue(orders.contains(listOf("五一华东五市导游", "杭州一日游地陪")))
        assertTrue(orders.contains(listOf("杭州一日游地陪", "五一华东五市导游")))
    }
}
