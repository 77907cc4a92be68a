/*
 * Takes the Uri that the camp-licence camera returns and stores it on the activity as
 * sCampLicenses2, wrapped in a new PictureEntity.
 */
package com.android.travelorange.business.profile.driver

import android.net.Uri

import com.android.travelorange.asImageInto
import com.android.travelorange.utils.GlideOptions
import com.android.travelorange.view.PictureEntity
import com.android.travelorange.view.RatioImageView
import com.garbelor.guide.question.R

import io.reactivex.functions.Consumer

class CampLicenceCameraUriConsumer(private val permission: CampLicenceCameraPermissionConsumer) :
    Consumer<Uri> {

    override fun accept(uri: Uri) {
        permission.menu.sheet.activity.sCampLicenses2 =PictureEntity().apply { localUri = uri }
        // The field was assigned on the line above, so the !! reads that new entity; its Uri is
        // loaded center-cropped into vCampLicenses2.
        permission.menu.sheet.activity.sCampLicenses2!!.localUri.asImageInto(permission.menu.sheet.activity.findViewById<RatioImageView>(R.id.vCampLicenses2), GlideOptions.CenterCrop, null)
    }
}
