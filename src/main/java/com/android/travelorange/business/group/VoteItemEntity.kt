package com.android.travelorange.business.group

import com.android.travelorange.BaseEntity

class VoteItemEntity(var content: String = "") : BaseEntity() {
    /**
     * Only zero length counts as empty; content made only of whitespace is not empty.
     */
    val isEmpty: Boolean
        get() = content.length == 0
}
