/*
 * Maps a compressed picture path to the observable upload of that picture, using the upload token
 * info captured at construction, so it can serve as an Rx flatMap step.
 */
package com.android.travelorange.business.group

import com.android.travelorange.api.resp.PictureUploadTokenInfo
import com.android.travelorange.utils.PictureHelper
import io.reactivex.Observable
import io.reactivex.functions.Function

class AvatarUploadMapper(private val info: PictureUploadTokenInfo) : Function<String, Observable<String>> {

    override fun apply(compressedUrl: String): Observable<String> {
        return PictureHelper.upload(compressedUrl, info)
    }
}
