/*
 * Opens a sheet when the second ID card view is tapped, offering album and camera choices.
 */
package com.android.travelorange.business.profile.driver

import android.view.View
import com.android.travelorange.view.SheetDialog

internal class IdCard2ClickListener(private val outer: DriverAuditActivity) : View.OnClickListener {
    override fun onClick(it: View) {
        // Each menu item starts its own permission request and picker flow, both writing to
        // sIdCard2.
        SheetDialog.Builder(outer)
                .addMenu("从相册中选择", IdCard2AlbumClickListener(outer))
                .addMenu("拍一张", IdCard2CameraClickListener(outer))
                .create().show()
    }
}
