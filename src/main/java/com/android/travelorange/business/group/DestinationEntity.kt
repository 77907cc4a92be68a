/*
 * City destination whose equality and hash use only city_id. Two entries with the same id but
 * different names count as duplicates in sets and maps.
 */
package com.android.travelorange.business.group

import com.android.travelorange.BaseEntity

class DestinationEntity(var city_id: String, var city_name: String, var city_description: String?) : BaseEntity() {
    override fun equals(other: Any?): Boolean {
        if (null != other) {
            if (other is DestinationEntity) {
                return city_id == other.city_id
            }
        }
        return false
    }

    override fun hashCode(): Int {
        return city_id.hashCode()
    }

    override fun toString(): String {
        return city_name
    }
}
