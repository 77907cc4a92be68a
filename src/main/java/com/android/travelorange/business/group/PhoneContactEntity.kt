/*
 * Holds one phone contact: a phone number, id, name, sort key and selection flag. toString returns
 * only the phone number.
 */
package com.android.travelorange.business.group

import com.android.travelorange.BaseEntity

class PhoneContactEntity(var phone: String, var id: Long = 0L, var name: String = "", var sort: String = "", var select: Boolean = false) : BaseEntity() {
    override fun toString(): String {
        return phone
    }

    companion object {
        /**
         * Orders contacts by plain String.compareTo on sort, so equal keys compare as 0.
         */
        val COMPARATOR = Comparator<PhoneContactEntity> { c1, c2 ->
            if (c1.sort.compareTo(c2.sort) > 0) {
                1
            } else if (c1.sort.compareTo(c2.sort) < 0) {
                -1
            } else {
                0
            }
        }
    }
}
