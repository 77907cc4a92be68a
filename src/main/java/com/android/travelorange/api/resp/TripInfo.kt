/*
 * Wraps the travelId returned for a trip; extraReal returns the nested data object.
 */
package com.android.travelorange.api.resp

import com.android.travelorange.api.ApiEntity

class TripInfo : ApiEntity() {
    lateinit var data: TripInfo
    var travelId: Long = 0L

    override fun extraReal(): Any {
        return data
    }
}
