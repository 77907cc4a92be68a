/*
 * Response type with no payload; extraReal always returns one shared EmptyEntity instance.
 */
package com.android.travelorange.api.resp

import com.android.travelorange.api.ApiEntity

class EmptyEntity : ApiEntity() {

    companion object {
        private val EMPTY = EmptyEntity()
    }

    override fun extraReal(): Any {
        return EMPTY
    }
}
