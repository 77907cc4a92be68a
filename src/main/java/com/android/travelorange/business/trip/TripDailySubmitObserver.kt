/*
 * Handles the server's answer for one day's trip submit. Each success flags that day. When every
 * day in the activity's list is flagged, it shows the success message and, after a delay, either
 * finishes edit mode or opens the group completion screen. A failure shows an error message,
 * re-enables the title menu and clears all day flags.
 */
package com.android.travelorange.business.trip

import com.android.travelorange.Bus
import com.android.travelorange.Candy
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.resp.EmptyEntity
import com.android.travelorange.asyncTask
import com.android.travelorange.business.group.GroupCreateCompleteActivity
import com.android.travelorange.postEvent
import com.android.travelorange.startActivity
import com.android.travelorange.toJson
import com.garbelor.guide.question.R

class TripDailySubmitObserver(private val tripDailyInfo: TripDailyEntity, private val activity: TripCreateActivity) :
    SimpleObserver<EmptyEntity, EmptyEntity>() {
    override fun onSuccess(o: EmptyEntity) {
        tripDailyInfo.finalSubmit = true
        // Days are sent separately, so only the callback that completes the last day goes on. For
        // example, with three days, the third success triggers this.
        if (activity.list.all { it.finalSubmit }) {
            activity.notifyRequestingMessageChange(
                "行程设置完成", true, R.mipmap.sneaker_success, -1, 0xFF1F1F1F.toInt()
            )
            // The delay of Candy.DURATION lets the success message show before leaving. Edit mode
            // posts the update event and closes the screen. Otherwise the group info is passed on
            // as JSON.
            activity.asyncTask(Runnable {
                if (activity.edit) {
                    postEvent(Bus.TRIP_TEXT_INFO_UPDATED)
                    activity.finish()
                } else {
                    activity.startActivity(
                        GroupCreateCompleteActivity::class.java, mapOf("groupInfo" to toJson(activity.gi)), true
                    )
                }
            }, Candy.DURATION)
        }
    }

    override fun onError(e: Throwable) {
        super.onError(e)
        // A message set earlier by the activity is kept. Only a missing or empty one gets the
        // default.
        if (activity.sneakerResultMessage == null || activity.sneakerResultMessage!!.isEmpty()) {
            activity.sneakerResultMessage = "行程设置失败"
        }
        activity.notifyRequestingMessageChange(
            if (Candy.hasNetwork()) activity.sneakerResultMessage!! else "暂无网络环境", true,
            R.mipmap.sneaker_failure, 0xFFFF6C6C.toInt(), -1
        )
        activity.layTitle?.vMenu?.isEnabled = true
        // Clearing every flag means a later retry must see all days succeed again before it moves
        // on.
        activity.list.forEach { e -> e.finalSubmit = false }
    }
}
