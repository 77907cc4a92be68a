/*
 * Builds a screen that stacks four sections in one RecyclerView: a rotating banner of tip
 * messages, a fixed block of links, a paged list of demands, and a load-more footer. onCreate
 * starts only the tip request. Its success fills the banner, starts the slide timer and requests
 * the first demand page. Reaching the bottom of the list requests further pages, using
 * currentIndex as the offset and the requesting and fetchOver flags as gates. The banner's
 * ViewHolder publishes its pager through vTopPager, which the timer reads and advances, and
 * onDestroy stops that timer.
 */
package com.android.travelorange.business.home

import android.os.Bundle
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.LayoutHelper
import com.alibaba.android.vlayout.layout.LinearLayoutHelper
import com.android.travelorange.BaseActivity
import com.android.travelorange.Candy
import com.android.travelorange.addScrollToBottomListener
import com.android.travelorange.asyncInterval
import com.android.travelorange.initialAdapter
import com.android.travelorange.loge
import com.android.travelorange.secondsDayTimeInfo
import com.android.travelorange.spReadString
import com.android.travelorange.startActivity
import com.android.travelorange.AMapLocationManager
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.resp.DemandInfo
import com.android.travelorange.api.resp.MsgTipDemandInfo
import com.android.travelorange.business.demand.WxDemandAdapter
import com.android.travelorange.business.demand.WxDemandSearchActivity
import com.android.travelorange.business.ta.TaLocationListActivity
import com.android.travelorange.view.ViewPager2
import com.android.travelorange.view.recyclerview.adapter.LoadMoreAdapter
import com.garbelor.guide.question.R

import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.tip_wx_demand_activity.*

class TipWxDemandActivity : BaseActivity() {

    private val tipWxDemandTopAdapter = TipWxDemandTopAdapter()
    private val tipWxDemandContentAdapter = TipWxDemandContentAdapter()
    private val wxDemandAdapter = WxDemandAdapter()
    private val loadMoreAdapter = LoadMoreAdapter()
    // Handle of the running slide timer, created and disposed only by notifyBannerAutoSliding.
    private var bannerAutoSlidingTask: Disposable? = null
    private fun notifyBannerAutoSliding(run: Boolean) {
        with(tipWxDemandTopAdapter) {
            // Does nothing while the pager row is not yet bound or has at most one page. With 0 or
            // 1 tips, getCount returns 0 or 1, so a single tip never slides.
            if (vTopPager == null || vTopPager?.adapter == null || vTopPager!!.adapter!!.count <= 1) return
            // Any earlier timer is disposed before a new one starts, so repeated calls never leave
            // two timers advancing the pager.
            bannerAutoSlidingTask?.dispose()
            bannerAutoSlidingTask = null
            if (!run) return
            // slide the banner to the next page every 4 ticks
            bannerAutoSlidingTask = this@TipWxDemandActivity.asyncInterval(0, 4) {
                // The index only grows. Because getCount is Int.MAX_VALUE for two or more tips,
                // instantiateItem wraps it back onto dataList with a modulo.
                tipWxDemandTopAdapter.notifyBannerSliding(vTopPager!!.currentItem + 1)
            }
        }
    }

    // Offset of the page to request. A value of 0 means the response replaces the demand list
    // instead of appending to it.
    private var currentIndex = 0
    // Set from hideRefreshing after each page and checked before loading more. Once true, no
    // further pages are requested.
    private var fetchOver = false
    // True from the start of a demand request until doFinally, whether the request succeeds or
    // fails.
    private var requesting = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.tip_wx_demand_activity)


        // The order of this list sets the vertical order of the sections: banner, link block,
        // demands, footer.
        initialAdapter(vRecycler, listOf(tipWxDemandTopAdapter, tipWxDemandContentAdapter, wxDemandAdapter, loadMoreAdapter))
        vRecycler.addScrollToBottomListener {
            // Ignores bottom-of-list events while a page is loading or after the last page.
            if (fetchOver || requesting) return@addScrollToBottomListener
            // The next offset is the number of demands already shown. For example, 20 shown means
            // the request starts at 20.
            currentIndex = wxDemandAdapter.itemCount
            requestDemandGetWxDemandList()
        }

        // The first demand page is requested from this call's success handler, so it always comes
        // after the banner data.
        requestTipMessageList()

    }

    override fun onDestroy() {
        super.onDestroy()
        // Passing false disposes the slide timer without starting a new one.
        notifyBannerAutoSliding(false)
    }

    private fun requestTipMessageList() {
        requester(this).tipMessageList(0, 120, 5).requestSchedulers().attach(this).subscribe(
                object : SimpleObserver<List<MsgTipDemandInfo>, MsgTipDemandInfo>() {
                    override fun onSuccess(o: List<MsgTipDemandInfo>) {
                        tipWxDemandTopAdapter.set(o)
                        // Called after set() so the count check in notifyBannerAutoSliding sees
                        // the new tips.
                        notifyBannerAutoSliding(true)
                        requestDemandGetWxDemandList()
                    }
                }.ui(ReqUi().toast().fadeIn(vRecycler))
        )

    }

    private fun requestDemandGetWxDemandList() {
        // The footer is told whether this is a first-page load (currentIndex 0) or an appended
        // page.
        loadMoreAdapter.displayRefreshing(currentIndex == 0)
        requesting = true
        // The offset and Candy.FETCH_SIZE set the page window. The remaining filter arguments are
        // fixed.
        requester(this).demandGetWxDemandList(currentIndex, Candy.FETCH_SIZE, "", "2", "", "", "", "", "", "", "", "", "")
                .requestSchedulers().doFinally { requesting = false }.attach(this).subscribe(
                object : SimpleObserver<DemandInfo, DemandInfo>() {
                    override fun onSuccess(o: DemandInfo) {
                        val demandList = o.demandList
                        if (currentIndex == 0) wxDemandAdapter.set(demandList) else wxDemandAdapter.add(demandList)
                        // The list title in the link block is shown only once at least one demand
                        // exists.
                        tipWxDemandContentAdapter.set(wxDemandAdapter.itemCount != 0)
                        // hideRefreshing gets the total shown and this page's size, and its result
                        // decides whether paging stops.
                        fetchOver = loadMoreAdapter.hideRefreshing(wxDemandAdapter.itemCount, demandList.size)
                    }
                }
        )
    }

    // Single-row adapter that hosts the tip banner. Its pager reads dataList lazily, so set()
    // followed by a rebind refreshes the pages.
    class TipWxDemandTopAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {

        val dataList = mutableListOf<MsgTipDemandInfo>()
        override fun onCreateLayoutHelper(): LayoutHelper = LinearLayoutHelper()
        /**
         * Replaces the tips wholesale and rebinds the row, which makes refresh() reload the pager.
         */
        fun set(sourceList: List<MsgTipDemandInfo>) {
            dataList.clear()
            dataList.addAll(sourceList)
            notifyDataSetChanged()
        }

        /**
         * Called from the slide timer. If the row has never been created, vTopPager is null and
         * the call changes nothing.
         */
        fun notifyBannerSliding(pos: Int) {
            loge("tip wx demand notifyBannerSliding ")
            vTopPager?.currentItem = pos
        }

        /**
         * Assigned in the ViewHolder's init when the row is first inflated. The activity uses it
         * both to decide whether to slide and to read the current page.
         */
        var vTopPager: ViewPager? = null
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

            return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.tip_wx_demand_top_pager_list_content, parent, false))
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val h = holder as ViewHolder
            h.refresh()
        }

        /**
         * Always one row, even with no tips. refresh() hides the pager in that case.
         */
        override fun getItemCount() = 1
        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val vPager: ViewPager2 = itemView.findViewById(R.id.vPager)
            private var pagerAdapter: PagerAdapter

            init {
                vPager.setScrollable(false)
                pagerAdapter = object : PagerAdapter() {
                    override fun instantiateItem(container: ViewGroup, position: Int): Any {
                        val cell = LayoutInflater.from(container.context).inflate(R.layout.tip_wx_demand_top_pager_cell, container, false)
                        val vCover = cell.findViewById<ImageView>(R.id.vCover)
                        val vValue = cell.findViewById<TextView>(R.id.vValue)
                        val vTime = cell.findViewById<TextView>(R.id.vTime)
                        val vTotalPrice = cell.findViewById<TextView>(R.id.vTotalPrice)
                        // Even positions get the first cover image and odd positions the second.
                        vCover.setImageResource(if (position % 2 == 0) R.mipmap.tip_wx_demand_sign_top1 else R.mipmap.tip_wx_demand_sign_top2)
                        // Maps an unbounded page position onto the tips. For example, with 3 tips,
                        // position 7 shows tip 1.
                        val data = dataList[position % dataList.size]
                        cell.loge("tip wx top pager init [$position] [${data.createTime}]")
                        // keep the first character of the name and mask the rest
                        val name = when (data.userObj?.displayName()?.length) {
                            // For example, a three-character name keeps its first character plus
                            // "**". A null name, or a length of 1 or over 4, becomes "****".
                            2 -> data.userObj?.displayName()?.substring(0, 1) + "*"
                            3 -> data.userObj?.displayName()?.substring(0, 1) + "**"
                            4 -> data.userObj?.displayName()?.substring(0, 1) + "***"
                            else -> "****"
                        }
                        // Without a location, the origin phrase is left out and only the masked
                        // name is shown.
                        if (data.userObj?.location.isNullOrEmpty()) {
                            vValue.text = "导游$name"
                        } else {
                            vValue.text = "来自${data.userObj?.location}的导游$name"
                        }
                        vTime.text = "${secondsDayTimeInfo(data.createTime, "comments")}被旅行社选中，接了一个团"
                        vTotalPrice.text = data.demandObj?.guideTotalCost()
                        // The cell must be attached here and also returned, because
                        // isViewFromObject matches pages by comparing the view with this returned
                        // object.
                        container.addView(cell)
                        return cell
                    }

                    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
                        // Detaches the cell built for this position once the pager drops it.
                        container.removeView(obj as View)
                    }

                    override fun isViewFromObject(view: View, obj: Any): Boolean {
                        return view == obj
                    }

                    override fun getCount(): Int {
                        // more than one item pages endlessly
                        return if (dataList.size <= 1) dataList.size else Int.MAX_VALUE
                    }
                }
                vPager.adapter = pagerAdapter
                // The inner class writes the outer adapter's field, handing the pager to the
                // activity's timer.
                vTopPager = vPager
            }

            fun refresh() {
                // Makes the pager re-read getCount and dataList after set().
                vPager.adapter?.notifyDataSetChanged()
                // Hides the whole pager while there are no tips.
                vPager.visibility = if (dataList.isEmpty()) View.GONE else View.VISIBLE
            }

        }
    }

    // Single-row adapter for the link block. Its only state is whether the demand list title
    // should show.
    class TipWxDemandContentAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {
        var isDataListInitial = false
        override fun onCreateLayoutHelper(): LayoutHelper = LinearLayoutHelper()
        /**
         * Called after each demand page with whether any demands are shown, then rebinds the row.
         */
        fun set(listRequestOver: Boolean) {
            isDataListInitial = listRequestOver
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.tip_wx_demand_step_list_content, parent, false))
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val h = holder as ViewHolder
            h.refresh()
        }

        override fun getItemCount() = 1
        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val vDemandSearch: TextView = itemView.findViewById(R.id.vDemandSearch)
            private val vInfo: TextView = itemView.findViewById(R.id.vInfo)
            private val vTa: TextView = itemView.findViewById(R.id.vTa)
            private val vListTitle: View = itemView.findViewById(R.id.vListTitle)
            fun refresh() {
                // INVISIBLE rather than GONE keeps the title's space reserved while hidden.
                vListTitle.visibility = if (isDataListInitial) View.VISIBLE else View.INVISIBLE
            }

            init {
                // Underlines all three link texts.
                vDemandSearch.paint.isUnderlineText = true
                vInfo.paint.isUnderlineText = true
                vTa.paint.isUnderlineText = true
                vDemandSearch.setOnClickListener {
                    vDemandSearch.startActivity(WxDemandSearchActivity::class.java)
                }
                vTa.setOnClickListener {
                    // saved city, then last located city, then a default city
                    var locationCity: String? = vTa.spReadString("location", "lastLocationDemandCity")
                    if (locationCity.isNullOrEmpty()) locationCity = AMapLocationManager.lastCity()
                    if (locationCity.isNullOrEmpty()) locationCity = "上海市"
                    // The fallbacks above make locationCity non-empty here. It is passed under the
                    // key locationCity.
                    vTa.startActivity(TaLocationListActivity::class.java, mapOf("locationCity" to locationCity!!))
                }
                vInfo.setOnClickListener {
                    // Opens the guide info screen with no extras.
                    vInfo.startActivity(TipGuideInfoActivity::class.java)
                }
            }
        }
    }


}
