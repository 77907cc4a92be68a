/*
 * Builds a trip template from three pager pages (route, dining, stay) that all edit one shared
 * TripDailyEntity, then submits it in a fixed chain. The title-bar menu starts the chain. It
 * checks the name and uploads every local picture one by one, each upload getting a token,
 * compressing and uploading. It then queries details for sights that have an id but neither
 * picture nor description, and finally serializes everything and creates the template.
 * onActivityResult merges results from child screens back into the entity and posts bus events so
 * the pages refresh. A single Sneaker reports each stage, and the menu stays disabled until a
 * stage succeeds fully or fails.
 */
package com.android.travelorange.business.trip

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import com.android.travelorange.BaseActivity
import com.android.travelorange.Bus
import com.android.travelorange.Candy
import com.android.travelorange.RequestCode
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requester
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.resp.EmptyEntity
import com.android.travelorange.api.resp.PictureUploadTokenInfo
import com.android.travelorange.api.resp.ScenicSpotInfo
import com.android.travelorange.api.resp.StayInfo
import com.android.travelorange.asyncTask
import com.android.travelorange.business.profile.TemplateTagEditActivity
import com.android.travelorange.fromJson
import com.android.travelorange.hideSoftKeyboard
import com.android.travelorange.logd
import com.android.travelorange.loge
import com.android.travelorange.postEvent
import com.android.travelorange.startActivityForResult
import com.android.travelorange.toJson
import com.android.travelorange.utils.PictureHelper
import com.android.travelorange.utils.gson.IgnoreStrategy
import com.android.travelorange.view.PictureEntity
import com.android.travelorange.view.SmartTabLayout1
import com.android.travelorange.view.Sneaker
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.garbelor.guide.question.R
import com.trello.rxlifecycle2.android.ActivityEvent

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.FlowableEmitter
import io.reactivex.schedulers.Schedulers

import java.net.URLDecoder

import org.reactivestreams.Publisher
import org.reactivestreams.Subscriber
import org.reactivestreams.Subscription

class TripTemplateCreateActivity : BaseActivity() {

    /**
     * Reused across stages: notifyRequestingMessageChange updates it while it is showing and
     * builds a new loading one otherwise.
     */
    private var requestSneaker: Sneaker? = null
    /**
     * True only when the "edit" extra parses as "true"; a missing or empty extra gives false.
     */
    private var edit = false
    /**
     * Selected tags as one string joined by Candy.DOT_SEPARATOR. realSubmit splits it back into a
     * list, and it is also handed to the tag editor as the current selection.
     */
    private var selectedTag: String? = null

    /**
     * The single model every page reads and writes; insertTemplateValue replaces it when an
     * existing template is passed in.
     */
    private var tripDailyEntity: TripDailyEntity = TripDailyEntity()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.trip_template_create_activity)

        // Avoids calling toBoolean on a missing extra; any text other than a case-insensitive
        // "true" also yields false.
        edit = if (intent.getStringExtra("edit").isNullOrEmpty()) false else intent.getStringExtra("edit").toBoolean()

        // Opens the tag editor with "trip"=true and the current tags (or empty), and the answer
        // returns under RequestCode.TAG_EDIT.
        findViewById<LinearLayout>(R.id.layTag).setOnClickListener {
            startActivityForResult(this@TripTemplateCreateActivity, TemplateTagEditActivity::class.java, RequestCode.TAG_EDIT,
                    arrayOf("trip", "selected"), arrayOf(true.toString(), selectedTag ?: ""))
        }

        // The menu is the only entry into the upload, complete and submit chain, and each stage
        // disables it until it ends.
        layTitle!!.vMenu!!.setOnClickListener {
            requestCreateTextTripTemplate()
        }

        findViewById<ViewPager>(R.id.vPager).run {
            // With three pages, a limit of 2 keeps every page alive, so the forms are not rebuilt
            // and lose no input when switching tabs.
            offscreenPageLimit = 2 // left more 2 pages
            adapter = object : PagerAdapter() {

                // Page titles; their count (3) is the page count, and positions 0 to 2 match the
                // branches of instantiateItem.
                val list = listOf("行程", "用餐", "酒店")
                // Each page view is added to the container and returned as its own key, which
                // isViewFromObject then matches by equality.
                override fun instantiateItem(container: ViewGroup, position: Int): Any {
                    return when (position) {
                        0 -> {
                            val layout = TripCreateBasicLayout(container.context).apply {
                                set(tripDailyEntity)
                            }
                            container.addView(layout)
                            layout
                        }
                        1 -> {
                            val layout = TripCreateDiningLayout(container.context).apply {
                                set(tripDailyEntity)
                            }
                            container.addView(layout)
                            layout
                        }
                        2 -> {
                            val layout = TripCreateStayLayout(container.context).apply {
                                // Only the stay page needs iwHelper(), and init runs before set so
                                // the helper is in place when the entity is applied.
                                init(iwHelper())
                                set(tripDailyEntity)
                            }
                            container.addView(layout)
                            layout
                        }
                        else -> View(container.context)
                    }
                }

                // Removes the same view that instantiateItem returned as the key.
                override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
                    container.removeView(`object` as View)
                }

                override fun isViewFromObject(view: View, `object`: Any): Boolean {
                    return view == `object`
                }

                override fun getCount() = list.size

                override fun getPageTitle(position: Int) = list[position]
            }

            // The tab strip takes its labels from getPageTitle.
            this@TripTemplateCreateActivity.findViewById<SmartTabLayout1>(R.id.vSmartTab).setViewPager(this)

            this@TripTemplateCreateActivity.findViewById<SmartTabLayout1>(R.id.vSmartTab).setSmartPageChangeListener(object : ViewPager.OnPageChangeListener {

                // Any swipe hides the keyboard, so a keyboard opened on one page does not stay
                // over the next.
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                    this@run.hideSoftKeyboard()
                }

                override fun onPageSelected(position: Int) {}

                override fun onPageScrollStateChanged(state: Int) {}
            })
        }

        // Runs after the pager is set up and may swap tripDailyEntity for a parsed template.
        insertTemplateValue()
    }

    /**
     * An empty name only shows an error. Otherwise it gathers hotel pictures plus every sight's
     * pictures and hands them to uploadBatch, which decides which ones need uploading.
     */
    private fun requestCreateTextTripTemplate() {
        val templateName = findViewById<EditText>(R.id.vTripName).text
        when {
            templateName.isNullOrEmpty() -> {
                Candy.sneakerError(this@TripTemplateCreateActivity, "请输入行程模板名称")
            }
            else -> {

                // Brings scenicSpots and hotels up to date from the UI lists before their pictures
                // are read. The later stages run this again before they read the entity.
                this@TripTemplateCreateActivity.tripDailyEntity.convertUIListForServiceRequest()

                // Holds the same PictureEntity objects the entity holds, so a uri set during
                // upload is seen later by realSubmit.
                val pictureEntityList = arrayListOf<PictureEntity>()
                this@TripTemplateCreateActivity.tripDailyEntity.hotels.pictureUriList?.apply {
                    pictureEntityList.addAll(this)
                }
                this@TripTemplateCreateActivity.tripDailyEntity.scenicSpots.forEach {
                    it.sights.forEach {
                        if (it.pictureUriList != null) {
                            pictureEntityList.addAll(it.pictureUriList!!)
                        }
                    }
                }
                // uploadBatch ends in requestCompleteScenicSpotDetail on success; on failure the
                // chain stops there.
                uploadBatch(pictureEntityList)
            }
        }
    }

    /**
     * Fills in sights that were chosen by id but have no picture or description, then submits.
     * Example: spot A has sights id 5 (no picture, no desc) and id 0, and spot B has id 7 with a
     * description. Then allRepeats is [5], the loop queries 5 for A, and skips B because
     * allRepeats is not empty. When the query for 5 returns, realSubmit runs. With no scenic spots
     * at all, it submits at once.
     */
    private fun requestCompleteScenicSpotDetail() {
        notifyRequestingMessageChange("正在补全景点描述和景点图片资料")
        layTitle!!.vMenu!!.isEnabled = false

        this@TripTemplateCreateActivity.tripDailyEntity.convertUIListForServiceRequest()

        this@TripTemplateCreateActivity.tripDailyEntity.run {
            when (scenicSpots.isEmpty()) {
                true -> realSubmit()
                false -> {
                    // A sight needs a query only when both sightsImage and desc are null and
                    // sightsId is positive; id 0, negative ids or null ids are never queried.
                    val allRepeats = scenicSpots.flatMap { it.sights }.filter {
                        (it.sightsImage == null && it.desc == null) && it.sightsId != null && it.sightsId!! > 0
                    }
                    // Only the last spot may submit on its own, and only when no spot needs a
                    // query, so this loop calls realSubmit at most once.
                    for (outer in 0..scenicSpots.size - 1) {
                        // sights that have neither picture nor description yet but a known id
                        val repeats = scenicSpots[outer].sights.filter {
                            (it.sightsImage == null && it.desc == null) && it.sightsId != null && it.sightsId!! > 0
                        }
                        when (repeats.isEmpty()) {
                            true -> if (allRepeats.isEmpty() && outer == scenicSpots.size - 1) realSubmit()
                            false -> {
                                for (inner in 0..repeats.size - 1) {
                                    // One query per sight, all started together; each callback
                                    // updates its own sight in place.
                                    requester(this@TripTemplateCreateActivity).queryScenicSpotInfo(repeats[inner].sightsId!!)
                                            .requestSchedulers()
                                            .attach(this@TripTemplateCreateActivity)
                                            .subscribe(object : SimpleObserver<ScenicSpotInfo, ScenicSpotInfo>() {
                                                override fun onSuccess(o: ScenicSpotInfo) {
                                                    repeats[inner].run {
                                                        // Both fields are set to empty first, so a sight
                                                        // counts as filled even when the response has no
                                                        // pics or description.
                                                        sightsImage = ""
                                                        o.sightsInfo.pics?.apply {
                                                            sightsImage = this
                                                        }

                                                        desc = ""
                                                        o.sightsInfo.description?.apply {
                                                            // The description arrives URL-encoded and is decoded
                                                            // as UTF-8 before being stored.
                                                            desc = URLDecoder.decode(this, "UTF-8")
                                                        }
                                                    }
                                                    // Submits only once every sight queried across all
                                                    // scenic spots has been filled in. A query that fails
                                                    // never fills its sight, so this branch then never
                                                    // submits.
                                                    if (allRepeats.none { it.desc == null && it.sightsImage == null }) realSubmit()
                                                }

                                                // Shows the failure, re-enables the menu and leaves
                                                // the sight unfilled; queries for other sights still
                                                // run.
                                                override fun onError(e: Throwable) {
                                                    super.onError(e)
                                                    this@TripTemplateCreateActivity.notifyRequestingMessageChange("景点资料补全失败", true, R.mipmap.sneaker_failure,
                                                            backgroundColor = 0xFFFF6C6C.toInt(), txtColor = -1)
                                                    layTitle!!.vMenu!!.isEnabled = true
                                                }
                                            })
                                }
                            }
                        }

                    }
                }
            }
        }
    }


    /**
     * Serializes the entity into the JSON fields createTripTemplate takes, then reports the
     * result; it is reached only through requestCompleteScenicSpotDetail.
     */
    internal fun realSubmit() {
        notifyRequestingMessageChange("提交中")
        layTitle!!.vMenu!!.isEnabled = false

        this@TripTemplateCreateActivity.tripDailyEntity.convertUIListForServiceRequest()

        val sightsListJson = this@TripTemplateCreateActivity.tripDailyEntity.run {
            scenicSpots.forEach {
                it.sights.forEach {
                    if (it.pictureUriList != null) {
                        // When a sight has pictures, sightsImage becomes a JSON array of their uri
                        // strings. Every picture must have a uri by now, since a null uri throws
                        // here.
                        it.sightsImage = this@TripTemplateCreateActivity.toJson(it.pictureUriList!!.map { it.uri!!.toString() } as ArrayList<String>)
                    }
                    // Null or empty text becomes "" so the field is written out; Gson by default
                    // leaves out null fields.
                    if (it.sightsImage.isNullOrEmpty()) {
                        it.sightsImage = ""
                    }
                    if (it.desc.isNullOrEmpty()) {
                        it.desc = ""
                    }
                }
            }

            // Scenic spots use a Gson with IgnoreStrategy as its serialization exclusion, while
            // vehicles and dinners go through the plain toJson helper.
            GsonBuilder().addSerializationExclusionStrategy(IgnoreStrategy()).create().toJson(scenicSpots)
        }

        val vehicleListJson = this@TripTemplateCreateActivity.toJson(this@TripTemplateCreateActivity.tripDailyEntity.vehicles)

        val dinnerListJson = this@TripTemplateCreateActivity.toJson(this@TripTemplateCreateActivity.tripDailyEntity.dinners)

        val hotelValueJson = this@TripTemplateCreateActivity.tripDailyEntity.run {
            if (hotels.pictureUriList != null) {
                // Unlike sights, hotel pictures without a uri are left out rather than failing.
                hotels.hotelImage = this@TripTemplateCreateActivity.toJson(hotels.pictureUriList!!.filter {
                    it.uri != null
                }.map { it.uri.toString() } as ArrayList<String>)
            }

            GsonBuilder().addSerializationExclusionStrategy(IgnoreStrategy()).create().toJson(hotels)
        }

        val isFreeStyle = this@TripTemplateCreateActivity.tripDailyEntity.isFreeStyle()

        val travelName = findViewById<EditText>(R.id.vTripName).text.toString()

        // Example: selectedTag "a" + DOT_SEPARATOR + "b" gives ["a","b"]. With no tags, tagJson
        // stays "" instead of "[]".
        val tags = arrayListOf<String>()
        selectedTag?.apply {
            tags.addAll(this.split(Candy.DOT_SEPARATOR))
        }
        var tagJson = ""
        if (tags.isNotEmpty()) {
            tagJson = this@TripTemplateCreateActivity.toJson(tags)
        }

        // Uses the entity and the name field as they are when this runs; the other fixed arguments
        // are always "", 0 and "".
        requester(this@TripTemplateCreateActivity).createTripTemplate("",
                0,
                travelName,
                vehicleListJson,
                sightsListJson,
                dinnerListJson,
                hotelValueJson,
                isFreeStyle,
                "",
                tagJson)
                .requestSchedulers()
                .attach(this@TripTemplateCreateActivity)
                .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                    // Shows success, re-enables the menu, announces the change on the bus and
                    // closes the screen.
                    override fun onSuccess(o: EmptyEntity) {
                        this@TripTemplateCreateActivity.notifyRequestingMessageChange("行程模板创建完成", true, R.mipmap.sneaker_success,
                                backgroundColor = -1, txtColor = 0xFF1F1F1F.toInt())
                        layTitle!!.vMenu!!.isEnabled = true

                        // announce that the trip templates changed
                        postEvent(this, Bus.TRIP_TEMPLATE_CHANGED)

                        // finish is handed to asyncTask instead of being called directly from this
                        // callback.
                        asyncTask(this@TripTemplateCreateActivity, Runnable {
                            finish()
                        })
                    }

                    // Prefers sneakerResultMessage and falls back to the default text; with no
                    // network a no-network message replaces both.
                    override fun onError(e: Throwable) {
                        super.onError(e)
                        if (sneakerResultMessage.isNullOrEmpty()) {
                            sneakerResultMessage = "行程模板创建失败"
                        }
                        this@TripTemplateCreateActivity.notifyRequestingMessageChange(if (Candy.hasNetwork()) sneakerResultMessage!! else "暂无网络环境", true, R.mipmap.sneaker_failure,
                                backgroundColor = 0xFFFF6C6C.toInt(), txtColor = -1)
                        layTitle!!.vMenu!!.isEnabled = true
                    }
                })
    }

    /**
     * In the shown code it is only set by the create error path, to the default text when empty,
     * and it keeps that value for later failures.
     */
    internal var sneakerResultMessage: String? = null

    /**
     * Routes child results by request code, and results other than RESULT_OK are ignored. Most
     * actions look like "name#x#3": the third "#" part, here 3, indexes vehiclesOrScenicSpots. An
     * action without a third part, or with a non-number there, throws.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            RequestCode.PROPERTY_EDIT -> {
                when (resultCode) {
                    RESULT_OK -> {
                        val action = data!!.getStringExtra("action")!!
                        when {
                            action.startsWith("startLocation") -> {
                                val result = data.getStringExtra("result")
                                val index = action.split("#")[2].toInt()
                                // Only a VehicleEntity at that index is updated; any other item
                                // type leaves the result unused.
                                val item = tripDailyEntity.vehiclesOrScenicSpots[index]
                                when (item) {
                                    is VehicleEntity -> {
                                        item.startLocation = result!!
                                        // Posts the whole entity so the pages can redraw from it.
                                        postEvent(this@TripTemplateCreateActivity, Bus.TRIP_TEXT_CREATE_INPUT, tripDailyEntity)
                                    }
                                }
                            }
                            action.startsWith("endLocation") -> {
                                val result = data.getStringExtra("result")
                                val index = action.split("#")[2].toInt()
                                val item = tripDailyEntity.vehiclesOrScenicSpots[index]
                                when (item) {
                                    is VehicleEntity -> {
                                        item.endLocation = result!!
                                        postEvent(this@TripTemplateCreateActivity, Bus.TRIP_TEXT_CREATE_INPUT, tripDailyEntity)
                                    }
                                }
                            }
                        }
                    }
                }
            }
            RequestCode.AREA -> {
                when (resultCode) {
                    RESULT_OK -> {
                        val action = data!!.getStringExtra("action")!!
                        when {
                            action.startsWith("scenicSpots") -> {
                                // This screen returns a list under "results", unlike the single
                                // "result" used by the other codes.
                                val result = data.getStringExtra("results")
                                val index = action.split("#")[2].toInt()
                                val item = tripDailyEntity.vehiclesOrScenicSpots[index]
                                when (item) {
                                    is ScenicSpotEntity -> {
                                        val selected = fromJson<List<ScenicSpotInfo>>(this@TripTemplateCreateActivity, result!!, object : TypeToken<List<ScenicSpotInfo>>() {}.type)
                                        // Each picked spot is appended as a new sight without
                                        // checking for one already in the list.
                                        item.sights.addAll(selected.map {
                                            with(ScenicSpotEntity.Data()) {
                                                sightsId = it.id
                                                sightsName = it.name ?: ""
                                                desc = it.description
                                                sightsImage = it.pics
                                                this
                                            }
                                        })
                                        postEvent(this@TripTemplateCreateActivity, Bus.TRIP_TEXT_CREATE_INPUT, tripDailyEntity)
                                    }
                                }
                            }
                        }
                    }
                }
            }
            RequestCode.SCENIC_SPOT_EDIT -> {
                when (resultCode) {
                    RESULT_OK -> {
                        val action = data!!.getStringExtra("action")!!
                        when {
                            action.startsWith("scenicSpots") -> {
                                val result = data.getStringExtra("result")
                                val index = action.split("#")[2].toInt()
                                val item = tripDailyEntity.vehiclesOrScenicSpots[index]
                                when (item) {
                                    is ScenicSpotEntity -> {
                                        // The Uri deserializer lets the pictureUriList entries in
                                        // the result be read back into PictureEntity objects.
                                        val gson = GsonBuilder().registerTypeAdapter(Uri::class.java, PictureEntity.UriDeserializer()).create()
                                        val scenicSpotInfo = gson.fromJson(result, ScenicSpotInfo::class.java)
                                        val model = ScenicSpotEntity.Data().run {
                                            sightsId = scenicSpotInfo.id
                                            sightsName = scenicSpotInfo.name ?: ""
                                            desc = scenicSpotInfo.description
                                            sightsImage = scenicSpotInfo.pics
                                            pictureUriList = scenicSpotInfo.pictureUriList
                                            this
                                        }

                                        // Replaces a sight equal to the new one (by Data's equals)
                                        // in place, or appends it when none matches.
                                        val index = item.sights.indexOf(model)
                                        if (index < 0) {
                                            item.sights.add(model)
                                        } else {
                                            item.sights.set(index, model)
                                        }
                                        postEvent(this@TripTemplateCreateActivity, Bus.TRIP_TEXT_CREATE_INPUT, tripDailyEntity)
                                    }
                                }
                            }
                        }
                    }
                }
            }
            RequestCode.SEARCH_STAY_ADDRESS -> {
                when (resultCode) {
                    RESULT_OK -> {
                        // A missing or empty result is dropped; otherwise the parsed StayInfo and
                        // the "flag" extra (or "") go out on the bus for the stay page.
                        val json = data?.getStringExtra("result")
                        if (!json.isNullOrEmpty()) {
                            val stayInfo = fromJson(this@TripTemplateCreateActivity, json!!, StayInfo::class.java)
                            postEvent(this@TripTemplateCreateActivity, Bus.TRIP_TEXT_CREATE_SEARCH_STAY_ADDRESS, stayInfo, data?.getStringExtra("flag") ?: "")
                        }
                    }
                }
            }
            RequestCode.TAG_EDIT -> {
                when (resultCode) {
                    RESULT_OK -> {
                        val tags = data?.getStringExtra("selected")
                        // Updates only when the editor returned tags that differ from the current
                        // ones, and then shows them in vTag.
                        if (tags != null && tags != selectedTag) {
                            selectedTag = tags
                            findViewById<TextView>(R.id.vTag).run {
                                text = selectedTag
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Uploads only pictures with a localUri; the others already have a server uri and pass through
     * untouched. An empty list completes at once and goes straight to the detail stage.
     */
    private fun uploadBatch(pictureEntityList: List<PictureEntity>) {
        notifyRequestingMessageChange("正在上传自定义景点酒店等行程图片")
        layTitle!!.vMenu!!.isEnabled = false

        Flowable.create({ subscriber: FlowableEmitter<PictureEntity> ->
            pictureEntityList.run {
                filter { it.localUri != null }.forEach {
                    subscriber.onNext(it)
                }
            }
            // Completion follows the last emitted picture, and it reaches onComplete only after
            // every upload has finished.
            subscriber.onComplete()
        }, BackpressureStrategy.BUFFER)
                .flatMap { this@TripTemplateCreateActivity.upload(it) }
                .compose(bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(object : Subscriber<PictureEntity> {

                    // Kept so onNext can ask for the next picture after one finishes.
                    internal lateinit var subscription: Subscription

                    // pictures are requested one at a time
                    override fun onSubscribe(s: Subscription) {
                        logd(this, "uploadBatch onSubscribe")
                        subscription = s
                        s.request(1)
                    }

                    override fun onNext(s: PictureEntity) {
                        logd(this, "uploadBatch onNext $s")
                        subscription.request(1)
                    }

                    // One failed upload ends the whole batch, re-enables the menu and does not
                    // submit.
                    override fun onError(t: Throwable) {
                        loge(this, "uploadBatch onError ${t.message}")
                        notifyRequestingMessageChange("图片上传失败", true, R.mipmap.sneaker_failure,
                                backgroundColor = 0xFFFF6C6C.toInt(), txtColor = -1)
                        layTitle!!.vMenu!!.isEnabled = true
                    }

                    // Every picture has uploaded, so the chain moves on to filling in sight
                    // details.
                    override fun onComplete() {
                        logd(this, "uploadBatch onComplete")
                        this@TripTemplateCreateActivity.requestCompleteScenicSpotDetail()
                    }

                })
    }

    /**
     * Wraps one upload as a Publisher. It fetches an upload token, compresses the file at
     * localUri's path and uploads it. It then emits the same PictureEntity once, with uri set, and
     * completes, or passes on the error.
     */
    private fun upload(pictureInfo: PictureEntity): Publisher<PictureEntity> {
        return Publisher<PictureEntity> { subscriber ->
            val url = pictureInfo.localUri!!.path
            requester(this@TripTemplateCreateActivity).queryUploadToken()
                    .requestSchedulers()
                    .attach(this@TripTemplateCreateActivity)
                    .subscribe(object : SimpleObserver<PictureUploadTokenInfo, PictureUploadTokenInfo>() {
                        override fun onSuccess(data: PictureUploadTokenInfo) {
                            PictureHelper.compress(url)
                                    .flatMap { PictureHelper.upload(it, data) }
                                    .subscribeOn(Schedulers.io())
                                    .subscribe({
                                        // The uri now holds the uploaded address, which realSubmit
                                        // serializes in place of the local file.
                                        pictureInfo.uri = Uri.parse(it)
                                        subscriber.onNext(pictureInfo)
                                        subscriber.onComplete()
                                    }, {
                                        subscriber.onError(it)
                                    })
                        }

                        override fun onError(e: Throwable) {
                            super.onError(e)
                            subscriber.onError(e)
                        }
                    })
        }
    }

    /**
     * While a sneaker is showing, its state changes in place, including the result icon and
     * auto-dismiss. A new sneaker is always a loading one, so resultResId and autoDismiss have no
     * effect in that branch.
     */
    internal fun notifyRequestingMessageChange(message: String, autoDismiss: Boolean = false, resultResId: Int? = null,
                                               backgroundColor: Int = Color.WHITE, txtColor: Int = 0xFF1F1F1F.toInt()) {
        if (requestSneaker != null && requestSneaker!!.isShowing) {
            requestSneaker?.run {
                notifyStateChanged(resultResId, message, backgroundColor, txtColor, autoDismiss)
            }
        } else {
            requestSneaker = Sneaker.with(this@TripTemplateCreateActivity).setMessage(message)
                    .setBackgroundColor(backgroundColor)
                    .setContentTextColor(txtColor)
                    .setLoading(true)
                    .create()
            requestSneaker!!.show()
        }
    }

    /**
     * Fills the form from the "tripTemplateInfo" extra when present, then converts the lists for
     * display. The exclusion strategy is registered for serialization only, so it does not affect
     * this fromJson.
     */
    private fun insertTemplateValue() {
        val tripTemplateJson = intent.getStringExtra("tripTemplateInfo")
        if (tripTemplateJson != null) {
            val gson = GsonBuilder().addSerializationExclusionStrategy(IgnoreStrategy()).create()
            tripDailyEntity = gson.fromJson(tripTemplateJson, TripDailyEntity::class.java)
            tripDailyEntity.convertUIListForDisplay()
        }
    }

}
