/*
 * Wraps a raffle's publish state; the outer object's data is another RaffleStateInfo, which
 * extraReal returns.
 */
package com.garbelor.guide.question.api.resp

import com.garbelor.guide.question.api.ApiEntity

class RaffleStateInfo : ApiEntity() {
    lateinit var data: RaffleStateInfo
    var isPublish: Int? = null

    @Throws(Exception::class)
    override fun extraReal(): Any {
        return data
    }
}
