/*
 * Stores an album image as the activity's third ID card picture and shows it in the vIdCard3 view.
 */
package com.android.travelorange.business.profile.driver

import android.net.Uri
import com.android.travelorange.asImageInto
import com.android.travelorange.utils.GlideOptions
import com.android.travelorange.view.PictureEntity
import com.android.travelorange.view.RatioImageView
import com.garbelor.guide.question.R
import io.reactivex.functions.Consumer

internal class IdCard3AlbumPictureConsumer(private val outer: DriverAuditActivity) : Consumer<Uri> {
    override fun accept(uri: Uri?) {
        // A new PictureEntity replaces any earlier one, so picking again drops the previous
        // choice; run returns the entity after setting localUri.
        outer.sIdCard3 = PictureEntity().run { localUri = uri;this }
        // The image is center-cropped into the view, reading back the field assigned just above.
        outer.sIdCard3!!.localUri.asImageInto(outer.findViewById<RatioImageView>(R.id.vIdCard3), GlideOptions.CenterCrop, null)
    }
}
