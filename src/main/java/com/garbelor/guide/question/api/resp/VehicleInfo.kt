/*
 * Response type for vehicles: extraReal unwraps straight to the vehicle list, and items compare by
 * id alone, so sets and lookups treat two entries with the same id as one.
 */
package com.garbelor.guide.question.api.resp

import com.garbelor.guide.question.BaseEntity
import com.garbelor.guide.question.api.ApiEntity

class VehicleInfo : ApiEntity() {

    override fun extraReal(): Any = data.vehicles

    lateinit var data: Wrapper
    class Wrapper : BaseEntity() {
        lateinit var vehicles: List<VehicleInfo>
    }

    var id: Long = 0
    var type: Int = 1
    var vehicleName: String? = null
    var vehicleIcon: String? = null
    var vehicleLocalIcon: Int? = null
    var modIcon: String? = null

    var isSelected: Boolean = false // 用于标记是否被选中

    /**
     * Selection state and icons are ignored, so two vehicles that both have id 0 count as equal.
     */
    override fun equals(other: Any?): Boolean {
        return other != null && other is VehicleInfo && id == other.id
    }

    // equals 只比较 id，哈希值也只取 id
    override fun hashCode(): Int {
        return id.hashCode()
    }
}
