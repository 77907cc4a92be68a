/*
 * Its extraReal unwraps the nested data object and returns that object's keyList strings.
 */
package com.android.travelorange.api.resp

import com.android.travelorange.api.ApiEntity

class DemandSearchAssistInfo : ApiEntity() {
    lateinit var data: DemandSearchAssistInfo
    lateinit var keyList: List<String>

    @Throws(Exception::class)
    override fun extraReal(): Any {
        return data.keyList
    }
}
