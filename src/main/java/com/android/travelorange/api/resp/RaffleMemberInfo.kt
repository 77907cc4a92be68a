/*
 * One class models the envelope, its data object and each luckDrawList entry. extraReal returns
 * data itself, leaving luckDrawList for the caller.
 */
package com.android.travelorange.api.resp

import com.android.travelorange.api.ApiEntity

class RaffleMemberInfo : ApiEntity() {
    var nickName: String? = null
    var count: Long = 0
    var icon: String? = null

    lateinit var data: RaffleMemberInfo
    lateinit var luckDrawList: List<RaffleMemberInfo>

    @Throws(Exception::class)
    override fun extraReal(): Any {
        return data
    }
}
