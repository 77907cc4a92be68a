/*
 * Tests the guide's order list against the in-memory test server. Each test resets the server,
 * signs in and opens the list from the profile tab. It then finds rows by their visible text and
 * checks both the screens that open and the order records held in the server state. The row helper
 * waits until its text appears before returning the list row, so no fixed delays are needed. The
 * order helper reads the server's record back by order number after each action.
 */
package com.android.travelorange.profile

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.android.travelorange.TestApi
import com.android.travelorange.business.profile.OrderDetailActivity
import com.android.travelorange.idleUntil
import com.android.travelorange.message.rowOf
import com.android.travelorange.withText
import com.garbelor.guide.question.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OrderJobsTest {
    /**
     * Finds the order by its order_no in the server's orders table; first throws if no order has
     * that number, so a changed fixture fails loudly.
     */
    private fun order(no: String) = TestApi.server.state.table("orders").map { it.asJsonObject }.first { it["order_no"].asString == no }

    /**
     * Assigned in setUp before every test; lateinit means any use before that throws.
     */
    private lateinit var orders: Activity

    @Before
    fun setUp() {
        // Reset must come before signIn, so the session is opened against fresh fixture data.
        TestApi.reset()
        TestApi.signIn()
        orders = open(profileTab(), R.id.layOrder)
    }

    private fun row(name: String): View {
        var row: View? = null
        // Polls until some view shows name, then climbs to the child of the RecyclerView; the loop
        // ends only once row is set, so the non-null assertion below holds.
        idleUntil { row = orders.window.decorView.withText(name)?.let(::rowOf); row != null }
        return row!!
    }

    /** My orders are listed (not another guide's), and a row opens its detail. */
    @Test
    fun browseOrdersAndOpenDetail() {
        row("赵游客")
        // Checked after the first row has loaded, so a null here means the order is absent from
        // the list, not that the list is still empty.
        assertNull(orders.window.decorView.withText("钱游客"))
        row("李游客").withText("查看详情")!!.performClick()
        val detail: Activity = follow(orders)
        assertEquals(OrderDetailActivity::class.java, detail.javaClass)
        assertEquals("杭州", detail.findViewById<android.widget.TextView>(R.id.vLocationImage).text.toString())
    }

    /** Refusing a new order needs a reason of 5 characters or more; then the order is refused. */
    @Test
    fun refuseOrderWithReason() {
        row("李游客").withText("拒绝")!!.performClick()
        val reason: Activity = follow(orders)
        // This reason has four characters, one short of the five the test requires, so the submit
        // below must leave orderStatus at 1.
        reason.findViewById<EditText>(R.id.vInput).setText("时间冲突")
        reason.findViewById<View>(R.id.vSubmit).performClick()
        assertEquals(1, order("OR20261201001")["orderStatus"].asInt)
        // Eight characters this time; the test then waits for the screen to finish before reading
        // the order back.
        reason.findViewById<EditText>(R.id.vInput).setText("那几天已有别的团")
        reason.findViewById<View>(R.id.vSubmit).performClick()
        idleUntil { reason.isFinishing }
        assertEquals(4, order("OR20261201001")["orderStatus"].asInt)
        assertEquals("那几天已有别的团", order("OR20261201001")["refuseReason"].asString)
    }

    /** Asking to cancel a paid order records the reason and puts it in the refund state; its detail shows the reason. */
    @Test
    fun askToCancelPaidOrder() {
        row("赵游客").withText("申请取消")!!.performClick()
        val reason: Activity = follow(orders)
        reason.findViewById<EditText>(R.id.vInput).setText("游客行程有变化")
        reason.findViewById<View>(R.id.vSubmit).performClick()
        idleUntil { reason.isFinishing }
        assertEquals(6, order("OR20261202002")["orderStatus"].asInt)

        // The cancelled order's row is found by its new status text, which carries the request
        // count.
        row("申请退款中(1次)").withText("查看详情")!!.performClick()
        val detail: Activity = follow(orders)
        val shown = detail.findViewById<TextView>(R.id.vNegativeReason)
        // The detail fills in asynchronously, so the test waits for the reason to be visible
        // before comparing its text.
        idleUntil { shown.visibility == View.VISIBLE }
        assertEquals("游客行程有变化", shown.text.toString())
        assertEquals("退款理由", detail.findViewById<TextView>(R.id.vNegativeReasonTip).text.toString())
    }
}
