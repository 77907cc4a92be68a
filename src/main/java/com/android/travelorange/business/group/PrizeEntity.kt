/*
 * Holds a prize's name and number as strings, with a level that defaults to 0.
 */
package com.android.travelorange.business.group

import com.android.travelorange.BaseEntity

class PrizeEntity(var prizeName: String, var prizeNumber: String) : BaseEntity() {
    var prizeLv: Int = 0
}
