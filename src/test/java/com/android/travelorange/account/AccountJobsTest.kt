/*
 * Drives the account screens end to end under Robolectric against the test API server. Each test
 * builds an activity, types into its fields by view id, clicks, and then uses idleUntil to wait
 * until the server's answer reaches the main looper. Results are checked three ways: through
 * App.get().currentUser, through the activity the screen started next as recorded by its shadow,
 * and through the server's own state such as AccountRoutes.smsCodes and state.userByPhone. A
 * screen that another screen starts is built by hand from the recorded intent, and its result goes
 * back through receiveResult.
 */
package com.android.travelorange.account

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import apiserver.AccountRoutes
import com.android.travelorange.App
import com.android.travelorange.TestApi
import com.android.travelorange.business.account.GuideEditAvatarActivity
import com.android.travelorange.business.account.GuideEditLanguageActivity
import com.android.travelorange.business.account.GuideEditLifeIconActivity
import com.android.travelorange.business.account.GuideEditTagActivity
import com.android.travelorange.business.account.LoginActivity
import com.android.travelorange.business.account.PhoneBindActivity
import com.android.travelorange.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.modelmsg.SendAuth
import wxapi.WxApiServer
import com.android.travelorange.business.account.PhoneAreaCodeActivity
import com.android.travelorange.business.account.PwdResetActivity
import com.android.travelorange.business.account.RegisterActivity
import com.android.travelorange.business.guide.GuideInfoEditActivity
import com.android.travelorange.business.home.MainActivity
import com.android.travelorange.clickInDialog
import com.android.travelorange.idleUntil
import com.android.travelorange.shows
import com.android.travelorange.spReadString
import com.android.travelorange.toastShows
import com.android.travelorange.withText
import com.android.travelorange.clickUp
import com.android.travelorange.latestDialog
import com.garbelor.guide.question.R
import io.rong.imlib.RongIMClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Runs under RobolectricTestRunner, so the views, main looper and shadows used below exist on the
 * JVM.
 */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    /**
     * Before each test, TestApi.reset ends the screens left open, drops any test clock and
     * restores the server's seed data. Without it, a session or a texted code from one test would
     * carry into the next.
     */
    @Before
    fun setUp() = TestApi.reset()

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    /**
     * Each call pops one recorded intent. Polling it inside idleUntil therefore throws away any
     * activity started earlier that is not the one being awaited.
     */
    private fun Activity.nextStarted(): String? = shadowOf(this).nextStartedActivity?.component?.className
    /**
     * Runs only the tasks already queued on the main looper. Unlike idleUntil, it does not wait
     * for answers that come back on other threads.
     */
    private fun idle() = shadowOf(android.os.Looper.getMainLooper()).idle()

    /** Asks the server for a code on [screen] and returns the code the server would text. */
    private fun Activity.smsCode(type: Int, phone: String): String {
        // Removing the old entry first means the wait below can see only the code issued by this
        // click. The key is type/phone: the tests use type 1 for register and bind, 2 for SMS
        // login and 3 for password reset, e.g. "2/13800000001".
        AccountRoutes.smsCodes.remove("$type/$phone")
        click(R.id.vQueryVerificationCode)
        // The request runs on another thread, so the code shows up in smsCodes only after the
        // server has handled it.
        idleUntil { AccountRoutes.smsCodes["$type/$phone"] != null }
        return AccountRoutes.smsCodes["$type/$phone"]!!
    }

    /** Phone + password signs in and opens the main screen; the phone is remembered. */
    @Test
    fun loginWithPassword() {
        // setup() takes the activity through create, start, resume and visible, so the layout and
        // its listeners exist before any typing.
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.type(R.id.vPhoneNumber2, "13800000003")
        login.type(R.id.vPassword, "123456")
        login.click(R.id.vSubmit)
        // The user is awaited first, and the start of MainActivity is awaited on its own
        // afterwards.
        idleUntil { App.get().currentUser != null }
        // The seed phone 13800000003 belongs to server user 10003.
        assertEquals(10003L, App.get().currentUser!!.userId)
        idleUntil { login.nextStarted() == MainActivity::class.java.name }
        // After a successful sign-in, the phone must be stored under last_login_telephone in the
        // account store.
        assertEquals("13800000003", spReadString(login, "account", "last_login_telephone"))
    }

    /** Empty fields are refused on the screen, a wrong password by the server, and nobody is signed in. */
    @Test
    fun loginRefusesEmptyFieldsAndWrongPassword() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.type(R.id.vPhoneNumber2, "")
        // The empty-field checks happen on the screen without a request. Their toasts are
        // therefore asserted right after the click with no wait, and the phone is checked before
        // the password.
        login.click(R.id.vSubmit)
        assertTrue(toastShows("请输入手机号码"))
        login.type(R.id.vPhoneNumber2, "13800000001")
        login.click(R.id.vSubmit)
        assertTrue(toastShows("请输入密码"))
        login.type(R.id.vPassword, "654321")
        login.click(R.id.vSubmit)
        // A wrong password is only refused by the server, so this toast has to be awaited.
        idleUntil { toastShows("密码错误") }
        assertNull(App.get().currentUser)
    }

    /** Phone + SMS code signs in; a wrong code is refused. */
    @Test
    fun loginWithSmsCode() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // The SMS mode has its own phone field, vPhoneNumber, which is separate from vPhoneNumber2
        // in the password mode.
        login.click(R.id.vModeSms)
        login.type(R.id.vPhoneNumber, "13800000001")
        val code = login.smsCode(2, "13800000001")
        // Picks a code that surely differs from the real one: "000000", unless the server happened
        // to issue 000000, in which case "111111".
        login.type(R.id.vVerificationCode, "000000".takeIf { it != code } ?: "111111")
        login.click(R.id.vSubmit)
        idleUntil { toastShows("验证码错误") }
        login.type(R.id.vVerificationCode, code)
        login.click(R.id.vSubmit)
        // The seed phone 13800000001 belongs to user 10001.
        idleUntil { App.get().currentUser?.userId == 10001L }
    }

    /** The area code list comes from the server and the chosen one shows on the login screen. */
    @Test
    fun chooseAreaCode() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.click(R.id.layPhoneAreaCode)
        // The area picker is started for a result. Its recorded intent is used both to build the
        // picker and to hand the result back, so the login screen matches it to its request.
        val asked = shadowOf(login).nextStartedActivityForResult
        val picker = Robolectric.buildActivity(PhoneAreaCodeActivity::class.java, asked.intent).setup().get()
        // The list is loaded from the server, so the entry appears only after that answer arrives.
        idleUntil { picker.window.decorView.withText("日本") != null }
        // clickUp climbs from the matched text to the nearest parent that has a click listener,
        // which is the row.
        picker.window.decorView.withText("日本")!!.clickUp()
        val result = shadowOf(picker)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        shadowOf(login).receiveResult(asked.intent, result.resultCode, result.resultIntent)
        assertTrue(shows(login, "日本(+81)"))
    }

    /** A new phone gets a code, registers, is signed in and goes on to fill in the profile. */
    @Test
    fun registerNewAccount() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.click(R.id.vRegister)
        // nextStarted consumes the recorded intent, so RegisterActivity is built fresh below.
        assertEquals(RegisterActivity::class.java.name, login.nextStarted())
        val reg = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        reg.type(R.id.vPhoneNumber, "13900000002")
        val code = reg.smsCode(1, "13900000002")
        reg.type(R.id.vVerificationCode, code)
        reg.type(R.id.vPassword, "abcdefgh")
        reg.click(R.id.vSubmit)
        // "abcdefgh" uses only lower-case letters, one kind, so it breaks the three-of-four-kinds
        // rule shown inline. "Abcdefg1" has upper case, lower case and a digit, so it passes.
        idleUntil { shows(reg, "密码最少8位且需包含大小写字母、数字、符号中的三种") }
        reg.type(R.id.vPassword, "Abcdefg1")
        reg.click(R.id.vSubmit)
        // peekNextStartedActivity leaves the intent in place, so the next line can still build the
        // profile editor from it.
        idleUntil { shadowOf(reg).peekNextStartedActivity()?.component?.className == GuideInfoEditActivity::class.java.name }
        // The new account has no gender yet; its profile editor opens all the same.
        assertFalse(Robolectric.buildActivity(GuideInfoEditActivity::class.java, shadowOf(reg).nextStartedActivity).setup().get().isFinishing)
        // The server's record for the new phone is compared with what the app holds after
        // registering.
        val user = TestApi.server.state.userByPhone("13900000002")!!
        assertEquals("Abcdefg1", user["password"].asString)
        assertEquals(user["userId"].asLong, App.get().currentUser!!.userId)
        // The new user's icon URL must end in a file name that the upload host received.
        assertTrue(TestApi.upload.files.containsKey(App.get().currentUser!!.icon!!.substringAfterLast("/")))
        // The invitation code equals the user id written as a string.
        assertEquals(user["userId"].asString, App.get().currentUser!!.myInvitationCode)
    }

    /** A reset password (with the texted code) is the one the next sign-in takes. */
    @Test
    fun resetForgottenPassword() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.click(R.id.vForgot)
        assertEquals(PwdResetActivity::class.java.name, login.nextStarted())
        val reset = Robolectric.buildActivity(PwdResetActivity::class.java).setup().get()
        reset.type(R.id.vPhoneNumber, "13800000001")
        // The code is requested and typed in one step, using type 3 for reset.
        reset.type(R.id.vVerificationCode, reset.smsCode(3, "13800000001"))
        reset.type(R.id.vPassword, "NewPass1")
        reset.click(R.id.vSubmit)
        // Waits on the password stored by the server rather than on the UI. The sign-in through
        // the API then shows that the new password is the one accepted.
        idleUntil { TestApi.server.state.userByPhone("13800000001")!!["password"].asString == "NewPass1" }
        assertEquals(10001L, TestApi.signIn(password = "NewPass1").userId)
    }

    /** "no SMS" offers the support line and dials it. */
    @Test
    fun callSupportWhenNoSms() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // The no-SMS link opens a dialog, and clickInDialog finds its dial button by its text in
        // the latest dialog.
        login.click(R.id.vCannotGetSms)
        clickInDialog("立即拨打")
        // The dial intent is looked for among the starts recorded on the application rather than
        // on the login activity.
        val dial = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:000-12345678", dial.data.toString())
    }

    /** The signed-in user is restored after a restart (only what was saved remains). */
    @Test
    fun staySignedInAcrossRestart() {
        TestApi.signIn()
        // Clears the private backing field by reflection, as a fresh process would have it.
        // Reading currentUser again must then bring back user 10001 from what signIn saved.
        val field = App::class.java.getDeclaredField("currentUser").apply { isAccessible = true }
        field.set(App.get(), null)
        assertEquals(10001L, App.get().currentUser!!.userId)
    }

    /** A call answered "session expired" clears the user and opens the login screen. */
    @Test
    fun reloginWhenSessionExpires() {
        TestApi.signIn()
        // Dropping every server session makes the next signed-in call come back with session
        // expired.
        TestApi.server.state.sessions.clear()
        // The calls MainActivity makes during setup run into the expired session.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idleUntil { App.get().currentUser == null }
        // The login screen is looked for among the starts recorded on the application.
        idleUntil { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.component?.className == LoginActivity::class.java.name }
        main.finish()
    }

    /** A kick-out from the IM service signs out and shows the login screen with the notice. */
    @Test
    fun forcedSignOutWhenLoggedInElsewhere() {
        TestApi.signIn()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The IM service's part: the connection is taken by another device.
        val listener = RongIMClient::class.java.getDeclaredField("connectionStatusListener").apply { isAccessible = true }
                .get(null) as RongIMClient.ConnectionStatusListener
        listener.onChanged(RongIMClient.ConnectionStatusListener.ConnectionStatus.KICKED_OFFLINE_BY_OTHER_CLIENT)
        // Runs the work queued by the status change before the checks below.
        idle()
        assertNull(App.get().currentUser)
        val next = shadowOf(main).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        val login = Robolectric.buildActivity(LoginActivity::class.java, next).setup().get()
        // The login screen opened after the kick shows a notice dialog that has a confirm button.
        assertTrue(latestDialog().window!!.decorView.withText("确定") != null)
        // The rongKick extra holds a positive number as text. toLong fails the test if the text is
        // not numeric.
        assertTrue(login.intent.getStringExtra("rongKick")!!.toLong() > 0)
    }

    /** A spoken language is picked from the options and returned with the ones already chosen; one typed again is not added twice. */
    @Test
    fun chooseSpokenLanguages() {
        // Starts with one language already chosen, passed in the selected extra.
        val edit = Robolectric.buildActivity(GuideEditLanguageActivity::class.java,
                Intent(RuntimeEnvironment.getApplication(), GuideEditLanguageActivity::class.java).putExtra("selected", "英语")).setup().get()
        edit.findViewById<View>(R.id.layTagOptions).withText("日语")!!.performClick()
        edit.click(R.id.vAddTag)
        // The language typed here is already chosen, so it must not be added a second time.
        latestDialog().findViewById<EditText>(R.id.vInput).setText("英语")
        latestDialog().findViewById<View>(R.id.vConfirm).performClick()
        // The title bar's menu button returns the choice. The entries are joined with "、" in the
        // order they were chosen, so the original language comes first and the tapped option
        // second.
        edit.layTitle!!.vMenu!!.performClick()
        assertEquals("英语、日语", shadowOf(edit).resultIntent.getStringExtra("selected"))
    }

    /** The WeChat app's part: it hands WXEntryActivity its sign-in answer carrying [code]. */
    private fun wechatAnswers(code: String) {
        val app = RuntimeEnvironment.getApplication()
        // Builds the answer bundle through the SDK's own SendAuth.Resp. An errCode of 0 means
        // success, and code carries the value that wx.authorize issued.
        val extras = android.os.Bundle().also { SendAuth.Resp().apply { errCode = 0; this.code = code; state = "garbelor_guide_wechat_sdk" }.toBundle(it) }
        val content = "weixin://sendresp"
        // The extras name the WeChat package as the sender. The checksum extra is passed the same
        // content, version number and package as the other extras. setup() lets WXEntryActivity
        // handle the answer.
        Robolectric.buildActivity(WXEntryActivity::class.java, Intent(app, WXEntryActivity::class.java).putExtras(extras)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token").putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", 0x27000D00).putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, 0x27000D00, "com.tencent.mm"))).setup()
    }

    /** A WeChat account not yet bound is bound to a phone first; afterwards WeChat signs in directly. */
    @Test
    fun loginWithWechat() {
        // Kept as a controller so that this screen can be destroyed after the first round.
        val first = Robolectric.buildActivity(LoginActivity::class.java).setup()
        first.get().click(R.id.vWechat)
        // The code issued for this openid and nickname is handed to the app as WeChat's answer.
        wechatAnswers(wx.authorize("wx-openid-1", "微信小王"))
        // An openid that is not yet bound to any account gets a bind dialog instead of a sign-in.
        idleUntil { com.android.travelorange.latestDialogOrNull()?.window?.decorView?.withText("立即绑定") != null }
        clickInDialog("立即绑定")
        val bind = Robolectric.buildActivity(PhoneBindActivity::class.java, shadowOf(first.get()).nextStartedActivity).setup().get()
        bind.type(R.id.vPhoneNumber, "13800000001")
        // Binding uses code type 1, the same type as registration.
        bind.type(R.id.vVerificationCode, bind.smsCode(1, "13800000001"))
        bind.click(R.id.vSubmit)
        idleUntil { bind.nextStarted() == MainActivity::class.java.name }
        // The seed account for 13800000001 now carries the openid.
        assertEquals("wx-openid-1", TestApi.server.state.userByPhone("13800000001")!!["openId"].asString)
        first.destroy()

        // Signs out locally so that the second round has to sign in through WeChat again.
        App.get().currentUser = null
        val again = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        wechatAnswers(wx.authorize("wx-openid-1", "微信小王"))
        // With the openid bound, the same kind of answer leads straight to MainActivity as user
        // 10001, with no dialog.
        idleUntil { again.nextStarted() == MainActivity::class.java.name }
        assertEquals(10001L, App.get().currentUser!!.userId)
    }

    /** At most 10 personal tags; an own tag is typed in once there is room, and returned with the rest. */
    @Test
    fun choosePersonalTags() {
        // Ten tags joined with "、", which is exactly the limit.
        val ten = (1..10).joinToString("、") { "标签$it" }
        val edit = Robolectric.buildActivity(GuideEditTagActivity::class.java,
                Intent(RuntimeEnvironment.getApplication(), GuideEditTagActivity::class.java).putExtra("selected", ten)).setup().get()
        // With ten tags chosen, adding one is refused and the limit notice is shown on the screen.
        edit.click(R.id.vAddTag)
        idleUntil { shows(edit, "最多选择 10 个标签") }
        // Tapping a chosen tag removes it and frees one place.
        edit.findViewById<View>(R.id.layTagAdded).withText("标签10")!!.performClick()
        edit.click(R.id.vAddTag)
        latestDialog().findViewById<EditText>(R.id.vInput).setText("爱摄影")
        latestDialog().findViewById<View>(R.id.vConfirm).performClick()
        edit.layTitle!!.vMenu!!.performClick()
        // Expects tags 1 to 9 in their original order followed by the typed tag. Removing a tag
        // must keep the order of the rest, and a new tag goes last.
        assertEquals((1..9).joinToString("、") { "标签$it" } + "、爱摄影", shadowOf(edit).resultIntent.getStringExtra("selected"))
    }

    /** The gallery's part: the user picks a picture, handed back to the picker's request. */
    private fun pickFromGallery(screen: Activity) {
        val app = RuntimeEnvironment.getApplication()
        // Granting storage permission first keeps a permission prompt from standing between the
        // click and the gallery request.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        screen.click(R.id.vUpload)
        clickInDialog("从相册中选择")
        // Lets the chosen dialog option start its gallery request.
        idle()
        val asked = shadowOf(screen).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, asked.intent.action)
        val photo = java.io.File(app.cacheDir, "photo.png")
        // Writes a real 400×400 PNG to the cache, so the screen has an actual file to decode and
        // upload.
        photo.outputStream().use { android.graphics.Bitmap.createBitmap(400, 400, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
        // Answers the request as the gallery would: RESULT_OK with the file's URI as data.
        shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(android.net.Uri.fromFile(photo)))
    }

    /** A picture from the gallery is uploaded and becomes the avatar. */
    @Test
    fun changeAvatar() {
        TestApi.signIn()
        val edit = Robolectric.buildActivity(GuideEditAvatarActivity::class.java).setup().get()
        pickFromGallery(edit)
        // Waits up to 15 s for pictureUrl in the result intent. The asserts that follow show it is
        // set only once the server already stores the icon.
        idleUntil(15000) { shadowOf(edit).resultIntent?.getStringExtra("pictureUrl") != null }
        val url = shadowOf(edit).resultIntent.getStringExtra("pictureUrl")!!
        // The returned URL must be the icon now stored for user 10001, and its file name must be
        // among the uploaded files.
        assertEquals(url, TestApi.server.state.users[10001L]!!["icon"].asString)
        assertTrue(TestApi.upload.files.containsKey(url.substringAfterLast("/")))
    }

    /** A picture from the gallery is uploaded and becomes the life photo. */
    @Test
    fun changeLifePhoto() {
        TestApi.signIn()
        val edit = Robolectric.buildActivity(GuideEditLifeIconActivity::class.java).setup().get()
        pickFromGallery(edit)
        idleUntil(15000) { shadowOf(edit).resultIntent?.getStringExtra("pictureUrl") != null }
        val url = shadowOf(edit).resultIntent.getStringExtra("pictureUrl")!!
        // As for the avatar, except that the URL is stored as lifeIcon.
        assertEquals(url, TestApi.server.state.users[10001L]!!["lifeIcon"].asString)
        assertTrue(TestApi.upload.files.containsKey(url.substringAfterLast("/")))
    }

    companion object {
        /**
         * Lazy, so the WeChat API server starts and sets guide.wx.url only when a test first
         * touches wx.
         */
        val wx by lazy { WxApiServer().start().also { System.setProperty("guide.wx.url", it.url) } }
    }
}
