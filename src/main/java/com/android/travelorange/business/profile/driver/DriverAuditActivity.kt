/*
 * Runs a seven-screen driver certification form. Its answers live in the activity's
 * CertificateInfo field ci and in one nullable PictureEntity field per photo. onCreate restores an
 * encrypted draft; text editors, date pickers and image pickers then update ci and the picture
 * fields. Every screen change passes through notifyStepChanged: forward moves are validated by
 * assertEmpty, pictures that still hold a local uri are uploaded by uploadBatch, and
 * requestSaveAuditSilently posts the record and rewrites the draft before the slide animation
 * runs. Screen 7 previews everything, can reopen one earlier screen for editing, and submits the
 * form.
 */
package com.android.travelorange.business.profile.driver

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.app.DatePickerDialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.android.travelorange.BaseActivity
import com.android.travelorange.Candy
import com.android.travelorange.RequestCode
import com.android.travelorange.anim
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.apiEmptyObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.CertificateCarInfo
import com.android.travelorange.api.resp.CertificateInfo
import com.android.travelorange.api.resp.CertificateInfoRequest
import com.android.travelorange.asImageInto
import com.android.travelorange.asyncTask
import com.android.travelorange.business.PropertyEditActivity
import com.android.travelorange.fromJson
import com.android.travelorange.logd
import com.android.travelorange.loge
import com.android.travelorange.secondsDayTimeInfo
import com.android.travelorange.spReadDecrypt
import com.android.travelorange.spWriteEncrypt
import com.android.travelorange.startActivityForResult
import com.android.travelorange.toJson
import com.android.travelorange.toast
import com.android.travelorange.utils.AlignedTextUtils
import com.android.travelorange.utils.GlideOptions
import com.android.travelorange.view.PictureEntity
import com.android.travelorange.view.PictureEntityAdapter
import com.android.travelorange.view.PictureEntityAdapter2
import com.android.travelorange.view.RatioImageView
import com.android.travelorange.view.Sneaker
import com.android.travelorange.view.SpaceItemDecoration
import com.bumptech.glide.Glide
import com.google.gson.reflect.TypeToken
import com.garbelor.guide.question.R
import com.trello.rxlifecycle2.android.ActivityEvent
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.FlowableOnSubscribe
import jp.wasabeef.recyclerview.animators.ScaleInAnimator
import org.reactivestreams.Publisher
import org.reactivestreams.Subscriber
import org.reactivestreams.Subscription
import java.lang.reflect.Type
import java.util.Calendar
import android.Manifest
import com.android.travelorange.requestPermissions
import com.android.travelorange.toastPicSubscribeUnhandledError
import com.android.travelorange.view.SheetDialog
import com.android.travelorange.view.imagecropper.RxImagePicker
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import io.reactivex.functions.Consumer
import android.annotation.SuppressLint
import android.content.DialogInterface
import com.android.travelorange.App
import com.android.travelorange.Bus
import com.android.travelorange.api.resp.EmptyEntity
import com.android.travelorange.api.resp.PictureUploadTokenInfo
import com.android.travelorange.postEvent
import com.android.travelorange.utils.PictureHelper
import io.reactivex.FlowableEmitter
import io.reactivex.schedulers.Schedulers

/**
 * Template for the picture listeners in this file. It asks iwHelper() for one image and copies the
 * first ImageInfo into a fresh PictureEntity through transferValue. It then shows that entity's
 * localUri in the step's RatioImageView and stores the entity on the activity. A set localUri is
 * what makes interceptRemoteRequesting upload the picture before the step can be left.
 */
private class IdCard1Listener(private val context: DriverAuditActivity) : View.OnClickListener {

    override fun onClick(v: View?) {
        // The helper is looked up on every click instead of being kept in a field, so this
        // listener holds only the activity.
        val iwHelper = context.iwHelper()
        iwHelper.acquire(1, object : ImageWrapper.OnImageSelectListener {
            // Left empty; only the selection callback affects state.
            override fun onPrepared() {
            }

            override fun onImageSelected(imageInfo: MutableList<ImageInfo>?) {
                // A null result is ignored and the previously chosen picture stays in place.
                // Otherwise only element 0 is read, matching the count of 1 passed to acquire.
                if (imageInfo != null) {
                    val pictureEntity = PictureEntity()
                    iwHelper.transferValue(imageInfo[0], pictureEntity)
                    Glide.with(context).load(pictureEntity.localUri).apply(
                        GlideOptions.CenterCrop
                    ).into(context.findViewById<RatioImageView>(R.id.vIdCard1))
                    // Replacing the entity, instead of editing the old one, drops the previous
                    // remote uri. Until the new picture is uploaded, requestSaveAuditSilently
                    // skips it, so ci.identityPhoto keeps the earlier url.
                    context.sIdCard1 = pictureEntity
                }
            }
        })
    }
}

/**
 * Same flow as IdCard1Listener, feeding sIdCard2 and the vIdCard2 view. assertEmpty requires this
 * picture on step 1, and requestSaveAuditSilently stores its remote uri as identityPhotoFace.
 */
private class IdCard2Listener(private val context: DriverAuditActivity) : View.OnClickListener {

    override fun onClick(v: View?) {
        val iwHelper = context.iwHelper()
        iwHelper.acquire(1, object : ImageWrapper.OnImageSelectListener {
            override fun onPrepared() {
            }

            override fun onImageSelected(imageInfo: MutableList<ImageInfo>?) {
                if (imageInfo != null) {
                    val pictureEntity = PictureEntity()
                    iwHelper.transferValue(imageInfo[0], pictureEntity)
                    Glide.with(context).load(pictureEntity.localUri).apply(
                        GlideOptions.CenterCrop
                    ).into(context.findViewById<RatioImageView>(R.id.vIdCard2))
                    // Assigning here is enough for validation: assertEmpty only checks that
                    // sIdCard2 is non-null.
                    context.sIdCard2 = pictureEntity
                }
            }
        })
    }
}

/**
 * Fills sIdCard3 and vIdCard3, which are saved as identityPhotoCon. The inner IdCard3PickClick
 * writes the same field through RxImagePicker instead of iwHelper.
 */
private class IdCard3Listener(private val context: DriverAuditActivity) : View.OnClickListener {

    override fun onClick(v: View?) {
        val iwHelper = context.iwHelper()
        iwHelper.acquire(1, object : ImageWrapper.OnImageSelectListener {
            override fun onPrepared() {
            }

            override fun onImageSelected(imageInfo: MutableList<ImageInfo>?) {
                if (imageInfo != null) {
                    val pictureEntity = PictureEntity()
                    iwHelper.transferValue(imageInfo[0], pictureEntity)
                    Glide.with(context).load(pictureEntity.localUri).apply(
                        GlideOptions.CenterCrop
                    ).into(context.findViewById<RatioImageView>(R.id.vIdCard3))
                    // Whichever listener runs last decides sIdCard3, because both paths assign a
                    // new entity.
                    context.sIdCard3 = pictureEntity
                }
            }
        })
    }
}

/**
 * Fills sCampLicenses, the first of the two pictures required on step 2. Its remote uri is saved
 * as quasiBankLicense.
 */
private class CampLicensesListener(private val context: DriverAuditActivity) : View.OnClickListener {

    override fun onClick(v: View?) {
        val iwHelper = context.iwHelper()
        iwHelper.acquire(1, object : ImageWrapper.OnImageSelectListener {
            override fun onPrepared() {
            }

            override fun onImageSelected(imageInfo: MutableList<ImageInfo>?) {
                if (imageInfo != null) {
                    val pictureEntity = PictureEntity()
                    iwHelper.transferValue(imageInfo[0], pictureEntity)
                    Glide.with(context).load(pictureEntity.localUri).apply(
                        GlideOptions.CenterCrop
                    ).into(context.findViewById<RatioImageView>(R.id.vCampLicenses))
                    context.sCampLicenses = pictureEntity
                }
            }
        })
    }
}

/**
 * Fills sCampLicenses2, the second step 2 picture. Its remote uri is saved as
 * quasiBankLicenseFace.
 */
private class CampLicenses2Listener(private val context: DriverAuditActivity) : View.OnClickListener {

    override fun onClick(v: View?) {
        val iwHelper = context.iwHelper()
        iwHelper.acquire(1, object : ImageWrapper.OnImageSelectListener {
            override fun onPrepared() {
            }

            override fun onImageSelected(imageInfo: MutableList<ImageInfo>?) {
                if (imageInfo != null) {
                    val pictureEntity = PictureEntity()
                    iwHelper.transferValue(imageInfo[0], pictureEntity)
                    Glide.with(context).load(pictureEntity.localUri).apply(
                        GlideOptions.CenterCrop
                    ).into(context.findViewById<RatioImageView>(R.id.vCampLicenses2))
                    context.sCampLicenses2 = pictureEntity
                }
            }
        })
    }
}

/**
 * Fills sTransport, the only picture on step 3. Its remote uri is saved as transportPermitFace.
 */
private class TransportListener(private val context: DriverAuditActivity) : View.OnClickListener {

    override fun onClick(v: View?) {
        val iwHelper = context.iwHelper()
        iwHelper.acquire(1, object : ImageWrapper.OnImageSelectListener {
            override fun onPrepared() {
            }

            override fun onImageSelected(imageInfo: MutableList<ImageInfo>?) {
                if (imageInfo != null) {
                    val pictureEntity = PictureEntity()
                    iwHelper.transferValue(imageInfo[0], pictureEntity)
                    Glide.with(context).load(pictureEntity.localUri).apply(
                        GlideOptions.CenterCrop
                    ).into(context.findViewById<RatioImageView>(R.id.vTransport))
                    context.sTransport = pictureEntity
                }
            }
        })
    }
}

/**
 * Date picker for the step 4 expiry. The calendar is created on each click, so the dialog opens on
 * the current date. The chosen date is written as text to vLicenceTime and as seconds to
 * ci.driveEndTime.
 */
private class LicenceTimeListener(private val context: DriverAuditActivity) : View.OnClickListener {

    override fun onClick(v: View?) {
        val calendar = Calendar.getInstance()
        DatePickerDialog(context, DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
            calendar.set(year, month, dayOfMonth)
            // DatePicker months are zero-based, hence month + 1, and both parts are padded to two
            // digits. Month index 2 with day 5 renders as year-03-05.
            val timeText = "$year-${String.format("%02d", month + 1)}-${String.format("%02d", dayOfMonth)}"
            context.findViewById<TextView>(R.id.vLicenceTime).text = timeText
            // set() changed only the year, month and day, so the stored instant keeps the time of
            // day at which the dialog was opened. Dividing by 1000 truncates to whole seconds, so
            // a value ending in 123_456 ms ends in 123 s.
            context.ci.driveEndTime = calendar.timeInMillis / 1000
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show()
    }
}

/**
 * Fills sLicence, the picture required on step 4. Its remote uri is saved as drivePhoto.
 */
private class LicenceListener(private val context: DriverAuditActivity) : View.OnClickListener {

    override fun onClick(v: View?) {
        val iwHelper = context.iwHelper()
        iwHelper.acquire(1, object : ImageWrapper.OnImageSelectListener {
            override fun onPrepared() {
            }

            override fun onImageSelected(imageInfo: MutableList<ImageInfo>?) {
                if (imageInfo != null) {
                    val pictureEntity = PictureEntity()
                    iwHelper.transferValue(imageInfo[0], pictureEntity)
                    Glide.with(context).load(pictureEntity.localUri).apply(
                        GlideOptions.CenterCrop
                    ).into(context.findViewById<RatioImageView>(R.id.vLicence))
                    context.sLicence = pictureEntity
                }
            }
        })
    }
}

/**
 * Same as LicenceTimeListener, but it writes vPermitTime and ci.drivingEndTime. assertEmpty checks
 * this text on step 5.
 */
private class CarNumberTimeListener(private val context: DriverAuditActivity) : View.OnClickListener {

    override fun onClick(v: View?) {
        val calendar = Calendar.getInstance()
        DatePickerDialog(context, DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
            calendar.set(year, month, dayOfMonth)
            val timeText = "$year-${String.format("%02d", month + 1)}-${String.format("%02d", dayOfMonth)}"
            context.findViewById<TextView>(R.id.vPermitTime).text = timeText
            context.ci.drivingEndTime = calendar.timeInMillis / 1000
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show()
    }
}

/**
 * Fills sPermit, the first picture checked on step 5. Its remote uri is saved as drivingPhoto.
 */
private class PermitListener(private val context: DriverAuditActivity) : View.OnClickListener {

    override fun onClick(v: View?) {
        val iwHelper = context.iwHelper()
        iwHelper.acquire(1, object : ImageWrapper.OnImageSelectListener {
            override fun onPrepared() {
            }

            override fun onImageSelected(imageInfo: MutableList<ImageInfo>?) {
                if (imageInfo != null) {
                    val pictureEntity = PictureEntity()
                    iwHelper.transferValue(imageInfo[0], pictureEntity)
                    Glide.with(context).load(pictureEntity.localUri).apply(
                        GlideOptions.CenterCrop
                    ).into(context.findViewById<RatioImageView>(R.id.vPermit))
                    context.sPermit = pictureEntity
                }
            }
        })
    }
}

/**
 * Fills sCarNumber, the plate picture of step 5. Its remote uri is saved as carNumPhoto.
 */
private class CarNumberImageListener(private val context: DriverAuditActivity) : View.OnClickListener {

    override fun onClick(v: View?) {
        val iwHelper = context.iwHelper()
        iwHelper.acquire(1, object : ImageWrapper.OnImageSelectListener {
            override fun onPrepared() {
            }

            override fun onImageSelected(imageInfo: MutableList<ImageInfo>?) {
                if (imageInfo != null) {
                    val pictureEntity = PictureEntity()
                    iwHelper.transferValue(imageInfo[0], pictureEntity)
                    Glide.with(context).load(pictureEntity.localUri).apply(GlideOptions.CenterCrop).into(context.findViewById<RatioImageView>(R.id.vCarNumberImage))
                    context.sCarNumber = pictureEntity
                }
            }
        })
    }
}

/**
 * Date picker for step 6 that writes vInsuranceTime1 and ci.forceSafeEndTime, using the same
 * formatting and seconds conversion as LicenceTimeListener.
 */
private class InsuranceTime1Listener(private val context: DriverAuditActivity) : View.OnClickListener {

    override fun onClick(v: View?) {
        val calendar = Calendar.getInstance()
        DatePickerDialog(context, DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
            calendar.set(year, month, dayOfMonth)
            val timeText = "$year-${String.format("%02d", month + 1)}-${String.format("%02d", dayOfMonth)}"
            context.findViewById<TextView>(R.id.vInsuranceTime1).text = timeText
            context.ci.forceSafeEndTime = calendar.timeInMillis / 1000
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show()
    }
}

/**
 * Date picker for step 6 that writes vInsuranceTime2 and ci.businessSafeEndTime.
 */
private class InsuranceTime2Listener(private val context: DriverAuditActivity) : View.OnClickListener {

    override fun onClick(v: View?) {
        val calendar = Calendar.getInstance()
        DatePickerDialog(context, DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
            calendar.set(year, month, dayOfMonth)
            val timeText = "$year-${String.format("%02d", month + 1)}-${String.format("%02d", dayOfMonth)}"
            context.findViewById<TextView>(R.id.vInsuranceTime2).text = timeText
            context.ci.businessSafeEndTime = calendar.timeInMillis / 1000
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show()
    }
}

/**
 * Fills sInsurance1, required on step 6. Its remote uri is saved as forceSafePhoto.
 */
private class Insurance1Listener(private val context: DriverAuditActivity) : View.OnClickListener {

    override fun onClick(v: View?) {
        val iwHelper = context.iwHelper()
        iwHelper.acquire(1, object : ImageWrapper.OnImageSelectListener {
            override fun onPrepared() {
            }

            override fun onImageSelected(imageInfo: MutableList<ImageInfo>?) {
                if (imageInfo != null) {
                    val pictureEntity = PictureEntity()
                    iwHelper.transferValue(imageInfo[0], pictureEntity)
                    Glide.with(context).load(pictureEntity.localUri).apply(
                        GlideOptions.CenterCrop
                    ).into(context.findViewById<RatioImageView>(R.id.vInsurance1))
                    context.sInsurance1 = pictureEntity
                }
            }
        })
    }
}

/**
 * Fills sInsurance2, saved as businessSafePhoto. PhotoSheetListener, AlbumPickListener and
 * Insurance2PhotoSheetListener also replace this field.
 */
private class Insurance2Listener(private val context: DriverAuditActivity) : View.OnClickListener {

    override fun onClick(v: View?) {
        val iwHelper = context.iwHelper()
        iwHelper.acquire(1, object : ImageWrapper.OnImageSelectListener {
            override fun onPrepared() {
            }

            override fun onImageSelected(imageInfo: MutableList<ImageInfo>?) {
                if (imageInfo != null) {
                    val pictureEntity = PictureEntity()
                    iwHelper.transferValue(imageInfo[0], pictureEntity)
                    Glide.with(context).load(pictureEntity.localUri).apply(
                        GlideOptions.CenterCrop
                    ).into(context.findViewById<RatioImageView>(R.id.vInsurance2))
                    context.sInsurance2 = pictureEntity
                }
            }
        })
    }
}

/**
 * Form state machine: currentStep says which screen is in front, stepUpdate marks edit mode opened
 * from the preview, and anim blocks transitions while one runs. The picture fields are public so
 * the top-level listener classes can assign them.
 */
class DriverAuditActivity : BaseActivity() {

    /**
     * Assigned in onCreate, either from the decrypted draft or as a fresh instance. The listeners
     * and onActivityResult mutate it directly, and requestSaveAuditSilently serializes it. Reading
     * it before onCreate throws UninitializedPropertyAccessException.
     */
    lateinit var ci: CertificateInfo
    /**
     * Returns the same instance the activity holds, so changes made by a caller are seen here.
     */
    fun accessCi() = ci
    /**
     * Picture field rule: null means nothing chosen; a set localUri means upload is still pending;
     * after upload, uri holds the remote url and localUri is null. Entities restored from the
     * draft carry only uri. assertEmpty tests for null, interceptRemoteRequesting tests localUri,
     * and requestSaveAuditSilently tests uri.
     */
    var sIdCard1: PictureEntity? = null
    var sIdCard2: PictureEntity? = null
    var sIdCard3: PictureEntity? = null

    /**
     * Both camp licence pictures belong to step 2 and are uploaded together.
     */
    var sCampLicenses: PictureEntity? = null
    var sCampLicenses2: PictureEntity? = null

    /**
     * Step 3 picture; the transport number itself lives only in the TextView and in
     * ci.transportPermitNum.
     */
    var sTransport: PictureEntity? = null
    
    /**
     * Step 4 holds sLicence; step 5 holds sPermit and sCarNumber, plus the vehicle photos kept in
     * step5CarPreviewAdapter.
     */
    var sLicence: PictureEntity? = null
    var sPermit: PictureEntity? = null
    var sCarNumber: PictureEntity? = null

    /**
     * Step 6 policy pictures.
     */
    var sInsurance1: PictureEntity? = null
    var sInsurance2: PictureEntity? = null
    
    /**
     * Ranges over 1..7. notifyStepChanged updates it only when the animation ends, while the Edit
     * handlers and onBackPressed set it immediately.
     */
    private var currentStep = 1
    /**
     * Holds the step number opened from the preview for editing, and is null otherwise. It is
     * cleared when any step animation ends and by onBackPressed.
     */
    private var stepUpdate: Int? = null

    /**
     * Order matters here: the saved draft must be restored before reset() copies ci into the
     * views, and the adapters must exist before reset() runs.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.driver_audit_activity)
        // Becomes true only when the draft parsed and every picture was rebuilt without an
        // exception.
        var assertCI = false
        // The key includes Candy.obtainOperateUid(), so each operating uid keeps a separate draft.
        // requestSaveAuditSilently writes under the same key.
        spReadDecrypt("account", "certificateCarInfo_encrypt#${Candy.obtainOperateUid()}").apply {
            // Only a non-empty stored string is parsed; otherwise ci is created fresh below.
            if (isNotEmpty()) {
                try {
                    ci = fromJson(this@DriverAuditActivity, this, CertificateInfo::class.java)
                    ci.apply {
                        // Restored pictures get only a remote uri and no localUri. They count as
                        // present for assertEmpty and are never uploaded again.
                        if (identityPhoto != null) {
                            sIdCard1 = PictureEntity().apply { uri = Uri.parse(identityPhoto) }
                        }
                        if (identityPhotoFace != null) {
                            sIdCard2 = PictureEntity().apply { uri = Uri.parse(identityPhotoFace) }
                        }
                        if (identityPhotoCon != null) {
                            sIdCard3 = PictureEntity().apply { uri = Uri.parse(identityPhotoCon) }
                        }
                        if (drivePhoto != null) {
                            sLicence = PictureEntity().apply { uri = Uri.parse(drivePhoto) }
                        }
                        if (drivingPhoto != null) {
                            sPermit = PictureEntity().apply { uri = Uri.parse(drivingPhoto) }
                        }
                        if (carNumPhoto != null) {
                            sCarNumber = PictureEntity().apply { uri = Uri.parse(carNumPhoto) }
                        }
                        if (forceSafePhoto != null) {
                            sInsurance1 = PictureEntity().apply { uri = Uri.parse(forceSafePhoto) }
                        }
                        if (businessSafePhoto != null) {
                            sInsurance2 = PictureEntity().apply { uri = Uri.parse(businessSafePhoto) }
                        }
                        if (quasiBankLicense != null) {
                            sCampLicenses = PictureEntity().apply { uri = Uri.parse(quasiBankLicense) }
                        }
                        if (quasiBankLicenseFace != null) {
                            sCampLicenses2 = PictureEntity().apply { uri = Uri.parse(quasiBankLicenseFace) }
                        }
                        if (transportPermitFace != null) {
                            sTransport = PictureEntity().apply { uri = Uri.parse(transportPermitFace) }
                        }
                    }
                    assertCI = true
                } catch (e: Exception) {
                    // Any exception leaves assertCI false, so ci is replaced by an empty
                    // CertificateInfo below and the draft is ignored.
                    e.printStackTrace()
                }
            }
        }
        // When assertCI is false, ci has not yet been assigned a restored value.
        if (!assertCI) {
            ci = CertificateInfo()
        }
        findViewById<TextView>(R.id.vIdCardTip).setText(AlignedTextUtils.justifyString("身份证", 4))
        findViewById<TextView>(R.id.vCarNumberTip).setText(AlignedTextUtils.justifyString("车牌号", 4))
        // Steps 2 to 6 start hidden. notifyStepChanged and the Edit handlers make them visible
        // later.
        findViewById<LinearLayout>(R.id.layStep2).visibility = View.GONE
        findViewById<LinearLayout>(R.id.layStep3).visibility = View.GONE
        findViewById<LinearLayout>(R.id.layStep4).visibility = View.GONE
        findViewById<LinearLayout>(R.id.layStep5).visibility = View.GONE
        findViewById<LinearLayout>(R.id.layStep6).visibility = View.GONE
        
        // Each Prev/Next button asks for a move of exactly one step. notifyStepChanged may refuse
        // the move, or postpone it until the current step's uploads finish.
        findViewById<TextView>(R.id.vStep1Next).setOnClickListener {
            notifyStepChanged(2)
        }

        findViewById<TextView>(R.id.vStep2Prev).setOnClickListener {
            notifyStepChanged(1)
        }
        findViewById<TextView>(R.id.vStep2Next).setOnClickListener {
            notifyStepChanged(3)
        }

        findViewById<TextView>(R.id.vStep3Prev).setOnClickListener {
            notifyStepChanged(2)
        }
        findViewById<TextView>(R.id.vStep3Next).setOnClickListener {
            notifyStepChanged(4)
        }

        findViewById<TextView>(R.id.vStep4Prev).setOnClickListener {
            notifyStepChanged(3)
        }
        findViewById<TextView>(R.id.vStep4Next).setOnClickListener {
            notifyStepChanged(5)
        }

        findViewById<TextView>(R.id.vStep5Prev).setOnClickListener {
            notifyStepChanged(4)
        }

        findViewById<TextView>(R.id.vStep5Next).setOnClickListener {
            notifyStepChanged(6)
        }

        findViewById<TextView>(R.id.vStep6Prev).setOnClickListener {
            notifyStepChanged(5)
        }
        findViewById<TextView>(R.id.vStep6Next).setOnClickListener {
            notifyStepChanged(7)
        }

        findViewById<TextView>(R.id.vStep7Prev).setOnClickListener {
            notifyStepChanged(6)
        }
        // On the preview screen Next submits instead of moving.
        findViewById<TextView>(R.id.vStep7Next).setOnClickListener {
            requestFinalSubmit()
        }
        
        // These must run before reset(). reset fills step5CarPreviewAdapter and the step 7
        // adapters, which are lateinit and created only in initialStep5 and initialStep7.
        initialStep1()
        initialStep2()
        initialStep3()
        initialStep4()
        initialStep5()
        initialStep6()
        initialStep7()
        reset()
        // The content is hidden until every view is filled, then faded in through the runnable
        // handed to asyncTask.
        findViewById<RelativeLayout>(R.id.vContent).visibility = View.GONE
        asyncTask(Runnable {
            findViewById<RelativeLayout>(R.id.vContent).anim(R.anim.fade_in, View.VISIBLE)
        })
    }

    /**
     * True while a step transition animates. notifyStepChanged ignores requests in that time, so
     * two animations never drive the same layouts.
     */
    private var anim = false
    /**
     * Moves from currentStep to step, in a fixed order: forward-only validation, then upload
     * interception, then silent save, then animation. Example: leaving step 1 with a freshly
     * picked sIdCard1 starts an upload and returns. When the upload completes, uploadBatch calls
     * this again, and the second call passes validation, finds nothing local, saves identityPhoto
     * and animates.
     */
    private fun notifyStepChanged(step: Int) {
        if (anim || step == currentStep) {
            return
        }
        // back animation is no need for empty check
        val forward = step > currentStep
        if (forward && !assertEmpty(currentStep)) {
            return
        }
        // intercept current request processing remote audit
        if (interceptRemoteRequesting(currentStep, step)) {
            // This check applies in both directions: going back from a step with freshly picked
            // pictures also uploads them first, and uploadBatch then re-requests the same target
            // step.
            return
        }
        // Runs only after the leaving step's local pictures are uploaded, so the uri values copied
        // into ci are remote. For a step outside 1..6, such as 7, nothing is saved.
        requestSaveAuditSilently(currentStep)
        if (step == 7) {
            // refresh the preview before step 7 is shown
            resetStep7Value()
        }
        // Forward: animInputLayout is the step being left, sliding left by half its width and
        // fading out over the target, which is shown opaque beneath it. Backward: animInputLayout
        // is the target, sliding from -width/2 to 0 and fading in over the current layout. With a
        // width of 1000 px, the forward move goes from 0 to -500.
        val animInputLayout = getInputLayout(if (forward) currentStep else step)
        val currentInputLayout = getInputLayout(if (forward) step else currentStep)
        animInputLayout.animate().apply {
            alpha(if (forward) 0f else 1f)
            translationX(if (forward) -animInputLayout.width / 2f else 0f)
            // The listener is set on this layout's ViewPropertyAnimator before start(), so its
            // callbacks belong to this transition.
            setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animation: Animator?) {
                    super.onAnimationStart(animation)
                    // The step indicator switches when the animation starts, while currentStep
                    // switches only when it ends.
                    anim = true
                    findViewById<DriverStepView>(R.id.vDriverStep).setCurrentStep(step)
                    animInputLayout.apply {
                        // Start state: going forward, the leaving layout is opaque at 0 so it can
                        // animate out; going back, the target starts transparent at -width/2 so it
                        // can animate in.
                        alpha = if (forward) 1f else {
                            0f
                        }
                        translationX = if (forward) { // swipe right to left
                            0f
                        } else {
                            -width / 2f
                        }
                        visibility = View.VISIBLE
                    }
                    currentInputLayout.apply {
                        alpha = 1f
                        translationX = 0f
                        visibility = View.VISIBLE
                    }
                }

                // The layout that was left is hidden and its translation and alpha restored, so
                // showing it later needs no reset.
                override fun onAnimationEnd(animation: Animator?) {
                    anim = false
                    if (forward) {
                        animInputLayout.apply {
                            visibility = View.GONE
                            translationX = 0f
                            alpha = 1f
                        }
                    } else {
                        currentInputLayout.apply {
                            visibility = View.GONE
                            translationX = 0f
                            alpha = 1f
                        }
                    }
                    // currentStep still names the step being left here. Its Save bar is shown and
                    // its Update button hidden, which undoes what an Edit handler changed. For a
                    // normal move this only restates the default, and leaving step 7 matches no
                    // branch.
                    when (currentStep) {
                        1 -> {
                            findViewById<LinearLayout>(R.id.vStep1Save).visibility = View.VISIBLE
                            findViewById<TextView>(R.id.vStep1Update).visibility = View.GONE
                        }
                        2 -> {
                            findViewById<LinearLayout>(R.id.vStep2Save).visibility = View.VISIBLE
                            findViewById<TextView>(R.id.vStep2Update).visibility = View.GONE
                        }
                        3 -> {
                            findViewById<LinearLayout>(R.id.vStep3Save).visibility = View.VISIBLE
                            findViewById<TextView>(R.id.vStep3Update).visibility = View.GONE
                        }
                        4 -> {
                            findViewById<LinearLayout>(R.id.vStep4Save).visibility = View.VISIBLE
                            findViewById<TextView>(R.id.vStep4Update).visibility = View.GONE
                        }
                        5 -> {
                            findViewById<LinearLayout>(R.id.vStep5Save).visibility = View.VISIBLE
                            findViewById<TextView>(R.id.vStep5Update).visibility = View.GONE
                        }
                        6 -> {
                            findViewById<LinearLayout>(R.id.vStep6Save).visibility = View.VISIBLE
                            findViewById<TextView>(R.id.vStep6Update).visibility = View.GONE
                        }
                    }
                    // vTopFit is shown again because the Edit handlers hide it. stepUpdate is
                    // cleared in the same callback that moves currentStep, so edit mode ends with
                    // the transition.
                    findViewById<View>(R.id.vTopFit).visibility = View.VISIBLE
                    stepUpdate = null
                    currentStep = step
                }
            })
        }.setDuration(400).start()
    }
    
    /**
     * Maps steps 1..7 to their layouts. Any other value throws IllegalArgumentException, so every
     * caller must stay in range.
     */
    private fun getInputLayout(step: Int): ViewGroup {
        return when (step) {
            1 -> findViewById<LinearLayout>(R.id.layStep1)
            2 -> findViewById<LinearLayout>(R.id.layStep2)
            3 -> findViewById<LinearLayout>(R.id.layStep3)
            4 -> findViewById<LinearLayout>(R.id.layStep4)
            5 -> findViewById<LinearLayout>(R.id.layStep5)
            6 -> findViewById<LinearLayout>(R.id.layStep6)
            7 -> findViewById<LinearLayout>(R.id.layStep7)
            else -> throw IllegalArgumentException("getInputLayout() unhandled driver audit step $step")
        }
    }

    /**
     * Text fields are edited in PropertyEditActivity. Keys and values are paired by array index,
     * and the "action" value comes back in the result so onActivityResult knows which field to
     * update.
     */
    private fun initialStep1() {
        findViewById<LinearLayout>(R.id.layRealName).setOnClickListener {
                // The real-name editor receives a title, the current text, maxLength "12" passed
                // as a string, and action "realName".
                startActivityForResult(PropertyEditActivity::class.java, RequestCode.PROPERTY_EDIT,
                        arrayOf("title", "content", "maxLength", "action"), arrayOf("设置真实姓名", findViewById<TextView>(R.id.vRealName).text.toString(), 12.toString(), "realName"))
        }
        findViewById<LinearLayout>(R.id.layIdCardNumber).setOnClickListener {
                // The ID number editor allows 18 characters and passes a digits value limiting
                // input to 0-9, x and X.
                startActivityForResult(PropertyEditActivity::class.java, RequestCode.PROPERTY_EDIT,
                        arrayOf("title", "content", "maxLength", "action", "digits"), arrayOf("设置身份证", findViewById<TextView>(R.id.vIdCardNumber).text.toString(), 18.toString(), "idCardNumber", "0123456789xX"))
        }
        findViewById<RatioImageView>(R.id.vIdCard1).setOnClickListener(IdCard1Listener(this@DriverAuditActivity))
        findViewById<RatioImageView>(R.id.vIdCard2).setOnClickListener(IdCard2Listener(this@DriverAuditActivity))
        findViewById<RatioImageView>(R.id.vIdCard3).setOnClickListener(IdCard3Listener(this@DriverAuditActivity))
    }

    /**
     * Step 2 has only the two licence pictures, so only picture listeners are attached.
     */
    private fun initialStep2() {
        findViewById<RatioImageView>(R.id.vCampLicenses).setOnClickListener(CampLicensesListener(this@DriverAuditActivity))
        findViewById<RatioImageView>(R.id.vCampLicenses2).setOnClickListener(CampLicenses2Listener(this@DriverAuditActivity))
    }

    private fun initialStep3() {
        findViewById<LinearLayout>(R.id.layTransport).setOnClickListener {
            // The transport number editor allows 20 characters and returns action "transport".
            startActivityForResult(PropertyEditActivity::class.java, RequestCode.PROPERTY_EDIT,
                    arrayOf("title", "content", "maxLength", "action"), arrayOf("设置运输证号", findViewById<TextView>(R.id.vTransportNum).text.toString(), 20.toString(), "transport"))
        }
        findViewById<RatioImageView>(R.id.vTransport).setOnClickListener(TransportListener(this@DriverAuditActivity))
    }

    /**
     * The licence number editor reuses the 18-character limit and digit set of the ID number. The
     * expiry and picture use the listener classes at the top of the file.
     */
    private fun initialStep4() {
        findViewById<LinearLayout>(R.id.layLicenceNumber).setOnClickListener {
            startActivityForResult(PropertyEditActivity::class.java, RequestCode.PROPERTY_EDIT,
                    arrayOf("title", "content", "maxLength", "action", "digits"), arrayOf("设置驾驶证档案编号", findViewById<TextView>(R.id.vLicenceNumber).text.toString(), 18.toString(), "licenceNumber", "0123456789xX"))
        }
        findViewById<LinearLayout>(R.id.layLicenceTime).setOnClickListener(LicenceTimeListener(this@DriverAuditActivity))
        findViewById<RatioImageView>(R.id.vLicence).setOnClickListener(LicenceListener(this@DriverAuditActivity))
    }

    /**
     * Holds the vehicle photos of step 5. Its pictureInfoList is read by assertEmpty,
     * interceptRemoteRequesting, requestSaveAuditSilently and both preview refreshes. It is
     * created in initialStep5.
     */
    private lateinit var step5CarPreviewAdapter: PictureEntityAdapter2
    private fun initialStep5() {
        findViewById<LinearLayout>(R.id.layCarNumber).setOnClickListener {
            startActivityForResult(PropertyEditActivity::class.java, RequestCode.PROPERTY_EDIT,
                    arrayOf("title", "content", "maxLength", "action"), arrayOf("设置车牌号", findViewById<TextView>(R.id.vCarNumber).text.toString(), 9.toString(), "carNumber"))
        }
        findViewById<LinearLayout>(R.id.layCarNumberTime).setOnClickListener(CarNumberTimeListener(this@DriverAuditActivity))
        findViewById<RatioImageView>(R.id.vPermit).setOnClickListener(PermitListener(this@DriverAuditActivity))
        findViewById<RatioImageView>(R.id.vCarNumberImage).setOnClickListener(CarNumberImageListener(this@DriverAuditActivity))
        // Three-column grid with 6f spacing between cells and a scale-in item animation.
        findViewById<RecyclerView>(R.id.vCarPreview).apply {
            layoutManager = GridLayoutManager(context, 3)
            itemAnimator = ScaleInAnimator()
            addItemDecoration(SpaceItemDecoration(context).setSpace(6f))
            step5CarPreviewAdapter = PictureEntityAdapter2(iwHelper(), 3).also {
                adapter = it
            }
            // Starts empty; reset() replaces the list with pictures rebuilt from ci.carPhoto.
            step5CarPreviewAdapter.set(ArrayList())
        }
        // The vehicle type is chosen in DriverCarTypeActivity. Its result arrives under
        // RequestCode.CAR_TYPE and ends in resetCarTypeValue.
        findViewById<LinearLayout>(R.id.layVehicleMode).setOnClickListener {
            startActivityForResult(DriverCarTypeActivity::class.java, RequestCode.CAR_TYPE)
        }
    }

    /**
     * Step 6 pairs two expiry dates with two policy pictures. The listeners write ci fields and
     * picture fields directly.
     */
    private fun initialStep6() {
        findViewById<LinearLayout>(R.id.layInsuranceTime1).setOnClickListener(InsuranceTime1Listener(this@DriverAuditActivity))
        findViewById<LinearLayout>(R.id.layInsuranceTime2).setOnClickListener(InsuranceTime2Listener(this@DriverAuditActivity))
        findViewById<RatioImageView>(R.id.vInsurance1).setOnClickListener(Insurance1Listener(this@DriverAuditActivity))
        findViewById<RatioImageView>(R.id.vInsurance2).setOnClickListener(Insurance2Listener(this@DriverAuditActivity))
    }

    /**
     * One adapter per preview grid on step 7. reset and resetStep7Value fill most of them, but the
     * camp licence and transport ones are filled only by resetStep7Value, which runs before step 7
     * is shown.
     */
    private lateinit var step7IdCardPreviewAdapter: PictureEntityAdapter
    private lateinit var step7CampLicensesAdapter: PictureEntityAdapter
    private lateinit var step7CampLicenses2Adapter: PictureEntityAdapter
    private lateinit var step7TransportAdapter: PictureEntityAdapter
    private lateinit var step7LicencePreviewAdapter: PictureEntityAdapter
    private lateinit var step7PermitPreviewAdapter: PictureEntityAdapter
    private lateinit var step7CarPreviewAdapter: PictureEntityAdapter
    private lateinit var step7Insurance1PreviewAdapter: PictureEntityAdapter
    private lateinit var step7Insurance2PreviewAdapter: PictureEntityAdapter
    private fun initialStep7() {
        // Ripple drawables need API 21 (LOLLIPOP). Below that, these four edit buttons keep their
        // layout background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            findViewById<TextView>(R.id.vIdCardEdit).setBackgroundResource(R.drawable.b_black_ripple)
            findViewById<TextView>(R.id.vLicenceEdit).setBackgroundResource(R.drawable.b_black_ripple)
            findViewById<TextView>(R.id.vPermitEdit).setBackgroundResource(R.drawable.b_black_ripple)
            findViewById<TextView>(R.id.vInsuranceEdit).setBackgroundResource(R.drawable.b_black_ripple)
        }
        // Update buttons, visible only in edit mode, return to step 7 through notifyStepChanged.
        // The edited step is therefore validated, uploaded and saved like any forward move.
        findViewById<TextView>(R.id.vStep1Update).setOnClickListener{
            notifyStepChanged(7)
        }
        findViewById<TextView>(R.id.vStep2Update).setOnClickListener{
            notifyStepChanged(7)
        }
        findViewById<TextView>(R.id.vStep3Update).setOnClickListener{
            notifyStepChanged(7)
        }
        findViewById<TextView>(R.id.vStep4Update).setOnClickListener{
            notifyStepChanged(7)
        }
        findViewById<TextView>(R.id.vStep5Update).setOnClickListener{
            notifyStepChanged(7)
        }
        findViewById<TextView>(R.id.vStep6Update).setOnClickListener{
            notifyStepChanged(7)
        }
        
        // Reopens step 1 over the preview: it marks edit mode, hides vTopFit and the Save bar,
        // shows the Update button, and slides layStep1 in from the bottom at full alpha.
        // currentStep changes at once without animation, so the next notifyStepChanged(7) counts
        // as a forward move from 1. layStep7 stays visible underneath and is revealed by that
        // transition.
        findViewById<TextView>(R.id.vIdCardEdit).setOnClickListener {
            stepUpdate = 1
            findViewById<View>(R.id.vTopFit).visibility = View.GONE
            findViewById<LinearLayout>(R.id.vStep1Save).visibility = View.GONE
            findViewById<TextView>(R.id.vStep1Update).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.layStep1).alpha = 1f
            findViewById<LinearLayout>(R.id.layStep1).anim(R.anim.slide_in_bottom, View.VISIBLE)
            // Setting currentStep here means Prev and Next on the reopened step also work from
            // step 1's position.
            currentStep = 1
        }
        // Same edit entry for step 2, the camp licences.
        findViewById<TextView>(R.id.vCampLicensesEdit).setOnClickListener {
            stepUpdate = 2
            findViewById<View>(R.id.vTopFit).visibility = View.GONE
            findViewById<LinearLayout>(R.id.vStep2Save).visibility = View.GONE
            findViewById<TextView>(R.id.vStep2Update).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.layStep2).alpha = 1f
            findViewById<LinearLayout>(R.id.layStep2).anim(R.anim.slide_in_bottom, View.VISIBLE)
            currentStep = 2
        }
        // Same edit entry for step 3, the transport permit.
        findViewById<TextView>(R.id.vTransportEdit).setOnClickListener {
            stepUpdate = 3
            findViewById<View>(R.id.vTopFit).visibility = View.GONE
            findViewById<LinearLayout>(R.id.vStep3Save).visibility = View.GONE
            findViewById<TextView>(R.id.vStep3Update).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.layStep3).alpha = 1f
            findViewById<LinearLayout>(R.id.layStep3).anim(R.anim.slide_in_bottom, View.VISIBLE)
            currentStep = 3
        }
        // Same edit entry for step 4, the driving licence.
        findViewById<TextView>(R.id.vLicenceEdit).setOnClickListener {
            stepUpdate = 4
            findViewById<View>(R.id.vTopFit).visibility = View.GONE
            findViewById<LinearLayout>(R.id.vStep4Save).visibility = View.GONE
            findViewById<TextView>(R.id.vStep4Update).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.layStep4).alpha = 1f
            findViewById<LinearLayout>(R.id.layStep4).anim(R.anim.slide_in_bottom, View.VISIBLE)
            currentStep = 4
        }
        // Same edit entry for step 5; vehicle photos and car type can be changed there too.
        findViewById<TextView>(R.id.vPermitEdit).setOnClickListener {
            stepUpdate = 5
            findViewById<View>(R.id.vTopFit).visibility = View.GONE
            findViewById<LinearLayout>(R.id.vStep5Save).visibility = View.GONE
            findViewById<TextView>(R.id.vStep5Update).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.layStep5).alpha = 1f
            findViewById<LinearLayout>(R.id.layStep5).anim(R.anim.slide_in_bottom, View.VISIBLE)
            currentStep = 5
        }
        // Same edit entry for step 6, the two policies.
        findViewById<TextView>(R.id.vInsuranceEdit).setOnClickListener {
            stepUpdate = 6
            findViewById<View>(R.id.vTopFit).visibility = View.GONE
            findViewById<LinearLayout>(R.id.vStep6Save).visibility = View.GONE
            findViewById<TextView>(R.id.vStep6Update).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.layStep6).alpha = 1f
            findViewById<LinearLayout>(R.id.layStep6).anim(R.anim.slide_in_bottom, View.VISIBLE)
            currentStep = 6
        }
        // Each of the nine preview grids gets a three-column layout, 6f spacing, a
        // PictureEntityAdapter built with iwHelper(), and an empty list to start.
        findViewById<RecyclerView>(R.id.vIdCardImagePre).apply {
            layoutManager = GridLayoutManager(context, 3)
            itemAnimator = ScaleInAnimator()
            addItemDecoration(SpaceItemDecoration(context).setSpace(6f))
            step7IdCardPreviewAdapter = PictureEntityAdapter(iwHelper()).also {
                adapter = it
            }
            step7IdCardPreviewAdapter.set(ArrayList())
        }
        findViewById<RecyclerView>(R.id.vCampLicensesPre).apply {
            layoutManager = GridLayoutManager(context, 3)
            itemAnimator = ScaleInAnimator()
            addItemDecoration(SpaceItemDecoration(context).setSpace(6f))
            step7CampLicensesAdapter = PictureEntityAdapter(iwHelper()).also {
                adapter = it
            }
            step7CampLicensesAdapter.set(ArrayList())
        }
        findViewById<RecyclerView>(R.id.vCampLicenses2Pre).apply {
            layoutManager = GridLayoutManager(context, 3)
            itemAnimator = ScaleInAnimator()
            addItemDecoration(SpaceItemDecoration(context).setSpace(6f))
            step7CampLicenses2Adapter = PictureEntityAdapter(iwHelper()).also {
                adapter = it
            }
            step7CampLicenses2Adapter.set(ArrayList())
        }
        findViewById<RecyclerView>(R.id.vTransportPre).apply {
            layoutManager = GridLayoutManager(context, 3)
            itemAnimator = ScaleInAnimator()
            addItemDecoration(SpaceItemDecoration(context).setSpace(6f))
            step7TransportAdapter = PictureEntityAdapter(iwHelper()).also {
                adapter = it
            }
            step7TransportAdapter.set(ArrayList())
        }
        findViewById<RecyclerView>(R.id.vLicenceImagePre).apply {
            layoutManager = GridLayoutManager(context, 3)
            itemAnimator = ScaleInAnimator()
            addItemDecoration(SpaceItemDecoration(context).setSpace(6f))
            step7LicencePreviewAdapter = PictureEntityAdapter(iwHelper()).also {
                adapter = it
            }
            step7LicencePreviewAdapter.set(ArrayList())
        }
        findViewById<RecyclerView>(R.id.vPermitImagePre).apply {
            layoutManager = GridLayoutManager(context, 3)
            itemAnimator = ScaleInAnimator()
            addItemDecoration(SpaceItemDecoration(context).setSpace(6f))
            step7PermitPreviewAdapter = PictureEntityAdapter(iwHelper()).also {
                adapter = it
            }
            step7PermitPreviewAdapter.set(ArrayList())
        }
        findViewById<RecyclerView>(R.id.vCarPreviewImagePre).apply {
            layoutManager = GridLayoutManager(context, 3)
            itemAnimator = ScaleInAnimator()
            addItemDecoration(SpaceItemDecoration(context).setSpace(6f))
            step7CarPreviewAdapter = PictureEntityAdapter(iwHelper()).also {
                adapter = it
            }
            step7CarPreviewAdapter.set(ArrayList())
        }
        findViewById<RecyclerView>(R.id.vInsurance1Pre).apply {
            layoutManager = GridLayoutManager(context, 3)
            itemAnimator = ScaleInAnimator()
            addItemDecoration(SpaceItemDecoration(context).setSpace(6f))
            step7Insurance1PreviewAdapter = PictureEntityAdapter(iwHelper()).also {
                adapter = it
            }
            step7Insurance1PreviewAdapter.set(ArrayList())
        }
        findViewById<RecyclerView>(R.id.vInsurance2Pre).apply {
            layoutManager = GridLayoutManager(context, 3)
            itemAnimator = ScaleInAnimator()
            addItemDecoration(SpaceItemDecoration(context).setSpace(6f))
            step7Insurance2PreviewAdapter = PictureEntityAdapter(iwHelper()).also {
                adapter = it
            }
            step7Insurance2PreviewAdapter.set(ArrayList())
        }
    }

    /**
     * Only RESULT_OK results are applied, so cancelling an editor changes nothing. Each branch
     * writes the TextView and the matching ci field only when the returned text differs from what
     * is shown.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RequestCode.PROPERTY_EDIT) {
            if (resultCode == Activity.RESULT_OK) {
                if (data?.getStringExtra("action") == "realName") {
                    val realName = data?.getStringExtra("result")
                    if (findViewById<TextView>(R.id.vRealName).text != realName) {
                        findViewById<TextView>(R.id.vRealName).text = realName
                        // ci changes here but is not saved; the draft is written on the next step
                        // change by requestSaveAuditSilently.
                        ci.identityName = realName

                    }
                } else if (data?.getStringExtra("action") == "idCardNumber") {
                    val idCardNumber = data?.getStringExtra("result")
                    if (findViewById<TextView>(R.id.vIdCardNumber).text != idCardNumber) {
                        findViewById<TextView>(R.id.vIdCardNumber).text = idCardNumber
                        ci.identityIdNum = idCardNumber
                    }
                } else if (data?.getStringExtra("action") == "licenceNumber") {
                    val licenceNumber = data?.getStringExtra("result")
                    if (findViewById<TextView>(R.id.vLicenceNumber).text != licenceNumber) {
                        findViewById<TextView>(R.id.vLicenceNumber).text = licenceNumber
                        ci.driveNum = licenceNumber
                    }
                } else if (data?.getStringExtra("action") == "carNumber") {
                    val carNumber = data?.getStringExtra("result")
                    if (findViewById<TextView>(R.id.vCarNumber).text != carNumber) {
                        findViewById<TextView>(R.id.vCarNumber).text = carNumber
                        ci.drivingCarNum = carNumber
                    }
                } else if (data?.getStringExtra("action") == "transport") {
                    val transportNum = data?.getStringExtra("result")
                    if (findViewById<TextView>(R.id.vTransportNum).text != transportNum) {
                        findViewById<TextView>(R.id.vTransportNum).text = transportNum
                        ci.transportPermitNum = transportNum
                    }
                }
            }
        } else if (requestCode == RequestCode.CAR_TYPE) {
            if (resultCode == Activity.RESULT_OK) {
                // The extra arrives as a String and is parsed to Long; a missing extra yields null
                // through ?. and skips toLong. resetCarTypeValue then looks up the display name.
                ci.carType = data?.getStringExtra("carType")?.toLong()
                resetCarTypeValue()
            }
        }
    }

    override fun onBackPressed() {
        // In edit mode Back only slides the edited step away, leaves edit mode and returns
        // currentStep to 7. Nothing is saved.
        if (stepUpdate != null) {
            currentStep = 7
        }
        // There is no else branch, so a null stepUpdate falls through to the default Back handling
        // below.
        when (stepUpdate) {
            1 -> {
                findViewById<LinearLayout>(R.id.layStep1).anim(R.anim.slide_out_left_fade_out, View.GONE)
                stepUpdate = null
                return
            }
            2 -> {
                findViewById<LinearLayout>(R.id.layStep2).anim(R.anim.slide_out_left_fade_out, View.GONE)
                stepUpdate = null
                return
            }
            3 -> {
                findViewById<LinearLayout>(R.id.layStep3).anim(R.anim.slide_out_left_fade_out, View.GONE)
                stepUpdate = null
                return
            }
            4 -> {
                findViewById<LinearLayout>(R.id.layStep4).anim(R.anim.slide_out_left_fade_out, View.GONE)
                stepUpdate = null
                return
            }
            5 -> {
                findViewById<LinearLayout>(R.id.layStep5).anim(R.anim.slide_out_left_fade_out, View.GONE)
                stepUpdate = null
                return
            }
            6 -> {
                findViewById<LinearLayout>(R.id.layStep6).anim(R.anim.slide_out_left_fade_out, View.GONE)
                stepUpdate = null
                return
            }
        }
        // Outside edit mode, iwHelper() gets the first chance to consume Back; only when it
        // returns false does the activity handle Back normally. Back never steps backwards through
        // the form.
        if (!iwHelper().handleBackPressed()) {
            super.onBackPressed()
        }
    }

    /**
     * Returns true when every required item of the step is present. Otherwise it toasts the first
     * missing item and returns false. Checks run in field order, so one attempt shows one toast.
     * Text inputs are read from the TextViews, and pictures only need a non-null entity. An
     * unknown step returns false.
     */
    private fun assertEmpty(step: Int): Boolean {
        logd(this, "DriverAuditActivity assertEmpty [$step]")
        when (step) {
            1 -> {
                if (findViewById<TextView>(R.id.vRealName).text.isEmpty()) {
                    toast("请输入真实姓名")
                    return false
                }
                if (findViewById<TextView>(R.id.vIdCardNumber).text.isEmpty()) {
                    toast("请输入身份证")
                    return false
                }
                // A picture counts as present as soon as an entity exists, whether it holds a
                // local or a remote uri.
                if (sIdCard1 == null) {
                    toast("请上传手持身份证照片")
                    return false
                }
                if (sIdCard2 == null) {
                    toast("请上传身份证正面照片")
                    return false
                }
                if (sIdCard3 == null) {
                    toast("请上传身份证背面照片")
                    return false
                }
                return true
            }
            2 -> {
                if (sCampLicenses == null) {
                    toast("请上传手持准营证照")
                    return false
                }
                if (sCampLicenses2 == null) {
                    toast("请上传准营证照正面")
                    return false
                }
                return true
            }
            3 -> {
                if (findViewById<TextView>(R.id.vTransportNum).text.isEmpty()) {
                    toast("请输入运输证号")
                    return false
                }
                if (sTransport == null) {
                    toast("请上传运输证照正面")
                    return false
                }
                return true
            }
            4 -> {
                if (findViewById<TextView>(R.id.vLicenceNumber).text.isEmpty()) {
                    toast("请输入驾驶证档案编号")
                    return false
                }
                // The expiry check reads the displayed text, not ci.driveEndTime. So whatever
                // secondsDayTimeInfo shows for an unset time decides whether this passes.
                if (findViewById<TextView>(R.id.vLicenceTime).text.isEmpty()) {
                    toast("请设置有效期")
                    return false
                }
                if (sLicence == null) {
                    toast("请上传驾驶证照片")
                    return false
                }
                return true
            }
            5 -> {
                if (findViewById<TextView>(R.id.vCarNumber).text.isEmpty()) {
                    toast("请输入车牌号")
                    return false
                }
                if (findViewById<TextView>(R.id.vPermitTime).text.isEmpty()) {
                    toast("请设置有效期")
                    return false
                }
                if (sPermit == null) {
                    toast("请上传行驶证照片")
                    return false
                }
                if (sCarNumber == null) {
                    toast("请上传车牌照片")
                    return false
                }
                // At least one vehicle photo must carry a local or remote uri; entries with
                // neither are ignored. A list with one blank entry and one entry holding a
                // localUri passes.
                if (step5CarPreviewAdapter.pictureInfoList.none { it.localUri != null || it.uri != null }) {
                    toast("请上传车辆外观照片")
                    return false
                }
                // The car type is checked on ci rather than on a TextView, because the type's name
                // is filled in asynchronously by resetCarTypeValue.
                if (ci.carType == null) {
                    toast("请设置车型")
                    return false
                }
                return true
            }
            6 -> {
                if (findViewById<TextView>(R.id.vInsuranceTime1).text.isEmpty()) {
                    toast("请设置强制保单有效期")
                    return false
                }
                if (findViewById<TextView>(R.id.vInsuranceTime2).text.isEmpty()) {
                    toast("请设置商业保单有效期")
                    return false
                }
                if (sInsurance1 == null) {
                    toast("请上传强制保单照片")
                    return false
                }
                if (sInsurance2 == null) {
                    toast("请上传商业保单照片")
                    return false
                }
                return true
            }
            // The preview has no inputs of its own.
            7 -> {
                return true
            }
            else -> return false
        }
    }

    /**
     * Copies the remote uri of every picture, across all steps and not only the given one, into
     * ci. It then sends the whole record with the step number and rewrites the encrypted draft. It
     * does nothing for steps outside 1..6.
     */
    private fun requestSaveAuditSilently(currentStep: Int) {
        if (currentStep !in 1..6) {
            return
        }
        ci.run {
            // Only a non-null uri is copied, so a picture still waiting for upload leaves the url
            // stored earlier in ci.
            if (sIdCard1?.uri != null) {
                identityPhoto = sIdCard1?.uri.toString()
            }
            if (sIdCard2?.uri != null) {
                identityPhotoFace = sIdCard2?.uri.toString()
            }
            if (sIdCard3?.uri != null) {
                identityPhotoCon = sIdCard3?.uri.toString()
            }
            if (sLicence?.uri != null) {
                drivePhoto = sLicence?.uri.toString()
            }
            if (sPermit?.uri != null) {
                drivingPhoto = sPermit?.uri.toString()
            }
            if (sCarNumber?.uri != null) {
                carNumPhoto = sCarNumber?.uri.toString()
            }
            // carPhoto is always rebuilt from the adapter's remote uris. Vehicle photos without a
            // uri are left out of the JSON, and an empty adapter serializes an empty list.
            step5CarPreviewAdapter.pictureInfoList.filter { it.uri != null }.map { it.uri.toString() }.apply {
                ci.carPhoto = toJson(this@DriverAuditActivity, this)
            }
            if (sInsurance1?.uri != null) {
                forceSafePhoto = sInsurance1?.uri.toString()
            }
            if (sInsurance2?.uri != null) {
                businessSafePhoto = sInsurance2?.uri.toString()
            }
            if (sCampLicenses?.uri != null) {
                quasiBankLicense = sCampLicenses?.uri.toString()
            }
            if (sCampLicenses2?.uri != null) {
                quasiBankLicenseFace = sCampLicenses2?.uri.toString()
            }
            if (sTransport?.uri != null) {
                transportPermitFace = sTransport?.uri.toString()
            }
            // status records the step being left, in either direction; moving from 3 to 4 or from
            // 3 to 2 both store 3.
            ci.status = currentStep
        }
        // The move does not wait for this request; its outcome is left to apiEmptyObserver.
        requester(this@DriverAuditActivity)
                .certificateCar(currentStep, toJson(this@DriverAuditActivity, CertificateInfoRequest.convertBy(ci)))
                .requestSchedulers()
                .attach(this@DriverAuditActivity)
                .subscribe(apiEmptyObserver(this@DriverAuditActivity))
        // The draft is written at once, regardless of the request's outcome, under the same key
        // onCreate reads.
        spWriteEncrypt("account", "certificateCarInfo_encrypt#${Candy.obtainOperateUid()}", toJson(this@DriverAuditActivity, ci))
    }

    /**
     * Checks the pictures of the step being left. If any has a localUri, it starts uploadBatch
     * with them and returns true, telling notifyStepChanged to stop. The batch calls
     * notifyStepChanged(nextStep) again on success. Steps with nothing local, and step 7, return
     * false.
     */
    private fun interceptRemoteRequesting(assertStep: Int, nextStep: Int): Boolean {
        when (assertStep) {
            1 -> {
                // Null entries may be in these lists; the any check and uploadBatch both skip
                // them.
                listOf(sIdCard1, sIdCard2, sIdCard3).let {
                    if (it.any { it?.localUri != null }) {
                        uploadBatch(it, nextStep)
                        return true
                    }
                }
            }
            2 -> {
                listOf(sCampLicenses, sCampLicenses2).let {
                    if (it.any { it?.localUri != null }) {
                        uploadBatch(it, nextStep)
                        return true
                    }
                }
            }
            3 -> {
                listOf(sTransport).let {
                    if (it.any { it?.localUri != null }) {
                        uploadBatch(it, nextStep)
                        return true
                    }
                }
            }
            4 -> {
                listOf(sLicence).let {
                    if (it.any { it?.localUri != null }) {
                        uploadBatch(it, nextStep)
                        return true
                    }
                }
            }
            5 -> {
                // Step 5 merges the permit and plate pictures with vehicle photos that have a
                // localUri but no uri. The list is mutable so addAll can append to it. With the
                // permit already uploaded and two new vehicle photos, two entities are sent.
                mutableListOf(sPermit, sCarNumber).apply {
                    step5CarPreviewAdapter.pictureInfoList.filter {
                        it.localUri != null && it.uri == null
                    }.run {
                        addAll(this)
                    }
                }.let {
                    if (it.any { it?.localUri != null }) {
                        uploadBatch(it, nextStep)
                        return true
                    }
                }
            }
            6 -> {
                listOf(sInsurance1, sInsurance2).let {
                    if (it.any { it?.localUri != null }) {
                        uploadBatch(it, nextStep)
                        return true
                    }
                }
            }
        }
        // Reached when nothing is pending, so the step change continues in the caller.
        return false
    }

    /**
     * Shows a loading sneaker, disables Prev/Next, and uploads every entity that has a localUri.
     * On success it shows a success sneaker, re-enables the buttons and retries the step change.
     * On failure it shows a failure sneaker, re-enables the buttons and stays. Pictures finished
     * before a failure already hold a uri and a null localUri, so a retry uploads only the rest.
     */
    private fun uploadBatch(localList: List<PictureEntity?>, nextStep: Int) {
        notifyRequestingMessageChange("正在上传图片资料")
        // Disabling the navigation buttons keeps new step requests from starting during the
        // upload.
        notifyStepVariable(false)
        Flowable.create(FlowableOnSubscribe<PictureEntity> { emitter ->
            // emit every picture that still has a local file
            localList.forEach {
                if (it?.localUri != null) {
                    emitter.onNext(it)
                }
            }
            emitter.onComplete()
        }, BackpressureStrategy.BUFFER).flatMap {
                upload(it)
            }.compose(this@DriverAuditActivity.bindUntilEvent<PictureEntity>(ActivityEvent.DESTROY)).subscribe(object : Subscriber<PictureEntity> {
                private lateinit var subscription: Subscription
                override fun onSubscribe(s: Subscription) {
                    logd(this, "uploadBatch onSubscribe")
                    subscription = s
                    // Requests one result and asks for the next in onNext, so results are
                    // delivered one at a time.
                    s.request(1)
                }

                override fun onNext(t: PictureEntity) {
                    logd(this, "uploadBatch onNext $t")
                    subscription.request(1)
                }

                // No step change happens on failure. The user stays on the step and can press Next
                // or Prev again to retry.
                override fun onError(t: Throwable) {
                    loge(this, "uploadBatch onError ${t.message}")
                    notifyRequestingMessageChange(
                            "图片上传失败",
                            true, R.mipmap.sneaker_failure, 0xFFFF6C6C.toInt(), -0x1
                    )
                    notifyStepVariable(true)
                }

                override fun onComplete() {
                    logd(this, "uploadBatch onComplete")
                    notifyRequestingMessageChange("资料已同步至服务器..", true, R.mipmap.sneaker_success)
                    notifyStepVariable(true)
                    // This call re-enters notifyStepChanged while currentStep is still the step
                    // being left, so validation and saving run again, now with remote uris.
                    notifyStepChanged(nextStep)
                }
            })
    }

    private fun upload(pictureEntity: PictureEntity): Publisher<PictureEntity> {
        // uploads the local picture and fills in its remote uri
        return Publisher { subscriber ->
            requester(this@DriverAuditActivity).uploadImage(pictureEntity.localUri.toString())
                    .requestSchedulers()
                    .subscribe({
                        // After this the entity has a uri and a null localUri, the state that
                        // interceptRemoteRequesting and requestSaveAuditSilently treat as
                        // uploaded. One item is emitted, then completion.
                        pictureEntity.uri = Uri.parse(it)
                        pictureEntity.localUri = null
                        subscriber.onNext(pictureEntity)
                        subscriber.onComplete()
                    }, {
                        // An upload error goes straight to the subscriber, which ends the batch in
                        // uploadBatch's onError.
                        subscriber.onError(it)
                    })
        }
    }

    /**
     * The sneaker used for upload progress. It is reused while showing, so the loading message
     * turns into the result instead of stacking a second sneaker.
     */
    private var requestSneaker: Sneaker? = null
    /**
     * The defaults give a white background, dark text, a loading state without a result icon, and
     * no auto-dismiss. The failure call passes its own background and text colour.
     */
    private fun notifyRequestingMessageChange(
        message: String,
        autoDismiss: Boolean = false,
        resultResId: Int? = null,
        backgroundColor: Int = 0xFFFFFFFF.toInt(),
        txtColor: Int = 0xFF1F1F1F.toInt()
    ) {
        // The == true comparison treats a null sneaker the same as a hidden one.
        if (requestSneaker?.isShowing == true) {
            requestSneaker?.notifyStateChanged(resultResId, message, backgroundColor, txtColor, autoDismiss)
        } else {
            // In this branch resultResId and autoDismiss are not used; the new sneaker is created
            // in its loading state.
            requestSneaker = Sneaker.with(this@DriverAuditActivity)
                .setMessage(message).setBackgroundColor(backgroundColor)
                .setContentTextColor(txtColor).setLoading(true).create()
            requestSneaker?.show()
        }
    }

    /**
     * Toggles all 13 Prev/Next buttons together; step 1 has no Prev.
     */
    private fun notifyStepVariable(enable: Boolean) {
        for (id in listOf<Int>(
            R.id.vStep1Next,
            R.id.vStep2Prev, R.id.vStep2Next,
            R.id.vStep3Prev, R.id.vStep3Next,
            R.id.vStep4Prev, R.id.vStep4Next,
            R.id.vStep5Prev, R.id.vStep5Next,
            R.id.vStep6Prev, R.id.vStep6Next,
            R.id.vStep7Prev, R.id.vStep7Next
        )) {
            findViewById<TextView>(id).isEnabled = enable
        }
    }

    /**
     * Fetches the whole car type list on each call and matches entries by id against ci.carType.
     * If nothing matches, including when carType is null, both texts stay as they are.
     */
    private fun resetCarTypeValue() {
        // resolve car type text
        requester(this@DriverAuditActivity).queryCertificateCarType()
        .requestSchedulers()
        .attach(this@DriverAuditActivity)
        .subscribe(object : SimpleObserver<MutableList<CertificateCarInfo>, CertificateCarInfo>() {
            override fun onSuccess(o: MutableList<CertificateCarInfo>) {
                val findBy = o.firstOrNull {
                    it.id == ci.carType
                }
                // Both the step 5 row and the preview row show the name, so they stay in
                // agreement.
                if (findBy != null) {
                    findViewById<TextView>(R.id.vCarType).text = findBy.name
                    findViewById<TextView>(R.id.vCarTypePre).text = findBy.name
                }
            }
        })
    }

    /**
     * Refreshes every preview from ci and the picture fields. notifyStepChanged calls it before
     * step 7 appears, so changes made on steps 1-6 show up there. The picture lists here keep null
     * entries for unset pictures, whereas reset filters them out.
     */
    private fun resetStep7Value() {
        findViewById<TextView>(R.id.vRealNamePre).text = ci.identityName
        findViewById<TextView>(R.id.vIdCardNumberPre).text = ci.identityIdNum
        step7IdCardPreviewAdapter.set(listOf(sIdCard1, sIdCard2, sIdCard3))
        step7CampLicensesAdapter.set(listOf(sCampLicenses))
        step7CampLicenses2Adapter.set(listOf(sCampLicenses2))
        findViewById<TextView>(R.id.vTransportNumPre).text = ci.transportPermitNum
        step7TransportAdapter.set(listOf(sTransport))
        findViewById<TextView>(R.id.vLicencePre).text = ci.driveNum
        // Times are stored in seconds and formatted as year-month-day, the same way the step
        // screens show them.
        findViewById<TextView>(R.id.vLicenceTimePre).text = secondsDayTimeInfo(ci.driveEndTime, "yyyy-MM-dd")
        step7LicencePreviewAdapter.set(listOf(sLicence))
        findViewById<TextView>(R.id.vCarNumberPre).text = ci.drivingCarNum
        findViewById<TextView>(R.id.vPermitTimePre).text = secondsDayTimeInfo(ci.drivingEndTime, "yyyy-MM-dd")
        step7PermitPreviewAdapter.set(listOf(sPermit))
        // Copies the step 5 entries whose isEmpty() is false, so blank entries do not appear in
        // the preview.
        step7CarPreviewAdapter.set(step5CarPreviewAdapter.pictureInfoList.filter { !it.isEmpty() })
        findViewById<TextView>(R.id.vInsuranceTime1Pre).text = secondsDayTimeInfo(ci.forceSafeEndTime, "yyyy-MM-dd")
        step7Insurance1PreviewAdapter.set(listOf(sInsurance1))
        findViewById<TextView>(R.id.vInsuranceTime2Pre).text = secondsDayTimeInfo(ci.businessSafeEndTime, "yyyy-MM-dd")
        step7Insurance2PreviewAdapter.set(listOf(sInsurance2))
    }

    /**
     * Posts ci with currentStep, which is 7 once the preview is reached through notifyStepChanged.
     * No silent save runs first, because the move to 7 already saved, and ci.status still holds
     * the last saved step. The ReqUi sneaker shows the progress and result texts.
     */
    private fun requestFinalSubmit() {
        requester(this@DriverAuditActivity)
                .certificateCar(currentStep, toJson(this@DriverAuditActivity, CertificateInfoRequest.convertBy(ci)))
                .requestSchedulers()
                .attach(this@DriverAuditActivity)
                .subscribe(RequestFinalSubmitObserver(this@DriverAuditActivity).ui(ReqUi().sneaker(this@DriverAuditActivity, "认证提交中", "已提交，请耐心等待审核")))
    }

    /**
     * Copies ci into every step view and preview; it runs once in onCreate, after the adapters
     * exist. Images load from the stored url strings rather than from the picture fields, which
     * were built from the same strings.
     */
    private fun reset() {
        // resolve basic information
        findViewById<TextView>(R.id.vRealName).text = ci.identityName
        findViewById<TextView>(R.id.vIdCardNumber).text = ci.identityIdNum
        // resolve identify photo information
        asImageInto(ci.identityPhoto, findViewById(R.id.vIdCard1), GlideOptions.CenterCrop, null)
        asImageInto(ci.identityPhotoFace, findViewById(R.id.vIdCard2), GlideOptions.CenterCrop, null)
        asImageInto(ci.identityPhotoCon, findViewById(R.id.vIdCard3), GlideOptions.CenterCrop, null)
        // resolve camp license photo information
        asImageInto(ci.quasiBankLicense, findViewById(R.id.vCampLicenses), GlideOptions.CenterCrop, null)
        asImageInto(ci.quasiBankLicenseFace, findViewById(R.id.vCampLicenses2), GlideOptions.CenterCrop, null)
        // resolve transport permit photo information
        findViewById<TextView>(R.id.vTransportNum).text = ci.transportPermitNum
        asImageInto(ci.transportPermitFace, findViewById(R.id.vTransport), GlideOptions.CenterCrop, null)
        // resolve driver license photo information
        findViewById<TextView>(R.id.vLicenceNumber).text = ci.driveNum
        // assertEmpty on step 4 later reads this text, so a restored expiry counts as set.
        findViewById<TextView>(R.id.vLicenceTime).text = secondsDayTimeInfo(ci.driveEndTime, "yyyy-MM-dd")
        asImageInto(ci.drivePhoto, findViewById(R.id.vLicence), GlideOptions.CenterCrop, null)
        findViewById<TextView>(R.id.vCarNumber).text = ci.drivingCarNum
        findViewById<TextView>(R.id.vPermitTime).text = secondsDayTimeInfo(ci.drivingEndTime, "yyyy-MM-dd")
        asImageInto(ci.drivingPhoto, findViewById(R.id.vPermit), GlideOptions.CenterCrop, null)
        asImageInto(ci.carNumPhoto, findViewById(R.id.vCarNumberImage), GlideOptions.CenterCrop, null)
        // carPhoto holds a JSON list of url strings, as written by requestSaveAuditSilently. A
        // null or empty value gives an empty adapter.
        if (ci.carPhoto.isNullOrEmpty()) {
            step5CarPreviewAdapter.set(ArrayList())
        } else {
            try {
                val pictureEntityList = ArrayList<PictureEntity>()
                val type: Type = object : TypeToken<List<String>>() {}.type
                // Each string becomes an entity with only a uri, so these photos count as present
                // and are not uploaded again.
                for (s in fromJson(this@DriverAuditActivity, ci.carPhoto!!, type) as MutableList<String>) {
                    PictureEntity().apply {
                        uri = Uri.parse(s)
                    }.also {
                        pictureEntityList.add(it)
                    }
                }
                step5CarPreviewAdapter.set(pictureEntityList)
            } catch (e: Exception) {
                // A parse error is printed and the adapter keeps the empty list set in
                // initialStep5.
                e.printStackTrace()
            }
        }
        findViewById<TextView>(R.id.vInsuranceTime1).text = secondsDayTimeInfo(ci.forceSafeEndTime, "yyyy-MM-dd")
        findViewById<TextView>(R.id.vInsuranceTime2).text = secondsDayTimeInfo(ci.businessSafeEndTime, "yyyy-MM-dd")
        asImageInto(ci.forceSafePhoto, findViewById(R.id.vInsurance1), GlideOptions.CenterCrop, null)
        asImageInto(ci.businessSafePhoto, findViewById(R.id.vInsurance2), GlideOptions.CenterCrop, null)
        
        // resolve step 7 preview
        findViewById<TextView>(R.id.vRealNamePre).text = ci.identityName
        findViewById<TextView>(R.id.vIdCardNumberPre).text = ci.identityIdNum
        // Null pictures are filtered out here. The camp licence and transport previews are left to
        // resetStep7Value.
        step7IdCardPreviewAdapter.set(listOf(sIdCard1, sIdCard2, sIdCard3).filterNotNull())
        findViewById<TextView>(R.id.vLicencePre).text = ci.driveNum
        findViewById<TextView>(R.id.vLicenceTimePre).text = secondsDayTimeInfo(ci.driveEndTime, "yyyy-MM-dd")
        step7LicencePreviewAdapter.set(listOf(sLicence).filterNotNull())
        findViewById<TextView>(R.id.vCarNumberPre).text = ci.drivingCarNum
        findViewById<TextView>(R.id.vPermitTimePre).text = secondsDayTimeInfo(ci.drivingEndTime, "yyyy-MM-dd")
        step7PermitPreviewAdapter.set(listOf(sPermit).filterNotNull())
        step7CarPreviewAdapter.set(step5CarPreviewAdapter.pictureInfoList.filter { !it.isEmpty() })
        findViewById<TextView>(R.id.vInsuranceTime1Pre).text = secondsDayTimeInfo(ci.forceSafeEndTime, "yyyy-MM-dd")
        step7Insurance1PreviewAdapter.set(listOf(sInsurance1).filterNotNull())
        findViewById<TextView>(R.id.vInsuranceTime2Pre).text = secondsDayTimeInfo(ci.businessSafeEndTime, "yyyy-MM-dd")
        step7Insurance2PreviewAdapter.set(listOf(sInsurance2).filterNotNull())
        
        // The car type name arrives asynchronously, after the other fields are filled.
        resetCarTypeValue()
    }


    //
    // 司机身份证 3 的选择
    //
    inner class IdCard3PickClick : View.OnClickListener {
        /**
         * Opens a bottom sheet offering the album or the camera. Each choice asks for permissions
         * first, and the camera also needs CAMERA. The dialog is dismissed whatever the outcome,
         * and only a grant opens the picker. The picked uri is stored as localUri in a new
         * sIdCard3 and shown in vIdCard3.
         */
        override fun onClick(it: View) {
            SheetDialog.Builder(this@DriverAuditActivity)
                .addMenu("从相册中选择") { dialog, _ ->
                    requestPermissions(
                        this@DriverAuditActivity,
                        arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        Consumer {
                            dialog.dismiss()
                            // A denied request leaves sIdCard3 as it was.
                            if (it) {
                                RxImagePicker(this@DriverAuditActivity)
                                    .setTranslucentStatusHeight(Candy.statusBarHeight)
                                    .queryAlbum()
                                    .attach(this@DriverAuditActivity)
                                    .subscribe(IdCard3UriConsumer(), IdCard3ErrorConsumer())
                            }
                        })
                }
                .addMenu("拍一张") { dialog, _ ->
                    requestPermissions(
                        this@DriverAuditActivity,
                        arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        Consumer {
                            dialog.dismiss()
                            if (it) {
                                RxImagePicker(this@DriverAuditActivity)
                                    .setTranslucentStatusHeight(Candy.statusBarHeight)
                                    .takeCamera()
                                    .attach(this@DriverAuditActivity)
                                    .subscribe(
                                        Consumer { uri ->
                                            sIdCard3 = PictureEntity().also {
                                                // Only localUri is set, so the next move off step 1
                                                // uploads this picture.
                                                it.localUri = uri
                                            }
                                            sIdCard3!!.localUri.asImageInto(
                                                findViewById<RatioImageView>(R.id.vIdCard3),
                                                GlideOptions.CenterCrop,
                                                null
                                            )
                                        },
                                        Consumer { toastPicSubscribeUnhandledError(it) })
                            }
                        })
                }
                .create()
                .show()
        }
    }

    /**
     * Album result for IdCard3PickClick: replaces sIdCard3 with an entity carrying only localUri
     * and shows it in vIdCard3.
     */
    inner class IdCard3UriConsumer : Consumer<Uri> {
        override fun accept(uri: Uri) {
            sIdCard3 = PictureEntity().also {
                it.localUri = uri
            }
            sIdCard3!!.localUri.asImageInto(
                findViewById<RatioImageView>(R.id.vIdCard3),
                GlideOptions.CenterCrop,
                null
            )
        }
    }

    /**
     * Picker errors are passed to toastPicSubscribeUnhandledError.
     */
    inner class IdCard3ErrorConsumer : Consumer<Throwable> {
        override fun accept(e: Throwable) {
            toastPicSubscribeUnhandledError(e)
        }
    }



    //
    // 证照图片的选择
    //
    inner class CampLicensesPickClick : View.OnClickListener {
        /**
         * Same sheet as IdCard3PickClick, but both menu items write sCampLicenses and
         * vCampLicenses through inline consumers.
         */
        override fun onClick(it: View) {
            SheetDialog.Builder(this@DriverAuditActivity)
                .addMenu("从相册中选择") { dialog, _ ->
                    requestPermissions(
                        this@DriverAuditActivity,
                        arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        Consumer {
                            dialog.dismiss()
                            if (it) {
                                RxImagePicker(this@DriverAuditActivity)
                                    .setTranslucentStatusHeight(Candy.statusBarHeight)
                                    .queryAlbum()
                                    .attach(this@DriverAuditActivity)
                                    .subscribe(Consumer { uri ->
                                        sCampLicenses = PictureEntity().also {
                                            // A new entity with only a localUri marks step 2 for
                                            // upload on its next move.
                                            it.localUri = uri
                                        }
                                        sCampLicenses!!.localUri.asImageInto(
                                            findViewById<RatioImageView>(R.id.vCampLicenses),
                                            GlideOptions.CenterCrop,
                                            null
                                        )
                                    }, Consumer { toastPicSubscribeUnhandledError(it) })
                            }
                        })
                }
                .addMenu("拍一张") { dialog, _ ->
                    requestPermissions(
                        this@DriverAuditActivity,
                        arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        Consumer {
                            dialog.dismiss()
                            if (it) {
                                RxImagePicker(this@DriverAuditActivity)
                                    .setTranslucentStatusHeight(Candy.statusBarHeight)
                                    .takeCamera()
                                    .attach(this@DriverAuditActivity)
                                    .subscribe(
                                        Consumer { uri ->
                                            sCampLicenses = PictureEntity().also {
                                                it.localUri = uri
                                            }
                                            sCampLicenses!!.localUri.asImageInto(
                                                findViewById<RatioImageView>(R.id.vCampLicenses),
                                                GlideOptions.CenterCrop,
                                                null
                                            )
                                        },
                                        Consumer { toastPicSubscribeUnhandledError(it) })
                            }
                        })
                }
                .create()
                .show()
        }
    }


    //
    // 证照图片 2 的选择结果
    //
    inner class CampLicenses2UriConsumer : Consumer<Uri> {
        /**
         * Replaces sCampLicenses2 with an entity holding only the picked localUri and shows it in
         * vCampLicenses2.
         */
        override fun accept(uri: Uri) {
            sCampLicenses2 = PictureEntity().also {
                it.localUri = uri
            }
            sCampLicenses2!!.localUri.asImageInto(
                findViewById<RatioImageView>(R.id.vCampLicenses2),
                GlideOptions.CenterCrop,
                null
            )
        }
    }

    /**
     * Reports picker errors through toastPicSubscribeUnhandledError.
     */
    inner class CampLicenses2ErrorConsumer : Consumer<Throwable> {
        override fun accept(e: Throwable) {
            toastPicSubscribeUnhandledError(e)
        }
    }


    /**
     * CheckResult is suppressed because the Disposable returned by subscribe is dropped. The class
     * is nested, not inner, so it holds the activity explicitly. The album item is handled by
     * AlbumPickListener and the camera item inline; both replace sInsurance2.
     */
    @SuppressLint("CheckResult")
    class PhotoSheetListener(private val activity: DriverAuditActivity) : View.OnClickListener {

        override fun onClick(v: View?) {
            SheetDialog.Builder(activity)
                    .addMenu("从相册中选择", AlbumPickListener(activity))
                    .addMenu("拍一张") { dialog: DialogInterface, _: Int ->
                        requestPermissions(
                                activity,
                                arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                                Consumer { ok ->
                                    dialog.dismiss()
                                    // When the permission is denied, the handler ends after the
                                    // dialog is dismissed.
                                    if (!ok)
                                        return@Consumer
                                    // attach is called as a top-level function with the activity,
                                    // as in the other nested classes.
                                    attach(RxImagePicker(activity)
                                            .setTranslucentStatusHeight(Candy.getStatusBarHeight())
                                            .takeCamera(), activity)
                                            .subscribe(Consumer {
                                                activity.sInsurance2 = PictureEntity()
                                                activity.sInsurance2!!.localUri = it
                                                activity.sInsurance2!!.localUri.asImageInto(
                                                        activity.findViewById<RatioImageView>(R.id.vInsurance2),
                                                        GlideOptions.CenterCrop,
                                                        null
                                                )
                                            }, Consumer { error ->
                                                toastPicSubscribeUnhandledError(activity, error)
                                            })
                                }
                        )
                    }
                    .create()
                    .show()
        }

    }

    /**
     * Gson TypeToken for List<String>, the same type the anonymous TypeToken in reset captures.
     */
    class ResetListType : TypeToken<List<String>>()

    /**
     * Album entry for PhotoSheetListener. It requests storage permissions, dismisses the dialog,
     * and on a grant stores the picked uri as localUri in a new sInsurance2 shown in vInsurance2.
     */
    class AlbumPickListener(private val activity: DriverAuditActivity) : DialogInterface.OnClickListener {

        override fun onClick(dialog: DialogInterface, which: Int) {
            requestPermissions(
                    activity,
                    arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    Consumer { ok ->
                        dialog.dismiss()
                        if (!ok)
                            return@Consumer
                        attach(RxImagePicker(activity)
                                .setTranslucentStatusHeight(Candy.getStatusBarHeight())
                                .queryAlbum(), activity)
                                .subscribe(Consumer {
                                    // Assigned before localUri is set, so for a moment sInsurance2
                                    // exists without any uri.
                                    activity.sInsurance2 = PictureEntity()
                                    activity.sInsurance2!!.localUri = it
                                    activity.sInsurance2!!.localUri.asImageInto(
                                            activity.findViewById<RatioImageView>(R.id.vInsurance2),
                                            GlideOptions.CenterCrop,
                                            null
                                    )
                                }, Consumer { error ->
                                    toastPicSubscribeUnhandledError(activity, error)
                                })
                    }
            )
        }

    }

    /**
     * Same behaviour as PhotoSheetListener, with the album item handled inline; the CheckResult
     * suppression sits on onClick instead of on the class.
     */
    class Insurance2PhotoSheetListener(private val activity: DriverAuditActivity) : View.OnClickListener {
        @SuppressLint("CheckResult")
        override fun onClick(v: View?) {
            SheetDialog.Builder(activity)
                    .addMenu("从相册中选择") { dialog: DialogInterface, _: Int ->
                        requestPermissions(
                                activity,
                                arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                                Consumer { ok ->
                                    dialog.dismiss()
                                    // Denied permission ends the handler with no picture change.
                                    if (!ok)
                                        return@Consumer

                                    attach(RxImagePicker(activity)
                                            .setTranslucentStatusHeight(Candy.getStatusBarHeight())
                                            .queryAlbum(), activity)
                                            .subscribe(Consumer {
                                                activity.sInsurance2 = PictureEntity()
                                                activity.sInsurance2!!.localUri = it
                                                activity.sInsurance2!!.localUri.asImageInto(
                                                        activity.findViewById<RatioImageView>(R.id.vInsurance2),
                                                        GlideOptions.CenterCrop,
                                                        null)
                                            }, Consumer { error ->
                                                toastPicSubscribeUnhandledError(activity, error)
                                            })
                                }
                        )
                    }
                    .addMenu("拍一张") { dialog: DialogInterface, _: Int ->
                        requestPermissions(
                                activity,
                                arrayOf(Manifest.permission.CAMERA,
                                        Manifest.permission.READ_EXTERNAL_STORAGE,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE),
                                Consumer { ok ->
                                    dialog.dismiss()
                                    if (!ok)
                                        return@Consumer

                                    attach(RxImagePicker(activity)
                                            .setTranslucentStatusHeight(Candy.getStatusBarHeight())
                                            .takeCamera(), activity)
                                            .subscribe(Consumer {
                                                activity.sInsurance2 = PictureEntity()
                                                activity.sInsurance2!!.localUri = it
                                                activity.sInsurance2!!.localUri.asImageInto(
                                                        activity.findViewById<RatioImageView>(R.id.vInsurance2),
                                                        GlideOptions.CenterCrop,
                                                        null)
                                            }, Consumer { error ->
                                                toastPicSubscribeUnhandledError(activity, error)
                                            })
                                }
                        )
                    }
                    .create()
                    .show()
        }

    }

    /**
     * Handles a successful final submit: it marks the current user's carStatus as 2 and writes the
     * user back to App.get().currentUser. It then posts PUSH_REFRESH_PERSON_INFO so listeners
     * refresh, and finishes the activity through asyncTask.
     */
    class RequestFinalSubmitObserver(private val activity: DriverAuditActivity) : SimpleObserver<EmptyEntity, EmptyEntity>() {
        override fun onSuccess(o: EmptyEntity) {
            val self = App.get().currentUser
            // With a null currentUser nothing is set, and null is assigned back.
            self?.carStatus = 2
            App.get().currentUser = self
            postEvent(Bus.PUSH_REFRESH_PERSON_INFO)
            activity.asyncTask(Runnable {
                activity.finish()
            })
        }
    }

    // Uploads the local picture and emits the entity once it points at the uploaded url.
    class UploadPublisher(private val activity: DriverAuditActivity, private val pictureEntity: PictureEntity) : Publisher<PictureEntity> {
        /**
         * Precondition: localUri is non-null, or the !! throws a NullPointerException. An upload
         * token is fetched first, then the picture is compressed and uploaded with that token on
         * the io scheduler. Success sets uri, clears localUri, emits once and completes, as
         * upload() does. Errors from either stage go to the subscriber.
         */
        override fun subscribe(s: Subscriber<in PictureEntity>) {
            val uri = pictureEntity.localUri!!
            attach(requester(activity).queryUploadToken().requestSchedulers(), activity)
                    .subscribe(object : SimpleObserver<PictureUploadTokenInfo, PictureUploadTokenInfo>() {
                        override fun onSuccess(o: PictureUploadTokenInfo) {
                            PictureHelper.compress(uri)
                                    .flatMap { PictureHelper.upload(it, o) }
                                    .subscribeOn(Schedulers.io())
                                    .subscribe(Consumer {
                                        pictureEntity.uri = Uri.parse(it)
                                        pictureEntity.localUri = null
                                        s.onNext(pictureEntity)
                                        s.onComplete()
                                    }, Consumer {
                                        s.onError(it)
                                    })
                        }

                        override fun onError(e: Throwable) {
                            // SimpleObserver's own error handling runs before the error is
                            // forwarded.
                            super.onError(e)
                            s.onError(e)
                        }
                    })
        }
    }

    /**
     * Emits the same items as the lambda in uploadBatch: entries that are null or lack a localUri
     * are skipped, and the source completes after the last one.
     */
    class UploadBatchSource(private val localList: List<PictureEntity?>) : FlowableOnSubscribe<PictureEntity> {
        override fun subscribe(s: FlowableEmitter<PictureEntity>) {
            for (item in localList.filter { it?.localUri != null }) {
                // The !! cannot throw here, because the filter already removed null entries.
                s.onNext(item!!)
            }
            s.onComplete()
        }
    }

}
