/*
 * Receives the storage permission result for the first ID card's album path, closes the sheet
 * dialog, and opens the album picker when allGranted is true.
 */
package com.android.travelorange.business.profile.driver

import android.content.DialogInterface
import com.android.travelorange.Candy
import com.android.travelorange.api.attach
import com.android.travelorange.view.imagecropper.RxImagePicker
import io.reactivex.functions.Consumer

internal class IdCard1AlbumPermissionConsumer(private val outer: DriverAuditActivity, private val dialog: DialogInterface?) : Consumer<Boolean> {
    override fun accept(allGranted: Boolean) {
        // The dialog is dismissed whether or not permissions were granted; a null dialog throws
        // here.
        dialog!!.dismiss()
        // The picked Uri goes to IdCard1AlbumPictureConsumer and failures to
        // IdCard1AlbumErrorConsumer; attach ties the stream to the activity.
        if (allGranted) RxImagePicker(outer)
                .setTranslucentStatusHeight(Candy.statusBarHeight)
                .queryAlbum()
                .attach(outer)
                .subscribe(IdCard1AlbumPictureConsumer(outer), IdCard1AlbumErrorConsumer(outer))
    }
}
