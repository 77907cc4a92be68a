/*
 * Describes one vehicle option and also serves as the response wrapper, whose data holds the
 * vehicles list; extraReal returns that list instead of data itself.
 */
package com.android.travelorange.api.resp

import com.android.travelorange.api.ApiEntity

class VehicleInfo : ApiEntity() {
    lateinit var data: VehicleInfo
    var id: Long = 0
    var type: Int = 1
    var vehicleName: String? = null
    var vehicleIcon: String? = null
    var vehicleLocalIcon: Int? = null
    var modIcon: String? = null
    var isSelected :Boolean =false

    lateinit var vehicles: List<VehicleInfo>

    override fun extraReal(): Any {
        return data.vehicles
    }

    /**
     * Entries with the same id are equal whatever their name, icons or isSelected flag, so list
     * lookups and removals match by id alone.
     */
    override fun equals(other: Any?): Boolean {
        if (other == null) return false
        if (other is VehicleInfo) {
            return id == other.id
        }
        return false
    }
    override fun hashCode(): Int {
        // equality is by id only, so the hash must be too
        return id.hashCode()
    }
}
