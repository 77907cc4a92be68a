/*
 * Saves a Uri picked from the album as the activity's sCampLicenses picture and shows it in the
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

class Step2CampAlbumUriConsumer constructor(private val permissionConsumer: Step2CampAlbumPermissionConsumer) : Consumer<Uri> {

    override fun accept(uri: Uri) {
        val activity = permissionConsumer.albumClickListener.pickListener.activity
        // A new PictureEntity replaces any earlier one, and the camera path writes this same
        // field, so whichever pick finishes last is the one kept on the activity.
        activity.sCampLicenses = PictureEntity().also { it.localUri = uri }
        activity.sCampLicenses!!.localUri.asImageInto(activity.findViewById<RatioImageView>(R.id.vCampLicenses), GlideOptions.CenterCrop, null)
    }

}
