/*
 * Robolectric tests for private and group chat and for the member, notice and raffle screens
 * reached from a chat, run on a tall h1200dp screen so that more rows are laid out. The process
 * has one RongIMClient, which connect switches between users. A test sends as one user, reconnects
 * as another, then reads history or screens as that user. connect, send and history wait on the IM
 * callbacks by setting a local variable and polling it with idleUntil. newGroup inserts a group
 * JSON object into the server's groups table. Tests keep that object and read it again after
 * actions, expecting the server to update it in place.
 */
package com.android.travelorange.message

import android.app.Activity
import android.content.Intent
import android.view.View
import com.android.travelorange.TestApi
import com.android.travelorange.api.ApiServiceImpl
import com.android.travelorange.business.message.chat.ConversationActivity
import com.android.travelorange.business.message.GroupMemberActivity
import com.android.travelorange.business.message.GroupMemberListActivity
import com.android.travelorange.business.message.GroupMemberListReadonlyActivity
import com.android.travelorange.business.group.GroupMsg1CreateActivity
import com.android.travelorange.business.group.GroupAssignActivity
import com.android.travelorange.business.group.raffle.RaffleCreateActivity
import com.android.travelorange.view.TitleLayout
import android.widget.EditText
import android.Manifest
import android.graphics.Bitmap
import android.net.Uri
import android.view.MotionEvent
import java.io.File
import io.rong.message.ImageMessage
import io.rong.message.VoiceMessage
import com.android.travelorange.toastShows
import com.android.travelorange.shows
import org.junit.Assert.assertTrue
import org.junit.Assert.assertFalse
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowActivity
import android.os.Looper
import java.time.Duration
import com.android.travelorange.view.SwitchView
import android.widget.TextView
import org.robolectric.Shadows.shadowOf
import com.android.travelorange.business.message.chat.XhsEmoticonsKeyBoard2
import com.garbelor.guide.question.R
import com.android.travelorange.clickInDialog
import com.android.travelorange.clickText
import com.android.travelorange.idleUntil
import com.android.travelorange.lay
import android.support.v7.widget.RecyclerView
import com.android.travelorange.profile.follow
import com.android.travelorange.withText
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import io.rong.imlib.IRongCallback
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Conversation
import io.rong.imlib.model.Message
import io.rong.message.TextMessage
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Chat and the group's screens reached from it; the IM stand-in keeps its messages for the whole JVM. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class ChatJobsTest {

    @Before
    fun setUp() {
        TestApi.reset()
        TestApi.signIn()
    }

    /** Connects this process's IM client as [userId], as that user's device would. */
    private fun connect(userId: Long) {
        // Only onSuccess sets done. An error leaves the wait polling until idleUntil gives up.
        var done = false
        // The token is the user id followed by ":im".
        RongIMClient.connect("$userId:im", object : RongIMClient.ConnectCallback() {
            override fun onSuccess(s: String) { done = true }
            override fun onError(e: RongIMClient.ErrorCode) {}
            override fun onTokenIncorrect() {}
        })
        idleUntil { done }
    }

    private fun send(type: Conversation.ConversationType, targetId: String, text: String) {
        var done = false
        // The two nulls are the push content and push data.
        RongIMClient.getInstance().sendMessage(type, targetId, TextMessage.obtain(text), null, null, object : IRongCallback.ISendMessageCallback {
            override fun onAttached(message: Message) {}
            override fun onSuccess(message: Message) { done = true }
            override fun onError(message: Message, errorCode: RongIMClient.ErrorCode) {}
        })
        idleUntil { done }
    }

    private fun history(type: Conversation.ConversationType, targetId: String): List<Message> {
        var list: List<Message>? = null
        // Asks for up to 20 messages, with -1 as the oldest-message id. Tests take first() as the
        // newest message.
        RongIMClient.getInstance().getHistoryMessages(type, targetId, -1, 20, object : RongIMClient.ResultCallback<List<Message>>() {
            override fun onSuccess(t: List<Message>) { list = t }
            override fun onError(e: RongIMClient.ErrorCode) {}
        })
        idleUntil { list != null }
        return list!!
    }

    /**
     * nanoTime makes each groupId unique. The owner 10001 is the signed-in user. startTime and
     * endTime are epoch seconds, compared with currentTimeMillis / 1000 elsewhere, so a new group
     * counts as under way.
     */
    private fun newGroup(name: String = "西湖三日游"): JsonObject = JsonParser().parse("""{"groupId": "G${System.nanoTime()}", "groupName": "$name",
            "groupOwner": 10001, "startTime": 1765900000, "endTime": 1904313599, "visitors": [], "guideMembers": []}""").asJsonObject
            .also { TestApi.server.state.table("groups").add(it) }

    private fun openGroupChat(g: JsonObject): ConversationActivity = Robolectric.buildActivity(ConversationActivity::class.java, Intent()
            .putExtra("conversationType", "GROUP").putExtra("targetId", g["groupId"].asString).putExtra("conversationTitle", g["groupName"].asString))
            .setup().get()

    /** Opens the chat's "+" panel and taps [name] in it. */
    private fun func(chat: Activity, name: String) {
        chat.window.decorView.withText("+")!!.performClick()
        // The panel is laid out before clickText so that its items can be found. check fails the
        // test if the name is missing.
        chat.window.decorView.lay()
        check(chat.window.decorView.clickText(name))
    }

    /** A private message shows in the message centre with its unread count; opening it and replying delivers the reply. */
    @Test
    fun privateChatReceiveAndReply() {
        // The message is sent as 10002, then the client reconnects as 10001, so it arrives unread.
        connect(10002)
        send(Conversation.ConversationType.PRIVATE, "10001", "明天几点集合？")
        connect(10001)
        val main = messageTab()
        var row: View? = null
        // The row is reached through rowOf from the message text. The wait ends only when that row
        // also shows the sender name 李华.
        idleUntil { row = main.window.decorView.withText("明天几点集合？")?.let(::rowOf); row != null && row!!.withText("李华") != null }
        assertEquals("1", row!!.withText("1")?.text.toString())
        row!!.performClick()
        val chat: ConversationActivity = follow(main)
        idleUntil { chat.window.decorView.withText("明天几点集合？") != null }
        // The reply is typed straight into the keyboard's etChat field, then sent with 发送.
        chat.findViewById<XhsEmoticonsKeyBoard2>(R.id.ekBar).etChat.setText("早上八点")
        chat.window.decorView.withText("发送")!!.performClick()
        idleUntil { chat.window.decorView.withText("早上八点") != null }
        // The client reconnects as 10002 to read its own copy. The reply is still UNREAD there
        // because 10002 never opened the chat.
        connect(10002)
        val got = history(Conversation.ConversationType.PRIVATE, "10001").first()
        assertEquals("早上八点", (got.content as TextMessage).content)
        assertEquals(Message.ReceivedStatus.UNREAD, got.receivedStatus)
    }

    /** The group owner ends the group from the chat's panel, after confirming. */
    @Test
    fun endGroupFromChatPanel() {
        connect(10001)
        val g = newGroup()
        val chat = openGroupChat(g)
        func(chat, "结束团")
        clickInDialog("确定")
        // The wait lasts until the stored endTime falls below the current time in seconds.
        idleUntil { g["endTime"].asLong < System.currentTimeMillis() / 1000 }
    }

    /**
     * The phones are sent as a JSON array string, e.g. "13900000001","13900000002" →
     * ["13900000001","13900000002"]. blockingFirst waits for the response.
     */
    private fun invite(g: JsonObject, vararg phones: String) =
            ApiServiceImpl.get().apiService.inviteTourist(g["groupId"].asString, phones.joinToString(",", "[", "]") { "\"$it\"" }).blockingFirst()

    /** From the group chat's title icon, the members screen lists the tourists; the owner removes one and mutes the group. */
    @Test
    fun groupMembersRemoveTouristAndMute() {
        connect(10001)
        val g = newGroup()
        invite(g, "13900000001", "13900000002")
        val chat = openGroupChat(g)
        var menu: View? = null
        // vMenu is captured only once it is visible, which happens after the group has loaded.
        idleUntil { menu = chat.findViewById<TitleLayout>(R.id.layTitle).vMenu; menu?.visibility == View.VISIBLE }
        menu!!.performClick()
        val members: GroupMemberActivity = follow(chat)
        val tourists = members.findViewById<View>(R.id.layTourist)
        idleUntil { tourists.withText("13900000002") != null }
        assertEquals("游客(2)", members.findViewById<TextView>(R.id.vTouristTip).text.toString())
        // Tapping the 删除 tile switches the list into delete mode. The layout pass then shows the
        // vDelete badges.
        rowOf(tourists.withText("删除")!!).performClick()
        members.window.decorView.lay()
        rowOf(tourists.withText("13900000002")!!).findViewById<View>(R.id.vDelete).performClick()
        // The list of visitors must be exactly the first tourist's id.
        idleUntil { g["visitors"].asJsonArray.map { it.asLong } == listOf(TestApi.server.state.userByPhone("13900000001")!!["userId"].asLong) }
        val mute = members.findViewById<SwitchView>(R.id.vNotificationStatus)
        // The switch starts opened. Tapping it turns on do-not-disturb for the group in the IM
        // client.
        idleUntil { mute.isOpened }
        mute.performClick()
        var status: Conversation.ConversationNotificationStatus? = null
        // The status is queried again on every check, because the callback may fire later than the
        // check.
        idleUntil {
            RongIMClient.getInstance().getConversationNotificationStatus(Conversation.ConversationType.GROUP, g["groupId"].asString,
                    object : RongIMClient.ResultCallback<Conversation.ConversationNotificationStatus>() {
                        override fun onSuccess(t: Conversation.ConversationNotificationStatus) { status = t }
                        override fun onError(e: RongIMClient.ErrorCode) {}
                    })
            status == Conversation.ConversationNotificationStatus.DO_NOT_DISTURB
        }
    }

    /** With a published raffle, the chat panel's 抽奖 shows its prizes and each tourist's result. */
    @Test
    fun raffleShowsPrizesAndResults() {
        connect(10001)
        val g = newGroup()
        invite(g, "13900000001", "13900000002")
        // Two prize levels: 1 耳机 at level 1, and 3 水杯 at level 2.
        ApiServiceImpl.get().apiService.createRaffle(g["groupId"].asString,
                """[{"prizeName":"耳机","prizeNumber":"1","prizeLv":1},{"prizeName":"水杯","prizeNumber":"3","prizeLv":2}]""", "年会抽奖").blockingFirst()
        // A draw for the first tourist at level 2 is added straight into g's raffle object, which
        // createRaffle stored on the group.
        g["raffle"].asJsonObject.add("draws", JsonParser().parse(
                """[{"userId": ${TestApi.server.state.userByPhone("13900000001")!!["userId"].asLong}, "prizeLv": 2}]"""))
        val chat = openGroupChat(g)
        func(chat, "抽奖")
        val raffle: Activity = follow(chat)
        val root = raffle.window.decorView
        idleUntil { root.lay(); root.withText("13900000002(13900000002)") != null && root.withText("奖品数量 3") != null }
        // Level 2 shows as 二等奖. A tourist with no draw shows 未抽奖.
        assertEquals("二等奖", rowOf(root.withText("13900000001(13900000001)")!!).withText("二等奖")?.text.toString())
        assertEquals("未抽奖", rowOf(root.withText("13900000002(13900000002)")!!).withText("未抽奖")?.text.toString())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        // !! fails the test if the raffle's title 年会抽奖 is not shown after the final looper
        // advance.
        root.withText("年会抽奖")!!
    }

    /** Picking one of two tourists for a trip notice sends the notice to that tourist only. */
    @Test
    fun pickMembersForNotice() {
        val g = newGroup()
        invite(g, "13900000001", "13900000002")
        val create = Robolectric.buildActivity(GroupMsg1CreateActivity::class.java,
                Intent().putExtra("groupId", g["groupId"].asString).putExtra("contentType", "1")).setup().get()
        create.findViewById<View>(R.id.layTarget).performClick()
        val pick: GroupMemberListActivity = follow(create)
        idleUntil { pick.window.decorView.lay(); pick.window.decorView.withText("13900000002") != null }
        // The notice below goes to 13900000001 only, so tapping 13900000002's row takes that
        // tourist out of the selection.
        rowOf(pick.window.decorView.withText("13900000002")!!).performClick()
        pick.layTitle!!.vMenu!!.performClick()
        val result = shadowOf(pick)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        // The picker was built from create's own start intent, so its result is delivered against
        // that intent.
        shadowOf(create).receiveResult(pick.intent, result.resultCode, result.resultIntent)
        create.findViewById<EditText>(R.id.vInput).setText("明早八点集合")
        create.layTitle!!.vMenu!!.performClick()
        // The wait lasts until the server has stored exactly one notice.
        idleUntil { TestApi.server.state.table("notices").size() == 1 }
        val id = TestApi.server.state.userByPhone("13900000001")!!["userId"].asLong
        assertEquals(listOf(id), (TestApi.server.state.table("notices")[0] as JsonObject)["user"].asJsonArray.map { it.asLong })
    }

    /** The raffle's 全部 opens the read-only list of every tourist. */
    @Test
    fun readonlyMemberList() {
        val g = newGroup()
        invite(g, "13900000001", "13900000002", "13900000003", "13900000004")
        val create = Robolectric.buildActivity(RaffleCreateActivity::class.java, Intent().putExtra("groupId", g["groupId"].asString)).setup().get()
        // lAll becomes visible after the group's tourists have loaded.
        idleUntil { create.findViewById<View>(R.id.lAll).visibility == View.VISIBLE }
        create.findViewById<View>(R.id.lAll).performClick()
        val list: GroupMemberListReadonlyActivity = follow(create)
        list.window.decorView.lay()
        // All four invited phone numbers are shown.
        assertEquals(4, (1..4).count { list.window.decorView.withText("1390000000$it") != null })
    }

    private fun openPrivateChat(targetId: String): ConversationActivity = Robolectric.buildActivity(ConversationActivity::class.java, Intent()
            .putExtra("conversationType", "PRIVATE").putExtra("targetId", targetId).putExtra("conversationTitle", "李华")).setup().get()

    /** A picture from the album is uploaded and reaches the other user as an image with its uploaded address; one that can't be compressed is marked failed. */
    @Test
    fun sendPicture() {
        connect(10001)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val chat = openPrivateChat("10002")
        func(chat, "图片")
        var asked: ShadowActivity.IntentForResult? = null
        // asked is set inside the wait, because the album request is started after the panel tap
        // is handled.
        idleUntil { asked = shadowOf(chat).nextStartedActivityForResult; asked != null }
        val photo = File(chat.cacheDir, "photo.png")
        // A real 400x300 PNG goes into the cache and is returned as the album pick.
        photo.outputStream().use { Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(chat).receiveResult(asked!!.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        // A remoteUri appears only after the upload finishes, hence the longer 15000 limit.
        idleUntil(15000) { (history(Conversation.ConversationType.PRIVATE, "10002").firstOrNull()?.content as? ImageMessage)?.remoteUri != null }
        val url = (history(Conversation.ConversationType.PRIVATE, "10002").first().content as ImageMessage).remoteUri.toString()
        assertTrue(TestApi.upload.files.containsKey(url.substringAfterLast("/")))
        // As 10002, the received copy must carry the same uploaded address.
        connect(10002)
        assertEquals(url, (history(Conversation.ConversationType.PRIVATE, "10001").first().content as ImageMessage).remoteUri.toString())
        connect(10001)
        func(chat, "图片")
        idleUntil { asked = shadowOf(chat).nextStartedActivityForResult; asked != null }
        shadowOf(chat).receiveResult(asked!!.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        chat.cacheDir.listFiles { f -> f.name.startsWith("picked") }!!.forEach { it.delete() } // gone before it is compressed
        // The newest message in the conversation ends up marked FAILED instead of sent.
        idleUntil { history(Conversation.ConversationType.PRIVATE, "10002").first().sentStatus == Message.SentStatus.FAILED }
    }

    /** Holding the voice button for two seconds sends a two-second voice message, also after a small move; sliding up before letting go sends none. */
    @Test
    fun sendVoice() {
        connect(10001)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val chat = openPrivateChat("10003")
        val voice = chat.window.decorView.withText("按住 说话")!!
        // Every event uses x 10. y defaults to 10, inside the button.
        fun touch(action: Int, y: Float = 10f) = voice.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10f, y, 0))
        touch(MotionEvent.ACTION_DOWN)
        // The button is held for two seconds by advancing the main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // A move to y -1000, far above the button, cancels the recording, so this release sends
        // nothing.
        touch(MotionEvent.ACTION_MOVE, -1000f)
        touch(MotionEvent.ACTION_UP, -1000f)
        shadowOf(Looper.getMainLooper()).idle()
        touch(MotionEvent.ACTION_DOWN)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // A small move to y 5 still sends.
        touch(MotionEvent.ACTION_MOVE, 5f)
        touch(MotionEvent.ACTION_UP, 5f)
        idleUntil { history(Conversation.ConversationType.PRIVATE, "10003").isNotEmpty() }
        // Exactly one message, lasting 2 seconds, proves the slid-away recording was not sent.
        assertEquals(listOf(2), history(Conversation.ConversationType.PRIVATE, "10003").map { (it.content as VoiceMessage).duration })
    }

    /** Once the other user opens the chat, my message there shows as read. */
    @Test
    fun readReceipt() {
        connect(10001)
        send(Conversation.ConversationType.PRIVATE, "10002", "到酒店了吗？")
        val chat = openPrivateChat("10002")
        val row = { chat.window.decorView.withText("到酒店了吗？")?.let(::rowOf) }
        idleUntil { row() != null }
        // The receipt mark stays hidden until the other user has read the message.
        assertEquals(View.GONE, row()!!.findViewById<View>(R.id.vMsgReceipt).visibility)
        connect(10002)
        // As 10002, the client sends 10001 a read receipt stamped with the current time.
        RongIMClient.getInstance().sendReadReceiptMessage(Conversation.ConversationType.PRIVATE, "10001", System.currentTimeMillis())
        shadowOf(Looper.getMainLooper()).idle()
        connect(10001)
        // Back as 10001, the open chat shows the receipt mark on that row.
        idleUntil { chat.window.decorView.lay(); row()!!.findViewById<View>(R.id.vMsgReceipt).visibility == View.VISIBLE }
    }

    /** 查看定位 is refused for a group that is not under way; the picker refuses an empty choice. */
    @Test
    fun groupChecks() {
        connect(10001)
        // The start is moved later than the current time, so the group is not under way.
        val g = newGroup().apply { addProperty("startTime", 1904140800) }
        func(openGroupChat(g), "查看定位")
        idleUntil { toastShows("仅进行中的团支持定位功能") }
        invite(g, "13900000001")
        val pick = Robolectric.buildActivity(GroupMemberListActivity::class.java, Intent().putExtra("groupId", g["groupId"].asString)).setup().get()
        idleUntil { pick.window.decorView.lay(); pick.window.decorView.withText("13900000001") != null }
        // With the only member selected, 全选 clears the selection, which is why the confirm below
        // is refused.
        pick.findViewById<View>(R.id.laySelectAll).performClick()
        pick.layTitle!!.vMenu!!.performClick()
        idleUntil { shows(pick, "请勾选至少1位团成员") }
        // The refused confirm leaves the picker open.
        assertFalse(pick.isFinishing)
    }

    /** A message in a group chat shows in 带团消息 under the group's name with its unread count, and opens that chat. */
    @Test
    fun groupConversationRow() {
        val g = newGroup("千岛湖二日游")
        connect(10001)
        connect(10002)
        // The message is sent as 10002 into the group, then the client reconnects as 10001 to see
        // it as unread.
        send(Conversation.ConversationType.GROUP, g["groupId"].asString, "大家好，我是李导")
        connect(10001)
        val main = messageTab()
        var row: View? = null
        idleUntil { row = main.window.decorView.withText("大家好，我是李导")?.let(::rowOf); row != null && row!!.withText("千岛湖二日游") != null }
        assertEquals("1", row!!.withText("1")?.text.toString())
        row!!.performClick()
        val chat: ConversationActivity = follow(main)
        idleUntil { chat.window.decorView.withText("大家好，我是李导") != null }
        assertEquals(g["groupId"].asString, chat.intent.getStringExtra("targetId"))
    }

    /** The owner's own tile gets no remove badge; a guide who is not the owner gets no add/remove tiles for guides. */
    @Test
    fun groupMemberChecks() {
        connect(10001)
        val g = newGroup().apply { add("guideMembers", JsonParser().parse("[10001, 10003]")) }
        // groupOwner is passed as a string extra. The screen compares it with the signed-in user,
        // 10001.
        fun open(owner: Long) = Robolectric.buildActivity(GroupMemberActivity::class.java, Intent().putExtra("groupOwner", "$owner")
                .putExtra("targetId", g["groupId"].asString).putExtra("conversationType", "GROUP").putExtra("conversationTitle", "西湖三日游")).setup().get()
        val members = open(10001)
        val guides = members.findViewById<View>(R.id.layGuides)
        idleUntil { members.window.decorView.lay(); guides.withText("导游小张") != null }
        // Entering delete mode puts a vDelete badge on the guides' tiles.
        rowOf(guides.withText("删除")!!).performClick()
        members.window.decorView.lay()
        assertEquals(View.VISIBLE, rowOf(guides.withText("导游小张")!!).findViewById<View>(R.id.vDelete).visibility)
        // 王小明 is the signed-in owner's own tile, which gets no badge.
        assertEquals(View.GONE, rowOf(guides.withText("王小明")!!).findViewById<View>(R.id.vDelete).visibility)
        // Changing the stored owner before reopening makes the signed-in user a guide who is not
        // the owner.
        g.addProperty("groupOwner", 10002)
        val other = open(10002)
        val otherGuides = other.findViewById<View>(R.id.layGuides)
        idleUntil { other.window.decorView.lay(); otherGuides.withText("导游小张") != null }
        assertEquals(null, otherGuides.withText("删除"))
        assertEquals(null, otherGuides.withText("添加"))
    }

    /** The chat opens on the newest ten messages; reaching the top of the list loads the older ones. */
    @Test
    fun historyPages() {
        connect(10001)
        connect(10004)
        (1..12).forEach { send(Conversation.ConversationType.PRIVATE, "10001", "第${it}条") }
        connect(10001)
        val chat = openPrivateChat("10004")
        val root = chat.window.decorView
        idleUntil { root.lay(); root.withText("第12条") != null }
        // Only the newest ten, 第3条 to 第12条, are shown at first, so 第2条 is absent.
        assertEquals(listOf("第3条", "第12条"), listOf(3, 12).mapNotNull { root.withText("第${it}条")?.text?.toString() })
        assertEquals(null, root.withText("第2条"))
        val list = chat.findViewById<RecyclerView>(R.id.layChat)
        // A drag from y 100 down to y 500, with event times 1000 ms apart, pulls the list downward
        // at its top.
        listOf(MotionEvent.ACTION_DOWN to 100f, MotionEvent.ACTION_MOVE to 300f, MotionEvent.ACTION_MOVE to 500f, MotionEvent.ACTION_UP to 500f)
                .forEachIndexed { i, (action, y) -> list.dispatchTouchEvent(MotionEvent.obtain(0, 1000L * i, action, 100f, y, 0)) }
        // The main looper advances 100 ms on each check until the oldest message, 第1条, has loaded.
        idleUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); root.lay(); root.withText("第1条") != null }
    }

    /** Only the group's owner gets 导游转团 in the chat panel, and it opens the transfer screen. */
    @Test
    fun assignOnlyForOwner() {
        connect(10001)
        val mine = openGroupChat(newGroup())
        // The second group is owned by 10002, so the signed-in user is not its owner.
        val theirs = openGroupChat(newGroup().apply { addProperty("groupOwner", 10002) })
        listOf(mine, theirs).forEach { chat ->
            idleUntil { chat.findViewById<TitleLayout>(R.id.layTitle).vMenu?.visibility == View.VISIBLE }
            chat.window.decorView.withText("+")!!.performClick()
            chat.window.decorView.lay()
        }
        assertEquals(null, theirs.window.decorView.withText("导游转团"))
        // check fails the test if 导游转团 is missing from the owner's panel.
        check(mine.window.decorView.clickText("导游转团"))
        assertEquals(GroupAssignActivity::class.java.name, shadowOf(mine).nextStartedActivity.component!!.className)
    }
}
