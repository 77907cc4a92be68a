/*
 * Handles clicks on the step-2 picture slot by opening a SheetDialog with two entries. "Choose
 * from album" and "take a photo" each start their own chain: permission first, then the picker.
 */
package com.android.travelorange.business.profile.driver

import android.view.View

import com.android.travelorange.view.SheetDialog

class Step2PickerClickListener(val parent: DriverAuditEditActivity) : View.OnClickListener {

    override fun onClick(v: View?) {
        SheetDialog.Builder(parent)
            .addMenu("从相册中选择", Step2AlbumOptionListener(this))
            .addMenu("拍一张", Step2CameraOptionListener(this))
            .create()
            .show()
    }
}
