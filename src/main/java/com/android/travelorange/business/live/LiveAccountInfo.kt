/*
 * Data holder for an account on a live platform: name, avatar, platform type and user id, all
 * nullable.
 */
package com.android.travelorange.business.live

import com.android.travelorange.BaseEntity

class LiveAccountInfo : BaseEntity() {

    /**
     * 平台账号名称
     */
    var name: String? = null

    /**
     * 平台账号头像
     */
    var icon: String? = null

    /**
     * 平台标识
     */
    var type: Int? = null

    /**
     * 平台账户用户编码
     */
    var userId: Long? = null
}
