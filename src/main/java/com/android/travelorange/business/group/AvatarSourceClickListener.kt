/*
 * Opens a sheet that offers the album or the camera as the avatar source, and each menu entry has
 * its own option listener.
 */
package com.android.travelorange.business.group

import android.view.View
import com.android.travelorange.view.SheetDialog

class AvatarSourceClickListener(val outer: GroupEditActivity) : View.OnClickListener {

    /**
     * A new sheet is built on every click.
     */
    override fun onClick(it: View) {
        SheetDialog.Builder(outer)
                .addMenu("从相册中选择", AlbumOptionListener(this))
                .addMenu("拍一张", CameraOptionListener(this))
                .create()
                .show()
    }
}
