/*
 * Stores the captured licence photo as a new PictureEntity in the activity's sLicence field and
 * shows it center-cropped in the vLicence image view.
 */
package com.android.travelorange.business.profile.driver

import android.net.Uri
import com.android.travelorange.asImageInto
import com.android.travelorange.utils.GlideOptions
import com.android.travelorange.view.PictureEntity
import com.android.travelorange.view.RatioImageView
import com.garbelor.guide.question.R
import io.reactivex.functions.Consumer

/**
 * 拍一张
 */
internal class LicenceCameraPicked(val outer: LicenceCameraGranted) : Consumer<Uri> {
    override fun accept(uri: Uri) {
        // A fresh entity replaces any earlier pick, so a second photo drops the first; the !! on
        // the next line relies on the field having been set just above.
        outer.outer.outer.outer.sLicence = PictureEntity().also { it.localUri = uri  }
        outer.outer.outer.outer.sLicence!!.localUri
            .asImageInto(outer.outer.outer.outer.findViewById<RatioImageView>(R.id.vLicence),
                GlideOptions.CenterCrop,
                null
            )
    }
}
