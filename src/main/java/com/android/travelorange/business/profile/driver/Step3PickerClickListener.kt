/*
 * Handles clicks on the step-3 picture slot by opening a SheetDialog with two entries. "Choose
 * from album" and "take a photo" each start their own chain: permission first, then the picker.
 */
package com.android.travelorange.business.profile.driver

import android.view.View

import com.android.travelorange.view.SheetDialog

class Step3PickerClickListener(val parent: DriverAuditEditActivity) : View.OnClickListener {

    override fun onClick(v: View?) {
        SheetDialog.Builder(parent)
            .addMenu("从相册中选择", Step3AlbumOptionListener(this))
            .addMenu("拍一张", Step3CameraOptionListener(this))
            .create()
            .show()
    }
}
