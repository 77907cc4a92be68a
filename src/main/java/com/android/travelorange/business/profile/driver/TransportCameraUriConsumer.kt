/*
 * Stores a camera-taken Uri on the activity as sTransport and loads it into vTransport.
 */
package com.android.travelorange.business.profile.driver

import android.net.Uri

import com.android.travelorange.asImageInto
import com.android.travelorange.utils.GlideOptions
import com.android.travelorange.view.PictureEntity
import com.android.travelorange.view.RatioImageView
import com.garbelor.guide.question.R

import io.reactivex.functions.Consumer

class TransportCameraUriConsumer(private val permission: TransportCameraPermissionConsumer) :
    Consumer<Uri> {

    override fun accept(uri: Uri) {
        // This is the same field the album path sets, so a later pick from either source replaces
        // this one.
        permission.menu.sheet.activity.sTransport =PictureEntity().apply { localUri = uri }
        // sTransport was assigned just above, so the !! reads that entity; the image is loaded
        // center-cropped.
        permission.menu.sheet.activity.sTransport!!.localUri.asImageInto(permission.menu.sheet.activity.findViewById<RatioImageView>(R.id.vTransport), GlideOptions.CenterCrop, null)
    }
}
