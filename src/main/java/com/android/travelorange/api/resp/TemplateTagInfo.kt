/*
 * Models template labels from the API, either nested singly or as two lists.
 */
package com.android.travelorange.api.resp

import com.android.travelorange.api.ApiEntity

class TemplateTagInfo : ApiEntity() {
    var id: Long=0
    lateinit var label :String
    var userId : Long=0
    var userType : Int = 0
    var createTime : Long=0

    var select : Boolean = false
    lateinit var data: TemplateTagInfo
    lateinit var travelMouldLabel: List<TemplateTagInfo>
    lateinit var groupMouldLabel: List<TemplateTagInfo>

    /**
     * Throws UninitializedPropertyAccessException if data was never assigned.
     */
    override fun extraReal(): Any {
        return data
    }



}
