/*
 * Saves a Uri returned by the camera as the activity's sCampLicenses picture and shows it in the
 * vCampLicenses view.
 */
package com.android.travelorange.business.profile.driver

import android.net.Uri
import com.android.travelorange.asImageInto
import com.android.travelorange.utils.GlideOptions
import com.android.travelorange.view.PictureEntity
import com.android.travelorange.view.RatioImageView
import com.garbelor.guide.question.R
import io.reactivex.functions.Consumer

class Step2CampCameraUriConsumer constructor(private val permissionConsumer: Step2CampCameraPermissionConsumer) : Consumer<Uri> {

    override fun accept(uri: Uri) {
        val activity = permissionConsumer.cameraClickListener.pickListener.activity
        // A new PictureEntity replaces any earlier one, and the album path writes this same field,
        // so whichever pick finishes last is the one kept on the activity.
        activity.sCampLicenses = PictureEntity().also { it.localUri = uri }
        activity.sCampLicenses!!.localUri.asImageInto(activity.findViewById<RatioImageView>(R.id.vCampLicenses), GlideOptions.CenterCrop, null)
    }

}
