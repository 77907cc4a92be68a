package com.android.travelorange.business.group

class DestinationNoticeEntity {
    var desc: String? = null
    var name: String? = null
    var cityId: Long? = null

    /**
     * Equality is by cityId alone. A null cityId on this instance throws.
     */
    override fun equals(other: Any?): Boolean {
        return if (other == null || other !is DestinationNoticeEntity) {
            false
        } else cityId!! == other.cityId
    }
}
