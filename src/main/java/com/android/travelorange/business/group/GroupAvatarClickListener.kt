/*
 * Opens a two-item sheet for choosing the group avatar on GroupCreateActivity, from the album or
 * the camera. Each item first calls requestPermissions, and its Boolean result decides whether
 * RxImagePicker runs. The album item asks for storage read and write, and the camera item also
 * asks for CAMERA. A picked bitmap becomes activity.groupAvatar and is shown in vGroupAvatar.
 * Picker errors go to toastPicSubscribeUnhandledError.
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

class GroupAvatarClickListener(private val activity: GroupCreateActivity) : View.OnClickListener {

    override fun onClick(it: View) {
        SheetDialog.Builder(activity)
                .addMenu("从相册中选择", DialogInterface.OnClickListener { dialog, _ ->
                    requestPermissions(
                            activity,
                            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                            Consumer {
                                // The sheet is dismissed on every permission result, granted or
                                // not, before any picker starts.
                                dialog.dismiss()
                                // it is the permission result; when it is false, nothing more
                                // happens and the avatar stays as it was.
                                if (it)
                                    RxImagePicker(activity)
                                            .setTranslucentStatusHeight(Candy.statusBarHeight)
                                            .queryAlbum("设置团头像", 750, 422, false)
                                            .attach(activity)
                                            .subscribe(
                                                    Consumer { bitmap ->
                                                        activity.groupAvatar = bitmap
                                                        // uploadedAvatarUrl is cleared because an earlier
                                                        // upload belongs to the previous bitmap, not the one
                                                        // just picked.
                                                        activity.uploadedAvatarUrl = null
                                                        // The view is updated straight from the bitmap,
                                                        // without waiting for any upload.
                                                        activity.findViewById<ImageView>(R.id.vGroupAvatar).setImageBitmap(bitmap)
                                                    },
                                                    Consumer {
                                                        toastPicSubscribeUnhandledError(activity, it)
                                                    })
                            })
                })
                .addMenu("拍一张", DialogInterface.OnClickListener { dialog, _ ->
                    requestPermissions(
                            activity,
                            arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                            Consumer {
                                // Same order as the album item: dismiss first, then open the
                                // camera only when the result is true.
                                dialog.dismiss()
                                if (it)
                                    RxImagePicker(activity)
                                            .setTranslucentStatusHeight(Candy.statusBarHeight)
                                            .takeCamera("设置团头像", 750, 422, false)
                                            .attach(activity)
                                            .subscribe(
                                                    Consumer { bitmap ->
                                                        activity.groupAvatar = bitmap
                                                        // Cleared for the same reason as in the album item,
                                                        // so the new photo is not paired with an older
                                                        // upload address.
                                                        activity.uploadedAvatarUrl = null
                                                        activity.findViewById<ImageView>(R.id.vGroupAvatar).setImageBitmap(bitmap)
                                                    },
                                                    Consumer {
                                                        toastPicSubscribeUnhandledError(activity, it)
                                                    })
                            })
                })
                .create()
                .show()
    }
}
