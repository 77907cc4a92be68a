/*
 * Shows one day of a trip plan as a single row in a list. The activity reads that day as a JSON
 * string from its launch intent and decodes it with a Gson that can read Uri values. It then hands
 * the day to an adapter hosted inside a vlayout DelegateAdapter as a one-element list. The
 * adapter's view holder fills the row with the date, either a free-style notice or a stack of
 * vehicle and scenic-spot views, meals, hotel text and a thumbnail strip that opens the image
 * viewer. Smooth scrolling goes through a scroller that snaps the target item to the top.
 */
package com.android.travelorange.business.trip

import android.net.Uri
import android.os.Bundle
import android.support.v7.widget.RecyclerView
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
import com.android.travelorange.BaseActivity
import com.android.travelorange.animDelay
import com.android.travelorange.fromJson
import com.android.travelorange.secondsDayTimeInfo
import com.android.travelorange.view.PictureEntity
import com.android.travelorange.view.PicturesLayout
import com.android.travelorange.view.recyclerview.TopSnappedSmoothScroller
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.garbelor.guide.question.R

import jp.wasabeef.recyclerview.animators.FadeInAnimator

class TripDetailDailyActivity : BaseActivity() {

    /**
     * Assigned in onCreate before the adapter receives any data, so binding never reads it
     * uninitialised.
     */
    private lateinit var uiData: TripDailyEntity

    private val tripContentAdapter = TripContentAdapter()

    /**
     * Assigned only after the layout manager exists, because the scroller is built from that
     * manager; the override that reads it runs only when a scroll is requested.
     */
    private lateinit var smoothScroller: RecyclerView.SmoothScroller

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.trip_detail_daily_activity)

        // Registering the Uri deserializer lets any Uri-typed field in the decoded object graph be
        // read from JSON.
        val gson = GsonBuilder()
                .registerTypeAdapter(Uri::class.java, PictureEntity.UriDeserializer())
                .create()

        // The `!!` throws if the extra is absent, so whoever starts this activity must put the
        // JSON under this exact key.
        val str = intent.getStringExtra("tripDailyEntity")!!
        this.uiData = gson.fromJson(str, TripDailyEntity::class.java)

        val vRecycler = findViewById<RecyclerView>(R.id.vRecycler)
        vRecycler.setItemAnimator(FadeInAnimator())


        // Overrides the default smooth scroll so every smoothScrollToPosition call reuses the
        // single top-snapping scroller with a new target.
        val virtualLayoutManager = object : VirtualLayoutManager(vRecycler.context) {
            override fun smoothScrollToPosition(recyclerView: RecyclerView?, state: RecyclerView.State?, position: Int) {
                smoothScroller.setTargetPosition(position)
                startSmoothScroll(smoothScroller)
            }
        }
        smoothScroller = TopSnappedSmoothScroller(vRecycler.context, virtualLayoutManager)
        vRecycler.layoutManager = virtualLayoutManager

        val delegateAdapter = DelegateAdapter(virtualLayoutManager)
        vRecycler.adapter = delegateAdapter
        delegateAdapter.addAdapter(tripContentAdapter)

        delegateAdapter.notifyDataSetChanged()
        // A one-element list, so the adapter shows exactly one row, at position 0.
        tripContentAdapter.set(listOf(uiData))

        vRecycler.animDelay(R.anim.fade_in, 0)
    }

    inner class TripContentAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {

        val layoutHelper = LinearLayoutHelper()

        val dataList = mutableListOf<TripDailyEntity>()

        /**
         * Replaces the whole contents and redraws everything; no item-level change notifications
         * are sent.
         */
        fun set(sourceList: List<TripDailyEntity>) {
            dataList.clear()
            dataList.addAll(sourceList)
            notifyDataSetChanged()
        }

        /**
         * Returns the same LinearLayoutHelper every time, which stacks this adapter's items
         * vertically.
         */
        override fun onCreateLayoutHelper(): LayoutHelper {
            return layoutHelper
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.trip_detail_list_content, parent, false)
            return ViewHolder(v)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // The cast holds because onCreateViewHolder only ever creates this ViewHolder type.
            val viewHolder = holder as ViewHolder
            viewHolder.refresh(dataList[position], position)
        }

        override fun getItemCount(): Int {
            return dataList.size
        }

        inner class ViewHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {

            /**
             * Hidden once in init and never shown again by this holder.
             */
            val vMenu: View = itemView.findViewById(R.id.vMenu)
            val vFreeStyleTip: View
            val vFreeStyleTipLine: View
            val vTime: TextView

            val layVehiclesOrScenicSpots: LinearLayout
            val vDining: TextView
            val vStay: TextView
            val layPictures: PicturesLayout
            lateinit var tdi: TripDailyEntity
            /**
             * Stays -1 until the first refresh.
             */
            var pos = -1

            init {
                vFreeStyleTip = itemView.findViewById(R.id.vFreeStyleTip)
                vFreeStyleTipLine = itemView.findViewById(R.id.vFreeStyleTipLine)
                vTime = itemView.findViewById(R.id.vTime)
                layVehiclesOrScenicSpots = itemView.findViewById(R.id.layVehiclesOrScenicSpots)
                vDining = itemView.findViewById(R.id.vDining)
                vStay = itemView.findViewById(R.id.vStay)
                layPictures = itemView.findViewById(R.id.layPictures)
                vMenu.visibility = View.GONE
            }

            /**
             * Rewrites every field on each bind, because a recycled holder still carries the
             * previous day's views and text.
             */
            fun refresh(tripDailyEntity: TripDailyEntity, position: Int) {
                tdi = tripDailyEntity
                pos = position


                // A groupDate of 0 means no date, so a placeholder is shown instead of a formatted
                // month and day.
                if (tdi.groupDate != 0L) {
                    vTime.text = secondsDayTimeInfo(tdi.groupDate, "MM-dd_CH_without_zero")
                }
                else {
                    vTime.text = "X月X日"
                }

                //车辆信息、景点信息
                layVehiclesOrScenicSpots.removeAllViewsInLayout()
                // Only the value 1 counts as free style and hides the vehicle/spot list; any other
                // value shows it. The list was just emptied without a layout pass so that a
                // recycled row does not pile up old children.
                if (tdi.isFreeStyle == 1) {
                    vFreeStyleTip.visibility = View.VISIBLE
                    vFreeStyleTipLine.visibility = View.VISIBLE
                    layVehiclesOrScenicSpots.visibility = View.GONE
                } else {
                    vFreeStyleTip.visibility = View.GONE
                    vFreeStyleTipLine.visibility = View.GONE
                    layVehiclesOrScenicSpots.visibility = View.VISIBLE
                    tdi.convertUIListForDisplay()
                    if (tdi.vehiclesOrScenicSpots.isNotEmpty()) {
                        for (it in tdi.vehiclesOrScenicSpots) {
                            // Entries that are neither vehicles nor scenic spots are skipped
                            // without adding any view.
                            when (it) {
                                is VehicleEntity -> {
                                    val vehicleLayout = TripDetailVehicleLayout(itemView.context)
                                    vehicleLayout.set(it)
                                    layVehiclesOrScenicSpots.addView(vehicleLayout)
                                }
                                is ScenicSpotEntity -> {
                                    val scenicSpotLayout = TripDetailScenicSpotLayout(itemView.context)
                                    // Scenic spots get the same iwHelper() object that the hotel
                                    // thumbnails use below.
                                    scenicSpotLayout.set(it, iwHelper())
                                    layVehiclesOrScenicSpots.addView(scenicSpotLayout)
                                }
                            }
                        }
                    }
                }

                //餐饮信息
                val dinners = tdi.dinners
                // Codes 1, 2 and 3 mean self-arranged, buffet and group meal; any other code shows
                // "other". For example, breakfast 2 with description "hotel" gives 自助餐(hotel), and
                // an empty description adds nothing.
                var sBreakfast = when (dinners.breakfast) {
                    1 -> "自理"
                    2 -> "自助餐"
                    3 -> "团餐"
                    else -> "其它方式"
                }
                sBreakfast += if (dinners.breakfastDesc.isEmpty()) "" else "(${dinners.breakfastDesc})"
                var sLunch = when (dinners.lunch) {
                    1 -> "自理"
                    2 -> "自助餐"
                    3 -> "团餐"
                    else -> "其它方式"
                }
                sLunch += if (dinners.lunchDesc.isEmpty()) "" else "(${dinners.lunchDesc})"
                var sDinner = when (dinners.dinner) {
                    1 -> "自理"
                    2 -> "自助餐"
                    3 -> "团餐"
                    else -> "其它方式"
                }
                sDinner += if (dinners.dinnerDesc.isEmpty()) "" else "(${dinners.dinnerDesc})"
                // The three meals are joined on separate lines, each behind its own label.
                vDining.text = "早餐：" + sBreakfast + "\n午餐：" + sLunch + "\n晚餐：" + sDinner

                //住宿信息
                val desc = tdi.hotels.desc
                val imgs: List<String>
                // An empty hotel name shows a "no content" placeholder. Otherwise the name is
                // shown, with the description on a new line only when it is not empty.
                vStay.text = if (tdi.hotels.hotelName.isEmpty()) {
                    "暂无内容"
                } else {
                    "名称：" + tdi.hotels.hotelName +
                            if (desc.isEmpty()) "" else "\n" + desc
                }
                //房屋图片
                imgs = if (tdi.hotels.hotelImage.isEmpty()) {
                    arrayListOf()
                } else {
                    // hotelImage holds a JSON array of strings. An empty string skips parsing and
                    // yields no images.
                    tdi.hotels.fromJson<List<String>>(tdi.hotels.hotelImage,
                            object : TypeToken<List<String>>() {}.type)
                }

                val imgList = arrayListOf<Uri>()
                imgs.forEach {
                    // Each string is turned into a Uri as it is, without any check.
                    val uri = Uri.parse(it)
                    imgList.add(uri)
                }

                // The same Uri list is passed for both arguments.
                layPictures.set(imgList, imgList)
                // The strip is hidden entirely when the hotel has no images.
                layPictures.visibility = if (imgs.isNotEmpty()) View.VISIBLE else View.GONE
                // A new callback is set on every bind and replaces the one set for the previous
                // day.
                layPictures.setCallback(object : PicturesLayout.Callback {
                    override fun onThumbPictureClick(i: ImageView, imageGroupList: SparseArray<ImageView>, urlList: List<Uri>) {
                        iwHelper().show(i, imageGroupList, urlList)
                    }
                })

            }
        }
    }

}
