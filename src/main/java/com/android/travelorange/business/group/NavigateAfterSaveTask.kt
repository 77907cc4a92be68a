/*
 * Runs after the group is saved: it re-enables the submit button and opens the next trip-creation
 * screen, passing the created group as JSON under the groupInfo key.
 */
package com.android.travelorange.business.group

import android.widget.TextView
import com.android.travelorange.business.trip.TripCreateActivity
import com.android.travelorange.business.trip.TripCreateImageActivity
import com.android.travelorange.startActivity
import com.android.travelorange.toJson
import com.garbelor.guide.question.R

class NavigateAfterSaveTask(private val observer: CreateGroupObserver) : Runnable {

    override fun run() {
        observer.activity.findViewById<TextView>(R.id.vSubmit).isEnabled = true

        // The text travel type opens the text trip editor and the image type opens the image trip
        // editor; any other value opens nothing, though submit is still re-enabled.
        if (observer.activity.travelType == observer.activity.travelTypeText) {
            observer.activity.startActivity(
                TripCreateActivity::class.java,
                mapOf("groupInfo" to observer.toJson(observer.activity.createdGroup))
            )
        } else if (observer.activity.travelType == observer.activity.travelTypeImage) {
            observer.activity.startActivity(
                TripCreateImageActivity::class.java,
                mapOf("groupInfo" to observer.toJson(observer.activity.createdGroup))
            )
        }
    }
}
