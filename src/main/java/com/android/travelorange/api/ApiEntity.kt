/*
 * Base type for API responses: err starts at -1 rather than ERR_OK, and each subclass returns its
 * payload from extraReal.
 */
package com.android.travelorange.api

import com.android.travelorange.BaseEntity

abstract class ApiEntity : BaseEntity() {

    var err: Int = -1

    var errMsg: String? = null

    abstract fun extraReal(): Any

    companion object {
        const val ERR_OK = 0
        const val ERR_EXPIRED_SESSION = 401
    }
}
