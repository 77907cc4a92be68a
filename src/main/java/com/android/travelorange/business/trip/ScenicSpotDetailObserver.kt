/*
 * Handles one sight's detail response by filling that sight's image and description in the shared
 * list. Once no sight in the list is still unfilled, it asks the activity to run the real submit.
 */
package com.android.travelorange.business.trip

import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.resp.ScenicSpotInfo
import java.net.URLDecoder

class ScenicSpotDetailObserver(
    private val index: Int,
    private val sightsList: List<ScenicSpotEntity.Data>,
    private val activity: TripCreateActivity
) : SimpleObserver<ScenicSpotInfo, ScenicSpotInfo>() {

    override fun onSuccess(o: ScenicSpotInfo) {
        // Resetting to empty first means the entry is non-null even when the response has no pics,
        // and a non-null field is what marks the sight as answered.
        sightsList[index].sightsImage = ""
        val picStr = o.sightsInfo.pics
        if (picStr != null) {
            sightsList[index].sightsImage = picStr
        }
        sightsList[index].desc = ""
        var descStr = o.sightsInfo.description
        if (descStr != null) {
            descStr = URLDecoder.decode(descStr, "UTF-8")
            sightsList[index].desc = descStr
        }
        // A sight counts as pending only while both fields are null. With three sights and two
        // already answered, only the third answer passes this check.
        if (sightsList.none { i -> i.desc == null && i.sightsImage == null }) {
            activity.realSubmit()
        }
    }

}
