/*
 * Stores the Uri captured by the camera as the activity's permit picture and loads it,
 * center-cropped, into vPermit.
 */
package com.android.travelorange.business.profile.driver

import android.net.Uri
import com.android.travelorange.asImageInto
import com.android.travelorange.utils.GlideOptions
import com.android.travelorange.view.PictureEntity
import com.android.travelorange.view.RatioImageView
import com.garbelor.guide.question.R
import io.reactivex.functions.Consumer

class PermitCameraPickedConsumer(private val outer: PermitCameraPermissionConsumer)
    : Consumer<Uri> {
    override fun accept(uri: Uri) {
        val activity = outer.outer.outer.activity
        // This writes the same sPermit field as the album path, so a later camera shot replaces an
        // earlier album pick and the reverse.
        activity.sPermit = PictureEntity().apply { localUri = uri }
        activity.sPermit!!.localUri.asImageInto(
                activity.findViewById<RatioImageView>(R.id.vPermit),
                GlideOptions.CenterCrop,
                null
        )
    }
}
