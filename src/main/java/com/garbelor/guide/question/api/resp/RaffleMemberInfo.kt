/*
 * Describes raffle members: data wraps a member list and a Long count, and extraReal returns the
 * whole Wrapper rather than only the list, so callers get both.
 */
package com.garbelor.guide.question.api.resp

import com.garbelor.guide.question.BaseEntity
import com.garbelor.guide.question.api.ApiEntity

class RaffleMemberInfo : ApiEntity() {

    lateinit var data: Wrapper
    var icon: String? = null
    var nickName: String? = null
    var visitorId: Long = 0L

    @Throws(Exception::class)
    override fun extraReal(): Any = data

    class Wrapper: BaseEntity() {
        lateinit var luckDrawList: List<RaffleMemberInfo>
        var count: Long = 0
    }
}
