/*
 * flatMap step of the template avatar upload: takes each String emitted by PictureHelper.compress
 * and returns PictureHelper.upload's Observable for it, using the stored token.
 */
package com.android.travelorange.business.group

import com.android.travelorange.api.resp.PictureUploadTokenInfo
import com.android.travelorange.utils.PictureHelper

import io.reactivex.Observable
import io.reactivex.functions.Function

class TokenUploadFunction(private val uploadToken:PictureUploadTokenInfo) : Function<String, Observable<String>> {
    override fun apply(compressedUrl: String): Observable<String> {
        return PictureHelper.upload(compressedUrl, uploadToken)
    }
}
