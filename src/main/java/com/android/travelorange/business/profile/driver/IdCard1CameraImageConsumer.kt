/*
 * Handles a photo taken for the first ID card. It wraps the delivered Uri in a new PictureEntity,
 * stores it in the activity's sIdCard1, then shows it in the vIdCard1 view with the CenterCrop
 * option.
 */
package com.android.travelorange.business.profile.driver

import android.net.Uri
import com.android.travelorange.asImageInto
import com.android.travelorange.utils.GlideOptions
import com.android.travelorange.view.PictureEntity
import com.android.travelorange.view.RatioImageView
import com.garbelor.guide.question.R
import io.reactivex.functions.Consumer

class IdCard1CameraImageConsumer(private val parent: EditIdCard1CameraPermissionConsumer) : Consumer<Uri> {
    override fun accept(it: Uri) {
        parent.parent.parent.activity.sIdCard1 = PictureEntity().apply { localUri = it }
        // The !! applies to the entity assigned on the line above.
        parent.parent.parent.activity.sIdCard1!!.localUri.asImageInto(parent.parent.parent.activity.findViewById<RatioImageView>(R.id.vIdCard1), GlideOptions.CenterCrop)
    }
}
