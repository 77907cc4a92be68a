/*
 * Lets a driver view and edit the certificate record passed in as JSON, using six edit panels
 * (layStep1 to layStep6) over a read-only summary. onCreate parses the record into ci, wraps each
 * stored picture address in a PictureEntity held in the s* slot fields, wires every panel and then
 * calls reset to fill the edit views and the summary grids. A panel's submit button calls
 * requestUpdateAudit: if any of that panel's slots still holds only a localUri, uploadBatch
 * uploads them and, on completion, calls requestUpdateAudit again, which copies the uploaded uris
 * into ci and sends the whole record. On success the panel is hidden, the cached user gets
 * carStatus 2 and is refreshed from the server, and reset redraws everything from ci. The nested
 * listener and consumer classes near the end are alternative picker flows that write into the same
 * slot fields.
 */
package com.android.travelorange.business.profile.driver

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.LinearLayout
import android.widget.TextView
import com.android.travelorange.App
import com.android.travelorange.BaseActivity
import com.android.travelorange.RequestCode
import com.android.travelorange.anim
import com.android.travelorange.asImageInto
import com.android.travelorange.asyncTask
import com.android.travelorange.currUser
import com.android.travelorange.fromJson
import com.android.travelorange.logd
import com.android.travelorange.loge
import com.android.travelorange.secondsDayTimeInfo
import com.android.travelorange.startActivityForResult
import com.android.travelorange.toJson
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.CertificateCarInfo
import com.android.travelorange.api.resp.CertificateInfo
import com.android.travelorange.api.resp.CertificateInfoRequest
import com.android.travelorange.api.resp.EmptyEntity
import com.android.travelorange.api.resp.GuideInfo
import com.android.travelorange.business.PropertyEditActivity
import com.android.travelorange.business.account.GuideController
import com.android.travelorange.utils.AlignedTextUtils
import com.android.travelorange.utils.GlideOptions
import com.android.travelorange.view.PictureEntity
import com.android.travelorange.view.PictureEntityAdapter
import com.android.travelorange.view.PictureEntityAdapter2
import com.android.travelorange.view.RatioImageView
import com.android.travelorange.view.Sneaker
import com.android.travelorange.view.SpaceItemDecoration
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
import java.util.Locale
import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.DialogInterface
import android.view.View
import com.android.travelorange.Candy
import com.android.travelorange.calendar
import com.android.travelorange.info
import com.android.travelorange.requestPermissions
import com.android.travelorange.timeInSeconds
import com.android.travelorange.toastPicSubscribeUnhandledError
import com.android.travelorange.view.SheetDialog
import com.android.travelorange.view.imagecropper.RxImagePicker
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import io.reactivex.functions.Consumer
import com.android.travelorange.api.resp.PictureUploadTokenInfo
import com.android.travelorange.utils.PictureHelper
import com.google.gson.Gson
import io.reactivex.Observable
import io.reactivex.functions.Function

/**
 * Holds the record being edited in ci and one nullable PictureEntity per picture slot. A slot with
 * a localUri is a picked picture still waiting for upload; a slot with only a uri points at an
 * already stored address; a null slot has no picture.
 */
class DriverAuditEditActivity : BaseActivity() {

    /**
     * Shared by every panel: the label editors, date pickers and onActivityResult write fields
     * into it, requestUpdateAudit copies slot uris into it and sends all of it, and reset reads it
     * back. Each panel's submit therefore sends the edits made in the other panels too.
     */
    lateinit var ci: CertificateInfo

    /**
     * Identity picture slots for panel 1, filled in onCreate from identityPhoto, identityPhotoFace
     * and identityPhotoCon; a null address leaves the slot null, and the summary grid drops null
     * slots.
     */
    var sIdCard1: PictureEntity? = null
    var sIdCard2: PictureEntity? = null
    var sIdCard3: PictureEntity? = null

    /**
     * Panel 2 slots, filled from quasiBankLicense and quasiBankLicenseFace and written back to
     * those fields on submit.
     */
    var sCampLicenses: PictureEntity? = null
    var sCampLicenses2: PictureEntity? = null

    /**
     * Panel 3 slot, paired with the transportPermitNum label and written back to
     * transportPermitFace.
     */
    var sTransport: PictureEntity? = null

    /**
     * Panel 4 slot, loaded from and written back to drivePhoto.
     */
    var sLicence: PictureEntity? = null

    /**
     * Panel 5 slot, loaded from and written back to drivingPhoto.
     */
    var sPermit: PictureEntity? = null

    /**
     * Panel 5 slot for carNumPhoto; also replaced by the Second* camera and album consumers, which
     * preview it in vCarNumberImage.
     */
    var sCarNumber: PictureEntity? = null
    /**
     * Set by the First* camera and album consumers and previewed in vLicenseNumberImage1.
     */
    var sLicenseNumberF: PictureEntity? = null

    /**
     * Panel 6 slots, loaded from and written back to forceSafePhoto and businessSafePhoto; the
     * picker listeners and the Insurance1/Insurance2 class chains replace them with local-only
     * entities.
     */
    var sInsurance1: PictureEntity? = null
    var sInsurance2: PictureEntity? = null

    /**
     * Created in initialStep5 for the vCarPreview grid. Its pictureInfoList is the source for the
     * panel 5 upload list, for ci.carPhoto on submit and for the summary car grid, so it must
     * exist before reset runs.
     */
    private lateinit var step3CarPreviewAdapter: PictureEntityAdapter2

    /**
     * Summary grids are read-only copies rebuilt by reset from the slot fields; they are created
     * in initialStep7 and start empty.
     */
    private lateinit var step7IdCardPreviewAdapter: PictureEntityAdapter

    private lateinit var step7CampLicensesAdapter: PictureEntityAdapter
    private lateinit var step7CampLicenses2Adapter: PictureEntityAdapter

    private lateinit var step7TransportAdapter: PictureEntityAdapter

    private lateinit var step7LicencePreviewAdapter: PictureEntityAdapter

    private lateinit var step7PermitPreviewAdapter: PictureEntityAdapter

    /**
     * Summary copy of the editable car grid, refilled by reset from
     * step3CarPreviewAdapter.pictureInfoList.
     */
    private lateinit var step7CarPreviewAdapter: PictureEntityAdapter

    private lateinit var step7Insurance1PreviewAdapter: PictureEntityAdapter
    private lateinit var step7Insurance2PreviewAdapter: PictureEntityAdapter

    /**
     * Order matters here: ci must be parsed before the slots are built from it, and all
     * initialStep calls must run before reset, since reset calls set on the lateinit adapters
     * those calls create.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.driver_audit_edit_activity)

        // The caller supplies the record as JSON under the "certificateInfo" extra; everything
        // below reads and writes this parsed object.
        ci = fromJson(
                this,
                intent.getStringExtra("certificateInfo"),
                CertificateInfo::class.java
        )

        // Each stored address becomes an entity with uri set and no localUri, so
        // interceptRemoteRequesting finds nothing to upload for it until the user picks a
        // replacement; a null address leaves the slot null.
        ci.identityPhoto?.let { sIdCard1 = PictureEntity().apply { uri = Uri.parse(it) } }
        ci.identityPhotoFace?.let { sIdCard2 = PictureEntity().apply { uri = Uri.parse(it) } }
        ci.identityPhotoCon?.let { sIdCard3 = PictureEntity().apply { uri = Uri.parse(it) } }

        ci.drivePhoto?.let { sLicence = PictureEntity().apply { uri = Uri.parse(it) } }
        ci.drivingPhoto?.let { sPermit = PictureEntity().apply { uri = Uri.parse(it) } }

        ci.carNumPhoto?.let { sCarNumber = PictureEntity().apply { uri = Uri.parse(it) } }

        ci.forceSafePhoto?.let { sInsurance1 = PictureEntity().apply { uri = Uri.parse(it) } }
        ci.businessSafePhoto?.let { sInsurance2 = PictureEntity().apply { uri = Uri.parse(it) } }

        ci.quasiBankLicense?.let { sCampLicenses = PictureEntity().apply { uri = Uri.parse(it) } }
        ci.quasiBankLicenseFace?.let { sCampLicenses2 = PictureEntity().apply { uri = Uri.parse(it) } }
        ci.transportPermitFace?.let { sTransport = PictureEntity().apply { uri = Uri.parse(it) } }

        findViewById<TextView>(R.id.vIdCardTip).text = AlignedTextUtils.justifyString("身份证", 4)
        findViewById<TextView>(R.id.vCarNumberTip).text = AlignedTextUtils.justifyString("车牌号", 4)

        // All six edit panels start hidden so the summary shows first; the Edit buttons wired in
        // initialStep7 bring a panel in.
        findViewById<LinearLayout>(R.id.layStep1).visibility = GONE
        findViewById<LinearLayout>(R.id.layStep2).visibility = GONE
        findViewById<LinearLayout>(R.id.layStep3).visibility = GONE
        findViewById<LinearLayout>(R.id.layStep4).visibility = GONE
        findViewById<LinearLayout>(R.id.layStep5).visibility = GONE
        findViewById<LinearLayout>(R.id.layStep6).visibility = GONE

        // The number each button passes selects the upload list in interceptRemoteRequesting and
        // the panel hidden after a successful submit.
        findViewById<TextView>(R.id.vStep1Submit).setOnClickListener { requestUpdateAudit(1) }
        findViewById<TextView>(R.id.vStep2Submit).setOnClickListener { requestUpdateAudit(2) }
        findViewById<TextView>(R.id.vStep3Submit).setOnClickListener { requestUpdateAudit(3) }
        findViewById<TextView>(R.id.vStep4Submit).setOnClickListener { requestUpdateAudit(4) }
        findViewById<TextView>(R.id.vStep5Submit).setOnClickListener { requestUpdateAudit(5) }
        findViewById<TextView>(R.id.vStep6Submit).setOnClickListener { requestUpdateAudit(6) }

        initialStep1()
        initialStep2()
        initialStep3()
        initialStep4()
        initialStep5()
        initialStep6()

        // Summary grids are built last, after the panels, and reset below fills both.
        initialStep7()

        reset()
    }

    /**
     * Redraws every edit view and summary grid from ci and the slot fields. It runs from onCreate
     * and after each successful submit, and ends by querying the car type list so the name for
     * ci.carType is shown once the response arrives.
     */
    private fun reset() {
        findViewById<TextView>(R.id.vRealName).text = ci.identityName
        findViewById<TextView>(R.id.vIdCardNumber).text = ci.identityIdNum
        // Edit pictures are drawn from the addresses stored in ci, not from the slots, so a
        // picture picked but not yet submitted in another panel is drawn from ci again when reset
        // runs.
        ci.identityPhoto.asImageInto(findViewById<RatioImageView>(R.id.vIdCard1), GlideOptions.CenterCrop, null)
        ci.identityPhotoFace.asImageInto(findViewById<RatioImageView>(R.id.vIdCard2), GlideOptions.CenterCrop, null)
        ci.identityPhotoCon.asImageInto(findViewById<RatioImageView>(R.id.vIdCard3), GlideOptions.CenterCrop, null)

        ci.quasiBankLicense.asImageInto(findViewById<RatioImageView>(R.id.vCampLicenses), GlideOptions.CenterCrop, null)
        ci.quasiBankLicenseFace.asImageInto(findViewById<RatioImageView>(R.id.vCampLicenses2), GlideOptions.CenterCrop, null)

        findViewById<TextView>(R.id.vTransportNum).text = ci.transportPermitNum
        ci.transportPermitFace.asImageInto(findViewById<RatioImageView>(R.id.vTransport), GlideOptions.CenterCrop, null)

        findViewById<TextView>(R.id.vLicenceNumber).text = ci.driveNum
        // End times are Unix seconds, as the date pickers store timeInMillis / 1000, and are shown
        // as a day in yyyy-MM-dd form.
        findViewById<TextView>(R.id.vLicenceTime).text = ci.driveEndTime.secondsDayTimeInfo("yyyy-MM-dd")
        ci.drivePhoto.asImageInto(findViewById<RatioImageView>(R.id.vLicence), GlideOptions.CenterCrop, null)

        findViewById<TextView>(R.id.vCarNumber).text = ci.drivingCarNum
        findViewById<TextView>(R.id.vPermitTime).text = ci.drivingEndTime.secondsDayTimeInfo("yyyy-MM-dd")
        ci.drivingPhoto.asImageInto(findViewById<RatioImageView>(R.id.vPermit), GlideOptions.CenterCrop, null)

        ci.carNumPhoto.asImageInto(findViewById<RatioImageView>(R.id.vCarNumberImage), GlideOptions.CenterCrop, null)

        // car photo
        if (!ci.carPhoto.isNullOrEmpty()) {
            // carPhoto holds a JSON array of address strings; for example ["a","b"] becomes two
            // entities with uri set. A parse failure is printed and skips set, so the grid keeps
            // whatever it held before, and the summary grid below copies that.
            try {
                // TypeToken carries List<String> as a runtime Type, since a class literal alone
                // cannot describe the element type.
                val t: Type = object : TypeToken<List<String>>() {}.type
                val photos = fromJson(this, ci.carPhoto!!, t) as List<String>
                val pictureEntityList: MutableList<PictureEntity> = mutableListOf()
                photos.forEach {
                    pictureEntityList += PictureEntity().apply {
                        uri = Uri.parse(it)
                    }
                }
                step3CarPreviewAdapter.set(pictureEntityList)
            } catch (t: Exception) {
                t.printStackTrace()
            }
        } else {
            // A null or empty carPhoto clears the grid.
            step3CarPreviewAdapter.set(mutableListOf())
        }

        findViewById<TextView>(R.id.vInsuranceTime1).text = ci.forceSafeEndTime.secondsDayTimeInfo("yyyy-MM-dd")
        findViewById<TextView>(R.id.vInsuranceTime2).text = ci.businessSafeEndTime.secondsDayTimeInfo("yyyy-MM-dd")
        ci.forceSafePhoto.asImageInto(findViewById<RatioImageView>(R.id.vInsurance1), GlideOptions.CenterCrop, null)
        ci.businessSafePhoto.asImageInto(findViewById<RatioImageView>(R.id.vInsurance2), GlideOptions.CenterCrop, null)


        // Summary section: the same values again, for the read-only labels and grids.
        findViewById<TextView>(R.id.vRealNamePre).text = ci.identityName
        findViewById<TextView>(R.id.vIdCardNumberPre).text = ci.identityIdNum
        // filterNotNull keeps only the identity slots holding a picture, so this grid shows
        // between 0 and 3 items.
        step7IdCardPreviewAdapter.set(listOf(sIdCard1, sIdCard2, sIdCard3).filterNotNull())

        step7CampLicensesAdapter.set(listOf(sCampLicenses))
        step7CampLicenses2Adapter.set(listOf(sCampLicenses2))

        findViewById<TextView>(R.id.vTransportNumPre).text = ci.transportPermitNum
        step7TransportAdapter.set(listOf(sTransport))

        findViewById<TextView>(R.id.vLicencePre).text = ci.driveNum
        findViewById<TextView>(R.id.vLicenceTimePre).text = ci.driveEndTime.secondsDayTimeInfo("yyyy-MM-dd")
        step7LicencePreviewAdapter.set(listOf(sLicence).filterNotNull())

        findViewById<TextView>(R.id.vCarNumberPre).text = ci.drivingCarNum
        findViewById<TextView>(R.id.vPermitTimePre).text = ci.drivingEndTime.secondsDayTimeInfo("yyyy-MM-dd")
        step7PermitPreviewAdapter.set(listOf(sPermit).filterNotNull())

        // The summary car grid copies the edit grid, leaving out entries whose isEmpty() is true.
        step7CarPreviewAdapter.set(step3CarPreviewAdapter.pictureInfoList.filter { !it.isEmpty() })

        findViewById<TextView>(R.id.vInsuranceTime1Pre).text = ci.forceSafeEndTime.secondsDayTimeInfo("yyyy-MM-dd")
        step7Insurance1PreviewAdapter.set(listOf(sInsurance1).filterNotNull())

        findViewById<TextView>(R.id.vInsuranceTime2Pre).text = ci.businessSafeEndTime.secondsDayTimeInfo("yyyy-MM-dd")
        step7Insurance2PreviewAdapter.set(listOf(sInsurance2).filterNotNull())

        // Asynchronous: the car type labels update when the query returns, after reset itself has
        // returned.
        resetCarTypeValue()
    }

    /**
     * Decides whether a step's pictures must be uploaded first. It returns true and starts
     * uploadBatch when any slot in that step's list has a localUri, and returns false otherwise,
     * which tells requestUpdateAudit to submit now. Any step outside 1 to 6 returns false.
     */
    private fun interceptRemoteRequesting(assertStep: Int): Boolean {
        var requesting = false
        when (assertStep) {
            1 -> {
                val targetList = listOf(sIdCard1, sIdCard2, sIdCard3)
                // it?.localUri skips null slots: with sIdCard1 stored, sIdCard2 newly picked and
                // sIdCard3 null this gives true. The whole list, stored and null slots included,
                // goes to uploadBatch, which drops the nulls, and upload passes stored ones
                // through without emitting them.
                requesting = targetList.any { it?.localUri != null }
                if (requesting) {
                    uploadBatch(targetList, assertStep)
                }
            }

            2 -> {
                val targetList = listOf(sCampLicenses, sCampLicenses2)
                requesting = targetList.any { it?.localUri != null }
                if (requesting) {
                    uploadBatch(targetList, assertStep)
                }
            }

            3 -> {
                val targetList = listOf(sTransport)

                requesting = targetList.any { it?.localUri != null }
                if (requesting) {
                    uploadBatch(targetList, assertStep)
                }
            }
            4 -> {
                val targetList = listOf(sLicence)
                requesting = targetList.any { it?.localUri != null }
                if (requesting) {
                    uploadBatch(targetList, assertStep)
                }
            }
            5 -> {
                // Panel 5 adds to sPermit and sCarNumber the car grid entries that have a local
                // picture but no uri yet; entries already uploaded are not sent again.
                val targetList: MutableList<PictureEntity?> = mutableListOf(sPermit, sCarNumber)
                targetList += step3CarPreviewAdapter.pictureInfoList.filter {
                    it.localUri != null && it.uri == null
                }
                requesting = targetList.any { it?.localUri != null }
                if (requesting) {
                    uploadBatch(targetList, assertStep)
                }
            }

            6 -> {
                val targetList = listOf(sInsurance1, sInsurance2)

                requesting = targetList.any { it?.localUri != null }
                if (requesting) {
                    uploadBatch(targetList, assertStep)
                }
            }
        }
        return requesting
    }

    /**
     * Submits the whole ci record for any step. With pictures pending it runs twice: the first
     * call hands off to uploadBatch and returns, then uploadBatch's onComplete calls it again; by
     * then upload has set each uri and cleared each localUri, so the check returns false and the
     * submit goes ahead.
     */
    private fun requestUpdateAudit(step: Int) {
        // 有本地图片待上传时先上传，上传完成后再次调用本方法提交
        if (!interceptRemoteRequesting(step)) {
            // Copies every slot that has a uri into ci, for all panels and not only step; a slot
            // that is null or still local leaves ci's stored address as it was.
            sIdCard1?.uri?.apply { ci.identityPhoto = toString() }
            sIdCard2?.uri?.apply { ci.identityPhotoFace = toString() }
            sIdCard3?.uri?.apply { ci.identityPhotoCon = toString() }

            sLicence?.uri?.apply { ci.drivePhoto = toString() }
            sPermit?.uri?.apply { ci.drivingPhoto = toString() }

            sCarNumber?.uri?.apply { ci.carNumPhoto = toString() }

            // ci.carPhoto is rebuilt as a JSON array of the grid's uploaded addresses; entries
            // that are still only local are left out, and an empty grid gives an empty array.
            val listCarPreview = mutableListOf<String>()
            step3CarPreviewAdapter.pictureInfoList.filter {
                it.uri != null
            }.forEach {
                listCarPreview += it.uri!!.toString()
            }
            ci.carPhoto = toJson(this, listCarPreview)

            sInsurance1?.uri?.apply { ci.forceSafePhoto = toString() }
            sInsurance2?.uri?.apply { ci.businessSafePhoto = toString() }

            sCampLicenses?.uri?.apply { ci.quasiBankLicense = toString() }
            sCampLicenses2?.uri?.apply { ci.quasiBankLicenseFace = toString() }

            sTransport?.uri?.apply { ci.transportPermitFace = toString() }

            // The same first argument, 5, is sent for every step; the body is
            // CertificateInfoRequest.convertBy(ci) serialized to JSON, so the full record goes out
            // each time.
            requester(this).certificateCar(5, toJson(this, CertificateInfoRequest.convertBy(ci)))
                    .requestSchedulers()
                    .attach(this)
                    .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                        // Hides the panel that was submitted with the slide_out_bottom animation;
                        // the sneaker built by ReqUi shows the progress and result messages.
                        override fun onSuccess(entity: EmptyEntity) {
                            when (step) {
                                1 -> anim(findViewById(R.id.layStep1), R.anim.slide_out_bottom, GONE)
                                2 -> anim(findViewById(R.id.layStep2), R.anim.slide_out_bottom, GONE)
                                3 -> anim(findViewById(R.id.layStep3), R.anim.slide_out_bottom, GONE)
                                4 -> anim(findViewById(R.id.layStep4), R.anim.slide_out_bottom, GONE)
                                5 -> anim(findViewById(R.id.layStep5), R.anim.slide_out_bottom, GONE)
                                6 -> anim(findViewById(R.id.layStep6), R.anim.slide_out_bottom, GONE)
                            }

                            // The cached user, when present, gets carStatus 2 and is stored back
                            // before tryToRefreshUserProperties replaces it with a fresh copy;
                            // with no cached user, null is stored back.
                            val self = App.get().currentUser
                            self?.carStatus = 2
                            App.get().currentUser = self
                            tryToRefreshUserProperties()
                            // ci now holds the submitted uris, so reset redraws the panels and
                            // summary from them.
                            reset()
                        }
                    }.ui(ReqUi().sneaker(this, "正在修改提交", "已提交，请耐心等待审核")))
        }
    }

    /**
     * Reloads the guide profile for the cached user's userId on a background task and stores it as
     * App's currentUser. The old password is copied onto the new object first, so it survives the
     * replacement.
     */
    private fun tryToRefreshUserProperties() {
        asyncTask(this, {
            // With no cached user there is nothing to refresh and no request is made.
            if (App.get().currentUser != null) {
                GuideController(this).queryGuideInfo(currUser(this).userId, object : SimpleObserver<GuideInfo, GuideInfo>() {
                    override fun onSuccess(userInfo: GuideInfo) {
                        // 更新user info
                        userInfo.password = App.get().currentUser!!.password

                        App.get().currentUser = userInfo
                    }
                }.ui(ReqUi().toast2()))
            }
        })
    }

    /**
     * Uploads the non-null slots in localList and, once all have finished, calls
     * requestUpdateAudit(step) again to submit. All submit buttons are disabled for the duration
     * and re-enabled on both error and completion, and one banner shows the progress and then the
     * result.
     */
    private fun uploadBatch(localList: List<PictureEntity?>, step: Int) {
        notifyRequestingMessageChange("正在上传图片资料")
        notifyStepVariable(false)
        // BUFFER keeps every emitted slot even though the subscriber requests only one at a time.
        Flowable.create(
                FlowableOnSubscribe<PictureEntity> { emitter ->
                    localList.filterNotNull().forEach { emitter.onNext(it) }
                    emitter.onComplete()
                },
                BackpressureStrategy.BUFFER
        ).flatMap {
            // flatMap merges the upload results; slots without a localUri complete without
            // emitting, so only uploaded pictures reach onNext.
            upload(it)
        }.compose(bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(object : Subscriber<PictureEntity> {
                    // Kept so onNext can request the next item.
                    internal lateinit var subscription: Subscription

                    override fun onSubscribe(s: Subscription) {
                        logd(this, "uploadBatch onSubscribe")
                        subscription = s
                        // Demand starts at one, and each onNext asks for one more, so items are
                        // pulled one per result.
                        s.request(1)
                    }

                    override fun onNext(picture: PictureEntity) {
                        logd(this, "uploadBatch onNext $picture")
                        subscription.request(1)
                    }

                    // One failed upload ends the batch: the banner switches to the failure style,
                    // the buttons return and requestUpdateAudit is not called, so nothing is
                    // submitted. Slots uploaded before the failure keep their uri and are not
                    // re-sent next time.
                    override fun onError(t: Throwable) {
                        loge(this, "uploadBatch onError ${t.message}")
                        notifyRequestingMessageChange("图片上传失败", true, R.mipmap.sneaker_failure, 0xffff6c6c.toInt(), Color.WHITE)
                        notifyStepVariable(true)
                    }

                    // Reached once every slot's upload has finished without error; the repeated
                    // requestUpdateAudit call finds no localUri in the list and submits.
                    override fun onComplete() {
                        logd(this, "uploadBatch onComplete")

                        notifyRequestingMessageChange("资料已同步至服务器..", true, R.mipmap.sneaker_success)
                        notifyStepVariable(true)
                        requestUpdateAudit(step)
                    }
                })
    }

    /**
     * Wraps one picture upload as a Publisher that emits the updated entity once and then
     * completes.
     */
    private fun upload(pictureEntity: PictureEntity): Publisher<PictureEntity> {
        return object : Publisher<PictureEntity> {
            /**
             * Runs once for each subscription flatMap makes to this picture's publisher.
             */
            override fun subscribe(s: Subscriber<in PictureEntity>?) {
                // Without a local picture nothing is uploaded and the entity passes through
                // unchanged.
                if (pictureEntity.localUri != null) {
                    // uploadImage gets the local uri as a string and yields the stored address as
                    // a string.
                    requester(this@DriverAuditEditActivity)
                            .uploadImage(pictureEntity.localUri.toString())
                            .requestSchedulers()
                            .attach(this@DriverAuditEditActivity)
                            .subscribe({
                                    // Swapping localUri for uri marks the slot as uploaded, which
                                    // makes interceptRemoteRequesting return false on the retry.
                                    // The same entity held by the slot field or grid list is
                                    // changed in place, so no reassignment is needed.
                                    pictureEntity.uri = Uri.parse(it)
                                    pictureEntity.localUri = null
                                    s!!.onNext(pictureEntity)
                                    s.onComplete()
                            }, {
                                    // The error goes downstream, ending the merged stream and
                                    // reaching uploadBatch's onError.
                                    s!!.onError(it)
                            })
                } else {
                    s!!.onComplete()
                }
            }
        }
    }

    /**
     * The one progress banner, reused across messages while it is still showing.
     */
    private var requestSneaker: Sneaker? = null

    /**
     * Updates the showing banner in place, or builds a new loading banner when none is showing. A
     * newly built banner does not use autoDismiss or resultResId: the first "uploading" call
     * builds it, and the later success or failure call updates it through notifyStateChanged with
     * autoDismiss true.
     */
    private fun notifyRequestingMessageChange(
            message: String,
            autoDismiss: Boolean = false,
            resultResId: Int? = null,
            backgroundColor: Int = Color.WHITE,
            txtColor: Int = 0xff1f1f1f.toInt()
    ) {
        if (requestSneaker != null && requestSneaker!!.isShowing) {
            requestSneaker!!.notifyStateChanged(resultResId, message, backgroundColor, txtColor, autoDismiss)
        } else {
            requestSneaker = Sneaker.with(this)
                    .setMessage(message)
                    .setBackgroundColor(backgroundColor)
                    .setContentTextColor(txtColor)
                    .setLoading(true)
                    .create()
            requestSneaker!!.show()
        }
    }

    /**
     * Switches all six submit buttons together, so none can be pressed while an upload batch runs.
     */
    private fun notifyStepVariable(enable: Boolean) {
        findViewById<TextView>(R.id.vStep1Submit).isEnabled = enable
        findViewById<TextView>(R.id.vStep2Submit).isEnabled = enable
        findViewById<TextView>(R.id.vStep3Submit).isEnabled = enable
        findViewById<TextView>(R.id.vStep4Submit).isEnabled = enable
        findViewById<TextView>(R.id.vStep5Submit).isEnabled = enable
        findViewById<TextView>(R.id.vStep6Submit).isEnabled = enable
    }

    /**
     * Wires panel 1: the name and ID number rows open PropertyEditActivity and return through
     * onActivityResult, and each picture view opens the picker.
     */
    private fun initialStep1() {
        findViewById<LinearLayout>(R.id.layRealName).setOnClickListener {
            // The two arrays pair up by position: title, the current text as content, maxLength
            // 12, and the action key "realName" that onActivityResult uses to route the result.
            startActivityForResult(
                    PropertyEditActivity::class.java,
                    RequestCode.PROPERTY_EDIT,
                    arrayOf("title", "content", "maxLength", "action"),
                    arrayOf(
                            "设置真实姓名",
                            findViewById<TextView>(R.id.vRealName).text.toString(),
                            12.toString(),
                            "realName"
                    )
            )
        }

        // Adds a "digits" entry limiting input to 0-9, x and X, with maxLength 18.
        findViewById<LinearLayout>(R.id.layIdCardNumber).setOnClickListener {
            startActivityForResult(
                    PropertyEditActivity::class.java,
                    RequestCode.PROPERTY_EDIT,
                    arrayOf("title", "content", "maxLength", "action", "digits"),
                    arrayOf(
                            "设置身份证",
                            findViewById<TextView>(R.id.vIdCardNumber).text.toString(),
                            18.toString(),
                            "idCardNumber",
                            "0123456789xX"
                    )
            )
        }

        findViewById<RatioImageView>(R.id.vIdCard1).setOnClickListener {
            // The picker callback puts targetList[0] in the slot and previews its localUri in the
            // clicked view; a slot with a localUri is uploaded on the next submit of this panel.
            iwHelper().startActivity(true) { targetList ->
                sIdCard1 = targetList[0]
                sIdCard1!!.localUri.asImageInto(it as RatioImageView, GlideOptions.CenterCrop, null)
            }
        }
        findViewById<RatioImageView>(R.id.vIdCard2).setOnClickListener {
            iwHelper().startActivity(true) { targetList ->
                sIdCard2 = targetList[0]
                sIdCard2!!.localUri.asImageInto(it as RatioImageView, GlideOptions.CenterCrop, null)
            }
        }
        findViewById<RatioImageView>(R.id.vIdCard3).setOnClickListener {
            iwHelper().startActivity(true) { targetList ->
                sIdCard3 = targetList[0]
                sIdCard3!!.localUri.asImageInto(it as RatioImageView, GlideOptions.CenterCrop, null)
            }
        }
    }

    /**
     * Panel 2 has pictures only, with the same picker wiring as panel 1.
     */
    private fun initialStep2() {
        findViewById<RatioImageView>(R.id.vCampLicenses).setOnClickListener {
            iwHelper().startActivity(true) { targetList ->
                sCampLicenses = targetList[0]
                sCampLicenses!!.localUri.asImageInto(it as RatioImageView, GlideOptions.CenterCrop, null)
            }
        }

        findViewById<RatioImageView>(R.id.vCampLicenses2).setOnClickListener {
            iwHelper().startActivity(true) { targetList ->
                sCampLicenses2 = targetList[0]
                sCampLicenses2!!.localUri.asImageInto(it as RatioImageView, GlideOptions.CenterCrop, null)
            }
        }
    }

    /**
     * Panel 3: transport number editor with maxLength 20 and action "transport", plus one picture
     * slot.
     */
    private fun initialStep3() {
        findViewById<LinearLayout>(R.id.layTransport).setOnClickListener {
            startActivityForResult(
                    PropertyEditActivity::class.java,
                    RequestCode.PROPERTY_EDIT,
                    arrayOf("title", "content", "maxLength", "action"),
                    arrayOf(
                            "设置运输证号",
                            findViewById<TextView>(R.id.vTransportNum).text.toString(),
                            20.toString(),
                            "transport"
                    )
            )
        }

        findViewById<RatioImageView>(R.id.vTransport).setOnClickListener {
            iwHelper().startActivity(true) { targetList ->
                sTransport = targetList[0]
                sTransport!!.localUri.asImageInto(it as RatioImageView, GlideOptions.CenterCrop, null)
            }
        }
    }

    /**
     * Panel 4: licence number (maxLength 18, digits and x or X), licence end date and licence
     * picture.
     */
    private fun initialStep4() {
        findViewById<LinearLayout>(R.id.layLicenceNumber).setOnClickListener {
            startActivityForResult(
                    PropertyEditActivity::class.java,
                    RequestCode.PROPERTY_EDIT,
                    arrayOf("title", "content", "maxLength", "action", "digits"),
                    arrayOf(
                            "设置驾驶证号",
                            findViewById<TextView>(R.id.vLicenceNumber).text.toString(),
                            18.toString(),
                            "licenceNumber",
                            "0123456789xX"
                    )
            )
        }

        // The dialog opens on the stored seconds times 1000, or on epoch zero when driveEndTime is
        // null, and the picked day is stored back as seconds; for example timeInMillis
        // 1600000000000 is stored as 1600000000.
        findViewById<LinearLayout>(R.id.layLicenceTime).setOnClickListener {
            val calendar = Calendar.getInstance(Locale.getDefault())
            calendar.timeInMillis = (ci.driveEndTime ?: 0L) * 1000L

            DatePickerDialog(this, DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
                calendar.set(year, month, dayOfMonth, 0, 0, 0)
                calendar.set(Calendar.MILLISECOND, 0)
                ci.driveEndTime = calendar.timeInMillis / 1000
                // Only ci and the edit label change here; the summary label follows when reset
                // runs after a submit.
                findViewById<TextView>(R.id.vLicenceTime).text = ci.driveEndTime.secondsDayTimeInfo("yyyy-MM-dd")
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show()
        }

        findViewById<RatioImageView>(R.id.vLicence).setOnClickListener {
            iwHelper().startActivity(true) { targetList ->
                sLicence = targetList[0]
                sLicence!!.localUri.asImageInto(it as RatioImageView, GlideOptions.CenterCrop, null)
            }
        }
    }

    /**
     * Panel 5 holds the car number and permit end date, the permit and car number pictures, the
     * multi-photo car grid and the car type row.
     */
    private fun initialStep5() {
        findViewById<LinearLayout>(R.id.layCarNumber).setOnClickListener {
            // Car number editor with maxLength 9 and no digits filter.
            startActivityForResult(
                    PropertyEditActivity::class.java,
                    RequestCode.PROPERTY_EDIT,
                    arrayOf("title", "content", "maxLength", "action"),
                    arrayOf(
                            "设置车牌号",
                            findViewById<TextView>(R.id.vCarNumber).text.toString(),
                            9.toString(),
                            "carNumber"
                    )
            )
        }

        // Same seconds-based date handling as the licence date, writing drivingEndTime and
        // vPermitTime.
        findViewById<LinearLayout>(R.id.layCarNumberTime).setOnClickListener {
            val calendar = Calendar.getInstance(Locale.getDefault())
            calendar.timeInMillis = (ci.drivingEndTime ?: 0L) * 1000L

            DatePickerDialog(this, DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
                calendar.set(year, month, dayOfMonth, 0, 0, 0)
                calendar.set(Calendar.MILLISECOND, 0)
                ci.drivingEndTime = calendar.timeInMillis / 1000
                findViewById<TextView>(R.id.vPermitTime).text = ci.drivingEndTime.secondsDayTimeInfo("yyyy-MM-dd")
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show()
        }

        findViewById<RatioImageView>(R.id.vPermit).setOnClickListener {
            iwHelper().startActivity(true) { targetList ->
                sPermit = targetList[0]
                sPermit!!.localUri.asImageInto(it as RatioImageView, GlideOptions.CenterCrop, null)
            }
        }

        findViewById<RatioImageView>(R.id.vCarNumberImage).setOnClickListener {
            iwHelper().startActivity(true) { targetList ->
                sCarNumber = targetList[0]
                sCarNumber!!.localUri.asImageInto(it as RatioImageView, GlideOptions.CenterCrop, null)
            }
        }

        // The car grid is created here, so this method must run before reset and before any submit
        // reads step3CarPreviewAdapter.
        findViewById<RecyclerView>(R.id.vCarPreview).apply {
            layoutManager = GridLayoutManager(context, 3)
            setItemAnimator(ScaleInAnimator())
            addItemDecoration(SpaceItemDecoration(context).setSpace(6f))

            step3CarPreviewAdapter = PictureEntityAdapter2(iwHelper(), 3)
            adapter = step3CarPreviewAdapter
            step3CarPreviewAdapter.set(mutableListOf())
        }

        // DriverCarTypeActivity answers under RequestCode.CAR_TYPE with a "carType" extra, handled
        // in onActivityResult.
        findViewById<LinearLayout>(R.id.layVehicleMode).setOnClickListener {
            startActivityForResult(
                    DriverCarTypeActivity::class.java,
                    RequestCode.CAR_TYPE
            )
        }
    }

    /**
     * Panel 6: two insurance end dates with the same seconds-based handling, and two insurance
     * picture slots.
     */
    private fun initialStep6() {
        findViewById<LinearLayout>(R.id.layInsuranceTime1).setOnClickListener {
            val calendar = Calendar.getInstance(Locale.getDefault())
            calendar.timeInMillis = (ci.forceSafeEndTime ?: 0L) * 1000L

            DatePickerDialog(this, DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
                calendar.set(year, month, dayOfMonth, 0, 0, 0)
                calendar.set(Calendar.MILLISECOND, 0)
                ci.forceSafeEndTime = calendar.timeInMillis / 1000
                findViewById<TextView>(R.id.vInsuranceTime1).text = ci.forceSafeEndTime.secondsDayTimeInfo("yyyy-MM-dd")
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show()
        }

        findViewById<LinearLayout>(R.id.layInsuranceTime2).setOnClickListener {
            val calendar = Calendar.getInstance(Locale.getDefault())
            calendar.timeInMillis = (ci.businessSafeEndTime ?: 0L) * 1000L

            DatePickerDialog(this, DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
                calendar.set(year, month, dayOfMonth, 0, 0, 0)
                calendar.set(Calendar.MILLISECOND, 0)
                ci.businessSafeEndTime = calendar.timeInMillis / 1000
                findViewById<TextView>(R.id.vInsuranceTime2).text = ci.businessSafeEndTime.secondsDayTimeInfo("yyyy-MM-dd")
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show()
        }

        findViewById<RatioImageView>(R.id.vInsurance1).setOnClickListener {
            iwHelper().startActivity(true) { targetList ->
                sInsurance1 = targetList[0]
                sInsurance1!!.localUri.asImageInto(it as RatioImageView, GlideOptions.CenterCrop, null)
            }
        }

        findViewById<RatioImageView>(R.id.vInsurance2).setOnClickListener {
            iwHelper().startActivity(true) { targetList ->
                sInsurance2 = targetList[0]
                sInsurance2!!.localUri.asImageInto(it as RatioImageView, GlideOptions.CenterCrop, null)
            }
        }
    }

    /**
     * Builds the read-only summary: each Edit button slides its panel in, and each preview grid
     * gets its own PictureEntityAdapter, empty until reset fills it.
     */
    private fun initialStep7() {
        // Ripple backgrounds are set only on API 21 and above; below that the layout's own
        // background stays.
        if (Build.VERSION.SDK_INT >= 21) {
            findViewById<TextView>(R.id.vIdCardEdit).setBackgroundResource(R.drawable.b_black_ripple)
            findViewById<TextView>(R.id.vCampLicensesEdit).setBackgroundResource(R.drawable.b_black_ripple)
            findViewById<TextView>(R.id.vTransportEdit).setBackgroundResource(R.drawable.b_black_ripple)
            findViewById<TextView>(R.id.vLicenceEdit).setBackgroundResource(R.drawable.b_black_ripple)
            findViewById<TextView>(R.id.vPermitEdit).setBackgroundResource(R.drawable.b_black_ripple)
            findViewById<TextView>(R.id.vInsuranceEdit).setBackgroundResource(R.drawable.b_black_ripple)
        }

        // Edit buttons map to panels 1 to 6 in this order; onBackPressed and a successful submit
        // hide them again.
        findViewById<TextView>(R.id.vIdCardEdit).setOnClickListener { anim(findViewById(R.id.layStep1), R.anim.slide_in_bottom, VISIBLE) }
        findViewById<TextView>(R.id.vCampLicensesEdit).setOnClickListener { anim(findViewById(R.id.layStep2), R.anim.slide_in_bottom, VISIBLE) }
        findViewById<TextView>(R.id.vTransportEdit).setOnClickListener { anim(findViewById(R.id.layStep3), R.anim.slide_in_bottom, VISIBLE) }
        findViewById<TextView>(R.id.vLicenceEdit).setOnClickListener { anim(findViewById(R.id.layStep4), R.anim.slide_in_bottom, VISIBLE) }
        findViewById<TextView>(R.id.vPermitEdit).setOnClickListener { anim(findViewById(R.id.layStep5), R.anim.slide_in_bottom, VISIBLE) }
        findViewById<TextView>(R.id.vInsuranceEdit).setOnClickListener { anim(findViewById(R.id.layStep6), R.anim.slide_in_bottom, VISIBLE) }

        // Every summary grid shares this setup: 3 columns, scale-in item animation and 6f spacing.
        findViewById<RecyclerView>(R.id.vIdCardImagePre).apply {
            layoutManager = GridLayoutManager(context, 3)
            setItemAnimator(ScaleInAnimator())
            addItemDecoration(SpaceItemDecoration(context).setSpace(6f))

            step7IdCardPreviewAdapter = PictureEntityAdapter(iwHelper())
            adapter = step7IdCardPreviewAdapter
            step7IdCardPreviewAdapter.set(mutableListOf())
        }

        findViewById<RecyclerView>(R.id.vCampLicensesPre).apply {
            layoutManager = GridLayoutManager(context, 3)
            setItemAnimator(ScaleInAnimator())
            addItemDecoration(SpaceItemDecoration(context).setSpace(6f))

            step7CampLicensesAdapter = PictureEntityAdapter(iwHelper())
            adapter = step7CampLicensesAdapter
            step7CampLicensesAdapter.set(mutableListOf())
        }
        findViewById<RecyclerView>(R.id.vCampLicenses2Pre).apply {
            layoutManager = GridLayoutManager(context, 3)
            setItemAnimator(ScaleInAnimator())
            addItemDecoration(SpaceItemDecoration(context).setSpace(6f))

            step7CampLicenses2Adapter = PictureEntityAdapter(iwHelper())
            adapter = step7CampLicenses2Adapter
            step7CampLicenses2Adapter.set(mutableListOf())
        }

        findViewById<RecyclerView>(R.id.vTransportPre).apply {
            layoutManager = GridLayoutManager(context, 3)
            setItemAnimator(ScaleInAnimator())
            addItemDecoration(SpaceItemDecoration(context).setSpace(6f))

            step7TransportAdapter = PictureEntityAdapter(iwHelper())
            adapter = step7TransportAdapter
            step7TransportAdapter.set(mutableListOf())
        }

        findViewById<RecyclerView>(R.id.vLicenceImagePre).apply {
            layoutManager = GridLayoutManager(context, 3)
            setItemAnimator(ScaleInAnimator())
            addItemDecoration(SpaceItemDecoration(context).setSpace(6f))

            step7LicencePreviewAdapter = PictureEntityAdapter(iwHelper())
            adapter = step7LicencePreviewAdapter
            step7LicencePreviewAdapter.set(mutableListOf())
        }

        findViewById<RecyclerView>(R.id.vPermitImagePre).apply {
            layoutManager = GridLayoutManager(context, 3)
            setItemAnimator(ScaleInAnimator())
            addItemDecoration(SpaceItemDecoration(context).setSpace(6f))

            step7PermitPreviewAdapter = PictureEntityAdapter(iwHelper())
            adapter = step7PermitPreviewAdapter
            step7PermitPreviewAdapter.set(mutableListOf())
        }

        findViewById<RecyclerView>(R.id.vCarPreviewImagePre).apply {
            layoutManager = GridLayoutManager(context, 3)
            setItemAnimator(ScaleInAnimator())
            addItemDecoration(SpaceItemDecoration(context).setSpace(6f))

            step7CarPreviewAdapter = PictureEntityAdapter(iwHelper())
            adapter = step7CarPreviewAdapter
            step7CarPreviewAdapter.set(mutableListOf())
        }

        findViewById<RecyclerView>(R.id.vInsurance1Pre).apply {
            layoutManager = GridLayoutManager(context, 3)
            setItemAnimator(ScaleInAnimator())
            addItemDecoration(SpaceItemDecoration(context).setSpace(6f))

            step7Insurance1PreviewAdapter = PictureEntityAdapter(iwHelper())
            adapter = step7Insurance1PreviewAdapter
            step7Insurance1PreviewAdapter.set(mutableListOf())
        }

        findViewById<RecyclerView>(R.id.vInsurance2Pre).apply {
            layoutManager = GridLayoutManager(context, 3)
            setItemAnimator(ScaleInAnimator())
            addItemDecoration(SpaceItemDecoration(context).setSpace(6f))

            step7Insurance2PreviewAdapter = PictureEntityAdapter(iwHelper())
            adapter = step7Insurance2PreviewAdapter
            step7Insurance2PreviewAdapter.set(mutableListOf())
        }
    }

    /**
     * Routes PropertyEditActivity results by the "action" extra given when the editor was opened,
     * writing the "result" into both the label and ci. A cancelled edit or an unknown action
     * changes nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RequestCode.PROPERTY_EDIT) {
            if (resultCode == Activity.RESULT_OK) {
                val action = data?.getStringExtra("action")
                if ("realName" == action) {
                    val name = data!!.getStringExtra("result")
                    // An unchanged value skips both writes.
                    if (findViewById<TextView>(R.id.vRealName).text != name) {
                        findViewById<TextView>(R.id.vRealName).text = name
                        ci.identityName = name
                    }
                } else if ("idCardNumber" == action) {
                    val idCardNumber = data!!.getStringExtra("result")
                    if (findViewById<TextView>(R.id.vIdCardNumber).text != idCardNumber) {
                        findViewById<TextView>(R.id.vIdCardNumber).text = idCardNumber

                        ci.identityIdNum = idCardNumber
                    }
                } else if ("licenceNumber" == action) {
                    val licenceNumber = data!!.getStringExtra("result")
                    if (findViewById<TextView>(R.id.vLicenceNumber).text != licenceNumber) {
                        findViewById<TextView>(R.id.vLicenceNumber).text = licenceNumber
                        ci.driveNum = licenceNumber
                    }
                } else if ("carNumber" == action) {
                    val carNumber = data!!.getStringExtra("result")
                    if (findViewById<TextView>(R.id.vCarNumber).text != carNumber) {
                        findViewById<TextView>(R.id.vCarNumber).text = carNumber
                        ci.drivingCarNum = carNumber
                    }
                } else if ("transport" == action) {
                    val transportNum = data!!.getStringExtra("result")
                    if (findViewById<TextView>(R.id.vTransportNum).text != transportNum) {
                        findViewById<TextView>(R.id.vTransportNum).text = transportNum
                        ci.transportPermitNum = transportNum
                    }
                }
            }
        } else if (requestCode == RequestCode.CAR_TYPE
                && resultCode == Activity.RESULT_OK) {

            // carType comes back as a string and is parsed to Long; a missing extra sets
            // ci.carType to null.
            ci.carType = data?.getStringExtra("carType")?.toLong()

            // Redraws the car type labels from the updated ci.carType through a fresh query.
            resetCarTypeValue()
        }
    }

    /**
     * Back hides the first open panel, checked in order 1 to 6. With none open,
     * iwHelper().handleBackPressed() gets the first chance to consume it before the activity
     * handles back normally.
     */
    override fun onBackPressed() {
        if (findViewById<LinearLayout>(R.id.layStep1).visibility == VISIBLE) {
            anim(findViewById(R.id.layStep1), R.anim.slide_out_bottom, GONE)
        } else if (findViewById<LinearLayout>(R.id.layStep2).visibility == VISIBLE) {
            anim(findViewById(R.id.layStep2), R.anim.slide_out_bottom, GONE)
        } else if (findViewById<LinearLayout>(R.id.layStep3).visibility == VISIBLE) {
            anim(findViewById(R.id.layStep3), R.anim.slide_out_bottom, GONE)
        } else if (findViewById<LinearLayout>(R.id.layStep4).visibility == VISIBLE) {
            anim(findViewById(R.id.layStep4), R.anim.slide_out_bottom, GONE)
        } else if (findViewById<LinearLayout>(R.id.layStep5).visibility == VISIBLE) {
            anim(findViewById(R.id.layStep5), R.anim.slide_out_bottom, GONE)
        } else if (findViewById<LinearLayout>(R.id.layStep6).visibility == VISIBLE) {
            anim(findViewById(R.id.layStep6), R.anim.slide_out_bottom, GONE)
        } else {
            if (iwHelper().handleBackPressed()) return
            super.onBackPressed()
        }
    }

    /**
     * Fetches the car type list and shows the name whose id equals ci.carType in both the edit and
     * summary labels; a null carType or an id not in the list leaves both labels as they are.
     */
    private fun resetCarTypeValue() {
        requester(this).queryCertificateCarType()
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<List<CertificateCarInfo>, Any>() {
                    override fun onSuccess(entity: List<CertificateCarInfo>) {
                        val target = entity.firstOrNull {
                            ci.carType != null && it.id == ci.carType
                        }
                        target?.apply {
                            findViewById<TextView>(R.id.vCarType).text = name
                            findViewById<TextView>(R.id.vCarTypePre).text = name
                        }
                    }
                })
    }


    /**
     * Shows a sheet whose first item starts the album flow and second the camera flow, both ending
     * by storing the picture in sLicenseNumberF.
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

    /**
     * The camera flow asks for CAMERA plus both storage permissions, passing the sheet dialog on
     * so it can be closed.
     */
    inner class FirstCameraClick : DialogInterface.OnClickListener {

        override fun onClick(dialog: DialogInterface, which: Int) {
            requestPermissions(arrayOf(CAMERA, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE),
                    FirstCameraPermission(dialog))
        }

    }

    /**
     * The sheet is closed whatever the answer; the camera opens only when every permission was
     * granted.
     */
    inner class FirstCameraPermission(private val dialog: DialogInterface) : Consumer<Boolean> {

        override fun accept(granted: Boolean) {
            dialog.dismiss()

            if (granted) RxImagePicker(this@DriverAuditEditActivity)
                    .setTranslucentStatusHeight(Candy.statusBarHeight)
                    .takeCamera()
                    .attach(this@DriverAuditEditActivity)
                    .subscribe(FirstCameraUri(), FirstCameraError())
        }

    }

    /**
     * The captured picture becomes a local-only entity, previewed in vLicenseNumberImage1.
     */
    inner class FirstCameraUri : Consumer<Uri> {

        override fun accept(uri: Uri) {
            sLicenseNumberF = PictureEntity().apply { localUri = uri }
            sLicenseNumberF!!.localUri.asImageInto(findViewById<RatioImageView>(R.id.vLicenseNumberImage1), GlideOptions.CenterCrop, null)
        }

    }

    /**
     * Picker errors are shown through toastPicSubscribeUnhandledError.
     */
    inner class FirstCameraError : Consumer<Throwable> {

        override fun accept(e: Throwable) = toastPicSubscribeUnhandledError(e)

    }

    /**
     * The album flow needs only the two storage permissions.
     */
    inner class FirstAlbumClick : DialogInterface.OnClickListener {

        override fun onClick(dialog: DialogInterface, which: Int) {
            requestPermissions(arrayOf(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE),
                    FirstAlbumPermission(dialog))
        }

    }

    /**
     * Closes the sheet, then opens the album only on a grant.
     */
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

    /**
     * Same result handling as FirstCameraUri, for a picture chosen from the album.
     */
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
     * Same sheet as FirstPhotoSheetClick, but both flows end in sCarNumber and vCarNumberImage.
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

    /**
     * Closes the sheet, then opens the camera only on a grant.
     */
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

    /**
     * A local-only sCarNumber is uploaded with panel 5 on its next submit.
     */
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

    /**
     * Closes the sheet, then opens the album only on a grant.
     */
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

    /**
     * Same handling as SecondCameraUri for an album picture.
     */
    inner class SecondAlbumUri : Consumer<Uri> {

        override fun accept(uri: Uri) {
            sCarNumber = PictureEntity().apply { localUri = uri }
            sCarNumber!!.localUri.asImageInto(findViewById<RatioImageView>(R.id.vCarNumberImage), GlideOptions.CenterCrop, null)
        }

    }

    inner class SecondAlbumError : Consumer<Throwable> {

        override fun accept(e: Throwable) = toastPicSubscribeUnhandledError(e)

    }

    /**
     * Opens the app's own date picker for forceSafeEndTime, seeded with the stored value when set,
     * with 50 passed to setMaxYearOffset; the pick goes to SafeEndTimeSelected.
     */
    inner class SafeEndTimeClick : View.OnClickListener {

        override fun onClick(v: View?) {
            com.android.travelorange.view.picker.DatePickerDialog.Builder(this@DriverAuditEditActivity).apply {
                with(ci.forceSafeEndTime) {
                    // Inside with, this is the stored seconds value; the builder gets a default
                    // only when it is non-null.
                    if (this != null) setDefaultValue(calendar(this))
                }
                setTitle("\u8bf7\u9009\u62e9\u5f3a\u5236\u4fdd\u5355\u6709\u6548\u671f")
                setMaxYearOffset(50)
                setOnTimeSelectedListener(SafeEndTimeSelected())
            }.create().show()
        }

    }

    inner class SafeEndTimeSelected : com.android.travelorange.view.picker.DatePickerDialog.OnDateSelectedListener {

        /**
         * Stores the pick as seconds through timeInSeconds and formats the label from the same
         * Calendar, so label and ci agree.
         */
        override fun onDateSelected(c: Calendar) {
            ci.forceSafeEndTime = c.timeInSeconds()
            findViewById<TextView>(R.id.vInsuranceTime1).text = c.info("yyyy-MM-dd")
        }

    }

    /**
     * Same as SafeEndTimeClick, for businessSafeEndTime and vInsurance2's date label.
     */
    inner class BusinessSafeEndTimeClick : View.OnClickListener {

        override fun onClick(v: View?) {
            com.android.travelorange.view.picker.DatePickerDialog.Builder(this@DriverAuditEditActivity).apply {
                with(ci.businessSafeEndTime) {
                    if (this != null) setDefaultValue(calendar(this))
                }
                setTitle("\u8bf7\u9009\u62e9\u5546\u4e1a\u4fdd\u5355\u6709\u6548\u671f")
                setMaxYearOffset(50)
                setOnTimeSelectedListener(BusinessSafeEndTimeSelected())
            }.create().show()
        }

    }

    /**
     * Stores businessSafeEndTime as seconds and updates vInsuranceTime2 from the same Calendar.
     */
    inner class BusinessSafeEndTimeSelected : com.android.travelorange.view.picker.DatePickerDialog.OnDateSelectedListener {

        override fun onDateSelected(c: Calendar) {
            ci.businessSafeEndTime = c.timeInSeconds()
            findViewById<TextView>(R.id.vInsuranceTime2).text = c.info("yyyy-MM-dd")
        }

    }

    /**
     * Makes sInsurance1 a local-only entity, so panel 6 uploads it on its next submit.
     */
    inner class InsuranceAlbumUri : Consumer<Uri> {

        override fun accept(uri: Uri) {
            sInsurance1 = PictureEntity().apply { localUri = uri }
            sInsurance1!!.localUri.asImageInto(findViewById<RatioImageView>(R.id.vInsurance1), GlideOptions.CenterCrop, null)
        }

    }

    inner class InsuranceAlbumError : Consumer<Throwable> {

        override fun accept(e: Throwable) = toastPicSubscribeUnhandledError(e)

    }



    /**
     * Draws insurance pictures from a JSON array of addresses: the first element goes to
     * vInsurance1, and the second goes to vInsurance2 only when the array has exactly 2 items. For
     * ["a","b","c"] only "a" is drawn; null input or an empty array draws nothing.
     */
    fun reset(insurance: String?) {
        var list: List<String> ?= null
        if (insurance != null) {
            // Gson with the TypeToken yields a List<String>; malformed JSON makes Gson throw out
            // of this method.
            list = Gson().fromJson(insurance, object : TypeToken<List<String>>() {}.type)
        }
        if (list != null && list.isNotEmpty()) {
            asImageInto(list[0], findViewById<RatioImageView>(R.id.vInsurance1), GlideOptions.CenterCrop, null)
        }
        if (list != null && list.size == 2) {
            asImageInto(list[1], findViewById<RatioImageView>(R.id.vInsurance2), GlideOptions.CenterCrop, null)
        }
    }

    /**
     * Sets the insurance picture click handlers to the chain of private classes below. Each link
     * keeps the object that made it in parent, so repeated parent hops lead back to this activity.
     */
    fun initialStep6Chain() {
        findViewById<View>(R.id.vInsurance1).setOnClickListener(Insurance1ClickListener(this))
        findViewById<View>(R.id.vInsurance2).setOnClickListener(Insurance2ClickListener(this))
    }

    /**
     * Top of the vInsurance1 chain: shows the sheet whose first item starts the album flow and
     * second the camera flow, passing itself down so later links can reach the activity.
     */
    private class Insurance1ClickListener constructor(val parent: DriverAuditEditActivity) : View.OnClickListener {
        override fun onClick(v: View) {
            SheetDialog.Builder(parent)
                    .addMenu("从相册中选择", Insurance1AlbumListener(this))
                    .addMenu("拍一张", Insurance1CameraListener(this))
                    .create().show()
        }
    }

    /**
     * parent.parent is the activity, used to ask for the two storage permissions.
     */
    private class Insurance1AlbumListener constructor(val parent: Insurance1ClickListener) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            requestPermissions(parent.parent, arrayOf("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"), Insurance1AlbumPermissionConsumer(this, dialog))
        }
    }

    /**
     * Three parent hops (album listener, click listener, activity) reach the activity, on which
     * the album picker runs after a grant.
     */
    private class Insurance1AlbumPermissionConsumer constructor(val parent: Insurance1AlbumListener, private val dialog: DialogInterface) : Consumer<Boolean> {
        override fun accept(granted: Boolean?) {
            // the menu dialog is closed whether or not the permissions were granted
            dialog.dismiss()
            parent.parent.parent.run {
                if (granted!!) {
                    RxImagePicker(this).setTranslucentStatusHeight(Candy.statusBarHeight).queryAlbum()
                            .attach(this).subscribe(Insurance1AlbumUriConsumer(this@Insurance1AlbumPermissionConsumer), Insurance1AlbumErrorConsumer(this@Insurance1AlbumPermissionConsumer))
                }
            }
        }
    }

    /**
     * Four hops reach the activity here; the picked uri becomes a local-only sInsurance1,
     * previewed in vInsurance1 and uploaded with panel 6 on its next submit.
     */
    private class Insurance1AlbumUriConsumer constructor(val parent: Insurance1AlbumPermissionConsumer) : Consumer<Uri> {
        override fun accept(uri: Uri?) {
            parent.parent.parent.parent.run {
                sInsurance1 = PictureEntity().apply { localUri = uri }
                asImageInto(sInsurance1!!.localUri, findViewById<RatioImageView>(R.id.vInsurance1), GlideOptions.CenterCrop, null)
            }
        }
    }

    /**
     * Errors from the album picker are shown through the activity's
     * toastPicSubscribeUnhandledError.
     */
    private class Insurance1AlbumErrorConsumer constructor(val parent: Insurance1AlbumPermissionConsumer) : Consumer<Throwable> {
        override fun accept(error: Throwable) {
            parent.parent.parent.parent.run {
                toastPicSubscribeUnhandledError(error)
            }
        }
    }

    /**
     * The camera link adds CAMERA to the two storage permissions.
     */
    private class Insurance1CameraListener constructor(val parent: Insurance1ClickListener) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            requestPermissions(parent.parent, arrayOf("android.permission.CAMERA", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"), Insurance1CameraPermissionConsumer(this, dialog))
        }
    }

    /**
     * Same as the album permission consumer, but opens the camera.
     */
    private class Insurance1CameraPermissionConsumer constructor(val parent: Insurance1CameraListener, private val dialog: DialogInterface) : Consumer<Boolean> {
        override fun accept(granted: Boolean?) {
            // the menu dialog is closed whether or not the permissions were granted
            dialog.dismiss()
            parent.parent.parent.run {
                if (granted!!) {
                    RxImagePicker(this).setTranslucentStatusHeight(Candy.statusBarHeight).takeCamera()
                            .attach(this).subscribe(Insurance1CameraUriConsumer(this@Insurance1CameraPermissionConsumer), Insurance1CameraErrorConsumer(this@Insurance1CameraPermissionConsumer))
                }
            }
        }
    }

    /**
     * The captured picture replaces sInsurance1 as a local-only entity.
     */
    private class Insurance1CameraUriConsumer constructor(val parent: Insurance1CameraPermissionConsumer) : Consumer<Uri> {
        override fun accept(uri: Uri?) {
            parent.parent.parent.parent.run {
                sInsurance1 = PictureEntity().apply { localUri = uri }
                asImageInto(sInsurance1!!.localUri, findViewById<RatioImageView>(R.id.vInsurance1), GlideOptions.CenterCrop, null)
            }
        }
    }

    private class Insurance1CameraErrorConsumer constructor(val parent: Insurance1CameraPermissionConsumer) : Consumer<Throwable> {
        override fun accept(error: Throwable) {
            parent.parent.parent.parent.run {
                toastPicSubscribeUnhandledError(error)
            }
        }
    }

    /**
     * Mirrors the Insurance1 chain link for link, but writes sInsurance2 and vInsurance2.
     */
    private class Insurance2ClickListener constructor(val parent: DriverAuditEditActivity) : View.OnClickListener {
        override fun onClick(v: View) {
            SheetDialog.Builder(parent)
                    .addMenu("从相册中选择", Insurance2AlbumListener(this))
                    .addMenu("拍一张", Insurance2CameraListener(this))
                    .create().show()
        }
    }

    private class Insurance2AlbumListener constructor(val parent: Insurance2ClickListener) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            requestPermissions(parent.parent, arrayOf("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"), Insurance2AlbumPermissionConsumer(this, dialog))
        }
    }

    /**
     * After a grant, opens the album through the activity three hops up.
     */
    private class Insurance2AlbumPermissionConsumer constructor(val parent: Insurance2AlbumListener, private val dialog: DialogInterface) : Consumer<Boolean> {
        override fun accept(granted: Boolean?) {
            // the menu dialog is closed whether or not the permissions were granted
            dialog.dismiss()
            parent.parent.parent.run {
                if (granted!!) {
                    RxImagePicker(this).setTranslucentStatusHeight(Candy.statusBarHeight).queryAlbum()
                            .attach(this).subscribe(Insurance2AlbumUriConsumer(this@Insurance2AlbumPermissionConsumer), Insurance2AlbumErrorConsumer(this@Insurance2AlbumPermissionConsumer))
                }
            }
        }
    }

    /**
     * The picked uri becomes a local-only sInsurance2, previewed in vInsurance2.
     */
    private class Insurance2AlbumUriConsumer constructor(val parent: Insurance2AlbumPermissionConsumer) : Consumer<Uri> {
        override fun accept(uri: Uri?) {
            parent.parent.parent.parent.run {
                sInsurance2 = PictureEntity().apply { localUri = uri }
                asImageInto(sInsurance2!!.localUri, findViewById<RatioImageView>(R.id.vInsurance2), GlideOptions.CenterCrop, null)
            }
        }
    }

    private class Insurance2AlbumErrorConsumer constructor(val parent: Insurance2AlbumPermissionConsumer) : Consumer<Throwable> {
        override fun accept(error: Throwable) {
            parent.parent.parent.parent.run {
                toastPicSubscribeUnhandledError(error)
            }
        }
    }

    private class Insurance2CameraListener constructor(val parent: Insurance2ClickListener) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            requestPermissions(parent.parent, arrayOf("android.permission.CAMERA", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"), Insurance2CameraPermissionConsumer(this, dialog))
        }
    }

    /**
     * After a grant, opens the camera through the activity three hops up.
     */
    private class Insurance2CameraPermissionConsumer constructor(val parent: Insurance2CameraListener, private val dialog: DialogInterface) : Consumer<Boolean> {
        override fun accept(granted: Boolean?) {
            // the menu dialog is closed whether or not the permissions were granted
            dialog.dismiss()
            parent.parent.parent.run {
                if (granted!!) {
                    RxImagePicker(this).setTranslucentStatusHeight(Candy.statusBarHeight).takeCamera()
                            .attach(this).subscribe(Insurance2CameraUriConsumer(this@Insurance2CameraPermissionConsumer), Insurance2CameraErrorConsumer(this@Insurance2CameraPermissionConsumer))
                }
            }
        }
    }

    /**
     * The captured picture replaces sInsurance2 as a local-only entity.
     */
    private class Insurance2CameraUriConsumer constructor(val parent: Insurance2CameraPermissionConsumer) : Consumer<Uri> {
        override fun accept(uri: Uri?) {
            parent.parent.parent.parent.run {
                sInsurance2 = PictureEntity().apply { localUri = uri }
                asImageInto(sInsurance2!!.localUri, findViewById<RatioImageView>(R.id.vInsurance2), GlideOptions.CenterCrop, null)
            }
        }
    }

    private class Insurance2CameraErrorConsumer constructor(val parent: Insurance2CameraPermissionConsumer) : Consumer<Throwable> {
        override fun accept(error: Throwable) {
            parent.parent.parent.parent.run {
                toastPicSubscribeUnhandledError(error)
            }
        }
    }

    /**
     * Rx Function that maps compressedUrl to PictureHelper.upload's Observable, using the token
     * info given at construction for every call.
     */
    class UploadFunction constructor(private val info: PictureUploadTokenInfo) : Function<String, Observable<String>> {
        override fun apply(compressedUrl: String): Observable<String> {
            return PictureHelper.upload(compressedUrl, info)
        }
    }

    /**
     * Observer whose onSuccess ignores the result, leaving any other handling to SimpleObserver.
     */
    class RefreshUserObserver : SimpleObserver<GuideInfo, GuideInfo>() {
        override fun onSuccess(o: GuideInfo) {
        }
    }
}
