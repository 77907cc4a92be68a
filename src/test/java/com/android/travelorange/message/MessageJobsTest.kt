package com.android.travelorange.message

import android.app.Activity
import android.content.Intent
import com.android.travelorange.business.guide.GuideInfoActivity
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.android.travelorange.TestApi
import com.android.travelorange.api.ApiServiceImpl
import com.android.travelorange.business.home.MainActivity
import com.android.travelorange.idleUntil
import com.android.travelorange.profile.follow
import com.android.travelorange.withText
import com.garbelor.guide.question.R
import com.google.gson.JsonParser
import com.android.travelorange.business.profile.OrderDetailActivity
import com.android.travelorange.business.demand.DemandDetailActivity
import com.android.travelorange.business.group.GroupEvaluationActivity
import com.android.travelorange.business.community.MsgCommentsInfoActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The list row (a RecyclerView's child) that holds [view]. */
fun rowOf(view: View): View = if (view.parent is RecyclerView) view else rowOf(view.parent as View)

/** The main screen with its message tab shown. */
fun messageTab(): MainActivity {
    val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    main.findViewById<View>(R.id.layMessage).performClick()
    shadowOf(Looper.getMainLooper()).idle()
    return main
}

/** A tall screen, so that every row of the message centre is laid out. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class MessageJobsTest {

    @Before
    fun setUp() {
        TestApi.reset()
        TestApi.server.state.users[10001L]!!.apply { addProperty("balance", "300.00"); addProperty("payPassword", "135790") }
        TestApi.server.state.table("bankCards").add(JsonParser().parse(
                "{\"id\": 1, \"userId\": 10001, \"bankName\": \"招商银行\", \"cardType\": \"储蓄卡\", \"card_no\": \"6225881234561234\", \"isBinding\": 1}"))
        TestApi.signIn()
    }

    /** The later of two withdrawals (within the same second) shows as the latest balance-change notice in the message centre, and in its list. */
    @Test
    fun messageCentreShowsBalanceChangeNotice() {
        ApiServiceImpl.get().apiService.withdraw(100f, "135790", 1).blockingFirst()
        ApiServiceImpl.get().apiService.withdraw(120f, "135790", 1).blockingFirst()
        openNotice("你已经申请提现120元，已交由相关工作人员处理。")
    }

    /** A withdrawal the server has paid out shows its arrival time in the balance-change list. */
    @Test
    fun paidWithdrawalShowsArrivalTime() {
        ApiServiceImpl.get().apiService.withdraw(100f, "135790", 1).blockingFirst()
        TestApi.server.state.table("messages").map { it.asJsonObject }.last { it["category"].asString == "balance" }.apply {
            addProperty("cashStatus", 4)
            getAsJsonObject("cashInfo").apply { addProperty("status", 4); addProperty("arrivalTime", 1767225600) }
        }
        val list = openNotice("你已经申请提现100元，金额已到账")
        assertEquals(View.VISIBLE, list.findViewById<View>(R.id.vArrivalTime).visibility)
    }

    /** Taps the message centre's row showing [notice] and returns the list it starts, once that shows [notice] too. */
    private fun openNotice(notice: String): Activity {
        val main = messageTab()
        var row: View? = null
        idleUntil { row = main.window.decorView.withText(notice)?.let(::rowOf); row != null }
        row!!.performClick()
        val list: Activity = follow(main)
        idleUntil { list.window.decorView.withText(notice) != null }
        return list
    }

    /** Opens the message centre's row [title] and returns the list it starts. */
    private fun openCategory(title: String): Activity {
        val main = messageTab()
        var row: View? = null
        idleUntil { row = main.window.decorView.withText(title)?.let(::rowOf); row != null }
        row!!.performClick()
        return follow(main)
    }

    /** The secretary's messages are listed. */
    @Test
    fun systemMessages() {
        val list = openCategory("小秘书")
        idleUntil { list.window.decorView.withText("欢迎加入旅游桔！完善资料可以更快接到团哦。") != null }
    }

    /** An order notice opens the order's detail. */
    @Test
    fun orderNoticeOpensOrder() {
        val list = openCategory("订单消息")
        var row: View? = null
        idleUntil { row = list.window.decorView.withText("李游客预约了你。")?.let(::rowOf); row != null }
        row!!.performClick()
        assertEquals(OrderDetailActivity::class.java, follow<Activity>(list).javaClass)
    }

    /** A follow notice names the guide who followed me; following me from my page leaves one. */
    @Test
    fun followNotices() {
        TestApi.signIn("13800000003")
        val page = Robolectric.buildActivity(GuideInfoActivity::class.java, Intent().putExtra("guideId", 10001L)).setup().get()
        idleUntil { page.findViewById<TextView>(R.id.vDisplayName).text.isNotEmpty() }
        page.findViewById<View>(R.id.layConcern).performClick()
        idleUntil { page.findViewById<TextView>(R.id.vConcern).text.toString() == "已关注" }
        TestApi.signIn()
        val list = openCategory("关注消息")
        idleUntil { list.window.decorView.withText("导游小李") != null && list.window.decorView.withText("导游小张") != null }
    }

    /** Agreeing to a tourist's request to join my group adds the tourist to the group; agreeing to a guide's transfer of his group makes me its owner. */
    @Test
    fun agreeToJoinRequest() {
        val state = TestApi.server.state
        state.table("groups").add(JsonParser().parse("{\"groupId\": \"G1\", \"groupName\": \"西湖三日游\", \"groupOwner\": 10001, \"visitors\": []}"))
        state.table("groups").add(JsonParser().parse("{\"groupId\": \"G2\", \"groupName\": \"灵隐一日游\", \"groupOwner\": 10002}"))
        TestApi.signIn("13800000002")
        ApiServiceImpl.get().apiService.groupAssign("G2", "13800000001").blockingFirst()
        TestApi.signIn()
        state.table("messages").add(JsonParser().parse("{\"id\": 9, \"userId\": 10001, \"category\": \"groupUpdate\", \"messageType\": 0, " +
                "\"groupId\": \"G1\", \"groupName\": \"西湖三日游\", \"isRead\": 0, \"createTime\": 1765900000, " +
                "\"apply\": {\"id\": 77, \"groupId\": \"G1\", \"userId\": 20001, \"userType\": 1, \"opType\": 0, \"userObj\": {\"userId\": 20001, \"nickName\": \"游客小周\"}}}"))
        val list = openCategory("团队变更")
        var row: View? = null
        idleUntil { row = list.window.decorView.withText("游客'游客小周'申请加入团'西湖三日游'！")?.let(::rowOf); row != null }
        row!!.findViewById<View>(R.id.vAgree).performClick()
        idleUntil { state.table("groups")[0].asJsonObject["visitors"].asJsonArray.size() == 1 }
        assertEquals(20001L, state.table("groups")[0].asJsonObject["visitors"].asJsonArray[0].asLong)
        idleUntil { list.window.decorView.withText("已同意")?.isShown == true }
        val transfer = "导游'李华'申请把团'灵隐一日游'转让给你！"
        rowOf(list.window.decorView.withText(transfer)!!).findViewById<View>(R.id.vAgree).performClick()
        idleUntil { state.table("groups")[1].asJsonObject["groupOwner"].asLong == 10001L }
        idleUntil { rowOf(list.window.decorView.withText(transfer)!!).findViewById<TextView>(R.id.vState).let { it.isShown && it.text == "已同意" } }
    }

    /** A demand notice opens the demand it is about. */
    @Test
    fun demandNoticeOpensDemand() {
        val list = openCategory("需求消息")
        var row: View? = null
        idleUntil { row = list.window.decorView.withText("恭喜你被指派为该需求导游")?.let(::rowOf); row != null }
        row!!.performClick()
        val intent = shadowOf(list).nextStartedActivity
        assertEquals(DemandDetailActivity::class.java.name, intent.component!!.className)
        assertEquals("50001", intent.getStringExtra("demandInfoId"))
        val detail = Robolectric.buildActivity(DemandDetailActivity::class.java, intent).setup().get()
        idleUntil { detail.findViewById<TextView>(R.id.vTitle).text.toString() == "五一华东五市导游" }
    }

    /** An evaluation notice shows the tourist's words and opens the evaluation. */
    @Test
    fun evaluationNoticeOpensEvaluation() {
        val list = openCategory("行程评价")
        var text: View? = null
        idleUntil { text = list.window.decorView.withText("讲解很细致"); text != null }
        list.window.decorView.withText("赵***对你发表了评价")!!
        list.findViewById<View>(R.id.layContent).performClick()
        val intent = shadowOf(list).nextStartedActivity
        assertEquals(GroupEvaluationActivity::class.java.name, intent.component!!.className)
        assertEquals("701", intent.getStringExtra("evaluationId"))
        val evaluation = Robolectric.buildActivity(GroupEvaluationActivity::class.java, intent).setup().get()
        idleUntil { evaluation.findViewById<TextView>(R.id.vEvaluateContent6).text.toString() == "讲解很细致" }
    }

    /** A comment on my post and a reply to my comment leave me notices; each opens the comment and its post. */
    @Test
    fun communityNoticeOpensComment() {
        ApiServiceImpl.get().apiService.createComments(62004, "好团", "").blockingFirst()
        ApiServiceImpl.get().apiService.createSubComments(1, 63001, "同感", "").blockingFirst()
        val notices = mapOf("13800000002" to listOf(Triple("评论了你的帖子", "好团", "今天带了一个好团"), Triple("回复了你的评论", "同感", "如何讲好一个故事")),
                "13800000001" to listOf(Triple("评论了你的帖子", "讲得真好", "如何讲好一个故事")))
        for ((phone, rows) in notices) for ((kind, comment, post) in rows) {
            TestApi.signIn(phone)
            val list = openCategory("社区消息")
            var row: View? = null
            idleUntil { row = list.window.decorView.withText(kind)?.let(::rowOf); row != null }
            row!!.performClick()
            val info: Activity = follow(list)
            assertEquals(MsgCommentsInfoActivity::class.java, info.javaClass)
            idleUntil { info.findViewById<TextView>(R.id.vCommentsText1).text.toString() == comment && info.findViewById<TextView>(R.id.vTitle3).text.toString() == post }
        }
    }
}
