/*
 * Robolectric tests for arena flows: listing, likes and dislikes, building and publishing,
 * challenging, history, weekly rankings and the checks that refuse an action. Balances come from
 * the server through money, and the expected numbers build on the 20 桔瓣 that qaHome's daily
 * sign-in adds. Building costs 5 (20 → 15), and a challenge stakes 10 (20 → 10). answerAll drives
 * an arena quiz screen, answering right or wrong as options appear, until the screen starts its
 * next activity, and returns that intent so the next screen can be built from it. Arena ids 72001,
 * 72002 and 72004 and user 10002 are rows in the server's state.
 */
package com.android.travelorange.question

import android.content.Intent
import android.view.View
import com.android.travelorange.TestApi
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import com.android.travelorange.business.question.QaArenaActivity
import com.android.travelorange.business.question.QaArenaCallOutActivity
import com.android.travelorange.business.question.QaArenaCreateActivity
import com.android.travelorange.business.question.QaArenaDetailActivity
import com.android.travelorange.business.question.QaArenaPublishActivity
import com.android.travelorange.business.question.QaArenaResultActivity
import com.android.travelorange.business.question.QaArenaSelfHistoryActivity
import com.android.travelorange.business.question.QaArenaWeeklyRankActivity
import com.android.travelorange.business.question.QaHomeActivity
import com.android.travelorange.business.question.QaArenaPublishCancelDialog
import com.android.travelorange.api.resp.SelfKnowledgeInfo
import com.android.travelorange.toastShows
import io.reactivex.schedulers.TestScheduler
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.util.concurrent.TimeUnit
import com.android.travelorange.business.question.QaArenaListActivity
import com.android.travelorange.business.question.QaArenaListAllActivity
import com.android.travelorange.clickText
import com.android.travelorange.idleUntil
import com.android.travelorange.profile.startedBy
import com.android.travelorange.testClock
import com.android.travelorange.lay
import com.android.travelorange.shows
import com.android.travelorange.texts
import com.garbelor.guide.question.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class QaArenaJobsTest {
    /**
     * Id of the user signed in by setUp, checked against userId fields of server rows.
     */
    private var uid = 0L

    @Before
    fun setUp() {
        // Reset runs before signIn so the session matches the fresh server state.
        TestApi.reset()
        uid = TestApi.signIn().userId
    }

    /**
     * A getter, so each use reads the state of the latest reset.
     */
    private val state get() = TestApi.server.state

    /**
     * Card texts join the reward line and the slogan with a newline, and are matched as whole view
     * texts. The three values identify three seeded arenas.
     */
    private val open = "赏金：10桔瓣\n10桔瓣,不服来战"
    private val broken = "赏金：20桔瓣\n怎么想输一次就这么难呢？"
    private val held = "赏金：30桔瓣\n谁上谁输"

    /** The arena list shows the open arenas, then those a challenger won, then those the champion held; 更多 pages one section. */
    @Test
    fun browseArenas() {
        val act = Robolectric.buildActivity(QaArenaListActivity::class.java).setup().get()
        val root = act.window.decorView
        // All three must show before positions are compared, so no indexOf below returns -1.
        idleUntil { root.shows(open) && root.shows(broken) && root.shows(held) }
        val texts = root.texts()
        // The order is the order of views in the window's view tree, as given by texts().
        assertTrue(texts.indexOf(open) < texts.indexOf(broken) && texts.indexOf(broken) < texts.indexOf(held))

        root.clickText("查看更多")
        // The all list is built from the intent that 查看更多 started. It must show the open arena and
        // neither of the others.
        val all = Robolectric.buildActivity(QaArenaListAllActivity::class.java, shadowOf(act).nextStartedActivity).setup().get().window.decorView
        idleUntil { all.shows(open) }
        assertFalse(all.shows(broken) || all.shows(held))
    }

    /** Liking and disliking another guide's arena reach the server and show the new counts. */
    @Test
    fun likeAndDislikeArena() {
        // arenaInfo is a JSON string holding only the id, and the screen loads the rest.
        val act = Robolectric.buildActivity(QaArenaDetailActivity::class.java, Intent().putExtra("arenaInfo", "{\"id\":72001}")).setup().get()
        val root = act.window.decorView
        idleUntil { root.shows("李华") }
        act.findViewById<View>(R.id.layPraiseCount).performClick()
        // Waits until some view reads 1, the count after the like.
        idleUntil { root.shows("1") }
        act.findViewById<View>(R.id.layTreadCount).performClick()
        idleUntil { state.table("qaArenaPraise").size() == 2 }
        // Rows keep click order: praiseType 1 for the like, then 2 for the dislike.
        assertEquals(listOf(1, 2), state.table("qaArenaPraise").map { it.asJsonObject["praiseType"].asInt })
        assertEquals(uid, state.table("qaArenaPraise")[0].asJsonObject["userId"].asLong)
    }

    /** Opens the Q&A home, as the user does first: its daily sign-in gives 20 桔瓣, cached on the device. */
    private fun money(id: Long = uid) = state.users[id]!!["orangeMoney"]?.asInt ?: 0

    /** Answers each question of an arena screen rightly (or wrongly) as it shows (10 s clock per question), until the screen opens the next one. */
    private fun answerAll(act: android.app.Activity, clock: TestScheduler, rightly: Boolean = true): Intent {
        // Right answers for every arena question used here. The same list decides which options
        // count as wrong when rightly is false.
        val right = listOf("3年", "立即寻找并报告", "杭州", "苏州")
        // Declared outside the loop so the captured intent survives across polls.
        var next: Intent? = null
        idleUntil(20000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            clock.advanceTimeBy(100, TimeUnit.MILLISECONDS)
            listOf(R.id.layResultA, R.id.layResultB, R.id.layResultC, R.id.layResultD).map { act.findViewById<View>(it) }
                .firstOrNull { it.isEnabled && it.visibility == View.VISIBLE && (it.texts().any { t -> t in right } == rightly) }?.performClick()
            // nextStartedActivity takes the intent off the queue, so once it is captured it is
            // kept rather than read again.
            next = next ?: shadowOf(act).nextStartedActivity
            next != null
        }
        // The loop ends only when next is set, so it is non-null here.
        return next!!
    }

    /** A champion sets up an arena (5 rounds of 10 桔瓣 cost 5), answers its questions and publishes it with a slogan. */
    @Test
    fun buildAndPublishArena() {
        // Opening the home first gives the 20 桔瓣 sign-in, which the balance checks below build on.
        val home = qaHome()
        home.findViewById<View>(R.id.layArena).performClick()
        val list = Robolectric.buildActivity(QaArenaListActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        list.findViewById<View>(R.id.vArenaCreate).performClick()
        val create = Robolectric.buildActivity(QaArenaCreateActivity::class.java, shadowOf(list).nextStartedActivity).setup().get()
        // The type label reading 入门 shows that the create screen has loaded its options.
        idleUntil { create.findViewById<TextView>(R.id.vType).text == "入门" }
        create.findViewById<View>(R.id.layCreate).performClick()
        val next = startedBy(create)
        // Building charges 5: 20 − 5 = 15.
        assertEquals(15, money())

        val clock = testClock()
        val arena = Robolectric.buildActivity(QaArenaActivity::class.java, next).setup().get()
        // The arena screen's finished intent carries the answered questions to the publish screen.
        val publish = Robolectric.buildActivity(QaArenaPublishActivity::class.java, answerAll(arena, clock)).setup().get()
        publish.findViewById<EditText>(R.id.vTip).setText("来战")
        publish.findViewById<View>(R.id.vSubmit).performClick()
        // The state starts with 4 arenas, so a fifth row means the new arena was saved, and index
        // 4 holds it.
        idleUntil { state.table("qaArena").size() == 5 }
        val made = state.table("qaArena")[4].asJsonObject
        // The fields are compared as strings: the owner, the slogan typed above, the reward 10 and
        // the 5 rounds.
        assertEquals(listOf(uid.toString(), "来战", "10", "5"), listOf("userId", "slogan", "orangeMoney", "arenaNum").map { made[it].asString })
        // Splitting on questionId gives one piece more than the number of occurrences, so 4 pieces
        // mean 3 questions.
        assertEquals(3, made["question"].asString.split("questionId").size - 1)
    }

    /** Challenging another guide's open arena stakes its 10 桔瓣; beating the champion's score wins them and ends the arena. */
    @Test
    fun challengeArena() {
        // Only the sign-in's 20 桔瓣 is needed here, so the returned home is not kept.
        qaHome()
        val detail = Robolectric.buildActivity(QaArenaDetailActivity::class.java, Intent().putExtra("arenaInfo", "{\"id\":72001}")).setup().get()
        idleUntil { detail.window.decorView.shows("李华") }
        detail.findViewById<View>(R.id.vCallOut).performClick()
        val next = startedBy(detail)
        // The stake of 10 is taken on entering: 20 − 10 = 10.
        assertEquals(10, money())

        val clock = testClock()
        val callOut = Robolectric.buildActivity(QaArenaCallOutActivity::class.java, next).setup().get()
        val result = Robolectric.buildActivity(QaArenaResultActivity::class.java, answerAll(callOut, clock)).setup().get()
        idleUntil { result.window.decorView.shows("获得10桔瓣") }
        // After a win, the balance that was 10 after the stake reads 30.
        assertEquals(30, money())
        val arena = state.table("qaArena")[0].asJsonObject
        // Arena 72001 is the first row. A win marks it ended and won by a challenger.
        assertEquals(listOf(1, 1), listOf(arena["isEnd"].asInt, arena["isChallenger"].asInt))
    }

    /** A challenger scoring below the champion loses the stake to the champion, who is told; the arena stays open. */
    @Test
    fun challengeArenaLost() {
        qaHome()
        val detail = Robolectric.buildActivity(QaArenaDetailActivity::class.java, Intent().putExtra("arenaInfo", "{\"id\":72001}")).setup().get()
        idleUntil { detail.window.decorView.shows("李华") }
        detail.findViewById<View>(R.id.vCallOut).performClick()
        val next = startedBy(detail)
        val clock = testClock()
        val callOut = Robolectric.buildActivity(QaArenaCallOutActivity::class.java, next).setup().get()
        // rightly = false clicks only wrong options, so the challenger scores below the champion.
        val result = Robolectric.buildActivity(QaArenaResultActivity::class.java, answerAll(callOut, clock, rightly = false)).setup().get()
        idleUntil { result.window.decorView.shows("失去10桔瓣") }
        // The challenger stays at 10 after the stake, and money(10002) reads the champion's
        // balance.
        assertEquals(listOf(10, 10), listOf(money(), money(10002)))
        assertEquals(0, state.table("qaArena")[0].asJsonObject["isEnd"].asInt)
        val told = state.table("qaArenaMessage").last().asJsonObject
        // The newest arena message goes to the champion 10002, with type 2, and names this user as
        // the challenger.
        assertEquals(listOf(10002L, 2L, uid), listOf(told["userId"].asLong, told["type"].asLong, told["challengerUserId"].asLong))
    }

    /** Gives question [id] the options [answer] (JSON), e.g. none, or none marked right. */
    private fun options(id: Long, answer: String) = state.table("qaQuestion").map { it.asJsonObject }.first { it["id"].asLong == id }
        .add("answer", com.google.gson.JsonParser().parse(answer))

    /** A question with no options, or none marked right, times out as a wrong answer and the quiz goes on to its end. */
    @Test
    fun questionsWithoutRightOption() {
        // Question 71002 gets no options, and 71003 gets a single option not marked right. Both
        // can only time out.
        options(71002, "[]")
        options(71003, "[{\"content\":\"南京\",\"isAnswer\":0}]")
        qaHome()
        // The create screen is built with no intent and relies on the balance cached by qaHome.
        val create = Robolectric.buildActivity(QaArenaCreateActivity::class.java).setup().get()
        idleUntil { create.findViewById<TextView>(R.id.vType).text == "入门" }
        create.findViewById<View>(R.id.layCreate).performClick()
        val clock = testClock()
        val arena = Robolectric.buildActivity(QaArenaActivity::class.java, startedBy(create)).setup().get()
        // The contents extra still lists all 3 questions, counting occurrences of questionId as
        // above.
        assertEquals(3, answerAll(arena, clock).getStringExtra("contents")!!.split("questionId").size - 1)

        // The same clock drives the challenge quiz after the building quiz.
        val detail = Robolectric.buildActivity(QaArenaDetailActivity::class.java, Intent().putExtra("arenaInfo", "{\"id\":72001}")).setup().get()
        idleUntil { detail.window.decorView.shows("李华") }
        detail.findViewById<View>(R.id.vCallOut).performClick()
        val callOut = Robolectric.buildActivity(QaArenaCallOutActivity::class.java, startedBy(detail)).setup().get()
        assertEquals(3, answerAll(callOut, clock).getStringExtra("contents")!!.split("questionId").size - 1)
    }

    /** My arena history lists the arenas I built and those I challenged. */
    @Test
    fun myArenaHistory() {
        // Replaces setUp's session with the user whose seeded arenas and challenges are listed.
        TestApi.signIn("13800000002")
        val root = Robolectric.buildActivity(QaArenaSelfHistoryActivity::class.java).setup().get().window.decorView
        idleUntil { root.shows("已创建2个擂台") && root.shows("已挑战1个擂台") }
        val texts = root.texts()
        // `in 0 until` also requires open to be found, and to come before held.
        assertTrue(texts.indexOf(open) in 0 until texts.indexOf(held))
        assertTrue(texts.indexOf("已挑战1个擂台") < texts.indexOf(broken))
    }

    /** This week's champions and challengers are ranked; a heart likes a ranked guide. */
    @Test
    fun weeklyArenaRankings() {
        // Every challenge of every arena gets the current time in epoch seconds, so each falls in
        // this week's ranking.
        state.table("qaArena").forEach { a -> a.asJsonObject["challenge"].asJsonArray.forEach { it.asJsonObject.addProperty("createTime", System.currentTimeMillis() / 1000) } }
        val act = Robolectric.buildActivity(QaArenaWeeklyRankActivity::class.java).setup().get()
        val root = act.window.decorView
        idleUntil { root.shows("守擂成功1次") && root.shows("挑战成功1次") }
        // 李华 appears once in the champions' ranking and once in the challengers'.
        assertTrue(root.texts().filter { it == "李华" }.size == 2)
        act.findViewById<View>(R.id.layPraise).performClick()
        idleUntil { state.table("qaRankPraise").size() == 1 }
        val praise = state.table("qaRankPraise")[0].asJsonObject
        // The heart on this ranking records praiseType 2 for user 10002.
        assertEquals(listOf(10002L, 2L), listOf(praise["userId"].asLong, praise["praiseType"].asLong))
    }

    /** My own arena takes no vote of mine and no challenge; an ended arena takes no challenge. */
    @Test
    fun ownAndEndedArenaChecks() {
        // Arena 72004 belongs to the signed-in user, which the screen marks as 我的擂台.
        val own = Robolectric.buildActivity(QaArenaDetailActivity::class.java, Intent().putExtra("arenaInfo", "{\"id\":72004}")).setup().get()
        idleUntil { own.window.decorView.shows("我的擂台") }
        own.findViewById<View>(R.id.layTreadCount).performClick()
        assertTrue(toastShows("不能对自己的擂台点踩"))
        assertFalse(own.findViewById<View>(R.id.vCallOut).isEnabled)
        val ended = Robolectric.buildActivity(QaArenaDetailActivity::class.java, Intent().putExtra("arenaInfo", "{\"id\":72002}")).setup().get()
        idleUntil { ended.window.decorView.shows("怎么想输一次就这么难呢？") }
        // Ended arena 72002 also disables the challenge button.
        assertFalse(ended.findViewById<View>(R.id.vCallOut).isEnabled)
        // Neither refused vote reached the server.
        assertEquals(0, state.table("qaArenaPraise").size())
    }

    /** With 3 桔瓣 neither building an arena (cost 5) nor challenging one (stake 10) reaches the server. */
    @Test
    fun tooFewOrangeMoney() {
        // Recording today's sign for this user in the server's signs makes the home skip the daily
        // reward, so the balance stays at the 3 set next.
        state.signs.add("question/$uid/${apiserver.Routes.today()}")
        state.users[uid]!!.addProperty("orangeMoney", 3)
        Robolectric.buildActivity(QaHomeActivity::class.java).setup()
        // The checks below run only after the cached profile reads 3.
        idleUntil { SelfKnowledgeInfo.load()?.orangeMoney == 3 }
        val create = Robolectric.buildActivity(QaArenaCreateActivity::class.java).setup().get()
        idleUntil { create.findViewById<TextView>(R.id.vType).text == "入门" }
        create.findViewById<View>(R.id.layCreate).performClick()
        assertTrue(toastShows("发布擂台需要耗费5桔瓣，你的桔瓣不足！"))
        // The extra carries the stake as the string "10".
        val detail = Robolectric.buildActivity(QaArenaDetailActivity::class.java, Intent().putExtra("arenaInfo", "{\"id\":72001,\"orangeMoney\":\"10\"}")).setup().get()
        idleUntil { detail.window.decorView.shows("李华") }
        detail.findViewById<View>(R.id.vCallOut).performClick()
        assertTrue(toastShows("需要10桔瓣，你的桔瓣已经不够了!"))
        // The refused challenge started no screen and left the balance and the qaArenaFront table
        // untouched.
        assertEquals(null, shadowOf(detail).nextStartedActivity)
        assertEquals(3, money())
        assertEquals(0, state.table("qaArenaFront").size())
    }

    /** Giving up a built arena, after the confirm, pays its cost back and publishes nothing. */
    @Test
    fun giveUpArena() {
        // Starts at 20 after the sign-in, and building lowers that to 15.
        qaHome()
        val create = Robolectric.buildActivity(QaArenaCreateActivity::class.java).setup().get()
        idleUntil { create.findViewById<TextView>(R.id.vType).text == "入门" }
        create.findViewById<View>(R.id.layCreate).performClick()
        val next = startedBy(create)
        val clock = testClock()
        val arena = Robolectric.buildActivity(QaArenaActivity::class.java, next).setup().get()
        val publish = Robolectric.buildActivity(QaArenaPublishActivity::class.java, answerAll(arena, clock)).setup().get()
        // Back on the publish screen opens the cancel dialog, whose submit confirms giving up.
        publish.onBackPressed()
        (ShadowDialog.getLatestDialog() as QaArenaPublishCancelDialog).findViewById<View>(R.id.vSubmit).performClick()
        idleUntil { publish.isFinishing }
        // The cost of 5 is paid back: 15 + 5 = 20.
        assertEquals(20, money())
        // No fifth arena is saved.
        assertEquals(4, state.table("qaArena").size())
    }
}
