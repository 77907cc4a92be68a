/*
 * Stores the album image chosen for the permit as a new PictureEntity in the activity's sPermit
 * field and shows it center-cropped in the vPermit image view.
 */
package com.android.travelorange.business.profile.driver

import android.net.Uri
import com.android.travelorange.asImageInto
import com.android.travelorange.utils.GlideOptions
import com.android.travelorange.view.PictureEntity
import com.android.travelorange.view.RatioImageView
import com.garbelor.guide.question.R
import io.reactivex.functions.Consumer

/**
 * 从相册中选择
 */
internal class PermitAlbumPicked(val outer: PermitAlbumGranted) : Consumer<Uri> {
    override fun accept(uri: Uri) {
        // A fresh entity replaces any earlier pick, whether it came from the album or the camera;
        // the !! on the next line relies on the field having been set just above.
        outer.outer.outer.outer.sPermit = PictureEntity().also { it.localUri = uri  }
        outer.outer.outer.outer.sPermit!!.localUri
            .asImageInto(outer.outer.outer.outer.findViewById<RatioImageView>(R.id.vPermit),
                GlideOptions.CenterCrop,
                null
            )
    }
}
