/*
 * Holds a guide's name and phone number and prints them as "name - phone".
 */
package com.android.travelorange.business.group

import com.android.travelorange.BaseEntity

/**
 * @desc 导游，向导
 */
class GuideEntity(guide_name: String, guide_phone: String) : BaseEntity() {
    var guide_name: String = guide_name
    var guide_phone: String = guide_phone
    override fun toString(): String {
        return "$guide_name - $guide_phone"
    }
}
