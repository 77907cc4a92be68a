/*
 * Stores an album-picked Uri on the activity as sTransport and shows it in vTransport.
 */
package com.android.travelorange.business.profile.driver

import android.net.Uri

import com.android.travelorange.asImageInto
import com.android.travelorange.utils.GlideOptions
import com.android.travelorange.view.PictureEntity
import com.android.travelorange.view.RatioImageView
import com.garbelor.guide.question.R

import io.reactivex.functions.Consumer

class TransportAlbumUriConsumer(private val permission: TransportAlbumPermissionConsumer) :
    Consumer<Uri> {

    override fun accept(uri: Uri) {
        // The camera path writes the same sTransport field, so whichever pick finishes last
        // replaces the earlier one.
        permission.menu.sheet.activity.sTransport =PictureEntity().apply { localUri = uri }
        // The field was assigned just above, so the !! reads the new entity; the image is loaded
        // center-cropped.
        permission.menu.sheet.activity.sTransport!!.localUri.asImageInto(permission.menu.sheet.activity.findViewById<RatioImageView>(R.id.vTransport), GlideOptions.CenterCrop, null)
    }
}
