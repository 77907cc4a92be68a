/*
 * Wallet tests and the shared navigation helpers that the settings tests also use. open clicks a
 * view that is on screen and hands off to follow, which builds whatever activity the click started
 * from its recorded intent; shown finds views by id while skipping hidden ones, since the main
 * screen's tabs reuse ids. profileTab marks today's daily sign-in and version check as done before
 * building the main screen so their toast and dialog stay away. Tests seed the test server's
 * tables and user record, walk card binding, pay passwords and withdrawals through the screens,
 * and assert on the server's stored values and on toasts read by lastToast.
 */
package com.android.travelorange.profile

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.android.travelorange.App
import com.android.travelorange.TestApi
import com.android.travelorange.business.home.MainActivity
import com.android.travelorange.business.profile.NumberInputKeyboardLayout
import com.android.travelorange.idleUntil
import com.android.travelorange.withText
import com.garbelor.guide.question.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Types [password] on the pay-password screen twice, as it asks, until it closes. */
private fun enterPayPassword(set: Activity, password: String) {
    // The same on-screen keypad is used for both entries.
    val keys = set.findViewById<NumberInputKeyboardLayout>(R.id.layNumberInputKeyboard)
    type(keys, password)
    // The second entry is typed only once the tip has changed to the confirm prompt.
    idleUntil { set.findViewById<TextView>(R.id.tTip).text.toString() == "请再输入你的交易密码" }
    type(keys, password)
    // The screen closes once both entries have been taken.
    idleUntil { set.isFinishing }
}

/** Opens the screen that [from] started last, as the system would. */
@Suppress("UNCHECKED_CAST")
fun <T : Activity> follow(from: Activity): T {
    // startedBy consumes the started intent, so one start can be followed only once.
    val intent = startedBy(from)
    // The class named in the intent is built with that same intent and taken through setup; the
    // cast to T is unchecked, so a wrong T fails only where the caller uses the result.
    return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup().get()
}

/** The intent of the screen that [from] starts next, once it has started one. */
fun startedBy(from: Activity): android.content.Intent {
    var intent: android.content.Intent? = null
    // nextStartedActivity removes the intent it returns, so the loop keeps the first non-null one.
    idleUntil { intent = shadowOf(from).nextStartedActivity; intent != null }
    return intent!!
}

/** The view [id] under [root] that is on screen (the main screen's tabs reuse ids). */
fun shown(root: View, id: Int): View? = if (root.id == id && root.isShown) root
    else (root as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).asSequence().mapNotNull { shown(g.getChildAt(it), id) }.firstOrNull() }

/** Clicks [id] on [from] and opens the screen it starts. */
fun <T : Activity> open(from: Activity, id: Int): T {
    // Drains intents started earlier by the same screen, so follow picks up only the one this
    // click starts.
    while (shadowOf(from).nextStartedActivity != null) Unit
    // The view may appear only after data loads, so the click waits until a shown one exists.
    idleUntil { shown(from.window.decorView, id) != null }
    shown(from.window.decorView, id)!!.performClick()
    return follow(from)
}

/** The main screen with its profile tab shown. */
fun profileTab(): MainActivity {
    // the start's daily sign-in and version check have run today on this device: their toast and dialog would cover the screens' own
    val today = com.android.travelorange.todayTimeInfo("yyyyMMdd")
    // The key includes the current user's id, so a user must be signed in first; with none it is
    // written for "null".
    com.android.travelorange.spWrite(App.get(), "account", "daily_sign_${App.get().currentUser?.userId}", today)
    com.android.travelorange.spWrite(App.get(), "account", "daily_check_version", today)
    val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    main.findViewById<View>(R.id.layProfile).performClick()
    // Runs the work the tab click posted so the profile views are filled before callers read them.
    shadowOf(Looper.getMainLooper()).idle()
    return main
}

/** Clicks the view in [root] that shows [text] (dialog menus and buttons). */
fun clickText(root: View, text: String) {
    // Fails with a null error if no view under root shows the text.
    root.withText(text)!!.performClick()
}

/** The latest toast's text, plain or the app's error toast. */
fun lastToast(): String = ShadowToast.getLatestToast()?.view?.findViewById<TextView>(R.id.vMessage)?.text?.toString()
        ?: ShadowToast.getTextOfLatestToast() ?: ""

/**
 * Each character picks its key by subtracting '0', so '7' gives index 7 and clicks vCode7; any
 * non-digit character falls outside the list and throws.
 */
fun type(keyboard: View, digits: String) = digits.forEach {
    keyboard.findViewById<View>(listOf(R.id.vCode0, R.id.vCode1, R.id.vCode2, R.id.vCode3, R.id.vCode4, R.id.vCode5,
            R.id.vCode6, R.id.vCode7, R.id.vCode8, R.id.vCode9)[it - '0']).performClick()
}

@RunWith(RobolectricTestRunner::class)
class WalletJobsTest {
    /**
     * Throws if the server has no record for the user, unlike the nullable getter of the settings
     * tests.
     */
    private val user get() = TestApi.server.state.users[10001L]!!

    @Before
    fun setUp() {
        TestApi.reset()
        // The balance is set on the server record before signing in.
        user.addProperty("balance", "350.00")
        TestApi.signIn()
    }

    /** Bind a card, set a pay password, withdraw 120 and see it in the history. */
    @Test
    fun withdrawBalanceAfterBindingCardAndSettingPassword() {
        val main = profileTab()
        // The stored "350.00" is shown as "350".
        assertEquals("350", main.findViewById<TextView>(R.id.vWalletBalance).text.toString())
        val balance: Activity = open(main, R.id.layBalance)

        val cards: Activity = open(balance, R.id.layBankCard)
        val add: Activity = open(cards, R.id.vCardAdd)
        add.findViewById<EditText>(R.id.vPhone).setText("13800000001")
        add.findViewById<EditText>(R.id.vCardNumber).setText("6222021234567890")
        add.findViewById<EditText>(R.id.vIdCard).setText("11010119900101123X")
        add.findViewById<View>(R.id.vSubmit).performClick()
        idleUntil { add.isFinishing }
        // The card list is expected to show this bank name for the card number entered above.
        assertEquals("工商银行", cards.findViewById<TextView>(R.id.vBankName).text.toString())

        // Clicks again until a screen is started, peeking without consuming it so follow still
        // receives the intent.
        idleUntil { balance.findViewById<View>(R.id.layPayPassword).performClick(); shadowOf(balance).peekNextStartedActivity() != null }
        val set: Activity = follow(balance)
        enterPayPassword(set, "135790")
        // The password the screen accepted is the one stored on the server.
        assertEquals("135790", user["payPassword"].asString)

        idleUntil { balance.findViewById<View>(R.id.layWithdraw).performClick(); shadowOf(balance).peekNextStartedActivity() != null }
        val withdraw: Activity = follow(balance)
        withdraw.findViewById<EditText>(R.id.vInput).setText("120")
        withdraw.findViewById<View>(R.id.vSubmit).performClick()
        // The pay password goes to the keypad inside the confirmation dialog.
        type(ShadowDialog.getLatestDialog().findViewById(R.id.l_number_input_keyboard), "135790")
        idleUntil { withdraw.isFinishing }
        // 350.00 minus the 120 withdrawn leaves 230.00.
        assertEquals("230.00", user["balance"].asString)

        val log: Activity = open(balance, R.id.layWithdrawLog)
        // The history row names the bank and the last four digits of 6222021234567890, that is
        // 7890.
        idleUntil { log.window.decorView.withText("提现至工商银行(7890)") != null }
    }

    /** With a pay password set, a code sent by SMS to the signed-in phone lets the guide set a new one. */
    @Test
    fun changePayPasswordWithSmsCode() {
        // With a pay password already set, the pay-password entry leads to the verification path
        // instead of a first setting.
        user.addProperty("payPassword", "135790")
        com.android.travelorange.spWrite(App.get(), "account", "last_login_telephone", "13800000001")
        // Any earlier code under this key is removed, so the wait below sees only the code this
        // screen requests.
        apiserver.AccountRoutes.smsCodes.remove("3/13800000001")
        val balance: Activity = open(profileTab(), R.id.layBalance)
        idleUntil { balance.findViewById<View>(R.id.layPayPassword).performClick(); shadowOf(balance).peekNextStartedActivity() != null }
        // The first screen's submit button opens the SMS verification screen.
        val verify: Activity = open(follow(balance), R.id.vSubmit)
        verify.findViewById<View>(R.id.vQueryVerificationCode).performClick()
        idleUntil { apiserver.AccountRoutes.smsCodes["3/13800000001"] != null }
        // The code the server recorded as sent is typed back in.
        verify.findViewById<EditText>(R.id.vVerificationCode).setText(apiserver.AccountRoutes.smsCodes["3/13800000001"])
        verify.findViewById<View>(R.id.vSubmit).performClick()
        val set: Activity = follow(verify)
        enterPayPassword(set, "246813")
        assertEquals("246813", user["payPassword"].asString)
    }

    /** No code, and a code other than the one sent, never open the new-password screen. */
    @Test
    fun changePayPasswordChecks() {
        user.addProperty("payPassword", "135790")
        com.android.travelorange.spWrite(App.get(), "account", "last_login_telephone", "13800000001")
        // A known code is recorded as sent, so 222222 below is certain to differ from it.
        apiserver.AccountRoutes.smsCodes["3/13800000001"] = "111111"
        val balance: Activity = open(profileTab(), R.id.layBalance)
        idleUntil { balance.findViewById<View>(R.id.layPayPassword).performClick(); shadowOf(balance).peekNextStartedActivity() != null }
        val verify: Activity = open(follow(balance), R.id.vSubmit)
        verify.findViewById<View>(R.id.vSubmit).performClick()
        assertEquals("请输入验证码", lastToast())
        verify.findViewById<EditText>(R.id.vVerificationCode).setText("222222")
        verify.findViewById<View>(R.id.vSubmit).performClick()
        idleUntil { lastToast() == "验证码错误" }
        // Neither refusal started a new screen.
        org.junit.Assert.assertNull(shadowOf(verify).nextStartedActivity)
        assertEquals("135790", user["payPassword"].asString)
    }

    /** With 50 kept in reserve, 250 of a 300 bonus can be withdrawn and shows in the bonus history. */
    @Test
    fun withdrawBonusAboveReserve() {
        val config = TestApi.server.state.table("configData")
        // These two rows configure the bonus withdrawal; the test's expectations rely on the 50
        // and 200 set here.
        config.add(com.google.gson.JsonParser().parse("{\"type\": 3, \"content\": \"50\"}"))
        config.add(com.google.gson.JsonParser().parse("{\"type\": 4, \"content\": \"200\"}"))
        TestApi.server.state.table("bankCards").add(com.google.gson.JsonParser().parse(
                "{\"id\": 1, \"userId\": 10001, \"bankName\": \"招商银行\", \"cardType\": \"储蓄卡\", \"card_no\": \"6225881234561234\", \"isBinding\": 1}"))
        user.addProperty("payPassword", "135790")
        user.addProperty("bonus", "300")
        // Signed in again after the record edits above.
        TestApi.signIn()

        val bonus: Activity = open(profileTab(), R.id.layBonus)
        // A bonus of 300 less the 50 kept in reserve gives the 250 shown as withdrawable.
        idleUntil { bonus.findViewById<TextView>(R.id.vBonusLimit).text.toString() == "可提250元" }
        idleUntil { bonus.findViewById<View>(R.id.layWithdraw).performClick(); shadowOf(bonus).peekNextStartedActivity() != null }
        val withdraw: Activity = follow(bonus)
        // vAll fills in the whole withdrawable amount, 250.
        withdraw.findViewById<View>(R.id.vAll).performClick()
        withdraw.findViewById<View>(R.id.vSubmit).performClick()
        type(ShadowDialog.getLatestDialog().findViewById(R.id.l_number_input_keyboard), "135790")
        idleUntil { withdraw.isFinishing }
        // 300 minus the 250 withdrawn leaves 50.00.
        assertEquals("50.00", user["bonus"].asString)

        val log: Activity = open(bonus, R.id.layWithdrawLog)
        // The history row shows the last four digits of 6225881234561234, that is 1234.
        idleUntil { log.window.decorView.withText("提现至招商银行(1234)") != null }
    }

    /** The bound card is shown and, once confirmed, unbound on the server. */
    @Test
    fun unbindBankCard() {
        TestApi.server.state.table("bankCards").add(com.google.gson.JsonParser().parse(
                "{\"id\": 1, \"userId\": 10001, \"bankName\": \"招商银行\", \"cardType\": \"储蓄卡\", \"card_no\": \"6225881234561234\", \"isBinding\": 1}"))
        val cards: Activity = open(open<Activity>(profileTab(), R.id.layBalance), R.id.layBankCard)
        // Only the card number's last four digits are shown, in groups of four.
        idleUntil { cards.findViewById<TextView>(R.id.vCardNumber).text.toString() == "**** **** **** 1234" }
        cards.findViewById<View>(R.id.vUnbind).performClick()
        clickText(ShadowDialog.getLatestDialog().window!!.decorView, "是的")
        idleUntil { cards.findViewById<View>(R.id.layEmpty).visibility == View.VISIBLE }
        // Unbinding keeps the card's row and sets its isBinding to 0.
        assertEquals(0, TestApi.server.state.table("bankCards")[0].asJsonObject["isBinding"].asInt)
    }

    /** An empty amount, more than the balance, and less than 100 never reach the server. */
    @Test
    fun withdrawChecks() {
        TestApi.server.state.table("bankCards").add(com.google.gson.JsonParser().parse(
                "{\"id\": 1, \"userId\": 10001, \"bankName\": \"招商银行\", \"cardType\": \"储蓄卡\", \"card_no\": \"6225881234561234\", \"isBinding\": 1}"))
        user.addProperty("payPassword", "135790")
        val balance: Activity = open(profileTab(), R.id.layBalance)
        idleUntil { balance.findViewById<View>(R.id.layWithdraw).performClick(); shadowOf(balance).peekNextStartedActivity() != null }
        val withdraw: Activity = follow(balance)
        val input = withdraw.findViewById<EditText>(R.id.vInput)
        val submit = withdraw.findViewById<View>(R.id.vSubmit)
        submit.performClick()
        assertEquals("请输入提现金额", lastToast())
        input.setText("500")
        submit.performClick()
        // 500 is above the 350 balance.
        assertEquals("余额不足", lastToast())
        input.setText("50")
        submit.performClick()
        // 50 passes the balance check but brings up this dialog rather than the pay-password
        // keypad, and nothing reaches the server.
        assertEquals(com.android.travelorange.business.profile.ProfileWithdrawRewardDialog::class.java, ShadowDialog.getLatestDialog().javaClass)
        assertEquals("350.00", user["balance"].asString)
    }

    /** An ID number of the wrong form is refused before the bank is asked. */
    @Test
    fun bindCardRefusesBadIdNumber() {
        val add: Activity = open(open<Activity>(open<Activity>(profileTab(), R.id.layBalance), R.id.layBankCard), R.id.vCardAdd)
        add.findViewById<EditText>(R.id.vPhone).setText("13800000001")
        add.findViewById<EditText>(R.id.vCardNumber).setText("6222021234567890")
        // Six digits, not in the form of an ID number.
        add.findViewById<EditText>(R.id.vIdCard).setText("123456")
        add.findViewById<View>(R.id.vSubmit).performClick()
        assertEquals("身份证内容似乎不正确", lastToast())
        // No card row means the refused entry never reached the server.
        assertEquals(0, TestApi.server.state.table("bankCards").size())
    }

    /** Six identical digits are refused, and a different second entry starts over. */
    @Test
    fun payPasswordChecks() {
        val balance: Activity = open(profileTab(), R.id.layBalance)
        idleUntil { balance.findViewById<View>(R.id.layPayPassword).performClick(); shadowOf(balance).peekNextStartedActivity() != null }
        val set: Activity = follow(balance)
        val keys = set.findViewById<NumberInputKeyboardLayout>(R.id.layNumberInputKeyboard)
        val tip = set.findViewById<TextView>(R.id.tTip)
        type(keys, "777777")
        idleUntil { set.findViewById<View>(R.id.vCode6).visibility != View.VISIBLE }
        type(keys, "135790")
        idleUntil { tip.text.toString() == "请再输入你的交易密码" }
        // A second entry differing from the first sends the screen back to the first prompt, and
        // nothing is stored.
        type(keys, "135791")
        idleUntil { tip.text.toString() == "请设置你的交易密码" }
        assertFalse(user.has("payPassword"))
    }
}
