/*
 * Builds a scrollable list of tappable text rows, one per trip day, inside the dialog. The Builder
 * holds the listener and the day list until create(). create() makes the dialog before the rows so
 * that each row's click handler can close that same dialog and then report the row's view, entity
 * and zero-based index.
 */
package com.android.travelorange.business.trip

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.android.travelorange.convertDpToPx
import com.android.travelorange.secondsDayTimeInfo
import com.garbelor.guide.question.R

/**
 * The trip's day index: one row per day; tapping a row closes the dialog and reports that day.
 */
class TripDetailMarkDialog(context: Context) : Dialog(context, R.style.Theme_Light_NoTitle_Dialog) {

    interface ItemClickListener {
        fun onTripDailyMarkClick(view: View, tripDailyEntity: TripDailyEntity, position: Int)
    }

    class Builder(private val context: Context) {
        private var listener: ItemClickListener? = null
        private var list: List<TripDailyEntity> = emptyList()

        fun setListener(l: ItemClickListener) = apply { listener = l }

        fun setGroupInfo(data: List<TripDailyEntity>) = apply { list = data }

        fun create(): TripDetailMarkDialog {
            val dialog = TripDetailMarkDialog(context)
            val layout = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundColor(Color.WHITE)
            }
            list.forEachIndexed { i, t ->
                layout.addView(TextView(context).apply {
                    // The label numbers days from 1, but the listener gets the zero-based index.
                    // The third entity reads as day 3, with its groupDate formatted as month-day,
                    // and arrives as position 2.
                    text = "第${i + 1}天  ${t.groupDate.secondsDayTimeInfo("MM-dd")}"
                    convertDpToPx(15f).let { setPadding(it, it, it, it) }
                    setOnClickListener {
                        // The dialog is dismissed before the listener runs. With no listener set,
                        // a tap only closes the dialog.
                        dialog.dismiss()
                        listener?.onTripDailyMarkClick(it, t, i)
                    }
                })
            }
            // The ScrollView lets a long trip scroll inside the dialog. An empty list leaves only
            // the empty white layout.
            dialog.setContentView(ScrollView(context).apply { addView(layout) })
            return dialog
        }
    }
}
