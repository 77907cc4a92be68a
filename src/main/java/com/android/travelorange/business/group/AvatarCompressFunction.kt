/*
 * Maps each incoming path string to the Observable from PictureHelper.upload, reusing the token
 * info fixed at construction, so it can serve as a flatMap step.
 */
package com.android.travelorange.business.group

import com.android.travelorange.api.resp.PictureUploadTokenInfo
import com.android.travelorange.utils.PictureHelper

import io.reactivex.Observable
import io.reactivex.functions.Function

class AvatarCompressFunction(private val info: PictureUploadTokenInfo): Function<String, Observable<String>> {

    override fun apply(compressedUrl: String): Observable<String> = PictureHelper.upload(compressedUrl, info)

}
