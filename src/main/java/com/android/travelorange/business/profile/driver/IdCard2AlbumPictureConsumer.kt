/*
 * Stores an album image as the activity's second ID card picture and shows it in the vIdCard2
 * view.
 */
package com.android.travelorange.business.profile.driver

import android.net.Uri
import com.android.travelorange.asImageInto
import com.android.travelorange.utils.GlideOptions
import com.android.travelorange.view.PictureEntity
import com.android.travelorange.view.RatioImageView
import com.garbelor.guide.question.R
import io.reactivex.functions.Consumer

internal class IdCard2AlbumPictureConsumer(private val outer: DriverAuditActivity) : Consumer<Uri> {
    override fun accept(uri: Uri?) {
        // A new PictureEntity replaces any earlier one, so picking again drops the previous
        // choice; run returns the entity after setting localUri.
        outer.sIdCard2 = PictureEntity().run { localUri = uri;this }
        // The image is center-cropped into the view, reading back the field assigned just above.
        outer.sIdCard2!!.localUri.asImageInto(outer.findViewById<RatioImageView>(R.id.vIdCard2), GlideOptions.CenterCrop, null)
    }
}
