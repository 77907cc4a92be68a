/*
 * Holds one vote option's text, which counts as empty only at zero length.
 */
package com.android.travelorange.business.group

import com.android.travelorange.BaseEntity

class VoteItemEntity(var content: String = "") : BaseEntity() {
    fun isEmpty(): Boolean = content.length == 0
}
