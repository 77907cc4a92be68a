/*
 * Handles the server's answer to creating one day's trip. On success it records the returned
 * travelId for that day and flags it as submitted. When all days are flagged, it shows success
 * and, after a delay, finishes edit mode or opens the group completion screen. A failure shows an
 * error message, re-enables the title menu and clears every day's flag.
 */
package com.android.travelorange.business.trip

import com.android.travelorange.Bus
import com.android.travelorange.Candy
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.resp.TripInfo
import com.android.travelorange.asyncTask
import com.android.travelorange.business.group.GroupCreateCompleteActivity
import com.android.travelorange.postEvent
import com.android.travelorange.startActivity
import com.android.travelorange.toJson
import com.garbelor.guide.question.R

class TripSubmitObserver(private val tripDailyInfo: TripDailyEntity, private val activity: TripCreateActivity) :
    SimpleObserver<TripInfo, TripInfo>() {
    override fun onSuccess(o: TripInfo) {
        tripDailyInfo.finalSubmit = true
        // The day keeps the server's travelId, so later sync or submit calls can refer to the trip
        // that was created.
        tripDailyInfo.travelId = o.travelId
        // Only the callback that completes the last outstanding day goes past here. With two days,
        // the first success just sets its flag.
        if (activity.list.all { it.finalSubmit }) {
            activity.notifyRequestingMessageChange(
                "行程设置完成", true, R.mipmap.sneaker_success, -1, 0xFF1F1F1F.toInt()
            )
            // Waiting Candy.DURATION lets the success message show. Edit mode posts the update
            // event and closes the screen. Otherwise the group info is passed as JSON to the
            // completion screen.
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
        // A message already set by the activity is kept. The default is used only when it is
        // missing or empty.
        if (activity.sneakerResultMessage == null || activity.sneakerResultMessage!!.isEmpty()) {
            activity.sneakerResultMessage = "行程设置失败"
        }
        activity.notifyRequestingMessageChange(
            if (Candy.hasNetwork()) activity.sneakerResultMessage!! else "暂无网络环境", true,
            R.mipmap.sneaker_failure, 0xFFFF6C6C.toInt(), -1
        )
        activity.layTitle?.vMenu?.isEnabled = true
        // Resetting all flags makes a retry wait for every day to succeed again.
        activity.list.forEach { e -> e.finalSubmit = false }
    }
}
