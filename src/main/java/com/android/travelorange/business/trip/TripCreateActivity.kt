/*
 * Builds and submits a day-by-day itinerary for one tour group. New days are generated from the
 * group's start and end times, and in edit mode the days passed in are used instead. The activity
 * owns the list of TripDailyEntity objects, and each day's TripCreateFragment shows that same
 * object through three sub-pages; onActivityResult writes results from other screens back into it
 * and announces the changed day on the bus. Tapping the title menu runs a fixed chain:
 * requestCreateTrip gathers pictures, uploadBatch uploads them, requestCompleteScenicSpotDetail
 * fetches missing sight details, and realSubmit sends one create or edit request per chosen day.
 * Every step reports through one shared Sneaker bar and keeps the menu disabled while it runs.
 */
package com.android.travelorange.business.trip

import android.annotation.SuppressLint
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import com.android.travelorange.BaseActivity
import com.android.travelorange.BaseFragment
import com.android.travelorange.Bus
import com.android.travelorange.BusEvent
import com.android.travelorange.Candy
import com.android.travelorange.RequestCode
import com.android.travelorange.activity
import com.android.travelorange.base
import com.android.travelorange.calendar
import com.android.travelorange.compatGetColor
import com.android.travelorange.convertDpToPx
import com.android.travelorange.fromJson
import com.android.travelorange.loge
import com.android.travelorange.logd
import com.android.travelorange.postEvent
import com.android.travelorange.secondsDayTimeInfo
import com.android.travelorange.startActivity
import com.android.travelorange.toJson
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requester
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.resp.EmptyEntity
import com.android.travelorange.api.resp.GroupInfo
import com.android.travelorange.api.resp.ScenicSpotInfo
import com.android.travelorange.api.resp.StayInfo
import com.android.travelorange.api.resp.TemplateTripInfo
import com.android.travelorange.utils.gson.IgnoreStrategy
import com.android.travelorange.view.AlertDialog
import com.android.travelorange.view.PictureEntity
import com.android.travelorange.view.SmartTabLayout1
import com.android.travelorange.view.Sneaker
import com.android.travelorange.view.WrappableGridLayoutManager
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.garbelor.guide.question.R
import com.trello.rxlifecycle2.android.ActivityEvent
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.FlowableOnSubscribe
import io.reactivex.functions.Function
import java.util.Arrays
import org.greenrobot.eventbus.EventBus
import org.reactivestreams.Publisher
import org.reactivestreams.Subscriber
import org.reactivestreams.Subscription

class TripCreateActivity : BaseActivity() {

    /**
     * Parsed from the required "groupInfo" extra in onCreate; its startTime and endTime seed the
     * new days, and its groupId goes into every createTrip request.
     */
    lateinit var gi: GroupInfo
    /**
     * Failure text used only by the single-day editTrip path in realSubmit; that path stores its
     * default here when the field is null or empty, so later failures reuse whatever value the
     * field then holds.
     */
    var sneakerResultMessage: String? = null
    /**
     * True only when the "edit" extra reads as "true"; decides whether days come from the intent
     * and whether successful edits post TRIP_TEXT_INFO_UPDATED.
     */
    var edit: Boolean = false
    /**
     * The one bar reused across all steps; null until the first notifyRequestingMessageChange call
     * creates it.
     */
    private var requestSneaker: Sneaker? = null

    /**
     * Day count above which the "more" button and its divider are shown: with 5 days they appear,
     * with exactly 4 they stay gone.
     */
    private val minDisplayCount = 4

    /**
     * Days of the trip in page order. Fragments and the popup adapter find a day here by index,
     * and the result handlers find it by groupDate.
     */
    val list = mutableListOf<TripDailyEntity>()

    /**
     * Asks before leaving, since nothing entered here is kept. Only the positive button goes on to
     * the normal back handling; the negative one just closes the dialog.
     */
    override fun onBackPressed() {
        AlertDialog
                .Builder(this)
                .setMessage("返回上个页面，你新填写的数据不会被保存。")
                .setNegativeButton("继续编辑", DialogInterface.OnClickListener { dialog, _ ->
                    dialog.dismiss()
                })
                .setPositiveButton("仍要返回", DialogInterface.OnClickListener { dialog, _ ->
                    dialog.dismiss()
                    // Calls the activity's inherited onBackPressed from inside the listener
                    // lambda, which is what actually leaves the screen.
                    super.onBackPressed()
                })
                .create()
                .show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setAnalyticsPageName("创建行程(手动录入)")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.trip_create_activity)

        val stringExtra = intent.getStringExtra("groupInfo")
        // The extra must be present: the !! throws if it is missing, before any day is built.
        gi = fromJson(stringExtra!!, GroupInfo::class.java)

        // A missing or empty extra means false; otherwise toBoolean is true only for "true" in any
        // letter case, so "1" or "yes" give false.
        edit = if (intent.getStringExtra("edit").isNullOrEmpty())
            false
        else intent.getStringExtra("edit").toBoolean()

        if (edit) {
            layTitle?.title("设置行程")

            val tripDailyInfoList = intent.getStringExtra("tripDailyInfoList")!!
            // The exclusion strategy is registered for serialization only, so it has no effect on
            // this fromJson call. It only matters where the same kind of Gson writes entities out.
            val gson = GsonBuilder().addSerializationExclusionStrategy(IgnoreStrategy()).create()
            val uiList = gson.fromJson<List<TripDailyEntity>>(tripDailyInfoList, object : TypeToken<List<TripDailyEntity>>() {}.type)

            // idx is reset to list order, so it always matches the page position whatever the
            // incoming JSON held; an empty list gives no pages.
            for (i in 0..uiList.lastIndex) {
                uiList[i].idx = i
                uiList[i].convertUIListForDisplay()
                list.add(uiList[i])
            }
        } else {
            val cStart = gi.startTime.calendar()
            val cEnd = gi.endTime.calendar()

            // The loop covers 0 through dayCount - 1, so a count of zero or less gives an empty
            // range and no days.
            val dayCount = Candy.timeInterval(cStart, cEnd)
            for (i in 0..(dayCount - 1)) {
                val entity = TripDailyEntity()
                entity.idx = i
                // Each day is one 86400-second step past the group start, so groupDate stays in
                // the unit of startTime: index 2 gets startTime + 172800.
                entity.groupDate = gi.startTime + entity.idx * 24 * 60 * 60
                list.add(entity)
            }
        }

        // The menu starts the whole chain of upload, detail filling and submit; the steps disable
        // it again while they run.
        layTitle?.vMenu?.setOnClickListener {
            requestCreateTrip()
        }

        findViewById<FrameLayout>(R.id.layMore).visibility = if (list.size > minDisplayCount) View.VISIBLE else View.GONE
        findViewById<View>(R.id.vMoreDivider).visibility = if (list.size > minDisplayCount) View.VISIBLE else View.GONE

        val vPager = findViewById<ViewPager>(R.id.vPager)
        // Keeps one neighbouring day page on each side created besides the visible one.
        vPager.offscreenPageLimit = 1
        // FragmentPagerAdapter reuses a fragment already held by the fragment manager and calls
        // getItem only when none exists for a position. Only the position is passed, so the
        // fragment looks its day up in list.
        vPager.adapter = object : FragmentPagerAdapter(supportFragmentManager) {
            override fun getItem(position: Int): Fragment {
                return TripCreateFragment.newInstance(position)
            }

            override fun getCount(): Int {
                return list.size
            }

            override fun getPageTitle(position: Int): CharSequence {
                // Titles are 1-based: position 0 reads "第1天", the same label the popup grid uses.
                return "第${position + 1}天"
            }
        }
        findViewById<SmartTabLayout1>(R.id.vSmartTab).setViewPager(findViewById(R.id.vPager))
        // The "more" button opens the day-picker popup anchored below itself.
        findViewById<TextView>(R.id.vMore).setOnClickListener { showPopupWindow(it) }
    }

    /**
     * First step of the submit chain: collects every PictureEntity from the hotel and all sights
     * of the chosen days and hands them to uploadBatch. Which days are chosen depends on the
     * current page: on any page but the last, only that day is used, and on the last page every
     * day is. With 5 days, pages 0 to 3 send one day and page 4 sends all five. With a single day
     * the test 0 < 0 fails, so the all-days branch runs.
     */
    private fun requestCreateTrip() {
        if (findViewById<ViewPager>(R.id.vPager).currentItem < list.size - 1) {
            val tripDailyInfo = list[findViewById<ViewPager>(R.id.vPager).currentItem]
            // Conversion runs before hotels and scenicSpots are read here, and the later steps run
            // it again on the same days.
            tripDailyInfo.convertUIListForServiceRequest()

            val taskPictureList = mutableListOf<PictureEntity>()
            // A null picture list adds nothing.
            tripDailyInfo.hotels.pictureUriList?.run {
                taskPictureList.addAll(this)
            }

            for (scenicSpot in tripDailyInfo.scenicSpots) {
                for (sight in scenicSpot.sights) {
                    sight.pictureUriList?.run {
                        taskPictureList.addAll(this)
                    }
                }
            }
            // Called even with an empty list: the stream then completes at once and the chain goes
            // straight on to filling sight details.
            uploadBatch(taskPictureList)
        } else {
            // All-days branch: pictures of every day go into one list, so a single upload batch
            // covers the whole trip.
            val taskPictureList = mutableListOf<PictureEntity>()
            for (daily in list) {
                val tripDailyInfo = daily
                tripDailyInfo.convertUIListForServiceRequest()

                tripDailyInfo.hotels.pictureUriList?.run {
                    taskPictureList.addAll(this)
                }

                for (scenicSpot in tripDailyInfo.scenicSpots) {
                    for (sight in scenicSpot.sights) {
                        sight.pictureUriList?.run {
                            taskPictureList.addAll(this)
                        }
                    }
                }
            }

            uploadBatch(taskPictureList)
        }

    }

    /**
     * Second step, reached only after every upload has completed. It asks the server for the
     * description and pictures of each sight that has a positive sightsId but neither sightsImage
     * nor desc, writes them into that sight, and only then calls realSubmit. It picks one day or
     * all days with the same page test as requestCreateTrip.
     */
    private fun requestCompleteScenicSpotDetail() {
        if (findViewById<ViewPager>(R.id.vPager).currentItem < list.size - 1) {
            // Progress text and the disabled menu are set only in this single-day branch; the
            // all-days branch keeps the state left by uploadBatch.
            notifyRequestingMessageChange("正在补全景点描述和景点图片资料")
            layTitle?.vMenu?.isEnabled = false

            val tripDailyInfo = list[findViewById<ViewPager>(R.id.vPager).currentItem]
            tripDailyInfo.convertUIListForServiceRequest()


            // A day without scenic spots needs no lookups and goes straight to submit.
            if (tripDailyInfo.scenicSpots.isEmpty()) {
                realSubmit()
            } else {
                // The sights of all the day's spots are filled together, so the day is submitted
                // once: right away when nothing needs filling.
                val sightsList = tripDailyInfo.scenicSpots.flatMap { s -> s.sights.filter { (it.sightsId ?: 0L) > 0L
                        && it.sightsImage == null && it.desc == null } }
                if (sightsList.isEmpty()) realSubmit() else {
                    // Each request updates its own entry in sightsList. realSubmit is called once
                    // every reply has succeeded; a failed one shows the failure and lets the menu
                    // be tapped again.
                    var pending = sightsList.size
                    // This filter repeats the positive-sightsId test already applied to
                    // sightsList, so the number of requests started equals pending.
                    sightsList.indices.filter { sightsList[it].sightsId != null && sightsList[it].sightsId!! > 0L }.forEach {
                        requester()
                                .queryScenicSpotInfo(sightsList[it].sightsId!!)
                                .requestSchedulers()
                                .attach(this)
                                .subscribe(object : SimpleObserver<ScenicSpotInfo, ScenicSpotInfo>() {
                                    override fun onSuccess(o: ScenicSpotInfo) {
                                        // The writes go into the sight objects held by the day's
                                        // scenicSpots, so realSubmit serializes the filled values.
                                        sightsList[it].desc = o.description
                                        sightsList[it].sightsImage = o.pics
                                        if (--pending == 0) {
                                            realSubmit()
                                        }
                                    }

                                    override fun onError(e: Throwable) {
                                        super.onError(e)
                                        // Long literals above Int.MAX_VALUE are turned into colour
                                        // ints with toInt, which keeps their low 32 bits; the same
                                        // failure pair is used in every failure message here.
                                        notifyRequestingMessageChange("行程设置失败", true, R.mipmap.sneaker_failure, 4294929516.toInt(), Color.WHITE)
                                        // A failure leaves pending above zero, so this batch never
                                        // reaches realSubmit; the next tap restarts the chain from
                                        // requestCreateTrip.
                                        layTitle?.vMenu?.isEnabled = true
                                    }
                                })
                    }
                }
            }

        } else {
            // All-days branch: sights needing details from every day go into one list, so a single
            // counter covers the whole trip.
            val taskScenicSpotsList = mutableListOf<ScenicSpotEntity.Data>()
            for (daily in list) {
                // Conversion runs again on every day before its scenicSpots are read.
                daily.convertUIListForServiceRequest()

                for (scenicSpot in daily.scenicSpots) {
                    taskScenicSpotsList.addAll(scenicSpot.sights.filter {
                        (it.sightsId ?: 0L) > 0L && it.sightsImage == null && it.desc == null
                    })
                }
            }

            // Nothing to fill on any day, so submit starts at once.
            if (taskScenicSpotsList.isEmpty()) {
                realSubmit()
            } else {
                // Same rule across all days: realSubmit runs once every request of
                // taskScenicSpotsList has succeeded. A failed request leaves its sight unchanged,
                // shows the failure and lets the menu be tapped again.
                var pending = taskScenicSpotsList.size
                taskScenicSpotsList.indices.filter { taskScenicSpotsList[it].sightsId != null && taskScenicSpotsList[it].sightsId!! > 0L }.forEach {
                    requester()
                            .queryScenicSpotInfo(taskScenicSpotsList[it].sightsId!!)
                            .requestSchedulers()
                            .attach(this)
                            .subscribe(object : SimpleObserver<ScenicSpotInfo, ScenicSpotInfo>() {
                                override fun onSuccess(o: ScenicSpotInfo) {
                                    // As in the single-day branch, the fetched values are written
                                    // straight into the day's own sight objects.
                                    taskScenicSpotsList[it].desc = o.description
                                    taskScenicSpotsList[it].sightsImage = o.pics
                                    if (--pending == 0) {
                                        realSubmit()
                                    }
                                }

                                override fun onError(e: Throwable) {
                                    super.onError(e)
                                    notifyRequestingMessageChange("行程设置失败", true, R.mipmap.sneaker_failure, 4294929516.toInt(), Color.WHITE)
                                    layTitle?.vMenu?.isEnabled = true
                                }
                            })
                }
            }

        }
    }

    /**
     * Final step: turns each chosen day into JSON fields and sends createTrip for a day without
     * travelId, or editTrip for one that has it. It uses the same page test as the earlier steps.
     * Each reply updates the shared bar and re-enables the menu.
     */
    fun realSubmit() {
        notifyRequestingMessageChange("提交中")
        layTitle?.vMenu?.isEnabled = false

        if (findViewById<ViewPager>(R.id.vPager).currentItem < list.size - 1) {
            val tripDailyInfo = list[findViewById<ViewPager>(R.id.vPager).currentItem]
            tripDailyInfo.convertUIListForServiceRequest()

            val groupId = gi.groupId
            // Vehicles and dinners use the plain toJson helper, while scenic spots and hotels are
            // written with a Gson that has IgnoreStrategy for serialization.
            val vehicles = toJson(tripDailyInfo.vehicles)
            // This is a lambda, so its edits to the sights run only when scenicSpots() is called
            // as an argument to createTrip or editTrip, just before the request is built.
            val scenicSpots = {
                for (scenicSpot in tripDailyInfo.scenicSpots) {
                    for (sight in scenicSpot.sights) {

                        // Picked pictures replace any sightsImage, including one filled by
                        // requestCompleteScenicSpotDetail: two picture entries become a JSON array
                        // of their two uri strings.
                        if (sight.pictureUriList != null) {
                            val submitUrls = mutableListOf<String>()
                            for (uri in sight.pictureUriList!!) {
                                submitUrls.add(uri.uri!!.toString())
                            }
                            sight.sightsImage = toJson(submitUrls)
                        }
                        // Missing or empty image and description are sent as empty strings rather
                        // than null.
                        if (sight.sightsImage == null || sight.sightsImage!!.isEmpty()) {
                            sight.sightsImage = ""
                        }
                        if (sight.desc == null || sight.desc!!.isEmpty()) {
                            sight.desc = ""
                        }
                    }
                }

                val gson = GsonBuilder().addSerializationExclusionStrategy(IgnoreStrategy()).create()
                gson.toJson(tripDailyInfo.scenicSpots)
            }

            val dinners = toJson(tripDailyInfo.dinners)
            // Only hotel pictures with a uri are kept before their strings become the hotelImage
            // JSON array; with a null picture list hotelImage is left as it was.
            val hotels = {
                if (tripDailyInfo.hotels.pictureUriList != null) {
                    val submitUrls = mutableListOf<String>()
                    for (uri in tripDailyInfo.hotels.pictureUriList!!.filter { it.uri != null }) {
                        submitUrls.add(uri.uri!!.toString())
                    }
                    tripDailyInfo.hotels.hotelImage = toJson(submitUrls)
                }

                val gson = GsonBuilder().addSerializationExclusionStrategy(IgnoreStrategy()).create()
                gson.toJson(tripDailyInfo.hotels)
            }
            // Captured for the success message, which names the day's date.
            val groupDate = tripDailyInfo.groupDate
            val freeStyle = tripDailyInfo.isFreeStyle()

            // With no travelId the day goes through createTrip with the group id and its date;
            // otherwise editTrip is keyed by travelId and carries neither group id nor date.
            if (tripDailyInfo.travelId == null) {
                requester()
                        .createTrip(groupId, vehicles, scenicSpots(), dinners, hotels(), groupDate, freeStyle)
                        .requestSchedulers()
                        .attach(this)
                        .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                            override fun onSuccess(o: EmptyEntity) {
                                notifyRequestingMessageChange(
                                        "${groupDate.secondsDayTimeInfo("MM-dd_CH")}行程已同步至服务器",
                                        true,
                                        R.mipmap.sneaker_success,
                                        Color.WHITE,
                                        4280229663.toInt()
                                )
                                layTitle?.vMenu?.isEnabled = true

                                // Only in edit mode does a successful request post
                                // TRIP_TEXT_INFO_UPDATED.
                                if (edit) {
                                    postEvent(Bus.TRIP_TEXT_INFO_UPDATED)
                                }
                            }

                            override fun onError(e: Throwable) {
                                super.onError(e)
                                // The failure text depends on Candy.hasNetwork() at the moment of
                                // the error, not on the error itself.
                                notifyRequestingMessageChange(
                                        if (Candy.hasNetwork()) "行程设置失败" else "暂无网络环境",
                                        true,
                                        R.mipmap.sneaker_failure,
                                        4294929516.toInt(),
                                        Color.WHITE
                                )
                                layTitle?.vMenu?.isEnabled = true
                            }
                        })
            } else {
                requester()
                        .editTrip(
                                tripDailyInfo.travelId!!, 0, vehicles, scenicSpots(), dinners, hotels(), freeStyle
                        )
                        .requestSchedulers()
                        .attach(this)
                        .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                            override fun onSuccess(o: EmptyEntity) {
                                notifyRequestingMessageChange(
                                        "${groupDate.secondsDayTimeInfo("MM-dd_CH")}行程已同步至服务器",
                                        true,
                                        R.mipmap.sneaker_success,
                                        Color.WHITE,
                                        4280229663.toInt()
                                )
                                layTitle?.vMenu?.isEnabled = true

                                if (edit) {
                                    postEvent(Bus.TRIP_TEXT_INFO_UPDATED)
                                }
                            }

                            override fun onError(e: Throwable) {
                                super.onError(e)
                                // Only this path uses sneakerResultMessage: an empty value becomes
                                // the default failure text and is stored back, so the field is
                                // never empty after the first failure here.
                                if (sneakerResultMessage.isNullOrEmpty()) {
                                    sneakerResultMessage = "行程设置失败"
                                }

                                // With no network the network message wins over any stored text.
                                val finalResultMessage = if (Candy.hasNetwork())
                                    sneakerResultMessage!!
                                else "暂无网络环境"

                                notifyRequestingMessageChange(
                                        finalResultMessage,
                                        true,
                                        R.mipmap.sneaker_failure,
                                        4294929516.toInt(),
                                        Color.WHITE
                                )
                                layTitle?.vMenu?.isEnabled = true
                            }
                        })
            }
        } else {
            // All-days branch: one request per day is started in the same loop without waiting, so
            // replies can arrive in any order. Each reply updates the one bar and re-enables the
            // menu; with 3 days, the text left showing is that of whichever reply arrives last.
            for (i in 0..list.lastIndex) {
                val tripDailyInfo = list[i]
                tripDailyInfo.convertUIListForServiceRequest()

                val groupId = gi.groupId
                val vehicles = toJson(tripDailyInfo.vehicles)
                val scenicSpots = {
                    for (scenicSpot in tripDailyInfo.scenicSpots) {
                        for (sight in scenicSpot.sights) {

                            if (sight.pictureUriList != null) {
                                val submitUrls = mutableListOf<String>()
                                for (uri in sight.pictureUriList!!) {
                                    submitUrls.add(uri.uri!!.toString())
                                }
                                sight.sightsImage = toJson(submitUrls)
                            }
                            if (sight.sightsImage == null || sight.sightsImage!!.isEmpty()) {
                                sight.sightsImage = ""
                            }
                            if (sight.desc == null || sight.desc!!.isEmpty()) {
                                sight.desc = ""
                            }
                        }
                    }

                    val gson = GsonBuilder().addSerializationExclusionStrategy(IgnoreStrategy()).create()
                    gson.toJson(tripDailyInfo.scenicSpots)
                }
                val dinners = toJson(tripDailyInfo.dinners)
                val hotels = {
                    if (tripDailyInfo.hotels.pictureUriList != null) {
                        val submitUrls = mutableListOf<String>()
                        for (uri in tripDailyInfo.hotels.pictureUriList!!.filter { it.uri != null }) {
                            submitUrls.add(uri.uri!!.toString())
                        }
                        tripDailyInfo.hotels.hotelImage = toJson(submitUrls)
                    }

                    val gson = GsonBuilder().addSerializationExclusionStrategy(IgnoreStrategy()).create()
                    gson.toJson(tripDailyInfo.hotels)
                }
                val groupDate = tripDailyInfo.groupDate
                val freeStyle = tripDailyInfo.isFreeStyle()

                if (tripDailyInfo.travelId == null) {
                    requester()
                            .createTrip(groupId, vehicles, scenicSpots(), dinners, hotels(), groupDate, freeStyle)
                            .requestSchedulers()
                            .attach(this)
                            .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                                // In this branch a successful create posts no
                                // TRIP_TEXT_INFO_UPDATED, while the editTrip success below posts
                                // it in edit mode.
                                override fun onSuccess(o: EmptyEntity) {
                                    notifyRequestingMessageChange(
                                            "${tripDailyInfo.groupDate.secondsDayTimeInfo("MM-dd_CH")}行程已同步至服务器",
                                            true,
                                            R.mipmap.sneaker_success,
                                            Color.WHITE,
                                            4280229663.toInt()
                                    )
                                    layTitle?.vMenu?.isEnabled = true
                                }

                                override fun onError(e: Throwable) {
                                    super.onError(e)
                                    notifyRequestingMessageChange(
                                            if (Candy.hasNetwork()) "行程设置失败" else "暂无网络环境",
                                            true,
                                            R.mipmap.sneaker_failure,
                                            4294929516.toInt(),
                                            Color.WHITE
                                    )
                                    layTitle?.vMenu?.isEnabled = true
                                }
                            })
                } else {
                    requester()
                            .editTrip(
                                    tripDailyInfo.travelId!!, 0, vehicles, scenicSpots(), dinners, hotels(), freeStyle
                            )
                            .requestSchedulers()
                            .attach(this@TripCreateActivity)
                            .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                                override fun onSuccess(o: EmptyEntity) {
                                    notifyRequestingMessageChange(
                                            "${tripDailyInfo.groupDate.secondsDayTimeInfo("MM-dd_CH")}行程已同步至服务器",
                                            true,
                                            R.mipmap.sneaker_success,
                                            Color.WHITE,
                                            4280229663.toInt()
                                    )
                                    layTitle?.vMenu?.isEnabled = true

                                    if (edit) {
                                        postEvent(Bus.TRIP_TEXT_INFO_UPDATED)
                                    }
                                }

                                // Unlike the single-day editTrip path, the failure text here does
                                // not use sneakerResultMessage.
                                override fun onError(e: Throwable) {
                                    super.onError(e)
                                    notifyRequestingMessageChange(
                                            if (Candy.hasNetwork()) "行程设置失败" else "暂无网络环境",
                                            true,
                                            R.mipmap.sneaker_failure,
                                            4294929516.toInt(),
                                            Color.WHITE
                                    )
                                    layTitle?.vMenu?.isEnabled = true
                                }
                            })
                }

            }
        }
    }

    /**
     * Shows a dropdown grid of day labels under the anchor; picking one moves the day pager to
     * that day.
     */
    @SuppressLint("InflateParams")
    private fun showPopupWindow(anchor: View) {
        // Inflated without a root because the PopupWindow supplies the parent, which is why the
        // lint check is suppressed.
        val popupView = layoutInflater.inflate(R.layout.trip_create_time_popup, null)
        val popupWindow = PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)

        val rv = popupView.findViewById<RecyclerView>(R.id.recyclerView)
        val lp = rv.layoutParams as ViewGroup.MarginLayoutParams
        lp.bottomMargin = lp.convertDpToPx(300f)
        rv.setBackgroundColor(Color.WHITE)

        // elevation exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            rv.elevation = 12f
        }

        // Four columns per row, with at most four rows set as the display limit.
        val gridManager = WrappableGridLayoutManager(rv.context, 4)
        gridManager.setMaxDisplayRow(4)
        rv.layoutManager = gridManager

        val adapter = TripCreatePopupTimeAdapter()
        // The click first dismisses the popup and then smooth-scrolls vPager to the tapped
        // position, which is the day index because the adapter holds list in the same order.
        adapter.cb = object : TripCreatePopupTimeAdapter.OnItemClickListener {
            override fun onItemClick(v: View, content: String, position: Int) {
                popupWindow.dismiss()
                findViewById<ViewPager>(R.id.vPager).setCurrentItem(position, true)
            }
        }
        // set copies the current entries of list into the adapter's own list.
        adapter.set(list)
        rv.adapter = adapter

        popupView.findViewById<View>(R.id.vMask).setOnClickListener { popupWindow.dismiss() }

        popupWindow.isTouchable = true
        popupWindow.isOutsideTouchable = true
        // An empty BitmapDrawable gives the window a background, which older PopupWindow versions
        // need before outside touches and the back key dismiss it.
        popupWindow.setBackgroundDrawable(BitmapDrawable(resources, null as Bitmap?))

        popupWindow.showAsDropDown(anchor)
    }


    /********************************** 跳转 Handler **********************************/
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Writes results from other screens back into the matching day. Most cases receive an
        // "action" string of '#'-separated parts whose second part is the day's groupDate. The day
        // is found by that date, not by page, and the handler returns quietly when no day matches.
        when (requestCode) {
            RequestCode.PROPERTY_EDIT -> {
                if (resultCode == Activity.RESULT_OK) {
                    // For RESULT_OK the intent is required here; the !! throws on a null one.
                    val action = data!!.getStringExtra("action")

                    if (action.startsWith("startLocation")) {
                        val result = data.getStringExtra("result")
                        // For "startLocation#86400#1", part 1 gives groupDate 86400 and part 2
                        // gives index 1 in that day's vehiclesOrScenicSpots.
                        val sGroupDate = action.split("#")[1].toLong()
                        val sIdx = action.split("#")[2].toInt()

                        val dailyEntity = list.firstOrNull { it.groupDate == sGroupDate } ?: return
                        (dailyEntity.vehiclesOrScenicSpots[sIdx] as? VehicleEntity)?.run {
                            // If the element at that index is not a VehicleEntity, the safe cast
                            // gives null and nothing is changed or posted.
                            startLocation = result
                            // The changed day is announced under TRIP_TEXT_CREATE_INPUT.
                            dailyEntity.postEvent(Bus.TRIP_TEXT_CREATE_INPUT, dailyEntity)
                        }
                    } else if (action.startsWith("endLocation")) {
                        // Same action shape as startLocation, setting the end point instead.
                        val result = data.getStringExtra("result")
                        val sGroupDate = action.split("#")[1].toLong()
                        val sIdx = action.split("#")[2].toInt()

                        val dailyEntity = list.firstOrNull { it.groupDate == sGroupDate } ?: return
                        (dailyEntity.vehiclesOrScenicSpots[sIdx] as? VehicleEntity)?.run {
                            endLocation = result
                            dailyEntity.postEvent(Bus.TRIP_TEXT_CREATE_INPUT, dailyEntity)
                        }
                    }
                }
            }

            RequestCode.AREA -> {
                if (resultCode == Activity.RESULT_OK) {
                    val action = data!!.getStringExtra("action")

                    if (action.startsWith("scenicSpots")) {
                        // Here the extra is "results", a JSON list, and the action carries a
                        // fourth part, the customId.
                        val results = data.getStringExtra("results")
                        val sGroupDate = action.split("#")[1].toLong()
                        val sIdx = action.split("#")[2].toInt()
                        val customId = action.split("#")[3].toLong()

                        // A missing or empty result list changes nothing.
                        if (!results.isNullOrEmpty()) {
                            val dailyEntity = list.firstOrNull { it.groupDate == sGroupDate } ?: return
                            (dailyEntity.vehiclesOrScenicSpots[sIdx] as? ScenicSpotEntity)?.let {
                                val type = object : TypeToken<List<ScenicSpotInfo>>() {}.type
                                val addSights = dailyEntity.fromJson<List<ScenicSpotInfo>>(results, type)
                                val uiAddSights = mutableListOf<ScenicSpotEntity.Data>()

                                for (addSight in addSights) {
                                    val newSight = ScenicSpotEntity.Data()
                                    // Sights returned with id 0 take the action's customId: with
                                    // customId 7, a result of id 0 is stored as 7 and one of id 12
                                    // stays 12.
                                    newSight.sightsId = if (addSight.id == 0L) customId else addSight.id
                                    newSight.sightsName = addSight.name ?: ""

                                    newSight.desc = addSight.description
                                    newSight.sightsImage = addSight.pics

                                    uiAddSights.add(newSight)
                                }
                                // Appended after the spot's existing sights with no duplicate
                                // check, so the same sight chosen twice is added twice.
                                it.sights.addAll(uiAddSights)
                                dailyEntity.postEvent(Bus.TRIP_TEXT_CREATE_INPUT, dailyEntity)
                            }

                        }
                    }

                }
            }

            RequestCode.SCENIC_SPOT_EDIT -> {
                if (resultCode == Activity.RESULT_OK) {
                    val action = data!!.getStringExtra("action")

                    if (action.startsWith("scenicSpots")) {
                        val result = data.getStringExtra("result")
                        val sGroupDate = action.split("#")[1].toLong()
                        val sIdx = action.split("#")[2].toInt()

                        val dailyEntity = list.firstOrNull { it.groupDate == sGroupDate } ?: return
                        (dailyEntity.vehiclesOrScenicSpots[sIdx] as? ScenicSpotEntity)?.let {
                            // The registered deserializer lets Gson build the Uri values inside
                            // the result's pictureUriList.
                            val gson = GsonBuilder()
                                    .registerTypeAdapter(Uri::class.java, PictureEntity.UriDeserializer())
                                    .create()

                            val addSight = gson.fromJson(result, ScenicSpotInfo::class.java)

                            val newSight = ScenicSpotEntity.Data()
                            newSight.sightsId = addSight.id
                            newSight.sightsName = addSight.name ?: ""
                            newSight.desc = addSight.description
                            newSight.sightsImage = addSight.pics
                            newSight.pictureUriList = addSight.pictureUriList

                            // indexOf relies on ScenicSpotEntity.Data equality: a matching sight
                            // is replaced in place and keeps its position; otherwise the new one
                            // is appended.
                            val idx = it.sights.indexOf(newSight)
                            if (idx < 0) {
                                it.sights.add(newSight)
                            } else {
                                it.sights[idx] = newSight
                            }
                            // Posted straight on the default EventBus as a BusEvent with the same
                            // TRIP_TEXT_CREATE_INPUT key the other cases use.
                            EventBus.getDefault().post(BusEvent(Bus.TRIP_TEXT_CREATE_INPUT, dailyEntity))

                        }
                    }
                }
            }

            RequestCode.SEARCH_STAY_ADDRESS -> {
                if (resultCode == Activity.RESULT_OK) {
                    // Safe calls here, unlike the other cases: a null intent or empty result is
                    // skipped, and a missing flag is sent as "".
                    val result = data?.getStringExtra("result")
                    val flag = data?.getStringExtra("flag") ?: ""
                    if (!result.isNullOrEmpty()) {
                        val stayInfo = fromJson(result!!, StayInfo::class.java)
                        // No day lookup happens in this case; the parsed stay info is posted
                        // together with the flag.
                        postEvent(Bus.TRIP_TEXT_CREATE_SEARCH_STAY_ADDRESS, stayInfo, flag)
                    }
                }
            }

            RequestCode.IMPORT_TEMPLATE -> {
                if (resultCode == Activity.RESULT_OK) {
                    val action = data!!.getStringExtra("action")

                    // The template action has only two parts, "template#" followed by the day's
                    // groupDate.
                    if (action.startsWith("template")) {
                        val stringExtra = data.getStringExtra("result")
                        val result = fromJson(stringExtra!!, TemplateTripInfo::class.java)
                        val sGroupDate = action.split("#")[1].toLong()
                        val dailyEntity = list.firstOrNull { it.groupDate == sGroupDate } ?: return
                        // The template result is converted into the matching day object, and that
                        // same object is then posted under TRIP_TEMPLATE_IMPORT.
                        result.convertTo(dailyEntity)
                        dailyEntity.postEvent(Bus.TRIP_TEMPLATE_IMPORT, dailyEntity)
                    }
                }
            }
        }
    }
    /********************************** 跳转 Handler **********************************/


    /********************************** Handler **********************************/
    private fun uploadBatch(pictureEntityList: MutableList<PictureEntity>) {
        // Uploads the entities through upload and continues with requestCompleteScenicSpotDetail
        // only after all of them have finished. Any failure ends the chain with a failure message
        // and a tappable menu.
        notifyRequestingMessageChange("正在上传自定义景点酒店等行程图片")
        layTitle?.vMenu?.isEnabled = false

        // All entities are emitted at subscribe time and buffered until requested; the stream is
        // bound to the activity until ActivityEvent.DESTROY.
        Flowable
                .create(FlowableOnSubscribe<PictureEntity> { emitter ->
                    pictureEntityList.forEach { emitter.onNext(it) }
                    emitter.onComplete()
                }, BackpressureStrategy.BUFFER)
                .flatMap(object : Function<PictureEntity, Publisher<PictureEntity>> {
                    // flatMap merges each entity's publisher, and its onComplete comes only after
                    // the source and every inner publisher have completed, so filling never starts
                    // while an upload is unfinished.
                    override fun apply(pictureInfo: PictureEntity): Publisher<PictureEntity> {
                        return upload(pictureInfo)
                    }

                })
                .compose(bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(object : Subscriber<PictureEntity> {
                    internal lateinit var subscription: Subscription

                    override fun onSubscribe(s: Subscription) {
                        logd("uploadBatch onSubscribe")
                        subscription = s
                        // One item is requested at the start and one more after each onNext, so
                        // results are pulled one by one; onNext only logs.
                        s.request(1)
                    }

                    override fun onNext(s: PictureEntity) {
                        logd("uploadBatch onNext $s")
                        subscription.request(1)
                    }

                    // After any error no further items arrive and requestCompleteScenicSpotDetail
                    // is not called; a retry starts again from requestCreateTrip.
                    override fun onError(t: Throwable) {
                        loge("uploadBatch onError ${t.message}")
                        notifyRequestingMessageChange(
                                "图片上传失败",
                                true,
                                R.mipmap.sneaker_failure,
                                4294929516.toInt(),
                                Color.WHITE
                        )
                        layTitle?.vMenu?.isEnabled = true
                    }

                    override fun onComplete() {
                        logd("uploadBatch onComplete")
                        requestCompleteScenicSpotDetail()
                    }
                })
    }

    /**
     * Entities without a localUri need no upload and pass through as a single item; the others go
     * through UploadPublisher with this activity.
     */
    private fun upload(pictureEntity: PictureEntity): Publisher<PictureEntity> = if (pictureEntity.localUri == null) Flowable.just(pictureEntity) else UploadPublisher(this, pictureEntity)
    /********************************** Handler **********************************/


    fun notifyRequestingMessageChange(message: String, autoDismiss: Boolean = false,
                                      resultResId: Int? = null,
                                      backgroundColor: Int = Color.WHITE,
                                      txtColor: Int = 4280229663.toInt()) {
        // If no bar exists or the last one is no longer showing, a new loading bar is created with
        // the message and colours, and resultResId and autoDismiss are ignored on that path.
        // Otherwise the showing bar is updated with the result icon and autoDismiss, so a result
        // reported while no bar shows still appears as a loading bar.
        if (requestSneaker == null || requestSneaker?.isShowing == false) {
            requestSneaker = Sneaker.with(this)
                    .setMessage(message)
                    .setBackgroundColor(backgroundColor)
                    .setContentTextColor(txtColor)
                    .setLoading(true)
                    .create()
            requestSneaker!!.show()
        } else {
            requestSneaker?.notifyStateChanged(resultResId, message, backgroundColor, txtColor, autoDismiss)
        }
    }

    /**
     * Adapter for the popup day grid: one centred TextView per day, labelled by its 1-based
     * position.
     */
    class TripCreatePopupTimeAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        var cb: OnItemClickListener? = null
        private val arrayList = arrayListOf<TripDailyEntity>()

        /**
         * Entries are copied, so later changes to the source list's size show only after set is
         * called again.
         */
        fun set(data: List<TripDailyEntity>) {
            arrayList.clear()
            arrayList.addAll(data)
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // Cells are built in code rather than inflated, with 15 dp vertical padding and the
            // full width of their column.
            val textView = TextView(parent.context)
            textView.setBackgroundResource(R.drawable.b_white_selector)
            textView.setTextColor(compatGetColor(R.color.normal))
            textView.gravity = Gravity.CENTER
            textView.textSize = 14f
            convertDpToPx(15f).let { textView.setPadding(0, it, 0, it) }
            textView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

            return ViewHolder(textView)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ViewHolder).refresh(position)
        }

        override fun getItemCount(): Int {
            return arrayList.size
        }

        interface OnItemClickListener {
            fun onItemClick(v: View, content: String, position: Int)
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val adapter get() = this@TripCreatePopupTimeAdapter
            /**
             * Holds the last bound position, and the click listener reads it at tap time, so a
             * recycled holder reports its current position.
             */
            var pos: Int = 0
            var textView: TextView = itemView as TextView

            init {
                // Set once per holder in init; cb is read at click time, so a listener assigned
                // after the holder is created still takes effect.
                itemView.setOnClickListener { cb?.onItemClick(itemView, textView.text.toString(), pos) }
            }

            internal fun refresh(position: Int) {
                pos = position
                // Position 0 is shown as "第1天", matching the day pager's titles.
                textView.text = "第${pos + 1}天"
            }
        }

    }

    /**
     * Shows one day: finds its TripDailyEntity in the activity's list by the "pos" argument and
     * shows it in three sub-pages for the plan, meals and hotel.
     */
    class TripCreateFragment : BaseFragment() {

        /**
         * Assigned in onActivityCreated to the very object held in the activity's list, not a
         * copy.
         */
        lateinit var tripDailyEntity: TripDailyEntity
        /**
         * While true, the next toTripDetailDailyActivity call reports that scenic-spot data has
         * loaded and resets the flag.
         */
        var scenicSpotFilling = false

        private fun initTripDailyEntity() {
            // Missing arguments fall back to day 0, and the cast throws unless the host is a
            // TripCreateActivity.
            val pos = arguments?.getInt("pos") ?: 0
            val tripActivity = activity as TripCreateActivity
            tripDailyEntity = tripActivity.list[pos]
        }

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
        }

        companion object {
            /**
             * Only the position goes into the arguments, so a fragment recreated by the system
             * looks its day up again in the rebuilt list.
             */
            fun newInstance(position: Int): TripCreateFragment {
                val fragment = TripCreateFragment()

                val args = Bundle()
                args.putInt("pos", position)
                fragment.arguments = args

                return fragment
            }
        }

        fun toTripDetailDailyActivity() {
            if (scenicSpotFilling && activity is TripCreateActivity) {
                scenicSpotFilling = false

                (activity as TripCreateActivity).notifyRequestingMessageChange(
                        "景点信息已加载",
                        true,
                        R.mipmap.sneaker_success,
                        Color.WHITE,
                        4280229663.toInt()
                )
            }

            // The day is serialized with IgnoreStrategy and passed as the "tripDailyEntity" extra
            // to TripDetailDailyActivity.
            val g = GsonBuilder().addSerializationExclusionStrategy(IgnoreStrategy()).create()
            startActivity(TripDetailDailyActivity::class.java, mapOf("tripDailyEntity" to g.toJson(tripDailyEntity)))
        }

        override fun onCreateView(inflater: LayoutInflater, convertView: ViewGroup?, savedInstanceState: Bundle?): View {
            // The container must be non-null here; attachToRoot is false because the fragment
            // manager adds the returned view itself.
            return LayoutInflater.from(convertView!!.context).inflate(R.layout.trip_create_fragment, convertView, false)
        }

        override fun onActivityCreated(savedInstanceState: Bundle?) {
            super.onActivityCreated(savedInstanceState)
            // Read here and not in onCreate: a fragment restored after recreation is created
            // during the activity's super.onCreate, before list is filled.
            initTripDailyEntity()
            view!!.findViewById<TextView>(R.id.vTripTime).text = tripDailyEntity.groupDate.secondsDayTimeInfo("yyyy-MM-dd W_CH")

            val vTemplate = view!!.findViewById<ImageView>(R.id.vTemplate)
            vTemplate.setOnClickListener { toTripDetailDailyActivity() }

            val vDaily = view!!.findViewById<ViewPager>(R.id.vDaily)
            // With three pages and a limit of 2, every page stays within reach of the current one,
            // so none of the three layouts is destroyed while the fragment's view exists.
            vDaily.offscreenPageLimit = 2
            vDaily.adapter = object : PagerAdapter() {
                // These are the three tab titles; inside this adapter they hide the activity's day
                // list of the same name, and getCount and getPageTitle read them.
                val list = Arrays.asList("行程", "用餐", "酒店")

                override fun instantiateItem(container: ViewGroup, position: Int): Any {
                    return when (position) {
                        // Each position builds its layout, binds the day, adds it to the container
                        // and returns the view itself as the page key.
                        0 -> {
                            val basicLayout = TripCreateBasicLayout(container.context)
                            basicLayout.set(tripDailyEntity)
                            container.addView(basicLayout)
                            basicLayout
                        }
                        1 -> {
                            val diningLayout = TripCreateDiningLayout(container.context)
                            diningLayout.set(tripDailyEntity)
                            container.addView(diningLayout)
                            diningLayout
                        }

                        2 -> {
                            val stayLayout = TripCreateStayLayout(container.context)
                            // The stay layout receives the iwHelper of the hosting base activity
                            // through init before the day is bound with set.
                            val iwHelper = stayLayout.activity().base().iwHelper()
                            stayLayout.init(iwHelper)
                            stayLayout.set(tripDailyEntity)
                            container.addView(stayLayout)
                            stayLayout
                        }
                        else -> View(container.context)
                    }
                }

                override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
                    container.removeView(obj as View)
                }

                override fun isViewFromObject(view: View, obj: Any): Boolean {
                    // Pages are their own keys, so a plain equality check matches a view to its
                    // page.
                    return view == obj
                }

                override fun getCount(): Int {
                    return list.size
                }

                override fun getPageTitle(position: Int): CharSequence {
                    return list[position]
                }
            }
            view!!.findViewById<SmartTabLayout1>(R.id.vDailySmartTab).setViewPager(view!!.findViewById(R.id.vDaily))
            // A tab chosen in the strip moves vDaily to the same position.
            view!!.findViewById<SmartTabLayout1>(R.id.vDailySmartTab).setSmartPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
                override fun onPageSelected(position: Int) {
                    vDaily.currentItem = position
                }
            })

        }
    }


}
