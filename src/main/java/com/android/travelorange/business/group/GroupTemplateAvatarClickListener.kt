/*
 * Opens a sheet offering two ways to set a group avatar: picking from the album or taking a photo.
 * Each choice first requests permissions, with storage for the album and camera plus storage for
 * the photo. After the grant result arrives, the sheet is dismissed, and only a grant starts
 * RxImagePicker. A picked bitmap is stored on the activity and shown in the avatar view. The
 * activity's uploadedAvatarUrl is cleared at the same time, so no URL for an earlier image stays
 * linked to the new one.
 */
package com.android.travelorange.business.group

import android.Manifest
import android.content.DialogInterface
import android.view.View
import android.widget.ImageView

import com.android.travelorange.Candy
import com.android.travelorange.api.attach
import com.android.travelorange.requestPermissions
import com.android.travelorange.toastPicSubscribeUnhandledError
import com.android.travelorange.view.SheetDialog
import com.android.travelorange.view.imagecropper.RxImagePicker
import com.garbelor.guide.question.R

import io.reactivex.functions.Consumer

/**
 * Needs the concrete GroupTemplateCreateActivity because it writes that activity's groupAvatar and
 * uploadedAvatarUrl fields.
 */
class GroupTemplateAvatarClickListener(private val activity: GroupTemplateCreateActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        SheetDialog.Builder(activity)
                .addMenu("从相册中选择", DialogInterface.OnClickListener { dialog, which ->
                    requestPermissions(activity, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE), Consumer {
                        // Dismisses the sheet whether the permissions were granted or denied.
                        dialog.dismiss()
                        // it is the grant result. On denial nothing further happens and no message
                        // is shown.
                        if (it) {
                            //相册中获取图片
                            RxImagePicker(activity)
                                    .setTranslucentStatusHeight(Candy.getStatusBarHeight())
                                    .queryAlbum("设置团头像", 750, 422, false)
                                    .attach(activity)
                                    .subscribe(Consumer {
                                        activity.groupAvatar = it
                                        // The stored URL belonged to the previous avatar, so it is
                                        // cleared whenever a new bitmap replaces it.
                                        activity.uploadedAvatarUrl = null
                                        activity.findViewById<ImageView>(R.id.vGroupAvatar).setImageBitmap(it)
                                    }, Consumer {
                                        // Picker failures go to a shared toast helper. Without
                                        // this consumer, RxJava would raise an unhandled-error
                                        // exception.
                                        toastPicSubscribeUnhandledError(activity, it)
                                    })
                        }
                    })
                })
                .addMenu("拍一张", DialogInterface.OnClickListener { dialog, which ->
                    requestPermissions(activity, arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE), Consumer {
                        // Same flow as the album path, except that CAMERA is requested too and the
                        // image comes from takeCamera.
                        dialog.dismiss()
                        if (it) {
                            //拍照获取图片
                            RxImagePicker(activity)
                                    .setTranslucentStatusHeight(Candy.getStatusBarHeight())
                                    .takeCamera("设置团头像", 750, 422, false)
                                    .attach(activity)
                                    .subscribe(Consumer {
                                        // Same three updates as the album path: store the bitmap,
                                        // clear the old URL, show the image.
                                        activity.groupAvatar = it
                                        activity.uploadedAvatarUrl = null
                                        activity.findViewById<ImageView>(R.id.vGroupAvatar).setImageBitmap(it)
                                    }, Consumer {
                                        toastPicSubscribeUnhandledError(activity, it)
                                    })
                        }
                    })
                })
                .create()
                .show()
    }
}
