/*
 * Takes the Uri of the photo just taken, puts it in a new PictureEntity on the activity's
 * sTransport, and shows it center-cropped in vTransport, the same slot the album path fills.
 */
package com.android.travelorange.business.profile.driver

import android.net.Uri

import com.android.travelorange.asImageInto
import com.android.travelorange.utils.GlideOptions
import com.android.travelorange.view.PictureEntity
import com.android.travelorange.view.RatioImageView
import com.garbelor.guide.question.R

import io.reactivex.functions.Consumer

class Step3CameraUriConsumer(private val parent: Step3CameraGrantedConsumer) : Consumer<Uri> {

    override fun accept(uri: Uri) {
        parent.parent.parent.parent.sTransport = PictureEntity().apply { localUri = uri }
        // The non-null assertion holds because the field was set in the previous statement.
        parent.parent.parent.parent.sTransport!!.localUri.asImageInto(
            parent.parent.parent.parent.findViewById<RatioImageView>(R.id.vTransport),
            GlideOptions.CenterCrop,
            null
        )
    }
}
