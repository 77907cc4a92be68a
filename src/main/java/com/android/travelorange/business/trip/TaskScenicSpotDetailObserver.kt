/*
 * Handles one task sight's detail response in the same way as the plain sight observer, but fills
 * the description before the image. It calls the activity's real submit once every task sight has
 * been answered.
 */
package com.android.travelorange.business.trip

import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.resp.ScenicSpotInfo
import java.net.URLDecoder

class TaskScenicSpotDetailObserver(
    private val index: Int,
    private val activity: TripCreateActivity,
    private val taskScenicSpotsList: List<ScenicSpotEntity.Data>
) : SimpleObserver<ScenicSpotInfo, ScenicSpotInfo>() {

    override fun onSuccess(o: ScenicSpotInfo) {
        // An empty default keeps the entry non-null, and so marked as answered, even if the
        // response has no description.
        taskScenicSpotsList[index].desc = ""
        val descStr = o.sightsInfo.description
        if (descStr != null) {
            // Decoding turns percent escapes and plus signs into text, so "a%20b+c" becomes "a b
            // c". A malformed escape throws instead.
            taskScenicSpotsList[index].desc = URLDecoder.decode(descStr, "UTF-8")
        }
        taskScenicSpotsList[index].sightsImage = ""
        val picStr = o.sightsInfo.pics
        if (picStr != null) {
            taskScenicSpotsList[index].sightsImage = picStr
        }
        // This is true only after the last pending index has been filled, because unanswered
        // entries keep both fields null.
        if (taskScenicSpotsList.none { i -> i.desc == null && i.sightsImage == null }) {
            activity.realSubmit()
        }
    }

}
