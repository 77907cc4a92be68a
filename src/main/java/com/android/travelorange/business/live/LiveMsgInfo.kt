/*
 * Holds one live room message: type, sender, text, optional gift, and a send time defaulting to
 * creation in whole seconds.
 */
package com.android.travelorange.business.live

import com.android.travelorange.BaseEntity

class LiveMsgInfo : BaseEntity() {
    var type: Int? = null
    var sender: LiveAccountInfo? = null
    var content: String? = null
    var sendTime: Long = System.currentTimeMillis() / 1000

    var gift: Gift? = null

    class Gift {
        var name: String? = null
        var price: Float? = null
        var count: Int? = null
    }
}
