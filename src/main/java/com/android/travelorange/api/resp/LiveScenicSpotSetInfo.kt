/*
 * Per-spot settings for a live session, pairing sightId and optional spot details with fee, fee
 * type, share percentage, join permission and showTime.
 */
package com.android.travelorange.api.resp

import com.android.travelorange.BaseEntity

class LiveScenicSpotSetInfo : BaseEntity() {

    var sightId: Int? = null
    var ssInfo: LiveScenicSpotInfo? = null
    var fee: Int? = null
    var feeType: Int? = null
    var percentage: Int? = null//分成比例
    var isAllowJoin: Int? = null
    var showTime: Int = 0

}
