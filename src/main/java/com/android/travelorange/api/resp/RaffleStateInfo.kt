/*
 * Wraps the raffle publish state. extraReal returns the inner data object that carries the
 * nullable isPublish.
 */
package com.android.travelorange.api.resp

import com.android.travelorange.api.ApiEntity

class RaffleStateInfo : ApiEntity() {
    lateinit var data: RaffleStateInfo
    var isPublish: Int? = null

    @Throws(Exception::class)
    override fun extraReal(): Any {
        return data
    }
}
