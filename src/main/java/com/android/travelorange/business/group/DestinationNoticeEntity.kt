/*
 * Mutable destination notice whose equality and hashing depend only on cityId.
 */
package com.android.travelorange.business.group

import com.android.travelorange.BaseEntity

class DestinationNoticeEntity: BaseEntity() {
    var cityId: Long? = null
    var name: String? = null
    var desc: String? = null

    override fun equals(other: Any?): Boolean {
        if (null != other) {
            if (other is DestinationNoticeEntity) {
                return cityId == other.cityId
            }
        }
        return false
    }

    override fun hashCode(): Int {
        // A null cityId hashes to 0. Two notices that both have a null cityId are equal, because
        // null == null is true.
        return cityId?.hashCode() ?: 0
    }
}
