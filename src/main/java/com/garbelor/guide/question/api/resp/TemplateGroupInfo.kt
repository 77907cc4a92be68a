/*
 * Response type whose data wrapper holds either a list of group templates or a single template,
 * and the same class is the item type. convertBy copies an item's display fields from a GroupInfo
 * and returns this for chaining.
 */
package com.garbelor.guide.question.api.resp

import com.garbelor.guide.question.BaseEntity
import com.garbelor.guide.question.api.ApiEntity

@Suppress("unused")
class TemplateGroupInfo : ApiEntity() {

    /**
     * Returns the wrapper, so data must be set before this is called or lateinit throws.
     */
    override fun extraReal(): Any = data

    lateinit var data: Wrapper
    class Wrapper : BaseEntity() {
        lateinit var groupMouldList: List<TemplateGroupInfo>
        lateinit var groupMouldInfo: TemplateGroupInfo // 组团模板
    }

    var groupName: String? = null   // 模板名称
    var startLocation: String? = null   // 出发地址
    var endLocation: String? = null // 目的地址
    var groupIcon: String? = null   // 团队图标
    var destinationInfo: String? = null   // 目的地说明
    var carryInfo: String? = null   // 携带物品信息

    var mouldType: Int? = 0 // 模板类型

    var userType: Int? = null
    var userId: Long? = null
    var label: String? = null
    var baseScore: String? = null
    var discountScore: String? = null
    var buyType: Int? = null
    var mouldId: Long = 0
    var type: Int? = null
    var createTime: String? = null
    var travelNumber: Int? = null

    fun convertBy(gi: GroupInfo): TemplateGroupInfo {
        this.groupIcon = gi.groupIcon
        this.groupName = gi.groupName
        this.startLocation = gi.startLocation
        this.endLocation = gi.endLocation
        // Destination and carry info are copied only when groupNotice is non-null; otherwise the
        // earlier values stay.
        gi.groupNotice?.let {
            this.destinationInfo = it.destinationInfo
            this.carryInfo = it.carryInfo
        }
        return this
    }

}
