/*
 * Models one destination; the same class also serves as the response wrapper and the inner holder
 * of destination lists.
 */
package com.android.travelorange.api.resp

import com.android.travelorange.api.ApiEntity

class DestinationInfo : ApiEntity() {

    var countryDestinationInfo: String? = null

    var provinceDestinationInfo: String? = null

    var name: String? = null

    var type: Int? = null

    lateinit var id: String

    override fun extraReal(): Any {
        // Throws if data or its destinationInfo was never set, since both are lateinit.
        return data.destinationInfo
    }

    lateinit var data: DestinationInfo

    lateinit var destinationInfo: List<DestinationInfo>
}
