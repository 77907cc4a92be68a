/*
 * Takes the Uri picked from the album, stores it as a new PictureEntity in the activity's
 * sCampLicenses2, and loads it center-cropped into the vCampLicenses2 image view.
 */
package com.android.travelorange.business.profile.driver

import android.net.Uri

import com.android.travelorange.asImageInto
import com.android.travelorange.utils.GlideOptions
import com.android.travelorange.view.PictureEntity
import com.android.travelorange.view.RatioImageView
import com.garbelor.guide.question.R

import io.reactivex.functions.Consumer

class Step2AlbumUriConsumer(private val parent: Step2AlbumGrantedConsumer) : Consumer<Uri> {

    override fun accept(uri: Uri) {
        // A fresh entity replaces any earlier pick, so the last choice wins.
        parent.parent.parent.parent.sCampLicenses2 = PictureEntity().apply { localUri = uri }
        parent.parent.parent.parent.sCampLicenses2!!.localUri.asImageInto(
            parent.parent.parent.parent.findViewById<RatioImageView>(R.id.vCampLicenses2),
            GlideOptions.CenterCrop,
            null
        )
    }
}
