/*
 * Robolectric tests cover how the app reacts to pushes and chat messages, and three screens
 * reached from outside the usual navigation: web pages, the HzSDK's H5 page and the single-value
 * editor. Pushes are delivered by calling the app's JPush receiver directly with an intent
 * carrying the extras, and the main looper is then idled so work the receiver posted runs before
 * assertions. Depending on the test, the main screen is already built, built only after the push,
 * or paused and stopped so none is in front. Results are read from started intents, visible
 * fragments, posted notifications, dialogs, toasts and activity results.
 */
package com.android.travelorange.push

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.widget.EditText
import cn.jpush.android.api.JPushInterface
import com.android.travelorange.App
import com.android.travelorange.JPushReceiver
import com.android.travelorange.LauncherActivity
import com.android.travelorange.TestApi
import com.android.travelorange.business.HzWebActivity
import com.android.travelorange.business.PropertyEditActivity
import com.android.travelorange.business.WebActivity
import com.android.travelorange.business.demand.DemandDetailActivity
import com.android.travelorange.business.home.MainActivity
import com.android.travelorange.business.home.MainMessageFragment
import com.android.travelorange.idleUntil
import com.android.travelorange.latestDialog
import com.android.travelorange.toastShows
import com.android.travelorange.utils.HzUtil
import com.android.travelorange.view.ShareDialog
import com.garbelor.guide.question.R
import io.rong.imlib.IRongCallback
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Conversation
import io.rong.imlib.model.Message
import io.rong.message.TextMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.webkit.WebView
import android.view.View
import android.view.ViewGroup

@RunWith(RobolectricTestRunner::class)
class PushJobsTest {
    /**
     * A getter, so each test reads the application of the current Robolectric run.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = TestApi.reset()

    /** The push service's part: JPush hands a broadcast with the push's extras to the app's receiver. */
    private fun push(action: String, extra: String) =
            JPushReceiver().onReceive(app, Intent(action).putExtra(JPushInterface.EXTRA_EXTRA, extra).putExtra(JPushInterface.EXTRA_MESSAGE, ""))

    /**
     * Runs everything queued on the main looper, including work the receiver or IM callbacks
     * posted.
     */
    private fun idle() = shadowOf(android.os.Looper.getMainLooper()).idle()

    /** Opening a demand notification while the app runs shows that demand over the main screen. */
    @Test
    fun notificationOpensItsTarget() {
        TestApi.signIn()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        push(JPushInterface.ACTION_NOTIFICATION_OPENED, """{"type":10301,"demandId":5}""")
        idle()
        val next = shadowOf(main).nextStartedActivity
        assertEquals(DemandDetailActivity::class.java.name, next.component!!.className)
        // The numeric demandId in the push is passed on as the string "5".
        assertEquals("5", next.getStringExtra("demandInfoId"))
    }

    /** With the app closed, a message notification starts it and the main screen opens on messages. */
    @Test
    fun notificationColdStartsOnMessages() {
        TestApi.signIn()
        push(JPushInterface.ACTION_NOTIFICATION_OPENED, """{"type":10501}""")
        // No activity exists yet, so the start is recorded on the application, and it targets the
        // launcher rather than the messages screen itself.
        assertEquals(LauncherActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        // single fails if the messages fragment is missing or present more than once.
        assertTrue(main.supportFragmentManager.fragments.single { it is MainMessageFragment }.isVisible)
    }

    /** A silent "profile changed" push reloads the signed-in user from the server. */
    @Test
    fun silentPushRefreshesProfile() {
        TestApi.signIn()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // The server's nickname changes only after the main screen is up, so the refresh comes
        // from the push and not from the start.
        TestApi.server.state.users[10001L]!!.addProperty("nickName", "王导")
        push(JPushInterface.ACTION_MESSAGE_RECEIVED, """{"type":10007}""")
        idleUntil { App.get().currentUser!!.nickName == "王导" }
    }

    /** A private chat message arriving while no screen is shown raises a notification that opens the app. */
    @Test
    fun backgroundChatMessageNotifies() {
        TestApi.signIn()
        // Paused and stopped, so no screen of the app is in front when the message arrives.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().pause().stop()
        // Another user's device sends a message; the app's IM connection then receives it.
        RongIMClient.connect("20002:im", object : RongIMClient.ConnectCallback() {
            override fun onSuccess(s: String) {}
            override fun onError(e: RongIMClient.ErrorCode) {}
            override fun onTokenIncorrect() {}
        })
        idle()
        RongIMClient.getInstance().sendMessage(Conversation.ConversationType.PRIVATE, "10001", TextMessage.obtain("在吗"), null, null,
                object : IRongCallback.ISendMessageCallback {
                    override fun onAttached(message: Message) {}
                    override fun onSuccess(message: Message) {}
                    override fun onError(message: Message, errorCode: RongIMClient.ErrorCode) {}
                })
        idle()
        // The app's own user connects again, after which the message is delivered to it.
        RongIMClient.connect("10001:im", object : RongIMClient.ConnectCallback() {
            override fun onSuccess(s: String) {}
            override fun onError(e: RongIMClient.ErrorCode) {}
            override fun onTokenIncorrect() {}
        })
        idle()
        // Exactly one notification is expected; single fails on none or more.
        val shown = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.single()
        assertEquals("收到一条新的聊天消息", shown.extras.getCharSequence("android.text").toString())
        // Tapping the notification starts the launcher, as a cold start would.
        assertEquals(LauncherActivity::class.java.name, shadowOf(shown.contentIntent).savedIntent.component!!.className)
        // Destroyed here because it was built but left stopped.
        main.destroy()
    }

    private fun webViewOf(activity: Activity): WebView {
        // Depth-first search returning the first WebView; the caller's null assertion fails if the
        // screen has none.
        fun find(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().mapNotNull { find(g.getChildAt(it)) }.firstOrNull() }
        return find(activity.window.decorView)!!
    }

    /** A web page is loaded and shared from the menu (WeChat is not on this machine). */
    @Test
    fun webPageLoadsAndShares() {
        // The page is served by the test server, so the loaded URL can be compared exactly.
        val url = TestApi.server.url + "page.html"
        val web = Robolectric.buildActivity(WebActivity::class.java, Intent(app, WebActivity::class.java)
                .putExtra("url", url).putExtra("title", "积分规则")).setup().get()
        assertEquals(url, shadowOf(webViewOf(web)).lastLoadedUrl)
        // The title bar's menu opens the share dialog.
        web.layTitle!!.vMenu!!.performClick()
        assertTrue(latestDialog() is ShareDialog)
        latestDialog().findViewById<View>(R.id.v_wechat).performClick()
        assertTrue(toastShows("尚未安装微信客户端"))
    }

    /** The HzSDK opens its promotional page in the app's H5 screen, whose share goes to the share dialog. */
    @Test
    fun hzPageOpensAndShares() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The SDK's listener is called directly, as the SDK would when it opens a page.
        HzUtil.hzSDKListener.onWebViewOpen(main, "http://127.0.0.1/hz.html")
        val next = shadowOf(main).nextStartedActivity
        val hz = Robolectric.buildActivity(HzWebActivity::class.java, next).setup().get()
        assertEquals("http://127.0.0.1/hz.html", shadowOf(webViewOf(hz)).lastLoadedUrl)
        // The share click is delivered with empty values in the middle arguments; only the page
        // and callback URLs are given.
        HzUtil.hzSDKListener.onWebViewShareClick(hz, "http://127.0.0.1/hz.html", "", "", "", "http://127.0.0.1/cb")
        latestDialog().findViewById<View>(R.id.v_wechat).performClick()
        assertTrue(toastShows("尚未安装微信客户端"))
    }

    /** One text value is edited and handed back with its action. */
    @Test
    fun editOneTextValue() {
        val edit = Robolectric.buildActivity(PropertyEditActivity::class.java, Intent(app, PropertyEditActivity::class.java)
                .putExtra("action", "nickname").putExtra("title", "昵称").putExtra("content", "小王").putExtra("maxLength", "10")).setup().get()
        val input = edit.findViewById<EditText>(R.id.vInput)
        assertEquals("小王", input.text.toString())
        input.setText("王导游")
        // With maxLength 10, the three characters typed leave 7.
        assertEquals("7", edit.findViewById<android.widget.TextView>(R.id.vLimit).text.toString())
        // The menu button hands the value back and sets the result, which is read below through
        // the shadow.
        edit.layTitle!!.vMenu!!.performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(edit).resultCode)
        assertEquals("王导游", shadowOf(edit).resultIntent.getStringExtra("result"))
        assertEquals("nickname", shadowOf(edit).resultIntent.getStringExtra("action"))
    }
}
