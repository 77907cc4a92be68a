/*
 * Handles the group list result started by `TryToUploadPositionRunnable`. When the user belongs to
 * at least one group, it fetches the position constants and saves three of them under the
 * "location" preferences. If the activity has no location manager yet, it then creates one,
 * registers the activity for callbacks, sets the request interval and starts locating. Both
 * requests are attached to the runnable's activity.
 */
package com.android.travelorange.business.home

import com.android.travelorange.AMapLocationManager
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.resp.GroupInfo
import com.android.travelorange.api.resp.PositionConstInfo
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.spWrite

internal class TryToUploadPositionObserver(private val runnable: TryToUploadPositionRunnable) : SimpleObserver<GroupInfo, GroupInfo>() {
    override fun onSuccess(it: GroupInfo) {
        val groupList = it.groupList
        // An empty group list stops here, so no constants are fetched and location tracking is not
        // started.
        if (groupList.isNotEmpty()) {
            requester(this)
                .queryPositionConst()
                .requestSchedulers()
                .attach(runnable.activity)
                .subscribe(object : SimpleObserver<List<PositionConstInfo>, GroupInfo>() {
                    override fun onSuccess(o: List<PositionConstInfo>) {
                        // Only the first entry of the returned list is used for the stored values
                        // and the interval.
                        val const = o[0]
                        spWrite(this, "location", "constReportIntervalTime", const.reportIntervalTime)
                        spWrite(this, "location", "constPullIntervalTime", const.pullIntervalTime)
                        spWrite(this, "location", "constReportDistance", const.minReportDistance)
                        // The null check means the manager is created and started once per
                        // activity; later runs still refresh the stored constants but reuse the
                        // existing manager.
                        if (runnable.activity.aMapLocationManager == null) {
                            runnable.activity.aMapLocationManager = AMapLocationManager.newInstance().apply {
                                registerCallback(runnable.activity)
                                // The interval is `reportIntervalTime` times 1000, so a value of
                                // 30 becomes 30000.
                                resetLocationClientOption(true, true, const.reportIntervalTime * 1000)
                                startLocation()
                            }
                        }
                    }
                })
        }
    }
}
