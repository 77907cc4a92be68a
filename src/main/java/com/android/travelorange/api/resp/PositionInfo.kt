/*
 * The same type serves as both the response envelope and each list entry, and extraReal unwraps
 * data.pos to return the nested list.
 */
package com.android.travelorange.api.resp

import com.android.travelorange.api.ApiEntity

class PositionInfo : ApiEntity() {
    var status: Int = 0
    var userId: Long = 0 // 用户id
    var nickName: String? = null
    var gender: Int? = null
    var icon: String? = null
    var position: String? = null
    lateinit var pos: List<PositionInfo>
    lateinit var data: PositionInfo


    @Throws(Exception::class)
    override fun extraReal(): Any {
        return data.pos
    }
}
