/*
 * Holds a carry notice's name and state; toString gives only the name.
 */
package com.android.travelorange.business.group

import com.android.travelorange.BaseEntity

class CarryNoticeEntity(var instructions_name: String,var instructions_state: String) : BaseEntity() {
    override fun toString(): String {
        return instructions_name
    }
}
