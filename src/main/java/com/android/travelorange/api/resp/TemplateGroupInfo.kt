/*
 * Models a group template from the API, with its nested single and list forms. It can also be
 * filled from a GroupInfo through convertBy.
 */
package com.android.travelorange.api.resp

import com.android.travelorange.api.ApiEntity

class TemplateGroupInfo : ApiEntity() {
    var mouldId: Long = 0

    var userId: Long? = null
    var groupName: String? = null

    var createTime: String? = null

    var groupIcon: String? = null

    var startLocation: String? = null
    var endLocation: String? = null

    var type: Int? = null
    var userType: Int? = null

    var label: String? = null

    //公告
    var destinationInfo: String? = null
    var carryInfo: String? = null

    lateinit var data: TemplateGroupInfo
    lateinit var groupMouldList: List<TemplateGroupInfo>
    lateinit var groupMouldInfo: TemplateGroupInfo

    override fun extraReal(): Any {
        return data
    }

    /**
     * Copies icon, name and locations from gi and returns this for chaining. The notice fields
     * change only when gi.groupNotice is non-null; otherwise earlier values stay. The labelled
     * this is needed because bare names inside apply read the notice's fields.
     */
    fun convertBy(gi: GroupInfo): TemplateGroupInfo {
        groupIcon = gi.groupIcon
        groupName = gi.groupName
        startLocation = gi.startLocation
        endLocation = gi.endLocation
        gi.groupNotice?.apply {
            this@TemplateGroupInfo.destinationInfo = destinationInfo
            this@TemplateGroupInfo.carryInfo = carryInfo
        }
        return this
    }
}
