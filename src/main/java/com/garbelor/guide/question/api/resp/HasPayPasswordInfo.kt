/*
 * Response entity whose extraReal returns a nested instance of the same type taken from data.
 */
package com.garbelor.guide.question.api.resp

import com.garbelor.guide.question.api.ApiEntity

class HasPayPasswordInfo : ApiEntity() {

    override fun extraReal(): Any {
        return data
    }

    var isPayPassword: Int = 0
    lateinit var data: HasPayPasswordInfo
}
