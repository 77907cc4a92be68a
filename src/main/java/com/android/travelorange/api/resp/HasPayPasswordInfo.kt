/*
 * Carries the isPayPassword flag; extraReal returns the nested data object that holds it.
 */
package com.android.travelorange.api.resp

import com.android.travelorange.api.ApiEntity

class HasPayPasswordInfo:ApiEntity(){

    @Throws(Exception::class)
    override fun extraReal(): Any {
        return data
    }
    var isPayPassword: Int = 0
    lateinit var data: HasPayPasswordInfo
}
