/*
 * Builds the top block of a home page: a looping image banner, a scrolling text ticker, shortcut
 * buttons and a horizontal strip of demands for one city. The init block picks that city, wires
 * every view and calls requestQueryBanner. Only a successful banner reply starts auto-sliding and
 * then loads the ticker and the city's demand list. Picking another city goes through
 * SwitchCityActivity and comes back via handleActivityResult, which the host must forward. On
 * detach the city is saved for the next instance and the slide timer is stopped.
 */
package com.android.travelorange.business.home

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.support.design.widget.CoordinatorLayout
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.support.v4.widget.NestedScrollView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.android.travelorange.AMapLocationManager
import com.android.travelorange.Banner
import com.android.travelorange.RequestCode
import com.android.travelorange.activity
import com.android.travelorange.analyticsOnEvent
import com.android.travelorange.asImageInto
import com.android.travelorange.asyncInterval
import com.android.travelorange.convertDpToPx
import com.android.travelorange.fromJson
import com.android.travelorange.isLogined
import com.android.travelorange.loge
import com.android.travelorange.rx
import com.android.travelorange.secondsDayTimeInfo
import com.android.travelorange.spReadString
import com.android.travelorange.spWrite
import com.android.travelorange.startActivity
import com.android.travelorange.startActivityForResult
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.BannerInfo
import com.android.travelorange.api.resp.DemandInfo
import com.android.travelorange.api.resp.HomeMarqueeInfo
import com.android.travelorange.business.demand.DemandListActivity
import com.android.travelorange.business.demand.WxDemandDetailActivity
import com.android.travelorange.business.demand.WxDemandLocationListActivity
import com.android.travelorange.business.demand.WxDemandSearchActivity
import com.android.travelorange.business.search.SearchCityAndScenicSpotResultAdapter
import com.android.travelorange.business.search.SwitchCityActivity
import com.android.travelorange.business.ta.TaLocationListActivity
import com.android.travelorange.utils.GlideOptions
import com.android.travelorange.view.IndicatorView
import com.binaryfork.spanny.Spanny
import com.garbelor.guide.question.R
import com.sunfusheng.marqueeview.MarqueeView

import `in`.srain.cube.views.ptr.PtrFrameLayout

import io.reactivex.disposables.Disposable

class MainHomeTopLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    /**
     * Set from outside; its CoordinatorLayout behavior is expected to be a HomeWxDemandBehavior,
     * which is flagged for re-layout each time the demand strip is refreshed.
     */
    var layPage: MainHomePageLayout? = null

    /**
     * Both are assigned in init from the inflated layout and exposed for the host to use.
     */
    lateinit var vNestedScroll: NestedScrollView
    lateinit var layContent: LinearLayout
    private val bannerAdapter = BannerAdapter()
    private val locationDemandsAdapter = LocationDemandsAdapter()
    /**
     * The single running auto-slide timer, or null when stopped; notifyBannerAutoSliding always
     * disposes it before replacing it.
     */
    private var bannerAutoSlidingTask: Disposable? = null

    /**
     * Never null or empty once init has run, because of the fallback chain below; later !! uses
     * and handleActivityResult, which only assigns non-empty names, depend on that.
     */
    private var locationCity: String? = null //定位城市

    init {
        LayoutInflater.from(context).inflate(R.layout.main_home_top_layout, this)
        // The field is still null here, so the chain always runs: the city saved in
        // onDetachedFromWindow, then the last located city, then a fixed default.
        if (locationCity.isNullOrEmpty())
            locationCity = spReadString("location", "lastLocationDemandCity")
        if (locationCity.isNullOrEmpty())
            locationCity = AMapLocationManager.lastCity()
        if (locationCity.isNullOrEmpty())
            locationCity = "上海市"


        vNestedScroll = findViewById(R.id.vNestedScroll)
        layContent = findViewById(R.id.layContent)

        val vBanner: ViewPager = findViewById(R.id.vBanner)
        vBanner.adapter = bannerAdapter

        // Dragging pauses auto-sliding and lifting or cancelling restarts it, so the timer never
        // moves the page under the user's finger; returning false lets the ViewPager still handle
        // the swipe.
        vBanner.setOnTouchListener(object: OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> notifyBannerAutoSliding(false)

                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> notifyBannerAutoSliding(true)

                    MotionEvent.ACTION_MOVE -> notifyBannerAutoSliding(false)
                }
                return false
            }
        })

        vBanner.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            // Position can be far larger than the number of banners, because getCount loops.
            override fun onPageSelected(position: Int) {
                this@MainHomeTopLayout.findViewById<IndicatorView?>(R.id.vBannerIndicator)
                        ?.select(position, R.drawable.home_banner_dot_normal_shape, R.drawable.home_banner_dot_selected_shape)
            }

        })

        // The count label and the Ta shortcut both pass the current city to the screens they open.
        findViewById<TextView>(R.id.vCount).setOnClickListener {
            startActivity(WxDemandLocationListActivity::class.java, mapOf("locationCity" to locationCity!!))
        }

        findViewById<ImageView>(R.id.vStep).setOnClickListener {
            startActivity(TipWxDemandActivity::class.java)
        }

        findViewById<LinearLayout>(R.id.layInfo).setOnClickListener {
            startActivity(TipGuideInfoActivity::class.java)
        }

        findViewById<LinearLayout>(R.id.layAudit).setOnClickListener {
            startActivity(TipAuditActivity::class.java)
        }

        findViewById<LinearLayout>(R.id.layTime).setOnClickListener {
            startActivity(TipGuideArrangeActivity::class.java)
        }

        findViewById<FrameLayout>(R.id.layTa).setOnClickListener {
            startActivity(TaLocationListActivity::class.java, mapOf("locationCity" to locationCity!!))
        }

        findViewById<FrameLayout>(R.id.layWxDemand).setOnClickListener { //微需求按钮
            startActivity(WxDemandSearchActivity::class.java)
        }

        findViewById<FrameLayout>(R.id.layDemand).setOnClickListener {
            startActivity(DemandListActivity::class.java)

        }

        findViewById<RecyclerView>(R.id.layDemands).layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        findViewById<RecyclerView>(R.id.layDemands).adapter = locationDemandsAdapter

        // Both the location label and the switch button open the city picker; its answer arrives
        // in handleActivityResult under RequestCode.AREA.
        findViewById<TextView>(R.id.vLocationImage).setOnClickListener {
            startActivityForResult(SwitchCityActivity::class.java, RequestCode.AREA)
        }

        findViewById<TextView>(R.id.vLocationSwitch).setOnClickListener { //选择城市
            startActivityForResult(SwitchCityActivity::class.java, RequestCode.AREA)
        }

        requestQueryBanner()
    }

    /**
     * Logs only; visibility changes do not pause or resume the banner.
     */
    override fun onVisibilityChanged(changedView: View?, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        loge("main home top layout on Visibility changed $changedView    ## $visibility ")
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        loge("main home top layout on onDetachedFromWindow")
        // Saved under the same keys the init block reads first, so the next instance reopens on
        // this city.
        spWrite("location", "lastLocationDemandCity", locationCity!!)
        // Stops the timer so it does not keep ticking after the view leaves the window.
        notifyBannerAutoSliding(false)
    }

    /**
     * Called once from init, and again with a pull-to-refresh layout to reload; layRefresh is
     * handed to ReqUi so that layout's pull state follows the request.
     */
    fun requestQueryBanner(layRefresh: PtrFrameLayout? = null) {
        requester().queryBanner(2).requestSchedulers()
                .attach(this).subscribe(object : SimpleObserver<List<BannerInfo>, List<BannerInfo>>() {
                    override fun onSuccess(o: List<BannerInfo>) {
                        bannerAdapter.set(o)
                        // Restarts the slide timer for the new banner set; a previous timer is
                        // disposed first, so refreshing never stacks timers.
                        notifyBannerAutoSliding(true)

                        // The ticker and demand requests run only after a successful banner reply;
                        // if the banner request fails, neither is sent.
                        requestQueryHomeMarqueeList()

                        requestQueryLocationWXDemandList()
                    }
                }.ui(ReqUi().pull(layRefresh)))
    }

    private fun requestQueryHomeMarqueeList() {
        requester().homeMarqueeList().requestSchedulers()
                .attach(this).subscribe(object : SimpleObserver<List<HomeMarqueeInfo>, List<HomeMarqueeInfo>>() {
                    override fun onSuccess(o: List<HomeMarqueeInfo>) {
                        // Collects each entry's content() in reply order; entries are passed on
                        // even if content() is null.
                        val messageList = ArrayList<String?>(o.size)
                        for (info in o) {
                            messageList.add(info.content())
                        }
                        findViewById<MarqueeView>(R.id.vMarquee).startWithList(messageList)
                    }
                })
    }

    /**
     * The host must forward its activity results here, because this view and its demand cards
     * start SwitchCityActivity for RequestCode.AREA.
     */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            RequestCode.AREA -> if (resultCode == Activity.RESULT_OK) {
                val result = data?.getStringExtra("result")
                if (!result.isNullOrEmpty()) {
                    // The result is JSON for a SearchCityAndScenicSpotResultAdapter.Item; only its
                    // content name is used. An empty name leaves the city and list unchanged.
                    val item = fromJson(result!!, SearchCityAndScenicSpotResultAdapter.Item::class.java)
                    val city = item.content!!.name
                    if (!city.isNullOrEmpty()) {
                        locationCity = city
                        // Only the demand strip is reloaded for the new city; the banner and
                        // ticker stay as they are.
                        requestQueryLocationWXDemandList()
                    }
                }
            }
        }
    }

    /**
     * Always disposes the current timer first, so at most one runs. With run true, each tick moves
     * the banner one page forward from its current item.
     */
    private fun notifyBannerAutoSliding(run: Boolean) {
        bannerAutoSlidingTask?.dispose()
        bannerAutoSlidingTask = null
        if (run) {
            bannerAutoSlidingTask = asyncInterval(0L, 4L, Runnable {
                notifyBannerSliding(findViewById<ViewPager>(R.id.vBanner).currentItem + 1)
            })
        }
    }

    /**
     * Sets the page directly and updates the indicator in the same step, since the page listener
     * is also notified of the change.
     */
    private fun notifyBannerSliding(pos: Int) {
        findViewById<ViewPager>(R.id.vBanner).currentItem = pos
        findViewById<IndicatorView>(R.id.vBannerIndicator)
                .select(pos, R.drawable.home_banner_dot_normal_shape, R.drawable.home_banner_dot_selected_shape)
    }

    /**
     * The header label is updated to the chosen city before the request, so it shows the city even
     * while the list is loading.
     */
    private fun requestQueryLocationWXDemandList() {
        findViewById<TextView>(R.id.vLocationImage).text = "${locationCity}最近发布"
        requester().demandGetWxDemandListByPlace(0, 20, locationCity!!).requestSchedulers()
                .attach(this).subscribe(object : SimpleObserver<DemandInfo, DemandInfo>() {
                    override fun onSuccess(o: DemandInfo) {
                        // An empty reply hides both the list and the loading image and shows the
                        // empty-state layout. A non-empty reply shows the list and fills the
                        // adapter, which appends a city-switch card.
                        if (o.demandList.isEmpty()) {
                            findViewById<RecyclerView>(R.id.layDemands).visibility = View.GONE
                            findViewById<ImageView>(R.id.vLoading1).visibility = View.GONE
                            findViewById<LinearLayout>(R.id.layLocationEmpty).visibility = View.VISIBLE
                        } else {
                            findViewById<RecyclerView>(R.id.layDemands).visibility = View.VISIBLE
                            findViewById<LinearLayout>(R.id.layLocationEmpty).visibility = View.GONE
                            locationDemandsAdapter.set(o.demandList)
                        }
                        (layPage?.layoutParams as CoordinatorLayout.LayoutParams).apply {
                            (behavior as HomeWxDemandBehavior).reLayout = true
                        }
                        findViewById<TextView>(R.id.vCount).visibility = View.VISIBLE
                        // Built from three parts so that only the count is coloured, for example
                        // 12 shown in the span between the two fixed phrases.
                        findViewById<TextView>(R.id.vCount).text = Spanny().append("刚刚发布了")
                                .append("${o.count}", ForegroundColorSpan(0xFFFFD100.toInt()))
                                .append("个需求")
                    }
                }.ui(ReqUi().loading(findViewById<ImageView>(R.id.vLoading1), 400L)))
    }

    /**
     * Pages are plain ImageViews created per position; the view itself is the page key, which is
     * why isViewFromObject compares by identity.
     */
    inner class BannerAdapter : PagerAdapter() {

        private val bannerDataList = arrayListOf<BannerInfo>()

        /**
         * Replaces the whole list; notifyDataSetChanged makes the pager recount and rebuild its
         * pages.
         */
        fun set(dataList: List<BannerInfo>) {
            bannerDataList.clear()
            bannerDataList.addAll(dataList)
            notifyDataSetChanged()
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            container.removeView(obj as View)
        }

        override fun `isViewFromObject`(view: View, obj: Any): Boolean {
            return view == obj
        }

        override fun getCount(): Int {
            // Zero or one banner gives a real count, so nothing loops. Two or more give a
            // near-endless count that lets the pager keep moving forward, with positions folded
            // back by modulo in instantiateItem.
            return if (bannerDataList.size <= 1) bannerDataList.size else Int.MAX_VALUE
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val imageView = ImageView(container.context)
            imageView.scaleType = ImageView.ScaleType.CENTER_CROP
            // Example: with 3 banners, position 7 gives 7 % 3 = 1, the second banner. An empty
            // list has count 0, so this line is never reached with a zero divisor.
            val current = bannerDataList[position % bannerDataList.size]
            current.bannerIcon.asImageInto(imageView)
            container.addView(imageView)
            imageView.setOnClickListener {
                // Clicks do nothing unless isLogined is true; otherwise an analytics event with
                // the title, or empty text if there is none, is sent before redirecting.
                if (imageView.isLogined()) {
                    imageView.analyticsOnEvent("main_banner_id", arrayOf("title", "userType"), arrayOf(current.title ?: "", "导游"))
                    Banner.redirect(current, imageView.activity().rx())
                }
            }
            return imageView
        }
    }

    /**
     * Holds the city's demands plus one trailing placeholder card used to switch city.
     */
    inner class LocationDemandsAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val locationDemands = arrayListOf<DemandInfo>()

        fun set(demands: List<DemandInfo>) {
            locationDemands.clear()
            locationDemands.addAll(demands)
            // The placeholder, marked by id -1, is added only to a non-empty list. For example, 3
            // demands give 4 items, and the fourth opens the city picker.
            if (!demands.isEmpty()) {
                locationDemands.add(DemandInfo().apply { id = -1L }) //空Holder
            }
            notifyDataSetChanged()
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            with(holder as WXDemandViewHolder) {
                refresh(locationDemands[position], position)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return WXDemandViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.main_home_list_location_demands_content, parent, false))
        }

        override fun getItemCount(): Int {
            return locationDemands.size
        }


        /**
         * di is assigned in refresh on every bind, before the card can be clicked; the click and
         * the layout both branch on a negative id to tell the placeholder from a real demand.
         */
        inner class WXDemandViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val vTaAvatar: ImageView = itemView.findViewById(R.id.vTaAvatar)
            private val vTime: TextView = itemView.findViewById(R.id.vTime)
            private val vTaName: TextView = itemView.findViewById(R.id.vTaName)
            private val vRangeTime: TextView = itemView.findViewById(R.id.vRangeTime)
            private val vTotalPrice: TextView = itemView.findViewById(R.id.vTotalPrice)
            private val layEmptyText: View = itemView.findViewById(R.id.layEmptyText)
            private val vBorder: ImageView = itemView.findViewById(R.id.vBorder)
            private val vTotalPriceTitle: View = itemView.findViewById(R.id.vTotalPriceTitle)
            private val vLine1: View = itemView.findViewById(R.id.vLine1)

            /**
             * Only the first card gets a left margin of 10dp, so the strip starts indented while
             * the other cards sit flush.
             */
            private val lpItem = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                rightMargin = convertDpToPx(0f)
            }
            private val lpItemFirst = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                rightMargin = convertDpToPx(0f)
                leftMargin = convertDpToPx(10f)
            }

            lateinit var di: DemandInfo

            init {
                itemView.setOnClickListener {
                    if (di.id < 0) {
                        itemView.startActivityForResult(SwitchCityActivity::class.java, RequestCode.AREA)
                    } else {
                        itemView.startActivity(WxDemandDetailActivity::class.java, mapOf("demandId" to di.id))
                    }
                }
            }

            fun refresh(demandInfo: DemandInfo, pos: Int) {
                // Layout params are reassigned on every bind because recycled holders move between
                // the first and later positions.
                itemView.layoutParams = if (pos == 0) lpItemFirst else lpItem
                di = demandInfo
                // The placeholder shows the empty text and its own background and hides every
                // demand field. A real demand shows all of them again, because a recycled holder
                // may have been a placeholder before.
                if (demandInfo.id < 0) {
                    layEmptyText.visibility = View.VISIBLE
                    vBorder.setImageResource(R.mipmap.home_location_wxdemand_bg_empty)
                    for (v in arrayOf(vTaName, vTaAvatar, vTime, vRangeTime, vTotalPrice, vTotalPriceTitle, vLine1)) {
                        v.visibility = View.GONE
                    }
                } else {
                    layEmptyText.visibility = View.GONE
                    vBorder.setImageResource(R.mipmap.home_location_wxdemand_bg)
                    for (v in arrayOf(vTaName, vTaAvatar, vTime, vRangeTime, vTotalPrice, vTotalPriceTitle, vLine1)) {
                        v.visibility = View.VISIBLE
                    }
                    // A demand without Ta info clears the name and avatar, so a recycled holder
                    // does not keep the previous demand's values.
                    with(di.taInfo()) {
                        if (this != null) {
                            vTaName.text = displayName(13)//最多13个字
                            icon.asImageInto(vTaAvatar, GlideOptions.Circle, null)
                        } else {
                            vTaName.text = ""
                            vTaAvatar.setImageDrawable(null)
                        }
                    }
                    // The creation time is formatted with the MM-dd pattern, and the time range
                    // and total cost come from DemandInfo's own helpers.
                    vTime.text = di.createTime.secondsDayTimeInfo("MM-dd")
                    vRangeTime.text = di.timeRangeInfo()
                    vTotalPrice.text = di.guideTotalCost()
                }
            }
        }
    }
}
