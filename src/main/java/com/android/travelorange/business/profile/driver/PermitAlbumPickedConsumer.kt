/*
 * Stores the Uri picked from the album as the activity's permit picture and loads it,
 * center-cropped, into the vPermit view.
 */
package com.android.travelorange.business.profile.driver

import android.net.Uri
import com.android.travelorange.asImageInto
import com.android.travelorange.utils.GlideOptions
import com.android.travelorange.view.PictureEntity
import com.android.travelorange.view.RatioImageView
import com.garbelor.guide.question.R
import io.reactivex.functions.Consumer

class PermitAlbumPickedConsumer(private val outer: PermitAlbumPermissionConsumer)
    : Consumer<Uri> {
    override fun accept(uri: Uri) {
        val activity = outer.outer.outer.activity
        // A new PictureEntity replaces any earlier permit picture, so only the latest pick is
        // kept. PermitCameraPickedConsumer writes to this same sPermit field, so whichever path
        // finishes last wins.
        activity.sPermit = PictureEntity().apply { localUri = uri }
        activity.sPermit!!.localUri.asImageInto(
                activity.findViewById<RatioImageView>(R.id.vPermit),
                GlideOptions.CenterCrop,
                null
        )
    }
}
