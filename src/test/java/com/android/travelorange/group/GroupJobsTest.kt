/*
 * Robolectric tests drive the group screens of the guide app against the server state that TestApi
 * holds. Each test builds activities, taps their views, hands activity results back by hand, and
 * then checks either the server's JSON tables or the text on screen. setUp resets that state and
 * signs in before every test, so tables start empty and calls run as the signed-in guide. Helpers
 * at the end create groups straight through the API (newGroup), open the detail screen once it has
 * loaded (detail), and pump the main looper in 50 ms steps until a condition holds (idle). Every
 * asynchronous check relies on idle.
 */
package com.android.travelorange.group

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.android.travelorange.BaseActivity
import com.android.travelorange.TestApi
import com.android.travelorange.api.ApiServiceImpl
import com.android.travelorange.api.resp.GroupInfo
import com.android.travelorange.business.group.GroupAddMemberActivity
import com.android.travelorange.business.group.GroupAssignActivity
import com.android.travelorange.business.group.GroupCarryNoticeActivity
import com.android.travelorange.business.group.GroupCreateActivity
import com.android.travelorange.business.group.GroupDetailActivity
import com.android.travelorange.business.group.GroupDetailMapActivity
import com.android.travelorange.business.group.GroupMapMemberPositionActivity
import com.android.travelorange.business.group.GroupCreateCompleteActivity
import com.android.travelorange.business.group.GroupEvaluationActivity
import com.android.travelorange.business.group.raffle.RaffleCreateActivity
import com.android.travelorange.business.group.GroupMsgVoteCreateActivity
import com.android.travelorange.business.group.GroupMsgVoteDetailActivity
import com.android.travelorange.business.group.GroupMsgVoteListActivity
import com.android.travelorange.business.group.GroupMsgVoteMemberListActivity
import com.android.travelorange.business.group.GroupMsg1CreateActivity
import com.android.travelorange.business.group.GroupMsg1DetailActivity
import com.android.travelorange.business.group.GroupMsg1ListActivity
import com.android.travelorange.business.message.chat.MsgTextImageMessage
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Conversation
import io.rong.imlib.model.Message
import org.robolectric.shadows.ShadowToast
import com.android.travelorange.business.group.GroupTemplateCreateActivity
import com.android.travelorange.business.group.GroupTemplateListActivity
import android.support.v7.widget.RecyclerView
import com.android.travelorange.business.group.GroupEditActivity
import com.android.travelorange.business.group.GroupListActivity
import com.android.travelorange.business.group.GroupListCalendarContentLayout
import com.android.travelorange.business.group.GroupSafetyNoticeActivity
import com.android.travelorange.business.trip.TripCreateActivity
import com.android.travelorange.spWrite
import com.android.travelorange.business.group.GroupTripTimeActivity
import com.android.travelorange.business.search.SearchCityActivity
import com.android.travelorange.business.search.SearchScenicSpotListActivity
import com.android.travelorange.view.SimpleMonthView
import com.android.travelorange.clickUp
import com.android.travelorange.toastShows
import com.android.travelorange.withText
import com.google.gson.JsonParser
import android.view.MotionEvent
import java.util.Calendar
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * RobolectricTestRunner runs the Android framework on the JVM, so activities, dialogs, toasts and
 * the clipboard are shadowed and can be inspected and driven from the test thread.
 */
@RunWith(RobolectricTestRunner::class)
class GroupJobsTest {

    /**
     * Reset comes before sign-in so the sign-in lands in fresh state. Each test therefore starts
     * with no groups, templates, notices, votes or transfers, and tests that need another account
     * sign in again themselves.
     */
    @Before
    fun setUp() {
        TestApi.reset()
        TestApi.signIn()
    }

    /** A filled form (dates tapped around a busy day of my schedule, a sight found by keyword) submitted as a text trip reaches the server with the fetched notices and opens the trip editor. */
    @Test
    fun createGroupStoresItAndOpensTripEditor() {
        // The create form takes the guide's phone from the "account" preferences under
        // "last_login_telephone"; the final assertion expects this number inside the stored
        // guides.
        spWrite(RuntimeEnvironment.getApplication(), "account", "last_login_telephone", "13800000001")
        // The busy day is the 5th of next month, as seconds since the epoch; it is also the month
        // that tapDay reads from the date screen.
        val busy = Calendar.getInstance().apply { add(Calendar.MONTH, 1); set(Calendar.DAY_OF_MONTH, 5) }.timeInMillis / 1000
        // This arrangement row is written straight into the server table for user 10001 with start
        // and end both on the busy day, so the date screen finds a clash there.
        TestApi.server.state.table("guideArrange").add(JsonParser().parse("""{"id":1,"userId":10001,"type":2,"startTime":$busy,"endTime":$busy,"createTime":0}"""))
        val a = Robolectric.buildActivity(GroupCreateActivity::class.java).setup().get()
        a.findViewById<EditText>(R.id.vGroupName).setText("西湖一日游")
        a.findViewById<View>(R.id.layGroupTripTime).performClick()
        // nextStartedActivityForResult takes the queued intent along with its request code, and
        // receiveResult later needs that code to reach the form's onActivityResult.
        val started = shadowOf(a).nextStartedActivityForResult
        val t = Robolectric.buildActivity(GroupTripTimeActivity::class.java, started.intent).setup().get()
        // Position 1 of the recycler is next month's SimpleMonthView; scrolling to it lets it be
        // bound so tapDay can find its view holder.
        t.findViewById<RecyclerView>(R.id.vRecycler).scrollToPosition(1)
        // The taps are repeated on each looper step until the clash toast shows, because tapDay
        // does nothing while the month row is not yet bound. A range from the 10th back to the 5th
        // covers the busy day.
        idle { tapDay(t, 10); tapDay(t, 5); toastShows("出行时间选择冲突！") }
        // The assertion below expects start 10 and end 11, so after the refused range this tap
        // must close a range that starts on the 10th.
        tapDay(t, 11)
        // The date screen's own result intent is fed back to the form as if the screen had
        // finished with RESULT_OK.
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(t).resultIntent)
        a.findViewById<View>(R.id.layGatherTime).performClick()
        // Tapping tx_finish accepts whatever time the picker opens on.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tx_finish).performClick()
        // answer stands in for the address picker, with the coordinates passed as strings the same
        // way the picker returns them.
        answer(a, R.id.layGatherAddress, "location" to "断桥", "latitude" to "30.26", "longitude" to "120.15")
        // This result is a city entry in the JSON shape the form parses; the sight is added
        // separately through the search screen.
        answer(a, R.id.layDestination, "result" to """{"type":1,"cityId":101,"content":{"id":101,"name":"杭州"}}""")
        pickDestination(a, "西湖", "西湖(杭州市)")
        fillDialog(a, R.id.layContacts, "张三", "13700000000")
        a.findViewById<View>(R.id.vSubmit).performClick()
        // Submitting first asks how the itinerary is entered; "手动录入" is the choice that should
        // lead to TripCreateActivity.
        click(ShadowDialog.getLatestDialog(), "手动录入")

        // peekNextStartedActivity leaves the intent queued, and the editor opens only after the
        // server has stored the group.
        idle { shadowOf(a).peekNextStartedActivity()?.component?.className == TripCreateActivity::class.java.name }
        val g = groups().single()
        assertEquals("西湖一日游", g["groupName"].asString)
        // The destination notice must hold text for both the city and the sight, and both come
        // from the server rather than from the form.
        assertTrue(g["groupNotice"].asJsonObject["destinationInfo"].asString.let { it.contains("杭州多雨") && it.contains("西湖十景") })
        assertTrue(g["groupNotice"].asJsonObject["carryInfo"].asString.contains("身份证"))
        // Stored seconds are turned back into local days of the month; both tapped days lie in
        // next month, so the expected days are 10 and 11.
        assertEquals(listOf(10, 11), listOf("startTime", "endTime").map { Calendar.getInstance().apply { timeInMillis = g[it].asLong * 1000 }.get(Calendar.DAY_OF_MONTH) })
        assertTrue(g["guides"].asString.contains("13800000001"))
    }

    /** A catalogue sight with no notice of its own takes its city's notice, so the group is created. */
    @Test
    fun createGroupWithSightWithoutNotice() {
        spWrite(RuntimeEnvironment.getApplication(), "account", "last_login_telephone", "13800000001")
        val a = Robolectric.buildActivity(GroupCreateActivity::class.java).setup().get()
        a.findViewById<EditText>(R.id.vGroupName).setText("灵隐一日游")
        // Here the date screen is not opened at all: its result extras are given directly as start
        // and end text.
        answer(a, R.id.layGroupTripTime, "startTimeInfo" to "2027-01-10", "endTimeInfo" to "2027-01-11")
        a.findViewById<View>(R.id.layGatherTime).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tx_finish).performClick()
        answer(a, R.id.layGatherAddress, "location" to "断桥", "latitude" to "30.26", "longitude" to "120.15")
        // The sight entry (content2) carries its own cityId, so only the city's notice can end up
        // in destinationInfo.
        answer(a, R.id.layDestination, "result" to """{"type":2,"cityId":101,"content2":{"id":502,"name":"灵隐寺","cityId":101,"cityName":"杭州"}}""")
        fillDialog(a, R.id.layContacts, "张三", "13700000000")
        a.findViewById<View>(R.id.vSubmit).performClick()
        click(ShadowDialog.getLatestDialog(), "手动录入")
        // Creation is asynchronous, so the looper runs until any group appears in the server
        // table.
        idle { groups().isNotEmpty() }
        assertTrue(groups().single()["groupNotice"].asJsonObject["destinationInfo"].asString.contains("杭州多雨"))
    }

    /** Each missing field stops the submit with its message, in the code's order. */
    @Test
    fun createGroupChecksItsFieldsInOrder() {
        val a = Robolectric.buildActivity(GroupCreateActivity::class.java).setup().get()
        a.findViewById<View>(R.id.vSubmit).performClick()
        // Picking "上传图片" in the submit dialog still runs the field checks, and the first empty
        // field is reported in the sneaker.
        click(ShadowDialog.getLatestDialog(), "上传图片")
        sneakerShows(a, "请输入团名称")
        a.findViewById<EditText>(R.id.vGroupName).setText("团")
        a.findViewById<View>(R.id.vSubmit).performClick()
        click(ShadowDialog.getLatestDialog(), "上传图片")
        sneakerShows(a, "请选择出行时间")
        // Neither refused submit reached the server.
        assertTrue(groups().isEmpty())
    }

    /** The detail screen shows what the server holds for the group. */
    @Test
    fun detailShowsTheGroup() {
        val g = newGroup()
        // detail returns only after the identification code has loaded, so the fields below are
        // already filled.
        val a = detail(g)
        assertEquals("杭州", a.findViewById<TextView>(R.id.vDestination).text.toString())
        // newGroup sends 身份证 ticked and 雨伞 unticked, so only the ticked item is shown.
        assertEquals("身份证", a.findViewById<TextView>(R.id.vCarryNotice).text.toString())
        assertTrue(a.findViewById<TextView>(R.id.vGuides).text.contains("13800000001"))
    }

    /** The safety row opens the server's safety instructions, read only. */
    @Test
    fun safetyNoticeShowsServerText() {
        val a = detail(newGroup())
        a.findViewById<View>(R.id.laySafetyNotice).performClick()
        // The safety screen is started without a result, so the plain nextStartedActivity intent
        // is enough to build it.
        val s = Robolectric.buildActivity(GroupSafetyNoticeActivity::class.java, shadowOf(a).nextStartedActivity).setup().get()
        // The text arrives from the server, so the looper runs until it is shown in vInput.
        idle { s.findViewById<TextView>(R.id.vInput).text.toString() == "出行注意人身与财产安全" }
    }

    /** A carry item ticked from the detail screen is kept on the device for that group. */
    @Test
    fun carryChecklistKeptOnDevice() {
        val g = newGroup()
        val a = detail(g)
        a.findViewById<View>(R.id.layCarryNotice).performClick()
        val started = shadowOf(a).nextStartedActivityForResult
        val c = Robolectric.buildActivity(GroupCarryNoticeActivity::class.java, started.intent).setup().get()
        // The label is found by its text, then the loop climbs parents until it reaches the
        // layNormal row, which is the clickable view.
        var row: View = c.window.decorView.textViews().first { it.text.toString() == "雨伞" }
        while (row.id != R.id.layNormal) row = row.parent as View
        row.performClick()
        // The title menu confirms the checklist and sets the result that is handed back just
        // below.
        menu(c).performClick()
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(c).resultIntent)
        // The notice lists its items one per line, and the order is not asserted, so the lines are
        // compared as a set.
        assertEquals(setOf("身份证", "雨伞"), a.findViewById<TextView>(R.id.vCarryNotice).text.split("\n").toSet())
        // A freshly built detail screen shows the same two items, so the tick outlived the first
        // screen.
        assertEquals(setOf("身份证", "雨伞"), detail(g).findViewById<TextView>(R.id.vCarryNotice).text.split("\n").toSet())
    }

    /** The month view lists my groups of this month only, and a row opens the group. */
    @Test
    fun monthListOpensGroup() {
        // This group runs from an hour before now to an hour after, so it falls in the month the
        // list shows.
        val now = System.currentTimeMillis() / 1000
        val g = newGroup("本月团", now - 3600, now + 3600)
        // This group keeps the default fixed range, which the assertion expects to lie outside the
        // current month.
        newGroup("远期团")
        val a = Robolectric.buildActivity(GroupListActivity::class.java).setup().get()
        idle { rows(a).isNotEmpty() }
        assertEquals(listOf("本月团"), rows(a).map { it.findViewById<TextView>(R.id.vGroupName).text.toString() })
        rows(a).single().performClick()
        // The row opens the detail screen with the group's id in the "groupId" extra.
        assertEquals(g.groupId, shadowOf(a).nextStartedActivity.getStringExtra("groupId"))
    }

    /**
     * Calendar cells without a group name are skipped, so only cells that stand for a group count
     * as rows.
     */
    private fun rows(a: Activity): List<View> = views(a.window.decorView).filter { it is GroupListCalendarContentLayout && it.findViewById<TextView>(R.id.vGroupName).text.isNotEmpty() }

    /**
     * Walks the tree depth first, listing each view before its children in child-index order; a
     * view that is not a ViewGroup gives only itself.
     */
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /** 更多 → 编辑团: the prefilled form saves a new name and a second contact, then closes. */
    @Test
    fun editGroupFromDetailMenu() {
        val a = detail(newGroup())
        a.findViewById<View>(R.id.layGroupMore).performClick()
        // layEdit sits in the 更多 dialog, and tapping it starts GroupEditActivity with the group's
        // intent.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.layEdit).performClick()
        val e = Robolectric.buildActivity(GroupEditActivity::class.java, shadowOf(a).nextStartedActivity).setup().get()
        e.findViewById<EditText>(R.id.vGroupName).setText("西湖二日游")
        // The second contact is added through the same text-and-number dialog the create form
        // uses; the check below requires both old and new contacts.
        fillDialog(e, R.id.layContacts, "李四", "13600000000")
        e.findViewById<View>(R.id.vSubmit).performClick()
        idle { e.isFinishing }
        val g = groups().single()
        assertEquals("西湖二日游", g["groupName"].asString)
        assertTrue(g["contacts"].asString.contains("13600000000") && g["contacts"].asString.contains("13700000000"))
        // The start time still equals newGroup's default, so saving the name and contacts does not
        // move the dates.
        assertEquals(1904140800L, g["startTime"].asLong)
    }

    /** 更多 → 生成模板 saves a template; picking it from the template list opens the create form prefilled. */
    @Test
    fun templateFromGroupThenGroupFromTemplate() {
        val a = detail(newGroup())
        a.findViewById<View>(R.id.layGroupMore).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.layTemplate).performClick()
        val t = Robolectric.buildActivity(GroupTemplateCreateActivity::class.java, shadowOf(a).nextStartedActivity).setup().get()
        // Searching 杭州 gives a city row and opens its sight list, where 灵隐寺 is picked; that
        // sight's notice holds the 千年古刹 text checked below.
        pickDestination(t, "杭州", "杭州市(浙江)", "灵隐寺")
        t.findViewById<View>(R.id.vSubmit).performClick()
        idle { t.isFinishing }
        // The template copies the group's name.
        assertEquals("西湖一日游", (TestApi.server.state.table("groupTemplates").single() as JsonObject)["groupName"].asString)
        assertTrue((TestApi.server.state.table("groupTemplates").single() as JsonObject)["destinationInfo"].asString.contains("千年古刹"))

        val list = Robolectric.buildActivity(GroupTemplateListActivity::class.java).setup().get()
        idle { list.window.decorView.textViews().any { it.id == R.id.vGroupName && it.text.toString() == "西湖一日游" } }
        var row: View = list.window.decorView.textViews().first { it.id == R.id.vGroupName }
        // Climbs to the direct child of the RecyclerView, the item view that carries the click
        // listener.
        while (row.parent !is RecyclerView) row = row.parent as View
        row.performClick()
        idle { shadowOf(list).peekNextStartedActivity()?.component?.className == GroupCreateActivity::class.java.name }
        // The list starts the create form with the template in its intent, so building from that
        // intent shows the prefilled fields.
        val c = Robolectric.buildActivity(GroupCreateActivity::class.java, shadowOf(list).nextStartedActivity).setup().get()
        assertEquals("西湖一日游", c.findViewById<EditText>(R.id.vGroupName).text.toString())
        assertEquals("断桥", c.findViewById<TextView>(R.id.vGatherAddress).text.toString())
    }

    /** A template needs a name, then a gather place. */
    @Test
    fun templateNeedsName() {
        val t = Robolectric.buildActivity(GroupTemplateCreateActivity::class.java).setup().get()
        t.findViewById<View>(R.id.vSubmit).performClick()
        sneakerShows(t, "请输入团名称")
        t.findViewById<EditText>(R.id.vGroupName).setText("灵隐模板")
        // The destination is given here so that the next refusal can only concern the gather
        // place.
        answer(t, R.id.layDestination, "result" to """{"type":1,"cityId":101,"content":{"id":101,"name":"杭州"}}""")
        t.findViewById<View>(R.id.vSubmit).performClick()
        sneakerShows(t, "请选择集合地点")
        // Neither refused submit stored a template.
        assertTrue(TestApi.server.state.table("groupTemplates").size() == 0)
    }

    /** A trip notice published from the group's notice list reaches the server and the chat, lists, and opens with its unread tourists. */
    @Test
    fun publishTripNoticeThenCheckReaders() {
        val g = newGroup()
        // A tourist is invited directly through the API, and blockingFirst waits for the reply so
        // the group has a reader before publishing.
        ApiServiceImpl.get().apiService.inviteTourist(g.groupId, """["13900000001"]""").blockingFirst()
        // Publishing also sends a group chat message, which needs a connected IM client; the
        // callbacks are empty because the test reads the history afterwards.
        RongIMClient.connect("10001:im", object : RongIMClient.ConnectCallback() {
            override fun onSuccess(userId: String) {}
            override fun onError(errorCode: RongIMClient.ErrorCode) {}
            override fun onTokenIncorrect() {}
        })
        // contentType "1" opens the trip-notice list; tripNoticeChecks uses "2", which gives the
        // safety-reminder prompt.
        val list = Robolectric.buildActivity(GroupMsg1ListActivity::class.java,
                Intent().putExtra("groupId", g.groupId).putExtra("contentType", "1")).setup().get()
        menu(list).performClick()
        val c = Robolectric.buildActivity(GroupMsg1CreateActivity::class.java, shadowOf(list).nextStartedActivity).setup().get()
        c.findViewById<EditText>(R.id.vInput).setText("明早八点酒店大堂集合")
        menu(c).performClick()
        // Waits until the notice is both stored and the create screen is closing.
        idle { TestApi.server.state.table("notices").size() == 1 && c.isFinishing }
        val n = TestApi.server.state.table("notices").single() as JsonObject
        assertEquals("明早八点酒店大堂集合", n["noticeContent"].asString)
        var sent: List<Message>? = null
        // Asks for one message of the group's conversation, the one the publish step should have
        // sent.
        RongIMClient.getInstance().getHistoryMessages(Conversation.ConversationType.GROUP, g.groupId, -1, 1, object : RongIMClient.ResultCallback<List<Message>>() {
            override fun onSuccess(t: List<Message>) { sent = t }
            override fun onError(errorCode: RongIMClient.ErrorCode) {}
        })
        // The history callback is asynchronous, so the looper runs until it has set sent.
        idle { sent != null }
        assertEquals("明早八点酒店大堂集合", (sent!!.single().content as MsgTextImageMessage).content)

        idle { list.window.decorView.textViews().any { it.id == R.id.vValue && it.text.toString() == "明早八点酒店大堂集合" } }
        var row: View = list.window.decorView.textViews().first { it.id == R.id.vValue }
        while (row.parent !is RecyclerView) row = row.parent as View
        // The notice row opens the detail screen with the notice in its intent.
        row.performClick()
        val d = Robolectric.buildActivity(GroupMsg1DetailActivity::class.java, shadowOf(list).nextStartedActivity).setup().get()
        // The invited tourist has not read the notice, so their phone appears in the unread list.
        idle { d.window.decorView.textViews().any { it.text.toString() == "13900000001" } }
        assertEquals("阅读中", d.findViewById<TextView>(R.id.vState).text.toString())
    }

    /** Empty text is refused; a group without tourists cannot be notified. */
    @Test
    fun tripNoticeChecks() {
        val g = newGroup()
        val c = Robolectric.buildActivity(GroupMsg1CreateActivity::class.java,
                Intent().putExtra("groupId", g.groupId).putExtra("contentType", "2")).setup().get()
        menu(c).performClick()
        // This toast uses its own layout, so its text is read from the vMessage view rather than
        // through getTextOfLatestToast.
        assertEquals("请输入你要发布的安全提醒内容", ShadowToast.getLatestToast().view.findViewById<TextView>(R.id.vMessage).text.toString())
        c.findViewById<EditText>(R.id.vInput).setText("注意防晒")
        menu(c).performClick()
        // the menu comes back when the tourist list has answered
        idle { menu(c).isEnabled }
        // With no tourists invited the notice is never stored, and the screen stays open.
        assertEquals(0, TestApi.server.state.table("notices").size())
        assertTrue(!c.isFinishing)
    }

    /** A two-option vote published from the vote list; after a tourist votes, its detail shows the count and the option lists the voter. */
    @Test
    fun publishVoteThenSeeResults() {
        val g = newGroup()
        ApiServiceImpl.get().apiService.inviteTourist(g.groupId, """["13900000001"]""").blockingFirst()
        val list = Robolectric.buildActivity(GroupMsgVoteListActivity::class.java, Intent().putExtra("groupId", g.groupId)).setup().get()
        menu(list).performClick()
        val c = Robolectric.buildActivity(GroupMsgVoteCreateActivity::class.java, shadowOf(list).nextStartedActivity).setup().get()
        c.findViewById<EditText>(R.id.vInput).setText("明天去哪")
        // The two option fields appear only after layout, so the looper runs until both exist.
        idle { options(c).size == 2 }
        // Fields are filled in view order, so the first option is 灵隐寺 and the second is 千岛湖.
        options(c).zip(listOf("灵隐寺", "千岛湖")).forEach { (e, t) -> e.setText(t) }
        c.findViewById<View>(R.id.layTime).performClick()
        // The end time is taken as the picker offers it.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tx_finish).performClick()
        menu(c).performClick()
        idle { TestApi.server.state.table("votes").size() == 1 }
        val v = TestApi.server.state.table("votes").single() as JsonObject
        // The stored options keep the order in which they were typed.
        assertEquals(listOf("灵隐寺", "千岛湖"), v["option"].asJsonArray.map { it.asJsonObject["content"].asString })

        val tourist = TestApi.server.state.userByPhone("13900000001")!!["userId"].asLong
        // The ballot is added to the stored vote object itself, with the tourist's id and the
        // second option's id, so later reads see one vote without a tourist client.
        v["ballots"].asJsonArray.add(JsonObject().apply { addProperty("userId", tourist); add("optionId", v["option"].asJsonArray[1].asJsonObject["id"]) })
        idle { list.window.decorView.textViews().any { it.id == R.id.vValue && it.text.toString() == "明天去哪" } }
        var row: View = list.window.decorView.textViews().first { it.id == R.id.vValue }
        while (row.parent !is RecyclerView) row = row.parent as View
        row.performClick()
        val d = Robolectric.buildActivity(GroupMsgVoteDetailActivity::class.java, shadowOf(list).nextStartedActivity).setup().get()
        idle { d.window.decorView.textViews().any { it.text.toString() == "选项2 千岛湖" } }
        // Counts are shown in option order: zero for the first option and one for the second.
        assertEquals(listOf("0票", "1票"), d.window.decorView.textViews().filter { it.text.matches(Regex("\\d+票")) }.map { it.text.toString() })
        assertEquals("已结束", d.findViewById<TextView>(R.id.vState).text.toString())
        var option: View = d.window.decorView.textViews().first { it.text.toString() == "选项2 千岛湖" }
        // Climbs from the option label until it reaches a view that has a click listener; that
        // view opens the voter list.
        while (!option.hasOnClickListeners()) option = option.parent as View
        option.performClick()
        val m = Robolectric.buildActivity(GroupMsgVoteMemberListActivity::class.java, shadowOf(d).nextStartedActivity).setup().get()
        idle { m.window.decorView.textViews().any { it.text.toString() == "13900000001" } }
    }

    /** Theme, options and end time are asked for in turn. */
    @Test
    fun voteChecks() {
        val c = Robolectric.buildActivity(GroupMsgVoteCreateActivity::class.java, Intent().putExtra("groupId", newGroup().groupId)).setup().get()
        menu(c).performClick()
        sneakerShows(c, "请输入调整行程内容")
        c.findViewById<EditText>(R.id.vInput).setText("明天去哪")
        menu(c).performClick()
        // This refusal comes before the option fields are even laid out, which is why the idle
        // that waits for them follows it.
        sneakerShows(c, "请补全选项")
        idle { options(c).size == 2 }
        options(c).forEach { it.setText("x") }
        menu(c).performClick()
        sneakerShows(c, "请设置结束时间")
        assertEquals(0, TestApi.server.state.table("votes").size())
    }

    /**
     * The theme field vInput is not inside layGroupMsgVoteInput, which is why these lists hold
     * exactly two fields.
     */
    private fun options(a: Activity) = views(a.findViewById(R.id.layGroupMsgVoteInput)).filter { it is EditText }.map { it as EditText }

    /** Two prizes added (a zero count refused) make a raffle with levels 1 and 2; the entrants show the first three and 全部. */
    @Test
    fun createRaffle() {
        val g = newGroup()
        // Four tourists are invited so the entrant list has more than the three names shown at
        // first.
        ApiServiceImpl.get().apiService.inviteTourist(g.groupId, """["13900000001","13900000002","13900000003","13900000004"]""").blockingFirst()
        val r = Robolectric.buildActivity(RaffleCreateActivity::class.java, Intent().putExtra("groupId", g.groupId)).setup().get()
        idle { r.findViewById<TextView>(R.id.vTotalCount).text.toString() == "抽奖人名单(4)" }
        // With four entrants the 全部 link lAll is visible.
        assertEquals(View.VISIBLE, r.findViewById<View>(R.id.lAll).visibility)
        r.findViewById<EditText>(R.id.vInputName).setText("年会抽奖")
        // A count of "0" is refused with a toast, and the dialog stays open, so the same dialog is
        // corrected and confirmed just below.
        fillDialog(r, R.id.vAppend, "耳机", "0")
        assertEquals("请输入奖品个数", ShadowToast.getTextOfLatestToast())
        ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.vNumber).setText("1")
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialog_putting_sure).performClick()
        // The second prize gets count 3; only names and levels are asserted.
        fillDialog(r, R.id.vAppend, "水杯", "3")
        r.findViewById<View>(R.id.vSubmit).performClick()
        // The raffle is stored on the group object itself, so the check waits for that key.
        idle { groups().single().has("raffle") }
        val prizes = groups().single()["raffle"].asJsonObject["prize"].asJsonArray.map { it.asJsonObject }
        // Levels follow the order in which prizes were added, 1 then 2, whatever the counts.
        assertEquals(listOf("耳机" to 1, "水杯" to 2), prizes.map { it["prizeName"].asString to it["prizeLv"].asInt })
    }

    /** A name, then at least one prize. */
    @Test
    fun raffleChecks() {
        val r = Robolectric.buildActivity(RaffleCreateActivity::class.java, Intent().putExtra("groupId", newGroup().groupId)).setup().get()
        r.findViewById<View>(R.id.vSubmit).performClick()
        sneakerShows(r, "请输入抽奖活动名称")
        r.findViewById<EditText>(R.id.vInputName).setText("年会抽奖")
        r.findViewById<View>(R.id.vSubmit).performClick()
        sneakerShows(r, "请设置活动奖项")
        assertTrue(!groups().single().has("raffle"))
    }

    /** Taps [opener] of [a] and confirms the text-and-number dialog it opens with [text] and [number] (a prize and its count, an emergency contact and its phone). */
    private fun fillDialog(a: Activity, opener: Int, text: String, number: String) {
        // The dialog that opener starts becomes the latest dialog; prize and contact dialogs share
        // the vText, vNumber and dialog_putting_sure ids.
        a.findViewById<View>(opener).performClick()
        ShadowDialog.getLatestDialog().run {
            findViewById<EditText>(R.id.vText).setText(text)
            findViewById<EditText>(R.id.vNumber).setText(number)
            findViewById<View>(R.id.dialog_putting_sure).performClick()
        }
    }

    /** A tourist's evaluation shows its text with the tourist's name masked; a travel agency's shows the agency. */
    @Test
    fun readEvaluations() {
        // The mode extra picks tourist or agency evaluations, and evaluationId names a record the
        // server already holds.
        val t = Robolectric.buildActivity(GroupEvaluationActivity::class.java,
                Intent().putExtra("mode", "tourist").putExtra("evaluationId", "701")).setup().get()
        idle { t.findViewById<TextView>(R.id.vEvaluateContent6).text.toString() == "讲解很细致" }
        // The tourist's name is masked down to its first character.
        assertEquals("赵***", t.findViewById<TextView>(R.id.vDisplayName1).text.toString())
        val ta = Robolectric.buildActivity(GroupEvaluationActivity::class.java,
                Intent().putExtra("mode", "ta").putExtra("evaluationId", "801")).setup().get()
        idle { ta.findViewById<TextView>(R.id.vEvaluateContent6).text.toString() == "配合默契" }
        assertEquals("云游旅行社", ta.findViewById<TextView>(R.id.vDisplayName1).text.toString())
    }

    /** The finish screen shows the group with its QR code and leads to adding tourists and to the details. */
    @Test
    fun creationCompleteScreen() {
        val g = newGroup()
        // The finish screen takes the whole group as Gson JSON in the "groupInfo" extra.
        val a = Robolectric.buildActivity(GroupCreateCompleteActivity::class.java,
                Intent().putExtra("groupInfo", com.google.gson.Gson().toJson(g))).setup().get()
        assertEquals("西湖一日游", a.findViewById<TextView>(R.id.vGroupName).text.toString())
        assertTrue(a.findViewById<android.widget.ImageView>(R.id.vQRCode).drawable != null)
        a.findViewById<View>(R.id.vAddMember).performClick()
        shadowOf(a).nextStartedActivity.run {
            assertEquals(GroupAddMemberActivity::class.java.name, component!!.className)
            // The add-member screen is started with "guide" set to the string "false", the same
            // value addTouristsByTypedPhones passes.
            assertEquals("false", getStringExtra("guide"))
        }
        a.findViewById<View>(R.id.vDetail).performClick()
        assertEquals(g.groupId, shadowOf(a).nextStartedActivity.getStringExtra("groupId"))
    }

    /** Tapping the code shows it; 复制 puts it on the clipboard. */
    @Test
    fun copyGroupCode() {
        val g = newGroup()
        val a = detail(g)
        a.findViewById<View>(R.id.vCode).performClick()
        val d = ShadowDialog.getLatestDialog()
        // The dialog shows the server-assigned identification code returned by newGroup.
        assertEquals(g.identificationCode, d.findViewById<TextView>(R.id.vCode).text.toString())
        d.findViewById<View>(R.id.vCopy).performClick()
        idle { ShadowToast.getTextOfLatestToast() == "已复制团识别码" }
        // primaryClip is read from the shadowed system clipboard; !! fails the test if nothing was
        // copied.
        val clip = RuntimeEnvironment.getApplication().getSystemService(android.content.ClipboardManager::class.java).primaryClip!!
        assertEquals(g.identificationCode, clip.getItemAt(0).text.toString())
    }

    /** For a group in progress, 更多 → 查看定位 lists members online (recent position) or offline. */
    @Test
    fun memberPositionsOfGoingGroup() {
        val now = System.currentTimeMillis() / 1000
        // The group runs from an hour ago until a day from now, so it counts as in progress.
        val g = newGroup("进行中", now - 3600, now + 86400)
        ApiServiceImpl.get().apiService.inviteTourist(g.groupId, """["13900000001"]""").blockingFirst()
        // Only the signed-in guide uploads a position; the tourist never does, and should show as
        // offline.
        ApiServiceImpl.get().apiService.uploadPosition("[30.25,120.16]").blockingFirst()
        val a = detail(g)
        a.findViewById<View>(R.id.layGroupMore).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.layLocation).performClick()
        // The position screen starts only after an asynchronous step, so the looper runs until an
        // intent is queued.
        idle { shadowOf(a).peekNextStartedActivity() != null }
        val screen = Robolectric.buildActivity(GroupMapMemberPositionActivity::class.java, shadowOf(a).nextStartedActivity).setup()
        val m = screen.get()
        m.window.decorView.textViews().first { it.text.toString() == "列表模式" }.performClick()
        idle { m.window.decorView.textViews().count { it.id == R.id.vState } == 2 }
        // Each row's display name is paired with its state in list order, with the guide listed
        // before the tourist.
        assertEquals(listOf("导游小王" to "在线", "13900000001" to "离线"), m.window.decorView.textViews().filter { it.id == R.id.vState }
                .map { (it.parent as View).findViewById<TextView>(R.id.vDisplayName).text.toString() to it.text.toString() })
        screen.pause().stop().destroy() // ends the map's own threads, as in gatherPointOnMap
    }

    /** A group not in progress has no positions. */
    @Test
    fun positionsOnlyForGoingGroup() {
        val a = detail(newGroup())
        a.findViewById<View>(R.id.layGroupMore).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.layLocation).performClick()
        idle { ShadowToast.getTextOfLatestToast() == "仅进行中的团支持定位功能" }
    }

    /** The gather address opens the map at its point; an address without coordinates opens nothing. */
    @Test
    fun gatherPointOnMap() {
        val a = detail(newGroup())
        a.findViewById<View>(R.id.vGatherAddress).performClick()
        val map = shadowOf(a).nextStartedActivity
        // The map intent carries the title and both coordinates as string extras.
        assertEquals(listOf("断桥", "30.26", "120.15"), listOf("addressTitle", "lat", "lng").map { map.getStringExtra(it) })
        val mapScreen = Robolectric.buildActivity(GroupDetailMapActivity::class.java, map).setup()
        assertTrue(!mapScreen.get().isFinishing)
        // The map loads its tiles on its own threads while it is open; closed, none of them runs on into the next test.
        mapScreen.pause().stop().destroy()
        // This gather place has a name but no lat or lng, so the map icon is hidden and the tap
        // must start no map.
        val b = detail(newGroup(gather = """{"name":"酒店门口"}"""))
        assertEquals(View.INVISIBLE, b.findViewById<View>(R.id.vGatherAddressIcon).visibility)
        b.findViewById<View>(R.id.vGatherAddress).performClick()
        // Drains every queued intent, since nextStartedActivity returns null when none are left
        // and that ends the sequence.
        assertTrue(generateSequence { shadowOf(b).nextStartedActivity }.none { it.component?.className == GroupDetailMapActivity::class.java.name })
    }

    /** 更多 → 结束团 → 确定 ends the group on the server. */
    @Test
    fun endGroupFromDetailMenu() {
        val g = newGroup()
        val a = detail(g)
        menuConfirm(a, R.id.layFinish)
        // Ending the group moves its stored endTime before the current time.
        idle { groups().single()["endTime"].asLong < System.currentTimeMillis() / 1000 }
    }

    /** The owner deletes the group and the detail screen closes. */
    @Test
    fun ownerDeletesGroupFromDetailMenu() {
        val g = newGroup()
        val a = detail(g)
        menuConfirm(a, R.id.layDel)
        idle { a.isFinishing }
        // The group is removed from the server as well as the screen closing.
        assertTrue(groups().isEmpty())
    }

    /** For a guide who is not the owner the delete item is hidden. */
    @Test
    fun deleteHiddenForOtherGuide() {
        val g = newGroup()
        // Signing in with another phone after newGroup makes the current user a guide who does not
        // own the group.
        TestApi.signIn("13800000002")
        val a = detail(g)
        a.findViewById<View>(R.id.layGroupMore).performClick()
        assertEquals(View.INVISIBLE, ShadowDialog.getLatestDialog().findViewById<View>(R.id.layDel).visibility)
    }

    /** A typed phone number sends the transfer request for the group. */
    @Test
    fun transferGroupToTypedPhone() {
        val g = newGroup()
        val a = Robolectric.buildActivity(GroupAssignActivity::class.java, Intent().putExtra("groupId", g.groupId)).setup().get()
        // The server resolves the typed phone to an account, and the test expects 10002 as that
        // phone's id.
        input(a, "13800000002")
        idle { a.isFinishing }
        assertEquals(10002L, TestApi.server.state.table("groupTransfers").single().asJsonObject["toUserId"].asLong)
    }

    /** The title menu with no contact picked, and a phone with no account. */
    @Test
    fun transferGroupErrors() {
        val g = newGroup()
        val a = Robolectric.buildActivity(GroupAssignActivity::class.java, Intent().putExtra("groupId", g.groupId)).setup().get()
        // The title menu submits the contact selection, and nothing has been ticked yet.
        menu(a).performClick()
        sneakerShows(a, "尚未勾选任何成员")
        input(a, "13999999999")
        // An unknown phone leaves no sneaker or toast to wait for, so the looper just runs for a
        // second before checking.
        settle()
        assertTrue(TestApi.server.state.table("groupTransfers").size() == 0 && !a.isFinishing)
    }

    /** Tourists typed as "a-b" are both invited. */
    @Test
    fun addTouristsByTypedPhones() {
        val g = newGroup()
        val a = Robolectric.buildActivity(GroupAddMemberActivity::class.java,
                Intent().putExtra("groupId", g.groupId).putExtra("guide", "false")).setup().get()
        // The dialog takes several phones joined by "-".
        input(a, "13900000001-13900000002")
        idle { groups().single()["visitors"]?.asJsonArray?.size() == 2 }
        // visitors holds user ids; they are mapped back to their platformId phones, in the stored
        // order.
        assertEquals(listOf("13900000001", "13900000002"), groups().single()["visitors"].asJsonArray.map { TestApi.server.state.users[it.asLong]!!["platformId"].asString })
    }

    /**
     * Creates a group straight through the API with fixed contents: city 101, one contact, the
     * guide phone that the detail checks expect, a city description, and two carry items of which
     * only 身份证 is ticked. start is also passed as the gather time, and the default end lies 172799
     * seconds (48 hours less one second) after the default start. blockingFirst waits for the
     * reply, and its payload is cast to GroupInfo.
     */
    private fun newGroup(name: String = "西湖一日游", start: Long = 1904140800, end: Long = 1904313599,
                         gather: String = """{"name":"断桥","lat":"30.26","lng":"120.15"}"""): GroupInfo =
        (ApiServiceImpl.get().apiService.createGroup("", name, start, end, start, gather, """[{"city_id":"101","city_name":"杭州"}]""",
                """[{"contact_name":"张三","contact_phone":"13700000000"}]""",
                """[{"guide_name":"王小明","guide_phone":"13800000001"}]""",
                """[{"city_id":"101","city_name":"杭州","city_description":"杭州多雨"}]""",
                """[{"instructions_name":"身份证","instructions_state":"true"},{"instructions_name":"雨伞","instructions_state":"false"}]""",
                0, null).blockingFirst().extraReal() as GroupInfo).groupObj

    private fun detail(g: GroupInfo): Activity {
        // The detail screen loads the group by id, so it works for any group the server holds.
        val a = Robolectric.buildActivity(GroupDetailActivity::class.java, Intent().putExtra("groupId", g.groupId)).setup().get()
        // vCode is filled only once the server has replied, so matching it means the whole screen
        // has loaded.
        idle { a.findViewById<TextView>(R.id.vCode).text.toString() == g.identificationCode }
        return a
    }

    /**
     * Every row of the groups table is cast to JsonObject; the list is empty when no group exists.
     */
    private fun groups() = TestApi.server.state.table("groups").map { it as JsonObject }

    /** Opens 更多, taps [item] and confirms its dialog. */
    private fun menuConfirm(a: Activity, item: Int) {
        a.findViewById<View>(R.id.layGroupMore).performClick()
        val menu = ShadowDialog.getLatestDialog()
        menu.findViewById<View>(item).performClick()
        // The confirm dialog appears only after the menu item's work, so the looper runs until a
        // showing dialog other than the menu is the latest one; tapping earlier would hit the
        // menu.
        idle { ShadowDialog.getLatestDialog() != menu && ShadowDialog.getLatestDialog().isShowing }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.vConfirm).performClick()
    }

    /** Taps vAddMember and types [text] into the phone dialog. */
    private fun input(a: Activity, text: String) {
        // Guide transfer and member invitation both use vAddMember to open a phone dialog with
        // vInput and vConfirm.
        a.findViewById<View>(R.id.vAddMember).performClick()
        ShadowDialog.getLatestDialog().run {
            findViewById<EditText>(R.id.vInput).setText(text)
            findViewById<View>(R.id.vConfirm).performClick()
        }
    }

    /** Taps [day] of the month the date screen [t] lists second (next month), where a finger on it lands. */
    private fun tapDay(t: Activity, day: Int) {
        // Returns without tapping when position 1 is not bound or is not a SimpleMonthView, which
        // is why callers repeat the tap inside idle.
        val m = t.findViewById<RecyclerView>(R.id.vRecycler).findViewHolderForAdapterPosition(1)?.itemView as? SimpleMonthView ?: return
        // Scans the month view in 4-pixel steps, row by row, for the first point
        // getDayFromLocation maps to day. first throws if no such point exists, for example when
        // the view has no size yet.
        val (x, y) = (0 until m.height step 4).flatMap { y -> (0 until m.width step 4).map { it.toFloat() to y.toFloat() } }.first { m.getDayFromLocation(it.first, it.second) == day }
        // A single ACTION_UP at that point is the whole tap, because the month view picks the day
        // when the finger lifts.
        m.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0))
    }

    /** Adds a destination through the search screen that [a]'s 目的地 row opens: searches [keyword], taps the result [row] and, for a city, its sight [sight]. */
    private fun pickDestination(a: Activity, keyword: String, row: String, sight: String? = null) {
        // The 目的地 row starts the city search for a result, and that result is handed back at the
        // end.
        a.findViewById<View>(R.id.layDestination).performClick()
        val started = shadowOf(a).nextStartedActivityForResult
        val s = Robolectric.buildActivity(SearchCityActivity::class.java, started.intent).setup().get()
        s.findViewById<EditText>(R.id.vSearchInput).setText(keyword)
        s.findViewById<View>(R.id.vSubmit).performClick()
        // The looper runs until the row text exists and clickUp reports that it clicked it, since
        // search results arrive asynchronously.
        idle { s.window.decorView.withText(row)?.clickUp() == true }
        if (sight != null) {
            val list = shadowOf(s).nextStartedActivityForResult
            val l = Robolectric.buildActivity(SearchScenicSpotListActivity::class.java, list.intent).setup().get()
            idle { l.window.decorView.withText(sight)?.clickUp() == true }
            // The sight list's result goes back to the search screen first, which then sets the
            // result the caller receives.
            shadowOf(s).receiveResult(list.intent, Activity.RESULT_OK, shadowOf(l).resultIntent)
        }
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(s).resultIntent)
    }

    /** Taps [view], which starts a screen for a result, and answers it as that screen would. */
    private fun answer(a: Activity, view: Int, vararg extras: Pair<String, String>) {
        a.findViewById<View>(view).performClick()
        val started = shadowOf(a).nextStartedActivityForResult
        // Each pair becomes a string extra on the result intent, so callers must pass values in
        // the form the screen itself would return.
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, Intent().apply { extras.forEach { putExtra(it.first, it.second) } })
    }

    /**
     * Clicks the first text view in the dialog's window with exactly this text; first throws when
     * there is none.
     */
    private fun click(d: Dialog, text: String) = d.window!!.decorView.textViews().first { it.text.toString() == text }.performClick()


    /** Runs the looper until the sneaker of [a] has shown [text]; fails with what it showed. */
    private fun sneakerShows(a: Activity, text: String) {
        // Distinct sneaker texts are collected while waiting so a failure can report everything
        // that was shown.
        val seen = linkedSetOf<String>()
        try {
            idle { sneaker(a).also { if (it.isNotEmpty()) seen.add(it) }.contains(text) }
        } catch (e: IllegalStateException) {
            throw AssertionError("sneaker showed $seen, not $text; screen ${a.window.decorView.textViews().map { it.text }}; toast ${ShadowToast.getTextOfLatestToast()}; server ${TestApi.server.state.tables.keys}")
        }
    }

    /**
     * Joins the text of all view_sneaker views in the window; the result is empty when none is
     * shown.
     */
    private fun sneaker(a: Activity) = views(a.window.decorView).filter { it.id == R.id.view_sneaker }
        .joinToString { it.textViews().joinToString { it.text } }

    /** Runs the looper for a second, for calls whose failure leaves no mark. */
    private fun settle() {
        // Uses the wall clock, not the looper's clock, so it runs looper steps for about one real
        // second.
        val end = System.currentTimeMillis() + 1000
        idle { System.currentTimeMillis() > end }
    }

    /**
     * Only a BaseActivity has layTitle; !! fails if the title bar or its menu view is missing.
     */
    private fun menu(a: Activity) = (a as BaseActivity).layTitle!!.vMenu!!

    /**
     * Each step advances the main looper's shadow clock by 50 ms and then tests done, so at least
     * one step always runs; the 10000 bound is handed to idleUntil.
     */
    private fun idle(done: () -> Boolean) = idleUntil(10000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); done() }
}
