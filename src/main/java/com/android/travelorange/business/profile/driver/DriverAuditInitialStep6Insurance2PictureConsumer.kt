/*
 * Receives a picked image Uri, wraps it in a new PictureEntity and stores it on the activity. It
 * then previews the image in a RatioImageView with center crop.
 */
package com.android.travelorange.business.profile.driver

import android.net.Uri
import com.android.travelorange.asImageInto
import com.android.travelorange.utils.GlideOptions
import com.android.travelorange.view.PictureEntity
import com.android.travelorange.view.RatioImageView
import com.garbelor.guide.question.R
import io.reactivex.functions.Consumer

internal class DriverAuditInitialStep6Insurance2PictureConsumer(
    private val activity: DriverAuditActivity
) :
    Consumer<Uri> {

    override fun accept(uri: Uri) {
        val entity = PictureEntity()
        entity.localUri = uri

        // The preview reads the Uri back from the field assigned here, so this assignment has to
        // happen before asImageInto.
        activity.sInsurance1 = entity
        asImageInto(
            activity.sInsurance1!!.localUri,
            activity.findViewById<RatioImageView>(R.id.vInsurance1),
            GlideOptions.CenterCrop,
            null
        )
    }
}
