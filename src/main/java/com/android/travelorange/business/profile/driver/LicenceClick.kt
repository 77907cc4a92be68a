/*
 * Opens a two-entry sheet for the licence image. The album entry goes to LicenceAlbumClick and the
 * camera entry to LicenceCameraClick, and each is given this listener so it can reach
 * DriverAuditActivity.
 */
package com.android.travelorange.business.profile.driver

import android.view.View
import com.android.travelorange.view.SheetDialog

/**
 * 点击布局可选择上传执照
 *
 * @see [com.garbelor.guide.question.R.id.vLicence]
 */
internal class LicenceClick(val outer: DriverAuditActivity) : View.OnClickListener {

    override fun onClick(it: View?) {
        SheetDialog.Builder(outer)
            .addMenu("从相册中选择", LicenceAlbumClick(this))
            .addMenu("拍一张", LicenceCameraClick(this))
            .create()
            .show()
    }
}
