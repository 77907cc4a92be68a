/*
 * Models a nested version response; extraReal unwraps data and returns its version list.
 */
package com.android.travelorange.api.resp

import com.android.travelorange.api.ApiEntity

class VersionInfo : ApiEntity() {
    lateinit var data: VersionInfo
    lateinit var version: List<VersionInfo>
    var updateInfo: String? = null
    var updateUrl: String? = null
    var isUpdate: Int = 0
    var versionCode: Int = 0
    var versionType: Int? = null

    @Throws(Exception::class)
    override fun extraReal(): Any {
        // Throws UninitializedPropertyAccessException if data or data.version was never assigned.
        return this.data.version
    }
}
