/*
 * Opens a two-entry sheet for the permit image. The album entry goes to PermitAlbumClick and the
 * camera entry to PermitCameraClick, and each is given this listener so it can reach
 * DriverAuditActivity.
 */
package com.android.travelorange.business.profile.driver

import android.view.View
import com.android.travelorange.view.SheetDialog

/**
 * 点击布局可选择上传行驶证
 *
 * @see [com.garbelor.guide.question.R.id.vPermit]
 */
internal class PermitClick(val outer: DriverAuditActivity) : View.OnClickListener {

    override fun onClick(it: View?) {
        SheetDialog.Builder(outer)
            .addMenu("从相册中选择", PermitAlbumClick(this))
            .addMenu("拍一张", PermitCameraClick(this))
            .create()
            .show()
    }
}
