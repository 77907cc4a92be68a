/*
 * Shows a tour group's itinerary day by day in one scrolling list, and lets the user jump to a
 * day, reopen the trip for editing or save a day as a template. onCreate decodes the group from
 * the intent, builds a VirtualLayoutManager whose DelegateAdapter stacks four sub-adapters, then
 * calls requestQueryTripTextDetail. That request, which also reruns on a TRIP_TEXT_INFO_UPDATED
 * bus event, turns the server's per-day records into one TripDailyEntity per calendar day in
 * uiList and hands copies to three adapters. Rows follow adapter order: one overview row, one
 * digest header row, one digest row per day, then one detail row per day.
 */
package com.android.travelorange.business.trip

import android.net.Uri
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ImageSpan
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.LayoutHelper
import com.alibaba.android.vlayout.VirtualLayoutManager
import com.alibaba.android.vlayout.layout.LinearLayoutHelper
import com.alibaba.android.vlayout.layout.SingleLayoutHelper
import com.android.travelorange.BaseActivity
import com.android.travelorange.Bus
import com.android.travelorange.BusEvent
import com.android.travelorange.Candy
import com.android.travelorange.analyticsOnEvent
import com.android.travelorange.calendar
import com.android.travelorange.compatGetDrawable
import com.android.travelorange.fromJson
import com.android.travelorange.secondsDayTimeInfo
import com.android.travelorange.secondsDaySecondsStartTimeStamp
import com.android.travelorange.startActivity
import com.android.travelorange.timeInSeconds
import com.android.travelorange.toJson
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requester
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.resp.GroupInfo
import com.android.travelorange.api.resp.ScenicSpotsInfoForQuery
import com.android.travelorange.utils.gson.IgnoreStrategy
import com.android.travelorange.view.PicturesLayout
import com.android.travelorange.view.recyclerview.TopSnappedSmoothScroller
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.garbelor.guide.question.R

import java.net.URLDecoder
import java.util.Calendar

import jp.wasabeef.recyclerview.animators.FadeInAnimator

/**
 * Screen that loads one group's itinerary and renders it through four stacked sub-adapters sharing
 * a single RecyclerView; the inner adapters are inner classes so they can read edit, uiList and
 * the other adapters' counts.
 */
class TripDetailActivity : BaseActivity() {
    /**
     * Group decoded from the "groupInfo" extra in onCreate; its groupId drives the query and its
     * start and end times bound the list of days.
     */
    private lateinit var gi: GroupInfo
    /**
     * Assigned only inside onSuccess, so reading it before the first successful load throws; the
     * menu, list and top buttons that read it or jump through it are made visible only after that
     * assignment.
     */
    lateinit var uiList: List<TripDailyEntity>    //主界面会显示这里的数据

    /**
     * Exposed so click handlers can add its itemCount (always 1) into the scroll offset for detail
     * rows.
     */
    val tripOverviewAdapter = TripOverviewAdapter()
    /**
     * Contributes a fixed 1 to the scroll offset, though it never receives data.
     */
    val tripDigestHeaderAdapter = TripDigestHeaderAdapter()
    /**
     * Its itemCount equals the number of days once loaded, which is the last term of the offset to
     * the first detail row.
     */
    val tripDigestContentAdapter = TripDigestContentAdapter()
    private val tripContentAdapter = TripContentAdapter()
    /**
     * Defaults to true, but onCreate overwrites it from the "edit" extra before any view holder is
     * created, so TripContentAdapter's holders see the final value.
     */
    private var edit = true
    /**
     * Shared by every programmatic scroll; lateinit because it needs the layout manager, which is
     * created first.
     */
    lateinit var smoothScroller: RecyclerView.SmoothScroller

    /**
     * Order matters here: gi and edit must be set before the menu listener or any request uses
     * them, and the layout manager must exist before smoothScroller and the DelegateAdapter are
     * built from it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.trip_detail_activity)

        // A missing extra fails here, because the value is held in a non-null String.
        val groupInfoStr: String = intent.getStringExtra("groupInfo")
        gi = fromJson(groupInfoStr, GroupInfo::class.java)
        // Only the text "true", in any letter case, yields true; any other text leaves editing
        // off.
        edit = intent.getStringExtra("edit").toBoolean()
        //提早隐藏保存按钮
        layTitle?.vMenu?.visibility = View.INVISIBLE
        // Reopens the trip in TripCreateActivity in edit mode, passing the group and the current
        // day list as JSON; fields excluded by IgnoreStrategy are left out of the day list on
        // serialization.
        layTitle?.vMenu?.setOnClickListener {
            val map = mapOf(
                    "groupInfo" to toJson(gi),
                    "edit" to true.toString(),
                    "tripDailyInfoList" to GsonBuilder().addSerializationExclusionStrategy(IgnoreStrategy()).create().toJson(uiList)
            )
            startActivity(TripCreateActivity::class.java, map)
        }

        // The same view is looked up again by id inside later click handlers rather than captured
        // here.
        val recyclerView = findViewById<RecyclerView>(R.id.vRecycler)
        //item 淡入动画
        recyclerView.itemAnimator = FadeInAnimator()
        //各种 item layout 的管理器
        val layoutManager = object : VirtualLayoutManager(recyclerView.context) {
            // Overridden so every smoothScrollToPosition call, from either button or a digest row,
            // goes through the shared top-snapping scroller; the target is reset before each start
            // because the same scroller object is reused.
            override fun smoothScrollToPosition(recyclerView: RecyclerView?, state: RecyclerView.State?, position: Int) {
                smoothScroller.targetPosition = position
                startSmoothScroll(smoothScroller)
            }
        }
        //滚动时目标项对齐顶部
        smoothScroller = TopSnappedSmoothScroller(recyclerView.context, layoutManager)
        recyclerView.layoutManager = layoutManager
        // The DelegateAdapter splits the global position range among sub-adapters in the order
        // they are added below.
        val delegateAdapter = DelegateAdapter(layoutManager)
        recyclerView.adapter = delegateAdapter
        // 添加各种功能的adapter
        listOf(
                tripOverviewAdapter,
                tripDigestHeaderAdapter,
                tripDigestContentAdapter,
                tripContentAdapter
        ).forEach {
            // Add order fixes the row ranges: with 3 days, positions are overview 0, header 1,
            // digests 2-4 and details 5-7.
            delegateAdapter.addAdapter(it)
        }
        // At this point only the two fixed single-row adapters have items; the per-day adapters
        // stay empty until the request succeeds.
        delegateAdapter.notifyDataSetChanged()

        // Opens a dialog listing the days; picking one scrolls to that day's detail row.
        findViewById<ImageView>(R.id.vList).setOnClickListener {
            analyticsOnEvent("main_trip_operating_id", arrayOf("operating"), arrayOf("查看行程目录"))
            val dialog = TripDetailMarkDialog.Builder(this)
                    .setListener(object : TripDetailMarkDialog.ItemClickListener {
                        override fun onTripDailyMarkClick(view: View, tripDailyEntity: TripDailyEntity, position: Int) {
                            // Computed at click time so it reflects the current day count.
                            // Example: 3 days and a day with idx 1 gives 1 + 1 + 3 + 1 = position
                            // 6, the second detail row.
                            val offSet = tripOverviewAdapter.itemCount + tripDigestHeaderAdapter.itemCount + tripDigestContentAdapter.itemCount
                            findViewById<RecyclerView>(R.id.vRecycler).smoothScrollToPosition(tripDailyEntity.idx + offSet)
                        }
                    })
                    .setGroupInfo(uiList)
                    .create()
            dialog.show()

        }
        // Position 0 is the overview row, so this returns to the very top.
        findViewById<ImageView>(R.id.vTop).setOnClickListener {
            analyticsOnEvent("main_trip_operating_id", arrayOf("operating"), arrayOf("滑到顶部"))
            findViewById<RecyclerView>(R.id.vRecycler).smoothScrollToPosition(0)
        }

        // First load; later reloads come only through the bus event below.
        requestQueryTripTextDetail()
    }

    /**
     * Event Bus
     */
    override fun handleBusEventImpl(event: BusEvent) {
        // The base handling runs first; only a trip-text update triggers a reload, and every other
        // event is ignored here.
        super.handleBusEventImpl(event)
        when (event.act) {
            Bus.TRIP_TEXT_INFO_UPDATED -> requestQueryTripTextDetail()
            else -> {
            }
        }
    }

    /**
     * Queries the group's trip data and, on success, rebuilds uiList with exactly one entry per
     * day of the group's date range, whether or not the server returned a record for that day.
     */
    private fun requestQueryTripTextDetail() {
        requester(this@TripDetailActivity)
                .queryTrip(gi.groupId, 0)
                .requestSchedulers()
                .attach(this@TripDetailActivity)
                .subscribe(object : SimpleObserver<List<ScenicSpotsInfoForQuery>, ScenicSpotsInfoForQuery>() {
                    // Each success replaces uiList with a new list; the adapters keep their own
                    // copies, so the list they hold is not changed by a later reload until set is
                    // called again.
                    override fun onSuccess(data: List<ScenicSpotsInfoForQuery>) {
                        uiList = ArrayList()
                        // Truncating the start to 00:00:00 makes each curDate below a day-start
                        // stamp, which is what the find compares against.
                        val cStart = gi.startTime.calendar().apply {
                            // Set time start from beginning of the day
                            this.set(Calendar.HOUR_OF_DAY, 0)
                            this.set(Calendar.MINUTE, 0)
                            this.set(Calendar.SECOND, 0)
                        }
                        // The end time is not truncated.
                        val cEnd = gi.endTime.calendar()
                        // The loop below yields exactly dayCount entries; a count of zero or less
                        // leaves the list empty and every per-day adapter shows no rows.
                        val dayCount = Candy.timeInterval(cStart, cEnd)     //获得这段行程的总天数
                        (uiList as ArrayList<TripDailyEntity>).apply {
                            for (i in 0 until dayCount) {
                                // Day i starts i × 86400 seconds after the truncated start.
                                // Example: i = 2 gives start + 172800.
                                val curDate = cStart.timeInSeconds() + 86400 * i.toLong()    //当前天的日期
                                // Takes the first record whose date, reduced to its day start,
                                // equals curDate and converts it with index i. Records dated
                                // outside the range are dropped, and a day with no record becomes
                                // an empty entity that only carries its index and date.
                                val tripDi =
                                        data.find { it.groupDate.secondsDaySecondsStartTimeStamp() == curDate }
                                                ?.convertToScenicSpot(i)
                                                ?: TripDailyEntity().apply {
                                                    // idx is what the scroll offset uses to locate this
                                                    // day's detail row.
                                                    idx = i
                                                    groupDate = cStart.timeInSeconds() + idx * 86400
                                                }
                                add(tripDi)
                            }
                        }
                        //可以编辑的话就有保存按钮
                        if (edit) layTitle!!.vMenu!!.visibility = View.VISIBLE
                        // The jump buttons appear only after a load, since their handlers read
                        // uiList.
                        findViewById<ImageView>(R.id.vTop).visibility = View.VISIBLE
                        findViewById<ImageView>(R.id.vList).visibility = View.VISIBLE
                        // The digest header adapter is not given data; it always renders one
                        // static row.
                        tripOverviewAdapter.set(uiList)
                        tripDigestContentAdapter.set(uiList)
                        tripContentAdapter.set(uiList)
                    }
                }.ui(
                        ReqUi().toast2().fadeIn(findViewById(R.id.vRecycler))
                ))
    }

    //region tripOverviewAdapter
    inner class TripOverviewAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {
        /**
         * SingleLayoutHelper lays out exactly one full-width row, matching getItemCount below.
         */
        val layoutHelper = SingleLayoutHelper()
        val dataList = ArrayList<TripDailyEntity>()

        /**
         * Copies the source into dataList and refreshes the whole adapter; the same pattern is
         * repeated in the two per-day adapters.
         */
        fun set(sourceList: List<TripDailyEntity>) {
            dataList.apply {
                clear()
                addAll(sourceList)
                notifyDataSetChanged()
            }
        }

        //region * OVERRIDE BasicAdapter
        override fun onCreateLayoutHelper(): LayoutHelper {
            return layoutHelper
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context)
                    .inflate(R.layout.trip_detail_list_overview, parent, false)
            )
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ViewHolder).refresh()
        }

        /**
         * Always one row, even before data arrives; with an empty dataList every total reads 0.
         */
        override fun getItemCount(): Int {
            return 1
        }

        //endregion

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val vTotalScenicSpot: TextView = itemView.findViewById(R.id.vTotalScenicSpot)
            val vTotalDining: TextView = itemView.findViewById(R.id.vTotalDining)
            val vTotalStay: TextView = itemView.findViewById(R.id.vTotalStay)

            /**
             * Recomputes all totals from dataList on every bind, so the row reflects the list
             * given by the latest set call.
             */
            fun refresh() {
                // Counts individual sights across all spots of all days. Example: day 1 has spots
                // with sights [A, B] and [C], day 2 has [D], giving 4.
                vTotalScenicSpot.text =
                        "景点 共${
                        {
                            var count = 0
                            dataList.forEach {
                                it.scenicSpots.forEach {
                                    count += it.sights.size
                                }
                            }
                            count
                        }()
                        }处"

                // One DiningEntity per day, each holding that day's breakfast, lunch and dinner
                // codes.
                val dinners = ArrayList<DiningEntity>().apply {
                    dataList.forEach {
                        add(it.dinners)
                    }
                }
                // 1 自理, 2 自助, 3 团餐
                vTotalDining.text =
                        "用餐 共${dinners.size * 3}次 | 团餐${
                        {
                            var count = 0
                            dinners.forEach {
                                if (it.breakfast == 3) count++
                                if (it.lunch == 3) count++
                                if (it.dinner == 3) count++
                            }
                            count
                        }()
                        }次 自助${
                        {
                            var count = 0
                            dinners.forEach {
                                if (it.breakfast == 2) count++
                                if (it.lunch == 2) count++
                                if (it.dinner == 2) count++
                            }
                            count
                        }()
                        }次 自理${
                        {
                            var count = 0
                            dinners.forEach {
                                if (it.breakfast == 1) count++
                                if (it.lunch == 1) count++
                                if (it.dinner == 1) count++
                            }
                            count
                        }()
                        }次"
                // A day counts as one stay whenever its hotels value is not empty, so the result
                // is at most the number of days.
                vTotalStay.text =
                        "酒店 共入住${
                        {
                            var count = 0
                            dataList.forEach {
                                if (!it.hotels.isEmpty()) count++
                            }
                            count
                        }()
                        }次"
            }
        }
    }

    //endregion

    //region tripDigestHeaderAdapter
    inner class TripDigestHeaderAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Single static row; its only role in the logic is the fixed count of 1 it adds to scroll
         * offsets.
         */
        val layoutHelper = SingleLayoutHelper()

        //region * OVERRIDE BasicAdapter
        override fun onCreateLayoutHelper(): LayoutHelper {
            return layoutHelper
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context)
                    .inflate(R.layout.trip_detail_list_digest_header, parent, false)
            )
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ViewHolder).refresh()
        }

        override fun getItemCount(): Int {
            return 1
        }

        //endregion

        private inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            /**
             * Intentionally empty; the header's content comes entirely from its layout.
             */
            fun refresh() {

            }
        }
    }

    //endregion

    //region tripDigestContentAdapter
    inner class TripDigestContentAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Vertical list with one compact summary row per day, positioned directly after the header
         * row.
         */
        val layoutHelper = LinearLayoutHelper()
        val dataList = ArrayList<TripDailyEntity>()

        fun set(sourceList: List<TripDailyEntity>) {
            dataList.apply {
                clear()
                addAll(sourceList)
                notifyDataSetChanged()
            }
        }

        //region * OVERRIDE BasicAdapter
        override fun onCreateLayoutHelper(): LayoutHelper {
            return layoutHelper
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context)
                    .inflate(R.layout.trip_detail_list_digest_content, parent, false)
            )
        }

        /**
         * Passes the position so the holder can decide how to draw the connector lines at the ends
         * of the list.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ViewHolder).refresh(dataList[position], position)
        }

        override fun getItemCount(): Int {
            return dataList.size
        }

        //endregion

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            /**
             * Set on each bind; the click listener created once in init reads whichever day was
             * bound last, which keeps it correct when holders are recycled.
             */
            lateinit var tdi: TripDailyEntity

            val vLine1: View = itemView.findViewById(R.id.vLine1)
            val vLine2: View = itemView.findViewById(R.id.vLine2)
            val vTime: TextView = itemView.findViewById(R.id.vTime)
            val vAddress: TextView = itemView.findViewById(R.id.vAddress)
            val vDining: TextView = itemView.findViewById(R.id.vDining)
            val vStay: TextView = itemView.findViewById(R.id.vStay)
            val vScenicSpot: TextView = itemView.findViewById(R.id.vScenicSpot)
            val vFreeStyleTip: TextView = itemView.findViewById(R.id.vFreeStyleTip)
            val vAddressTip: View = itemView.findViewById(R.id.vAddressTip)
            val vScenicSpotTip: View = itemView.findViewById(R.id.vScenicSpotTip)
            val vMenu: View = itemView.findViewById(R.id.vMenu)
            /**
             * Adapter position from the latest bind; -1 until then.
             */
            var pos = -1

            init {
                // Jumps from this summary row to the same day's detail row, using the same offset
                // arithmetic as the day dialog.
                vMenu.setOnClickListener {
                    analyticsOnEvent("main_trip_operating_id", arrayOf("operating"), arrayOf("查看详情"))
                    val offSet = tripOverviewAdapter.itemCount + tripDigestHeaderAdapter.itemCount + tripDigestContentAdapter.itemCount
                    findViewById<RecyclerView>(R.id.vRecycler).smoothScrollToPosition(tdi.idx + offSet)
                }
            }

            /**
             * Every view's content and visibility is set on each bind so a recycled holder never
             * shows a previous day's values.
             */
            fun refresh(tripDailyEntity: TripDailyEntity, position: Int) {
                tdi = tripDailyEntity
                pos = position

                // The top connector is hidden on the first day and the last day gets a rounded
                // bottom background instead of the flat color. Example: with 3 days, row 0 hides
                // vLine1 and row 2 gets the rounded drawable.
                vLine1.visibility = if (pos == 0) View.INVISIBLE else View.VISIBLE
                if (pos >= dataList.size - 1) vLine2.setBackgroundResource(R.drawable.b_gray_efefef_round_9_bottom_shape)
                else vLine2.setBackgroundColor(0xFFEFEFEF.toInt())

                //time
                vTime.text = tdi.groupDate.secondsDayTimeInfo("MM-dd_CH_without_zero")

                //address
                val flag = "[vehicles]"
                // Builds one text line per vehicle leg, with the flag text marking where a vehicle
                // icon will be drawn over the text by an ImageSpan.
                tdi.let { tdi ->
                    if (tdi.vehicles.isNotEmpty()) {
                        val addressInfoList = ArrayList<String>()
                        for (index in tdi.vehicles.indices) {
                            // An empty start or end location falls back to placeholder text so the
                            // flag never sits at the line edge.
                            val startAddressInfo =
                                    if (tdi.vehicles[index].startLocation.isNotEmpty()) tdi.vehicles[index].startLocation else "未填写出发地"
                            val endAddressInfo =
                                    if (tdi.vehicles[index].endLocation.isNotEmpty()) tdi.vehicles[index].endLocation else "未填写目的地"

                            // With a single leg there is no number and no newline. With several
                            // legs each is numbered from 1, and every leg but the last ends in a
                            // newline.
                            addressInfoList.add(
                                    "${if (tdi.vehicles.size <= 1) "" else "${index + 1}."}$startAddressInfo $flag $endAddressInfo${if (index < tdi.vehicles.size - 1) "\n" else ""}"
                            )
                        }
                        // The legs are joined with no separator, since the newlines are already
                        // inside each entry.
                        vAddress.text = addressInfoList.joinToString("").run {
                            SpannableString(this)
                        }.apply {
                            // total holds the combined length of all earlier legs, turning each
                            // leg's local flag position into an offset in the joined text.
                            var total = 0
                            //相当于后面把前面的长度加起来
                            addressInfoList.forEachIndexed { index, it: String ->
                                val res = when (tdi.vehicles[index].vehicleId) {
                                    1L -> R.mipmap.trip_detail_vehicle_plane
                                    2L -> R.mipmap.trip_detail_vehicle_car
                                    3L -> R.mipmap.trip_detail_vehicle_ship
                                    4L -> R.mipmap.trip_detail_vehicle_train
                                    else -> R.mipmap.trip_detail_vehicle_unhandled
                                }
                                val d = this@ViewHolder.compatGetDrawable(res, 0.8f)
                                // Example: legs "1.A [vehicles] B\n" (17 characters) and "2.C
                                // [vehicles] D" put the spans at 4 to 14 and at 4 + 17 = 21 to 31.
                                val start = addressInfoList[index].split(flag)[0].length + total
                                // The span covers exactly the flag's characters, so the icon
                                // replaces the flag text on screen.
                                this.setSpan(
                                        ImageSpan(d, ImageSpan.ALIGN_BASELINE),
                                        start,
                                        start + flag.length,
                                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                                )
                                // Advanced after the span is placed, so the first leg uses offset
                                // 0.
                                total += addressInfoList[index].length
                            }

                        }
                    } else {
                        // With no vehicles, a fixed line of two placeholders gets the generic
                        // icon; the flag starts after the six-character placeholder and its space,
                        // at 7, so the span covers 7 to 17.
                        val empty = "未填写出发地 $flag 未填写目的地"
                        SpannableString(empty).apply {
                            val d = this@ViewHolder.compatGetDrawable(R.mipmap.trip_detail_vehicle_unhandled, 0.8f)
                            val start = empty.split(flag)[0].length
                            this.setSpan(
                                    ImageSpan(d, ImageSpan.ALIGN_BASELINE),
                                    start,
                                    start + flag.length,
                                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                            )

                        }.also { vAddress.text = it }
                    }

                }

                //object =>景点
                tdi.let { tdi ->
                    if (tdi.scenicSpots.isNotEmpty()) {
                        // Builds one entry per scenic spot, listing its sights separated by
                        // spaces.
                        val scenicSpotInfoList = ArrayList<String>()
                        for (index in tdi.scenicSpots.indices) {
                            // Reading an element throws if it is not a ScenicSpotEntity.
                            // With several spots every entry is numbered and ends in a newline. A
                            // single spot gets neither.
                            scenicSpotInfoList.add(
                                    "${if (tdi.scenicSpots.size <= 1) "" else "${index + 1}."}${tdi.scenicSpots[index].sights.joinToString(" ")}${if (tdi.scenicSpots.size <= 1) "" else "\n"}"
                            )
                        }
                        // Entries are joined with no separator, since multi-spot entries already
                        // end in a newline.
                        vScenicSpot.text = scenicSpotInfoList.joinToString("")
                    } else vScenicSpot.text = ""
                    // Catches both the no-spot case and a single spot with no sights, which also
                    // joins to empty text; either shows the placeholder.
                    vScenicSpot.text.let {
                        if (it.isNullOrEmpty()) vScenicSpot.text = "暂无内容"
                    }
                }

                //dinner: 1 自理, 2 自助餐, 3 团餐
                vDining.text =
                        "${with(tdi.dinners) {
                            "早餐：${
                            when (breakfast) {
                                1 -> "自理"
                                2 -> "自助餐"
                                3 -> "团餐"
                                else -> "其它方式"
                            }
                            }\n"
                        }}${with(tdi.dinners) {
                            "午餐：${
                            when (lunch) {
                                1 -> "自理"
                                2 -> "自助餐"
                                3 -> "团餐"
                                else -> "其它方式"
                            }
                            }\n"
                        }}${with(tdi.dinners) {
                            "晚餐：${
                            when (dinner) {
                                1 -> "自理"
                                2 -> "自助餐"
                                3 -> "团餐"
                                else -> "其它方式"
                            }
                            }"
                        }}"

                //stay
                vStay.text = tdi.hotels.hotelName
                vStay.text.let {
                    if (it.isEmpty()) vStay.text = "暂无内容"
                }

                // A value of 1 hides the route and sights sections and shows the free-style tip;
                // any other value shows them. Both branches set all five views so recycled rows
                // are reset.
                if (tdi.isFreeStyle == 1) {
                    vFreeStyleTip.visibility = View.VISIBLE
                    vAddressTip.visibility = View.GONE
                    vAddress.visibility = View.GONE
                    vScenicSpotTip.visibility = View.GONE
                    vScenicSpot.visibility = View.GONE
                } else {
                    vFreeStyleTip.visibility = View.GONE
                    vAddressTip.visibility = View.VISIBLE
                    vAddress.visibility = View.VISIBLE
                    vScenicSpotTip.visibility = View.VISIBLE
                    vScenicSpot.visibility = View.VISIBLE
                }
            }
        }
    }

    //endregion

    //region tripContentAdapter

    inner class TripContentAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {
        /**
         * One full-detail row per day; these rows begin right after the last digest row, which is
         * where the scroll offsets point.
         */
        val layoutHelper = LinearLayoutHelper()
        val dataList = ArrayList<TripDailyEntity>()

        fun set(sourceList: List<TripDailyEntity>) {
            dataList.apply {
                clear()
                addAll(sourceList)
                notifyDataSetChanged()
            }
        }

        //region * OVERRIDE BasicAdapter
        override fun onCreateLayoutHelper(): LayoutHelper {
            return layoutHelper
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context)
                    .inflate(R.layout.trip_detail_list_content, parent, false)
            )
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ViewHolder).refresh(dataList[position], position)
        }

        override fun getItemCount(): Int {
            return dataList.size
        }

        //endregion

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            /**
             * Read by the template click in init; it always holds the day from the latest bind.
             */
            lateinit var tdi: TripDailyEntity
            val vMenu: View = itemView.findViewById(R.id.vMenu)
            val vFreeStyleTip: View = itemView.findViewById(R.id.vFreeStyleTip)
            val vFreeStyleTipLine: View = itemView.findViewById(R.id.vFreeStyleTipLine)
            val vTime: TextView = itemView.findViewById(R.id.vTime)
            val layVehiclesOrScenicSpots: LinearLayout = itemView.findViewById(R.id.layVehiclesOrScenicSpots)
            val vDining: TextView = itemView.findViewById(R.id.vDining)
            val vStay: TextView = itemView.findViewById(R.id.vStay)
            val layPictures: PicturesLayout = itemView.findViewById(R.id.layPictures)
            var pos = -1

            init {
                // Set once when the holder is created, which is valid because edit is fixed in
                // onCreate before any holder exists.
                vMenu.visibility = if (edit) View.VISIBLE else View.GONE
                vMenu.setOnClickListener {
                    vMenu.analyticsOnEvent("main_trip_operating_id", arrayOf("operating"), arrayOf("设为模板"))
                    // Serializes only this day, skipping fields excluded by IgnoreStrategy, and
                    // opens template creation with it.
                    val json = GsonBuilder().addSerializationExclusionStrategy(IgnoreStrategy()).create().toJson(tdi)
                    vMenu.startActivity(TripTemplateCreateActivity::class.java, mapOf("tripTemplateInfo" to json))
                }

            }

            /**
             * Rebuilds the row from tdi on every bind, including child views, so nothing from a
             * recycled holder's previous day remains.
             */
            fun refresh(tripDailyEntity: TripDailyEntity, position: Int) {
                tdi = tripDailyEntity
                pos = position

                //time
                vTime.text = tdi.groupDate.secondsDayTimeInfo("MM-dd_CH_without_zero")

                //vehicles or scenicSpots
                layVehiclesOrScenicSpots.removeAllViewsInLayout()
                // Free-style days show only the tip and its line; the route and sights container
                // is hidden and left empty.
                if (tdi.isFreeStyle == 1) {
                    vFreeStyleTip.visibility = View.VISIBLE
                    vFreeStyleTipLine.visibility = View.VISIBLE
                    layVehiclesOrScenicSpots.visibility = View.GONE
                } else {
                    vFreeStyleTip.visibility = View.GONE
                    vFreeStyleTipLine.visibility = View.GONE
                    layVehiclesOrScenicSpots.visibility = View.VISIBLE
                    // Called on every bind, before the loop reads vehiclesOrScenicSpots.
                    tdi.convertUIListForDisplay()
                    // Each entry becomes a new child view in list order; entries that are neither
                    // VehicleEntity nor ScenicSpotEntity are skipped.
                    for (obj in tdi.vehiclesOrScenicSpots) {
                        if (obj is VehicleEntity) {
                            layVehiclesOrScenicSpots.addView(
                                    TripDetailVehicleLayout(itemView.context).apply {
                                        set(obj)
                                    }
                            )
                        } else if (obj is ScenicSpotEntity) {
                            layVehiclesOrScenicSpots.addView(
                                    TripDetailScenicSpotLayout(itemView.context).apply {
                                        set(obj, iwHelper())
                                    }
                            )
                        }
                    }
                }

                //dinners: 1 自理, 2 自助餐, 3 团餐
                tdi.let {
                    // Each meal line adds its description in parentheses when it is not empty, and
                    // unknown codes show a "no meal arranged" label instead of the digest's
                    // fallback. Example: lunch 3 with description X gives "午餐：团餐(X)".
                    with(it.dinners) {
                        vDining.text = (
                                "早餐：${
                                when (breakfast) {
                                    1 -> "自理"
                                    2 -> "自助餐"
                                    3 -> "团餐"
                                    else -> "未选择用餐安排"
                                }
                                }${
                                if (breakfastDesc.isEmpty()) ""
                                else "(${breakfastDesc})"
                                }\n" +
                                        "午餐：${
                                        when (lunch) {
                                            1 -> "自理"
                                            2 -> "自助餐"
                                            3 -> "团餐"
                                            else -> "未选择用餐安排"
                                        }
                                        }${
                                        if (lunchDesc.isEmpty()) ""
                                        else "(${lunchDesc})"
                                        }\n" +
                                        "晚餐：${
                                        when (dinner) {
                                            1 -> "自理"
                                            2 -> "自助餐"
                                            3 -> "团餐"
                                            else -> "未选择用餐安排"
                                        }
                                        }${
                                        if (dinnerDesc.isEmpty()) ""
                                        else "(${dinnerDesc})"
                                        }"
                                )
                    }
                }

                //stay
                with(tdi.hotels) {
                    // Empty hotels show the placeholder. Otherwise a name line appears only when
                    // the name is set, followed by the URL-decoded description, placed on a new
                    // line when there is a name. URLDecoder turns '+' into spaces and throws
                    // IllegalArgumentException on a malformed '%' escape.
                    if (isEmpty()) vStay.text = "暂无内容"
                    else vStay.text = ("${if (hotelName.isEmpty()) "" else "名称：$hotelName"}${
                    if (hotelName.isEmpty()) URLDecoder.decode(desc, "UTF-8")
                    else "\n" + URLDecoder.decode(desc, "UTF-8")
                    }")
                }

                //pictures
                val pictureList: List<String> =
                        if (tdi.hotels.hotelImage.isEmpty()) ArrayList()
                        else tdi.hotels.fromJson(tdi.hotels.hotelImage, object : TypeToken<List<String>>() {}.type)

                // Each stored string is parsed into a Uri for the pictures layout.
                val newUriList = ArrayList<Uri>().apply {
                    pictureList.forEach {
                        add(Uri.parse(it))
                    }
                }
                layPictures.set(newUriList, newUriList)
                // The gallery is hidden when the day has no hotel pictures.
                layPictures.visibility = if (pictureList.isNotEmpty()) View.VISIBLE else View.GONE
                // The callback is replaced on each bind; tapping a thumbnail opens the image
                // viewer with the tapped view, all thumbnail views and the full URI list.
                layPictures.setCallback(object : PicturesLayout.Callback {
                    override fun onThumbPictureClick(i: ImageView, imageViewList: SparseArray<ImageView>, picturesList: List<Uri>) {
                        iwHelper().show(i, imageViewList, picturesList)
                    }
                })
            }
        }
    }
    //endregion
}
