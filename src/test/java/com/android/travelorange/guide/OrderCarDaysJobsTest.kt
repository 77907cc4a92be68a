/*
 * Robolectric test that opens an order's details from the profile tab's order list and checks its
 * car-day count. It then checks the trip-day dialog: which days are marked and that it cannot be
 * edited. It relies on the shared helpers open, follow, rowOf, withText and latestDialog.
 */
package com.android.travelorange.guide

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.android.travelorange.TestApi
import com.android.travelorange.idleUntil
import com.android.travelorange.latestDialog
import com.android.travelorange.message.rowOf
import com.android.travelorange.profile.follow
import com.android.travelorange.profile.open
import com.android.travelorange.profile.profileTab
import com.android.travelorange.withText
import com.garbelor.guide.question.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.text.SimpleDateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class OrderCarDaysJobsTest {

    /** An order with a car counts its car days; the read-only dialog marks just those days of the trip. */
    @Test
    fun checkOrderCarDays() {
        TestApi.reset()
        TestApi.signIn()
        val orders: Activity = open(profileTab(), R.id.layOrder)
        var row: View? = null
        // The row is captured inside the polling lambda so it can be used once the poll ends.
        idleUntil { row = orders.window.decorView.withText("赵游客")?.let(::rowOf); row != null }
        row!!.withText("查看详情")!!.performClick()
        val detail: Activity = follow(orders)
        assertEquals("1天", detail.findViewById<TextView>(R.id.vCarDay).text.toString())
        detail.findViewById<View>(R.id.vCarDayDetail).performClick()
        val days = latestDialog().findViewById<RecyclerView>(R.id.vTimes)
        // The dialog must list two days, one child view each.
        idleUntil { days.childCount == 2 }
        val primary = ContextCompat.getColor(detail, R.color.colorPrimary)
        // A day counts as marked when its background is a ColorDrawable of colorPrimary; the cast
        // throws if any row uses another drawable type.
        val marked = (0 until 2).map { days.getChildAt(it) as TextView }.filter { (it.background as ColorDrawable).color == primary }
        // Exactly one day is marked, formatted as MM-dd in the default time zone from that epoch
        // second.
        assertEquals(listOf(SimpleDateFormat("MM-dd").format(Date(1767830400 * 1000L))), marked.map { it.text.toString() })
        // With no click listener on the rows and the vFunc bar gone, the dialog is read-only.
        assertFalse(days.getChildAt(0).hasOnClickListeners())
        assertEquals(View.GONE, latestDialog().findViewById<View>(R.id.vFunc).visibility)
    }
}
