/*
 * Unwraps to the inner data entity, whose frontId is its only payload field.
 */
package com.android.travelorange.api.resp

import com.android.travelorange.api.ApiEntity

class QuestionArenaCreateFrontInfo : ApiEntity() {

    var frontId: Long = 0

    lateinit var data: QuestionArenaCreateFrontInfo

    override fun extraReal(): Any {
        return data
    }

}
