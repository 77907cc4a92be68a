/*
 * A response entity with no payload; extraReal returns one shared instance kept in the companion
 * object.
 */
package com.garbelor.guide.question.api.resp

import com.garbelor.guide.question.api.ApiEntity

class EmptyEntity : ApiEntity() {

    @Throws(Exception::class)
    override fun extraReal(): Any = EMPTY

    companion object {
        private val EMPTY = EmptyEntity()
    }

}
