/*
 * Carries an upload token and site, and extraReal returns the nested data object of the same type.
 */
package com.garbelor.guide.question.api.resp

import com.garbelor.guide.question.api.ApiEntity

class PictureUploadTokenInfo : ApiEntity() {

    var token: String? = null
    var site: String? = null
    lateinit var data: PictureUploadTokenInfo

    @Throws(Exception::class)
    override fun extraReal(): Any {
        return data
    }

}
