/*
 * Shows the album bitmap the user picked as the group avatar and keeps it on the group edit
 * activity.
 */
package com.android.travelorange.business.group

import android.graphics.Bitmap
import android.widget.ImageView
import com.garbelor.guide.question.R
import io.reactivex.functions.Consumer

class AlbumImageConsumer(val outer: AlbumPermissionConsumer) : Consumer<Bitmap> {
    override fun accept(bitmap: Bitmap) {
        outer.outer.outer.outer.groupAvatar = bitmap
        // The stored URL is set to null so it no longer stands for the avatar that this bitmap
        // replaces.
        outer.outer.outer.outer.uploadedAvatarUrl = null
        outer.outer.outer.outer.findViewById<ImageView>(R.id.vGroupAvatar).setImageBitmap(bitmap)
    }
}
