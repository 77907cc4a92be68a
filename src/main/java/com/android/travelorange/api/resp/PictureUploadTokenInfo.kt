/*
 * Upload token response: `extraReal` returns the inner `data` object holding `token` and `site`.
 */
package com.android.travelorange.api.resp

import com.android.travelorange.api.ApiEntity

class PictureUploadTokenInfo : ApiEntity() {
    var token: String? = null
    var site: String? = null

    @Throws(Exception::class)
    override fun extraReal(): Any {
        return data
    }

    lateinit var data: PictureUploadTokenInfo
}
