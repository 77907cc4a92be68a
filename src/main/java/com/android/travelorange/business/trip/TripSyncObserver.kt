/*
 * Handles the answer to syncing a single day's trip without leaving the screen. On success it
 * stores the returned travelId on that day and shows a success message that starts with the group
 * date. It then re-enables the title menu and, in edit mode, posts the trip update event. A
 * failure shows an error or no-network message and re-enables the menu. Unlike the submit
 * observers, it never touches the finalSubmit flags.
 */
package com.android.travelorange.business.trip

import com.android.travelorange.Bus
import com.android.travelorange.Candy
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.resp.TripInfo
import com.android.travelorange.postEvent
import com.android.travelorange.secondsDayTimeInfo
import com.garbelor.guide.question.R

class TripSyncObserver(
    private val activity: TripCreateActivity,
    private val tripDailyInfo: TripDailyEntity,
    private val groupDate: Long
) :
    SimpleObserver<TripInfo, TripInfo>() {

    override fun onSuccess(o: TripInfo) {
        tripDailyInfo.travelId = o.travelId
        // The date prefix comes from groupDate formatted with the pattern "MM-dd_CH" by
        // secondsDayTimeInfo.
        activity.notifyRequestingMessageChange(
            groupDate.secondsDayTimeInfo("MM-dd_CH") + "行程已同步至服务器", true,
            R.mipmap.sneaker_success, -1, 0xFF1F1F1F.toInt()
        )
        // The menu is re-enabled on both success and failure, so the user can act again whatever
        // the outcome.
        activity.layTitle?.vMenu?.isEnabled = true
        if (activity.edit) {
            postEvent(Bus.TRIP_TEXT_INFO_UPDATED)
        }
    }

    override fun onError(e: Throwable) {
        super.onError(e)
        // A message already set by the activity is kept. Only a missing or empty one falls back to
        // the default failure text.
        if (activity.sneakerResultMessage == null || activity.sneakerResultMessage!!.isEmpty()) {
            activity.sneakerResultMessage = "行程设置失败"
        }
        activity.notifyRequestingMessageChange(
            if (Candy.hasNetwork()) activity.sneakerResultMessage!! else "暂无网络环境", true,
            R.mipmap.sneaker_failure, 0xFFFF6C6C.toInt(), -1
        )
        activity.layTitle?.vMenu?.isEnabled = true
    }
}
