/*
 * Stores the Uri picked from the album as the activity's licence picture and loads it,
 * center-cropped, into the vLicence view.
 */
package com.android.travelorange.business.profile.driver

import android.net.Uri
import com.android.travelorange.asImageInto
import com.android.travelorange.utils.GlideOptions
import com.android.travelorange.view.PictureEntity
import com.android.travelorange.view.RatioImageView
import com.garbelor.guide.question.R
import io.reactivex.functions.Consumer

class LicenceAlbumPickedConsumer(private val outer: LicenceAlbumPermissionConsumer)
    : Consumer<Uri> {

    override fun accept(uri: Uri) {
        val activity = outer.outer.outer.activity
        // A new PictureEntity replaces any earlier licence picture, so only the latest pick is
        // kept. The camera path writes to this same sLicence field, so whichever path finishes
        // last wins.
        activity.sLicence = PictureEntity().apply { localUri = uri }
        activity.sLicence!!.localUri.asImageInto(
                activity.findViewById<RatioImageView>(R.id.vLicence),
                GlideOptions.CenterCrop,
                null
        )
    }
}
