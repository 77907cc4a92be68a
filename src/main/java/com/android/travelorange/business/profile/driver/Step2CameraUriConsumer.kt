/*
 * Takes the Uri of the photo just taken, puts it in a new PictureEntity on the activity's
 * sCampLicenses2, and shows it center-cropped in vCampLicenses2, the same slot the album path
 * fills.
 */
package com.android.travelorange.business.profile.driver

import android.net.Uri

import com.android.travelorange.asImageInto
import com.android.travelorange.utils.GlideOptions
import com.android.travelorange.view.PictureEntity
import com.android.travelorange.view.RatioImageView
import com.garbelor.guide.question.R

import io.reactivex.functions.Consumer

class Step2CameraUriConsumer(private val parent: Step2CameraGrantedConsumer) : Consumer<Uri> {

    override fun accept(uri: Uri) {
        parent.parent.parent.parent.sCampLicenses2 = PictureEntity().apply { localUri = uri }
        // The non-null assertion holds because the field was set in the previous statement.
        parent.parent.parent.parent.sCampLicenses2!!.localUri.asImageInto(
            parent.parent.parent.parent.findViewById<RatioImageView>(R.id.vCampLicenses2),
            GlideOptions.CenterCrop,
            null
        )
    }
}
