/*
 * Gathers up to nine trip pictures and saves them as an image trip for a group. Pictures come from
 * a JSON URL list in the intent, the gallery, the camera, or the edit screen, and they all live in
 * tripPictureAdapter.pictureInfoList. Submitting runs in a fixed order: uploadBatch uploads only
 * the pictures picked on the device and puts the returned URL into each one, and only when that
 * whole stream completes does requestCreateImageTrip send every URI to the create or edit API. One
 * Sneaker banner in requestSneaker is reused for each progress and result message. laySubmit is
 * disabled while a request runs and is enabled again on failure.
 */
package com.android.travelorange.business.trip

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.LinearLayout

import com.android.travelorange.Bus
import com.android.travelorange.BaseActivity
import com.android.travelorange.Candy
import com.android.travelorange.RequestCode
import com.android.travelorange.asyncTask
import com.android.travelorange.fromJson
import com.android.travelorange.logd
import com.android.travelorange.loge
import com.android.travelorange.postEvent
import com.android.travelorange.requestPermissions
import com.android.travelorange.startActivity
import com.android.travelorange.startActivityForResult
import com.android.travelorange.toJson
import com.android.travelorange.toastPicSubscribeUnhandledError
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.GroupInfo
import com.android.travelorange.api.resp.PictureUploadTokenInfo
import com.android.travelorange.api.resp.TripInfo
import com.android.travelorange.business.group.GroupCreateCompleteActivity
import com.android.travelorange.utils.PictureHelper
import com.android.travelorange.view.PictureEntity
import com.android.travelorange.view.PictureEntityAdapter
import com.android.travelorange.view.Sneaker
import com.android.travelorange.view.SheetDialog
import com.android.travelorange.view.SpaceItemDecoration
import com.android.travelorange.view.imagecropper.RxImagePicker
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.garbelor.guide.question.R
import com.trello.rxlifecycle2.android.ActivityEvent

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.FlowableOnSubscribe
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import jp.wasabeef.recyclerview.adapters.AlphaInAnimationAdapter

import org.reactivestreams.Publisher
import org.reactivestreams.Subscriber
import org.reactivestreams.Subscription

class TripCreateImageActivity: BaseActivity() {
    private lateinit var groupInfo: GroupInfo
    /**
     * Set from the "edit" string extra: any value that Kotlin's toBoolean reads as true, ignoring
     * case, turns on edit mode, and a missing or empty extra leaves it false.
     */
    private var edit = false
    /**
     * Stays 0 when not editing or when the extra is missing or empty; in edit mode, 0 makes
     * requestCreateImageTrip call the create API instead of the edit API.
     */
    private var tripId = 0L
    private lateinit var tripPictureAdapter: PictureEntityAdapter
    /**
     * The add handler checks against this cap and passes the remaining room to the picker as its
     * selection limit.
     */
    internal val maxSupportCount = 9
    /**
     * One banner shared by every progress and result message, so the messages update it in place
     * instead of stacking new ones.
     */
    private var requestSneaker: Sneaker? = null
    /**
     * Failure text for the trip request; onError fills in "图片行程设置失败" only when it is null or
     * empty, so a value already set here is shown on every later failure.
     */
    var sneakerResultMessage: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        setAnalyticsPageName("创建行程(上传图片)")
        super.onCreate(savedInstanceState)

        setContentView(R.layout.trip_create_image_activity)

        // The "groupInfo" extra is required: the !! throws if it is absent, and the group id
        // inside it is sent with create requests.
        groupInfo = fromJson(intent.getStringExtra("groupInfo")!!, GroupInfo::class.java)
        edit = if (intent.getStringExtra("edit").isNullOrEmpty()) false else intent.getStringExtra("edit").toBoolean()
        if (edit) {
            // toLong throws NumberFormatException if the extra is not a number.
            tripId = if (intent.getStringExtra("tripId").isNullOrEmpty()) 0 else intent.getStringExtra("tripId").toLong()
        }

        val vRecycler = findViewById<RecyclerView>(R.id.vRecycler)

        // Three columns, so the nine-picture cap fills at most three rows.
        vRecycler.layoutManager = GridLayoutManager(vRecycler.context, 3)
        vRecycler.addItemDecoration(
                SpaceItemDecoration(vRecycler.context)
                        .setSpace(3F)
                        .setEdgeSpace(12F)
        )

        val helper = iwHelper()
        tripPictureAdapter = PictureEntityAdapter(helper)

        // The animation adapter wraps the picture adapter, so the add handler reads the item count
        // through this wrapper.
        vRecycler.adapter = AlphaInAnimationAdapter(tripPictureAdapter)

        val imageUrlListString = intent.getStringExtra("imageUrlList")
        if (imageUrlListString != null && imageUrlListString.isNotEmpty()) {
            // load existing images
            val typeRef = object: TypeToken<List<String>>(){}.type
            // Each saved URL becomes an entity with only uri set; since uploadBatch uploads only
            // entities whose localUri is non-null, these URLs are sent back unchanged.
            val imageUrlList: List<String> = vRecycler.fromJson(imageUrlListString, typeRef)
            val pictureEntityList = ArrayList<PictureEntity>()
            for (it in imageUrlList) {
                pictureEntityList.add(PictureEntity().apply {
                    uri = Uri.parse(it)
                })
            }
            tripPictureAdapter.set(pictureEntityList)
        }


        findViewById<LinearLayout>(R.id.layEdit).setOnClickListener {
            // Uri fields need this serializer to go into JSON; onActivityResult reads the edited
            // list back with the matching UriDeserializer.
            val gson = GsonBuilder()
                    .registerTypeAdapter(Uri::class.java, PictureEntity.UriSerializer())
                    .create()
            startActivityForResult(
                    TripEditImageActivity::class.java,
                    RequestCode.TRIP_IMAGE_EDIT,
                    arrayOf("pictureEntityList"),
                    arrayOf(gson.toJson(tripPictureAdapter.pictureInfoList))
            )
        }

        // add more pictures to list
        findViewById<LinearLayout>(R.id.layAdd).setOnClickListener(View.OnClickListener {
            // Example: with 7 pictures leftSpace is 2, so the gallery allows at most 2 more; with
            // 9 it is 0 and only the error banner shows.
            val currentPictureCount = findViewById<RecyclerView>(R.id.vRecycler).adapter!!.itemCount
            val leftSpace = maxSupportCount - currentPictureCount

            if (leftSpace < 1) {
                // feedback
                Candy.sneakerError(this, "最多上传9张图片")
                return@OnClickListener
            }

            SheetDialog.Builder(this)
                    .addMenu("从相册中选择", DialogInterface.OnClickListener { dialog, which ->
                        this@TripCreateImageActivity.requestPermissions(
                                arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                                Consumer {
                                    dialog.dismiss()

                                    // The dialog is dismissed before this check, so refusing
                                    // permission just closes the sheet and adds nothing.
                                    if (!it) return@Consumer

                                    RxImagePicker(this@TripCreateImageActivity)
                                            .setTranslucentStatusHeight(Candy.statusBarHeight)
                                            .queryMulti(leftSpace)
                                            .attach(this@TripCreateImageActivity)
                                            .subscribe(Consumer<List<Uri>> {
                                                // The picked URIs are appended after the pictures
                                                // already in the list.
                                                tripPictureAdapter.add(it)
                                            },
                                                    Consumer<Throwable> { e ->
                                                        this@TripCreateImageActivity.toastPicSubscribeUnhandledError(e)
                                                    })
                                }
                        )
                    })
                    .addMenu("拍一张", DialogInterface.OnClickListener { dialog, _ ->
                        this@TripCreateImageActivity.requestPermissions(
                                arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                                Consumer {
                                    dialog.dismiss()

                                    if (!it) return@Consumer

                                    RxImagePicker(this@TripCreateImageActivity)
                                            .setTranslucentStatusHeight(Candy.statusBarHeight)
                                            .takeCamera()
                                            .attach(this@TripCreateImageActivity)
                                            .subscribe(Consumer<Uri> {
                                                tripPictureAdapter.add(listOf(it))
                                            },
                                                    Consumer<Throwable> { e ->
                                                        this@TripCreateImageActivity.toastPicSubscribeUnhandledError(e)
                                                    })
                                }
                        )
                    })
                    .create()
                    .show()
        })

        // submit image trip info
        findViewById<LinearLayout>(R.id.laySubmit).setOnClickListener {
            // This message is replaced in the same banner by uploadBatch's "正在上传图片" and then by
            // "正在提交更新" once the trip request starts.
            notifyRequestingMessageChange("图片行程设置中")
            findViewById<LinearLayout>(R.id.laySubmit).isEnabled = false
            uploadBatch(tripPictureAdapter.pictureInfoList)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == RequestCode.TRIP_IMAGE_EDIT && resultCode == Activity.RESULT_OK) {
            // When the edit screen returns RESULT_OK it must put a "result" extra; the !! throws
            // if the intent or the extra is null.
            val resultJson = data?.getStringExtra("result")!!
            val gson = GsonBuilder()
                    .registerTypeAdapter(Uri::class.java, PictureEntity.UriDeserializer())
                    .create()
            // The returned list replaces the whole grid, so deletions and reordering made on the
            // edit screen take effect.
            val resultList = gson.fromJson(resultJson,
                    object: TypeToken<List<PictureEntity>>(){}.type
            ) as List<PictureEntity>
            tripPictureAdapter.set(resultList)
        }
    }

    private fun requestCreateImageTrip() {
        // Builds a JSON array of every entity's uri string; the !! needs each entity to have a
        // uri, which upload sets for pictures picked on the device.
        fun tripImages(): String {
            val imageList = ArrayList<String>()
            tripPictureAdapter.pictureInfoList.forEach {
                imageList.add(it.uri!!.toString())
            }
            return toJson(imageList)
        }

        notifyRequestingMessageChange("正在提交更新")
        findViewById<LinearLayout>(R.id.laySubmit).isEnabled = false
        // There are three paths: a new trip is created and then opens GroupCreateCompleteActivity;
        // in edit mode with no tripId a trip is created, an update event is posted and the screen
        // finishes; with a tripId the edit API is called instead.
        if (!edit) {
            // 使用创建图片行程接口
            requester()
                    .createTripImage(
                            groupId = groupInfo.groupId,
                            imageUrlList = tripImages()
                    )
                    .requestSchedulers()
                    .attach(this@TripCreateImageActivity)
                    .subscribe(object : SimpleObserver<TripInfo, TripInfo>() {
                        override fun onError(e: Throwable) {
                            super.onError(e)
                            // The default is stored in the field itself, so it persists into later
                            // attempts.
                            if (sneakerResultMessage.isNullOrEmpty()) sneakerResultMessage = "图片行程设置失败"
                            // Without network the fixed no-network text replaces the stored
                            // message, and either text is shown on the red failure style with
                            // auto-dismiss.
                            this@TripCreateImageActivity.notifyRequestingMessageChange(if (Candy.hasNetwork()) sneakerResultMessage!! else "暂无网络环境",
                                    true, R.mipmap.sneaker_failure, 0xFFFF6C6C.toInt(), Color.WHITE)
                            // Enabling submit again lets the user retry; a retry runs uploadBatch
                            // again from the start.
                            findViewById<LinearLayout>(R.id.laySubmit).isEnabled = true
                        }

                        override fun onSuccess(o: TripInfo) {
                            this@TripCreateImageActivity.notifyRequestingMessageChange(
                                    "图片行程已设置",
                                    true,
                                    R.mipmap.sneaker_success)
                            // Navigation is handed to asyncTask rather than run directly inside
                            // the success callback.
                            this@TripCreateImageActivity.asyncTask(Runnable {
                                this@TripCreateImageActivity.startActivity(
                                        GroupCreateCompleteActivity::class.java,
                                        mapOf("groupInfo" to toJson(groupInfo)),
                                        true)
                            })
                        }
                    })
        } else {
            // A tripId of 0 means there is no existing trip to edit, so one is created even though
            // edit mode is on.
            if (tripId == 0L) {
                // edit, 使用创建图片行程接口
                requester()
                        .createTripImage(
                                groupId = groupInfo.groupId,
                                imageUrlList = tripImages()
                        )
                        .requestSchedulers()
                        .attach(this@TripCreateImageActivity)
                        .subscribe(object : SimpleObserver<TripInfo, TripInfo>() {
                            // Same failure handling as the create path: fallback message,
                            // no-network check, and submit enabled again.
                            override fun onError(e: Throwable) {
                                super.onError(e)
                                if (sneakerResultMessage.isNullOrEmpty()) sneakerResultMessage = "图片行程设置失败"
                                this@TripCreateImageActivity.notifyRequestingMessageChange(if (Candy.hasNetwork()) sneakerResultMessage!! else "暂无网络环境",
                                        true, R.mipmap.sneaker_failure, 0xFFFF6C6C.toInt(), Color.WHITE)
                                findViewById<LinearLayout>(R.id.laySubmit).isEnabled = true
                            }

                            override fun onSuccess(o: TripInfo) {
                                this@TripCreateImageActivity.notifyRequestingMessageChange(
                                        "图片行程已设置",
                                        true,
                                        R.mipmap.sneaker_success)
                                // Notify activity to update UI
                                postEvent(Bus.TRIP_IMAGE_INFO_UPDATED)
                                // The event is posted before finishing so that screens listening
                                // for TRIP_IMAGE_INFO_UPDATED can refresh.
                                this@TripCreateImageActivity.asyncTask(Runnable {
                                    finish()
                                })
                            }
                        })
            } else {
                // edit, 使用编辑图片行程接口
                requester()
                        .editTripImage(
                                tripId = tripId,
                                travelType = 1,
                                imageUrlList = tripImages()
                        )
                        .requestSchedulers()
                        .attach(this@TripCreateImageActivity)
                        .subscribe(object : SimpleObserver<TripInfo, TripInfo>() {
                            // Failure handling matches the other two paths.
                            override fun onError(e: Throwable) {
                                super.onError(e)
                                if (sneakerResultMessage.isNullOrEmpty()) sneakerResultMessage = "图片行程设置失败"
                                this@TripCreateImageActivity.notifyRequestingMessageChange(if (Candy.hasNetwork()) sneakerResultMessage!! else "暂无网络环境",
                                        true, R.mipmap.sneaker_failure, 0xFFFF6C6C.toInt(), Color.WHITE)
                                findViewById<LinearLayout>(R.id.laySubmit).isEnabled = true
                            }

                            override fun onSuccess(o: TripInfo) {
                                this@TripCreateImageActivity.notifyRequestingMessageChange(
                                        "图片行程已设置",
                                        true,
                                        R.mipmap.sneaker_success)
                                // Notify activity to update UI
                                postEvent(Bus.TRIP_IMAGE_INFO_UPDATED)
                                // Finishes after posting the update event, the same as the
                                // create-in-edit path.
                                this@TripCreateImageActivity.asyncTask(Runnable {
                                    finish()
                                })
                            }
                        })
            }
        }

    }

    private fun uploadBatch(pictureEntityList: List<PictureEntity>) {
        notifyRequestingMessageChange("正在上传图片")
        findViewById<LinearLayout>(R.id.laySubmit).isEnabled = false
        // Emits each picture picked on the device and then completes; BUFFER keeps the emitted
        // items until the subscriber asks for them.
        Flowable.create(FlowableOnSubscribe<PictureEntity> {
            // only pictures picked locally need uploading
            val localList = pictureEntityList.filter { it.localUri != null }
            localList.forEach { pictureInfo ->
                pictureInfo.let { info: PictureEntity ->
                    it.onNext(info)
                }
            }
            it.onComplete()
        }, BackpressureStrategy.BUFFER)
                .flatMap {
                    // Each entity is mapped to its upload Publisher, which emits the same entity
                    // once its uri holds the uploaded URL.
                    upload(it)
                }
                .compose(bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(object : Subscriber<PictureEntity> {
                    // Kept so that onNext can ask for the next item.
                    internal lateinit var subscription: Subscription

                    override fun onComplete() {
                        logd("uploadBatch onComplete")
                        // Completion can arrive on an io thread from the upload chain, so the trip
                        // request is switched to the UI thread, where it changes views.
                        runOnUiThread { requestCreateImageTrip() }
                    }

                    override fun onSubscribe(s: Subscription) {
                        logd("uploadBatch onSubscribe")
                        subscription = s
                        // Asks for one item at first, and each onNext asks for one more, so
                        // finished uploads are handed over one at a time.
                        s.request(1)
                    }

                    override fun onNext(s: PictureEntity) {
                        logd("uploadBatch onNext $s")
                        subscription.request(1)
                    }

                    // Any single upload or token failure ends the whole batch, so the trip request
                    // is never sent and the user has to submit again.
                    override fun onError(t: Throwable) {
                        loge("uploadBatch onError ${t.message}")
                        runOnUiThread {
                            this@TripCreateImageActivity.notifyRequestingMessageChange("图片上传失败", true,
                                    R.mipmap.sneaker_failure, 0xFFFF6C6C.toInt(), Color.WHITE)
                            findViewById<LinearLayout>(R.id.laySubmit).isEnabled = true
                        }
                    }
                })
    }

    private fun upload(pictureEntity: PictureEntity): Publisher<PictureEntity> {
        return Publisher<PictureEntity> { subscriber ->
            pictureEntity.let {
                // localUri is non-null here because uploadBatch passes only entities that have
                // one.
                val path = it.localUri!!.path

                // A fresh upload token is requested for each picture before its file is
                // compressed.
                requester()
                        .queryUploadToken()
                        .requestSchedulers()
                        .attach(this@TripCreateImageActivity)
                        .subscribe(object : SimpleObserver<PictureUploadTokenInfo, PictureUploadTokenInfo>() {
                            override fun onError(e: Throwable) {
                                super.onError(e)
                                // Sending the token failure to the inner subscriber makes flatMap
                                // fail the whole batch.
                                subscriber.onError(e)
                            }

                            override fun onSuccess(o: PictureUploadTokenInfo) {
                                // Compresses the local file, then uploads the result with the
                                // token on an io thread; the returned URL string replaces the
                                // entity's uri, and tripImages later sends that URL.
                                PictureHelper.compress(path)
                                        .flatMap {
                                            PictureHelper.upload(it, o)
                                        }
                                        .subscribeOn(Schedulers.io())
                                        .subscribe(Consumer<String> { url ->
                                            it.uri = Uri.parse(url)
                                            // Each upload Publisher emits exactly one entity and
                                            // then completes, which lets flatMap finish once every
                                            // upload is done.
                                            subscriber.onNext(it)
                                            subscriber.onComplete()
                                        },
                                                Consumer<Throwable> { err ->
                                                    subscriber.onError(err)
                                                })
                            }
                        })
            }

        }
    }

    /**
     * If the shared banner is showing, its state, text and colours are updated; otherwise a new
     * loading banner is created and shown. The defaults give a white banner with dark text that
     * does not dismiss itself, and final results pass an icon with autoDismiss set to true.
     */
    internal fun notifyRequestingMessageChange(message: String, autoDismiss: Boolean = false, resultResId: Int? = null,
                                               backgroundColor: Int = 0xFFFFFFFF.toInt(), txtColor: Int = 0xFF1F1F1F.toInt()) {
        // Example: the submit click shows "图片行程设置中", and uploadBatch's "正在上传图片" then lands in that
        // same banner instead of opening a second one.
        if (requestSneaker != null && requestSneaker!!.isShowing) {
            requestSneaker!!.notifyStateChanged(resultResId, message, backgroundColor, txtColor, autoDismiss)
        } else {
            requestSneaker = Sneaker.with(this).setMessage(message)
                    .setBackgroundColor(backgroundColor)
                    .setContentTextColor(txtColor)
                    .setLoading(true)
                    .create().apply { show() }
        }
    }

}
