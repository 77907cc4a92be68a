/*
 * One class serves as both the response and the tag item: data holds travel and group label lists
 * whose entries carry a label and a select flag.
 */
package com.garbelor.guide.question.api.resp

import com.garbelor.guide.question.api.ApiEntity

@Suppress("unused")
class TemplateTagInfo : ApiEntity() {

    override fun extraReal(): Any = data

    lateinit var data: TemplateTagInfo

    var userType: Int = 0
    var userId: Long = 0
    var select: Boolean = false

    lateinit var travelMouldLabel: List<TemplateTagInfo>
    lateinit var groupMouldLabel: List<TemplateTagInfo>

    var id: Long = 0
    var createTime = 0L
    lateinit var label: String
}
