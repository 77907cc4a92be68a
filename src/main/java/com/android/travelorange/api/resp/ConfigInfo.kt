/*
 * Config response that nests itself; extraReal returns data.configData, so both lateinit fields
 * must be set before it is called.
 */
package com.android.travelorange.api.resp

import com.android.travelorange.api.ApiEntity

class ConfigInfo : ApiEntity() {

    lateinit var data: ConfigInfo

    var type: Int = 1

    var content: String? = null

    lateinit var configData: List<ConfigInfo>

    @Throws(Exception::class)
    override fun extraReal(): Any {
        return data.configData
    }
}
