/*
 * Lets the user define a custom scenic spot for a city passed in by the caller, then returns it as
 * the activity result. The city and a suggested spot name arrive as intent extras, and a photo is
 * picked from the album or taken with the camera after the needed permissions are granted. On
 * submit, upload fetches a token, compresses and uploads the photo, and hands the resulting URL to
 * saveProperty. saveProperty creates the sight on the server with the last known coordinates and
 * finishes with a ScenicSpotInfo under the key "scenicSpot". The cached upload URL lets a repeated
 * submit skip the photo upload.
 */
package com.android.travelorange.business.live

import android.Manifest
import android.net.Uri
import android.os.Bundle

import com.android.travelorange.AMapLocationManager
import com.android.travelorange.BaseActivity
import com.android.travelorange.Candy
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.CityInfo
import com.android.travelorange.api.resp.LiveScenicSpotInfo
import com.android.travelorange.api.resp.PictureUploadTokenInfo
import com.android.travelorange.api.resp.ScenicSpotInfo
import com.android.travelorange.fromJson
import com.android.travelorange.isEmpty
import com.android.travelorange.load
import com.android.travelorange.requestPermissions
import com.android.travelorange.setResultAndFinish
import com.android.travelorange.toJson
import com.android.travelorange.toast
import com.android.travelorange.toastPicSubscribeUnhandledError
import com.android.travelorange.utils.PictureHelper
import com.android.travelorange.view.SheetDialog
import com.android.travelorange.view.imagecropper.RxImagePicker
import com.garbelor.guide.question.R

import io.reactivex.functions.Consumer

import kotlinx.android.synthetic.main.live_group_trip_scenic_spot_custom_activity.*

class LiveGroupTripScenicSpotCustomActivity : BaseActivity() {

    // Set by either picker menu and still null until a photo is chosen; submit refuses to continue
    // while it is null.
    var uriScenicSpot: Uri? = null
    private var customScenicSpotName: String? = null
    // Written at the start of saveProperty, so if the sight request fails, the next submit resends
    // only the sight data instead of uploading the photo again.
    private var mUploadedUrl: String? = null
    private var cityInfo: CityInfo? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.live_group_trip_scenic_spot_custom_activity)

        // The caller must pass a "cityInfo" JSON extra, because the !! accesses below and in
        // saveProperty assume it was parsed.
        cityInfo = fromJson(intent.getStringExtra("cityInfo"), CityInfo::class.java)
        customScenicSpotName = intent.getStringExtra("customScenicSpotName")

        vLocation.text = cityInfo!!.name
        // Concatenating with an empty string turns the extra into a String for setText.
        vScenicSpotName.setText("" + customScenicSpotName)

        layScenicSpotPic.setOnClickListener {
            val lSheetDialog = SheetDialog.Builder(this)
                    .addMenu("从相册中选择") { dialog, _ ->
                        requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                                Consumer {
                                    // The dialog closes whatever the permission result is; the
                                    // picker opens only when the permission callback reports true.
                                    dialog.dismiss()
                                    if (it) {
                                        RxImagePicker(this).setTranslucentStatusHeight(Candy.statusBarHeight).queryAlbum()
                                                .attach(this).subscribe(
                                                        Consumer {
                                                            // Each successful pick replaces the earlier URI and
                                                            // refreshes the preview.
                                                            uriScenicSpot = it
                                                            vScenicSpotPic.load(uriScenicSpot!!)
                                                        }, Consumer {
                                                    toastPicSubscribeUnhandledError(it)
                                                })
                                    }
                                })
                    }
                    .addMenu("拍一张") { dialog, _ ->
                        requestPermissions(arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                                Consumer {
                                    dialog.dismiss()
                                    if (it) {
                                        // Same flow as the album entry, but this one also asks for
                                        // CAMERA and captures a new photo.
                                        RxImagePicker(this).setTranslucentStatusHeight(Candy.statusBarHeight).takeCamera()
                                                .attach(this).subscribe(
                                                        Consumer {
                                                            uriScenicSpot = it
                                                            vScenicSpotPic.load(uriScenicSpot!!)
                                                        }, Consumer {
                                                    toastPicSubscribeUnhandledError(it)
                                                })
                                    }
                                })
                    }
                    .create()

            lSheetDialog.show()
        }

        vSubmit.setOnClickListener {

            // No photo gives a toast, an unsent photo starts the upload chain, and an uploaded
            // photo goes straight to saveProperty.
            if (uriScenicSpot == null) {
                toast("请上传景区照片")
            } else if (mUploadedUrl == null) {
                upload()
            } else {
                // picture already uploaded, only the sight info is sent again
                saveProperty(mUploadedUrl!!)
            }
        }
    }

    private fun upload() {
        // The token request comes first because PictureHelper.upload needs the token object. While
        // it runs, the request UI shows progress and disables vSubmit.
        requester().queryUploadToken()
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<PictureUploadTokenInfo, PictureUploadTokenInfo>() {
                    override fun onSuccess(o: PictureUploadTokenInfo) {

                            PictureHelper.compress(uriScenicSpot!!)
                                    .flatMap {
                                        // flatMap passes the compressed output on to the upload,
                                        // and the upload emits the URL that reaches saveProperty.
                                        PictureHelper.upload(it, o)
                                    }
                                    .requestSchedulers()
                                    .attach(this@LiveGroupTripScenicSpotCustomActivity)
                                    .subscribe(
                                            Consumer {
                                                saveProperty(it)
                                            }, Consumer {
                                        toastPicSubscribeUnhandledError(it)
                                    })

                    }
                }.ui(ReqUi().sneaker(this, "上传图片中", "上传图片中").disable(vSubmit)))
    }

    fun saveProperty(url: String) {
        mUploadedUrl = url

        // When the location is empty, lat and lng stay empty strings and are still sent.
        val location = AMapLocationManager.lastLatLng()
        var lat: String = ""
        var lng: String = ""
        if (!location.isEmpty()) {
            lat = "" + location.latitude
            lng = "" + location.longitude
        }

        // The picture list is sent as a JSON array holding the single URL. Longitude is passed
        // before latitude, and a null city name becomes an empty string.
        requester().liveCreateCustomSight(cityInfo!!.id, cityInfo!!.name ?: "", "" + vScenicSpotName.text, toJson(arrayOf(url)), "", lng, lat)
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<LiveScenicSpotInfo, LiveScenicSpotInfo>() {
                    override fun onSuccess(o: LiveScenicSpotInfo) {
                        val ss = ScenicSpotInfo().apply {
                            // The response must carry a sightId, and it must parse as a Long, or
                            // this line throws.
                            id = o.sightId!!.toLong()
                            pics = toJson(arrayOf(url))
                            // The result name is read from the field again, so it matches the name
                            // just sent.
                            name = vScenicSpotName.text.toString()
                            cityId = cityInfo!!.id
                            cityName = cityInfo!!.name
                        }
                        // The caller reads the new spot as JSON under the "scenicSpot" key.
                        this@LiveGroupTripScenicSpotCustomActivity.setResultAndFinish(arrayOf("scenicSpot"), arrayOf(toJson(ss)))
                    }
                }.ui(ReqUi().loadingDialog(this, "上传自定义景点信息中")))

    }
}
