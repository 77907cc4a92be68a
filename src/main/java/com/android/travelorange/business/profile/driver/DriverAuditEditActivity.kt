package com.android.travelorange.business.profile.driver

import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.DialogInterface
import android.net.Uri
import android.view.View
import android.widget.TextView

import com.android.travelorange.Candy
import com.android.travelorange.api.attach
import com.android.travelorange.asImageInto
import com.android.travelorange.calendar
import com.android.travelorange.info
import com.android.travelorange.requestPermissions
import com.android.travelorange.timeInSeconds
import com.android.travelorange.toastPicSubscribeUnhandledError
import com.android.travelorange.utils.GlideOptions
import com.android.travelorange.view.PictureEntity
import com.android.travelorange.view.RatioImageView
import com.android.travelorange.view.SheetDialog
import com.android.travelorange.view.imagecropper.RxImagePicker
import com.android.travelorange.view.picker.DatePickerDialog
import com.garbelor.guide.question.R
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity

import io.reactivex.functions.Consumer

import java.util.Calendar

/**
 * Edits a driver's audit data: two photo slots, one shown in vLicenseNumberImage1 and one in
 * vCarNumberImage, plus two insurance end dates stored in ci. Each photo slot runs the same chain:
 * a sheet opens, a permission request runs, then the picker, then the image view is updated.
 */
class DriverAuditEditActivity : RxAppCompatActivity() {

    /**
     * Each sheet entry receives the dialog, so the permission callback can close the sheet once
     * the user has answered.
     */
    inner class FirstPhotoSheetClick : View.OnClickListener {

        override fun onClick(v: View?) {
            SheetDialog.Builder(this@DriverAuditEditActivity)
                    .addMenu("\u4ece\u76f8\u518c\u4e2d\u9009\u62e9", FirstAlbumClick())
                    .addMenu("\u62cd\u4e00\u5f20", FirstCameraClick())
                    .create()
                    .show()
        }

    }

    inner class FirstCameraClick : DialogInterface.OnClickListener {

        override fun onClick(dialog: DialogInterface, which: Int) {
            // The camera path asks for CAMERA on top of the two storage permissions. The album
            // path asks only for the storage ones.
            requestPermissions(arrayOf(CAMERA, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE),
                    FirstCameraPermission(dialog))
        }

    }

    inner class FirstCameraPermission(private val dialog: DialogInterface) : Consumer<Boolean> {

        override fun accept(granted: Boolean) {
            // The sheet is dismissed whether or not permission was granted. A denial does nothing
            // else, so the previous picture stays.
            dialog.dismiss()

            if (granted) RxImagePicker(this@DriverAuditEditActivity)
                    .setTranslucentStatusHeight(Candy.statusBarHeight)
                    .takeCamera()
                    .attach(this@DriverAuditEditActivity)
                    .subscribe(FirstCameraUri(), FirstCameraError())
        }

    }

    inner class FirstCameraUri : Consumer<Uri> {

        override fun accept(uri: Uri) {
            // Every pick replaces the entity with a new PictureEntity that holds only the local
            // uri. The !! reads the value assigned on the line above.
            sLicenseNumberF = PictureEntity().apply { localUri = uri }
            sLicenseNumberF!!.localUri.asImageInto(findViewById<RatioImageView>(R.id.vLicenseNumberImage1), GlideOptions.CenterCrop, null)
        }

    }

    inner class FirstCameraError : Consumer<Throwable> {

        /**
         * A picker failure only shows a toast. sLicenseNumberF and the image view keep their
         * previous values.
         */
        override fun accept(e: Throwable) = toastPicSubscribeUnhandledError(e)

    }

    inner class FirstAlbumClick : DialogInterface.OnClickListener {

        override fun onClick(dialog: DialogInterface, which: Int) {
            requestPermissions(arrayOf(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE),
                    FirstAlbumPermission(dialog))
        }

    }

    inner class FirstAlbumPermission(private val dialog: DialogInterface) : Consumer<Boolean> {

        override fun accept(granted: Boolean) {
            dialog.dismiss()

            if (granted) RxImagePicker(this@DriverAuditEditActivity)
                    .setTranslucentStatusHeight(Candy.statusBarHeight)
                    .queryAlbum()
                    .attach(this@DriverAuditEditActivity)
                    .subscribe(FirstAlbumUri(), FirstAlbumError())
        }

    }

    inner class FirstAlbumUri : Consumer<Uri> {

        override fun accept(uri: Uri) {
            sLicenseNumberF = PictureEntity().apply { localUri = uri }
            sLicenseNumberF!!.localUri.asImageInto(findViewById<RatioImageView>(R.id.vLicenseNumberImage1), GlideOptions.CenterCrop, null)
        }

    }

    inner class FirstAlbumError : Consumer<Throwable> {

        override fun accept(e: Throwable) = toastPicSubscribeUnhandledError(e)

    }

    /**
     * Mirrors the First chain, but writes sCarNumber and vCarNumberImage instead.
     */
    inner class SecondPhotoSheetClick : View.OnClickListener {

        override fun onClick(v: View?) {
            SheetDialog.Builder(this@DriverAuditEditActivity)
                    .addMenu("\u4ece\u76f8\u518c\u4e2d\u9009\u62e9", SecondAlbumClick())
                    .addMenu("\u62cd\u4e00\u5f20", SecondCameraClick())
                    .create()
                    .show()
        }

    }

    inner class SecondCameraClick : DialogInterface.OnClickListener {

        override fun onClick(dialog: DialogInterface, which: Int) {
            requestPermissions(arrayOf(CAMERA, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE),
                    SecondCameraPermission(dialog))
        }

    }

    inner class SecondCameraPermission(private val dialog: DialogInterface) : Consumer<Boolean> {

        override fun accept(granted: Boolean) {
            dialog.dismiss()

            if (granted) RxImagePicker(this@DriverAuditEditActivity)
                    .setTranslucentStatusHeight(Candy.statusBarHeight)
                    .takeCamera()
                    .attach(this@DriverAuditEditActivity)
                    .subscribe(SecondCameraUri(), SecondCameraError())
        }

    }

    inner class SecondCameraUri : Consumer<Uri> {

        override fun accept(uri: Uri) {
            sCarNumber = PictureEntity().apply { localUri = uri }
            sCarNumber!!.localUri.asImageInto(findViewById<RatioImageView>(R.id.vCarNumberImage), GlideOptions.CenterCrop, null)
        }

    }

    inner class SecondCameraError : Consumer<Throwable> {

        override fun accept(e: Throwable) = toastPicSubscribeUnhandledError(e)

    }

    inner class SecondAlbumClick : DialogInterface.OnClickListener {

        override fun onClick(dialog: DialogInterface, which: Int) {
            requestPermissions(arrayOf(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE),
                    SecondAlbumPermission(dialog))
        }

    }

    inner class SecondAlbumPermission(private val dialog: DialogInterface) : Consumer<Boolean> {

        override fun accept(granted: Boolean) {
            dialog.dismiss()

            if (granted) RxImagePicker(this@DriverAuditEditActivity)
                    .setTranslucentStatusHeight(Candy.statusBarHeight)
                    .queryAlbum()
                    .attach(this@DriverAuditEditActivity)
                    .subscribe(SecondAlbumUri(), SecondAlbumError())
        }

    }

    inner class SecondAlbumUri : Consumer<Uri> {

        override fun accept(uri: Uri) {
            sCarNumber = PictureEntity().apply { localUri = uri }
            sCarNumber!!.localUri.asImageInto(findViewById<RatioImageView>(R.id.vCarNumberImage), GlideOptions.CenterCrop, null)
        }

    }

    inner class SecondAlbumError : Consumer<Throwable> {

        override fun accept(e: Throwable) = toastPicSubscribeUnhandledError(e)

    }

    inner class SafeEndTimeClick : View.OnClickListener {

        override fun onClick(v: View?) {
            DatePickerDialog.Builder(this@DriverAuditEditActivity).apply {
                // An existing end time preselects the picker only when it is non-null. Otherwise
                // the picker keeps its own default.
                with(ci.forceSafeEndTime) {
                    if (this != null) defaultValue = calendar(this)
                }
                setTitle("\u8bf7\u9009\u62e9\u5f3a\u5236\u4fdd\u5355\u6709\u6548\u671f")
                maxYearOffset = 50
                setOnTimeSelectedListener(SafeEndTimeSelected())
            }.create().show()
        }

    }

    inner class SafeEndTimeSelected : DatePickerDialog.OnDateSelectedListener {

        override fun onDateSelected(c: Calendar) {
            // The field is written with timeInSeconds, the same unit that calendar() reads back
            // when the picker is reopened. The stored value and the label change together.
            ci.forceSafeEndTime = c.timeInSeconds()
            findViewById<TextView>(R.id.vInsuranceTime1).text = c.info("yyyy-MM-dd")
        }

    }

    inner class BusinessSafeEndTimeClick : View.OnClickListener {

        override fun onClick(v: View?) {
            DatePickerDialog.Builder(this@DriverAuditEditActivity).apply {
                // Same rule as the compulsory policy: a null businessSafeEndTime leaves the
                // picker's default in place.
                with(ci.businessSafeEndTime) {
                    if (this != null) defaultValue = calendar(this)
                }
                setTitle("\u8bf7\u9009\u62e9\u5546\u4e1a\u4fdd\u5355\u6709\u6548\u671f")
                maxYearOffset = 50
                setOnTimeSelectedListener(BusinessSafeEndTimeSelected())
            }.create().show()
        }

    }

    inner class BusinessSafeEndTimeSelected : DatePickerDialog.OnDateSelectedListener {

        override fun onDateSelected(c: Calendar) {
            ci.businessSafeEndTime = c.timeInSeconds()
            findViewById<TextView>(R.id.vInsuranceTime2).text = c.info("yyyy-MM-dd")
        }

    }

    inner class InsuranceAlbumUri : Consumer<Uri> {

        override fun accept(uri: Uri) {
            // The insurance slot follows the same replace-then-display rule as the photo slots,
            // targeting sInsurance1 and vInsurance1.
            sInsurance1 = PictureEntity().apply { localUri = uri }
            sInsurance1!!.localUri.asImageInto(findViewById<RatioImageView>(R.id.vInsurance1), GlideOptions.CenterCrop, null)
        }

    }

    inner class InsuranceAlbumError : Consumer<Throwable> {

        override fun accept(e: Throwable) = toastPicSubscribeUnhandledError(e)

    }

}
