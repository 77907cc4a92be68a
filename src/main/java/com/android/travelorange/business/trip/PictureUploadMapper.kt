/*
 * Adapts one upload token into an RxJava Function, so flatMap can turn each compressed picture
 * path into its upload Observable through PictureHelper.upload.
 */
package com.android.travelorange.business.trip

import com.android.travelorange.api.resp.PictureUploadTokenInfo
import com.android.travelorange.utils.PictureHelper
import io.reactivex.Observable
import io.reactivex.functions.Function

class PictureUploadMapper(private val info: PictureUploadTokenInfo) : Function<String, Observable<String>> {

    override fun apply(u: String): Observable<String> {
        return PictureHelper.upload(u, info)
    }

}
