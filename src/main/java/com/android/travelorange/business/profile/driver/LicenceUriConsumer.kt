/*
 * Takes a picked licence picture Uri and stores it on the activity as sLicence, wrapped in a new
 * PictureEntity, then shows it.
 */
package com.android.travelorange.business.profile.driver

import android.net.Uri

import com.android.travelorange.asImageInto
import com.android.travelorange.utils.GlideOptions
import com.android.travelorange.view.PictureEntity
import com.android.travelorange.view.RatioImageView
import com.garbelor.guide.question.R

import io.reactivex.functions.Consumer

class LicenceUriConsumer(private val permission: LicencePermissionConsumer) :
    Consumer<Uri> {

    override fun accept(uri: Uri) {
        permission.menu.sheet.activity.sLicence =PictureEntity().apply { localUri = uri }
        // sLicence is set on the line above, so the !! reads that entity; the image is loaded
        // center-cropped into vLicence.
        permission.menu.sheet.activity.sLicence!!.localUri.asImageInto(permission.menu.sheet.activity.findViewById<RatioImageView>(R.id.vLicence), GlideOptions.CenterCrop, null)
    }
}
