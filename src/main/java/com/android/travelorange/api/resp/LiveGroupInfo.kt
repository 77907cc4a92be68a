/*
 * Describes a live group. A response nests the group as data.groupObj, which extraReal returns,
 * and each level carries id, name, owner, end location and identification code.
 */
package com.android.travelorange.api.resp

import com.android.travelorange.api.ApiEntity

class LiveGroupInfo : ApiEntity() {
    lateinit var data: LiveGroupInfo
    lateinit var groupObj: LiveGroupInfo
    var groupId: String? = null
    var groupName: String? = null
    var groupOwner: String? = null
    var endLocation: String? = null
    var identificationCode: String? = null

    @Throws(Exception::class)
    override fun extraReal(): Any {
        return data.groupObj
    }
}
