/*
 * Data holder for a user config: nullable text content and a display-mode code.
 */
package com.android.travelorange.business.home

import com.android.travelorange.BaseEntity

class UserConfigEntity : BaseEntity() {

    var content: String? = null

    /**
     * 展示方式
     */
    var setupType: Int = 0
}
