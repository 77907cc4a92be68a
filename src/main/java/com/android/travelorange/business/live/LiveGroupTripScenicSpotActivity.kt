/*
 * Lets the user pick a scenic spot in the city passed in as JSON. The user can search a paged list
 * and tap a tag, or, when a keyword search finds nothing, open a screen to add the spot by hand;
 * the chosen spot is returned to the caller as JSON. Pull-to-refresh, the search button, scrolling
 * to the bottom and the first load in onCreate all go through requestScenicSpotList. That method
 * reads currentIndex to decide between replacing the list and appending to it. Each response
 * becomes one row of ScenicSpotEditAdapter, and that row shows the response's sights as tags in a
 * flow layout.
 */
package com.android.travelorange.business.live

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.LayoutHelper
import com.alibaba.android.vlayout.layout.LinearLayoutHelper
import com.android.travelorange.BaseActivity
import com.android.travelorange.RequestCode
import com.android.travelorange.activity
import com.android.travelorange.addScrollToBottomListener
import com.android.travelorange.fromJson
import com.android.travelorange.hideSoftKeyboard
import com.android.travelorange.initialAdapter
import com.android.travelorange.setResultAndFinish
import com.android.travelorange.startActivityForResult
import com.android.travelorange.toJson
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.CityInfo
import com.android.travelorange.api.resp.ScenicSpotInfo
import com.android.travelorange.api.resp.WxScenicSpotInfo
import com.android.travelorange.utils.PtrHeaderHelper
import com.android.travelorange.view.recyclerview.adapter.LoadMoreAdapter
import com.garbelor.guide.question.R
import com.zhy.view.flowlayout.FlowLayout
import com.zhy.view.flowlayout.TagAdapter
import com.zhy.view.flowlayout.TagFlowLayout

import `in`.srain.cube.views.ptr.PtrDefaultHandler
import `in`.srain.cube.views.ptr.PtrFrameLayout
import `in`.srain.cube.views.ptr.PtrHandler

import kotlinx.android.synthetic.main.live_group_trip_scenic_spot_activity.*

class LiveGroupTripScenicSpotActivity : BaseActivity() {

    // Required for every request: requestScenicSpotList dereferences it with !!, so a missing or
    // unparsable "cityInfo" extra fails on the first request made in onCreate.
    private var cityInfo: CityInfo? = null
    // Offset sent to the server; 0 also tells the response handler to replace the list instead of
    // appending to it.
    private var currentIndex: Int = 0
    // Set from the load-more adapter after each response and read only by the scroll-to-bottom
    // listener; refresh and submit still request even while it is true.
    private var fetchOver: Boolean = false
    private val scenicSpotEditAdapter = ScenicSpotEditAdapter()
    private val loadMoreAdapter = LoadMoreAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.live_group_trip_scenic_spot_activity)
        cityInfo = fromJson(this, intent.getStringExtra("cityInfo"), CityInfo::class.java)
        vRecycler.initialAdapter(listOf(scenicSpotEditAdapter, loadMoreAdapter))
        // The next offset counts sights, not adapter rows: after two full pages of 100 there are 2
        // rows but currentIndex becomes 200.
        vRecycler.addScrollToBottomListener(Runnable {
            if (fetchOver) return@Runnable
            currentIndex = scenicSpotEditAdapter.totalItemCount()
            requestScenicSpotList()
        })
        // Returning false lets the RecyclerView still receive the touch, so scrolling works while
        // the keyboard is dismissed.
        vRecycler.setOnTouchListener { _, _ ->
            hideSoftKeyboard()
            false
        }

        PtrHeaderHelper.initDefault(layRefresh.context, layRefresh)
        layRefresh.setPtrHandler(object : PtrHandler {
            override fun checkCanDoRefresh(frame: PtrFrameLayout, content: View, header: View): Boolean {
                // The pull check is made on vRecycler rather than the passed content view, so
                // refresh starts only when the list is scrolled to its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, vRecycler, header);
            }

            override fun onRefreshBegin(frame: PtrFrameLayout) {
                currentIndex = 0
                requestScenicSpotList()
            }
        })
        vSearchInput.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                vClear.visibility = if (s.isEmpty()) View.GONE else View.VISIBLE
            }

        })
        // Clearing the text fires onTextChanged, which hides vClear, but it does not issue a new
        // request.
        vClear.setOnClickListener { vSearchInput.setText("") }
        vSubmit.setOnClickListener {
            hideSoftKeyboard()
            currentIndex = 0
            requestScenicSpotList()
        }
        // Initial load with an empty keyword and offset 0.
        requestScenicSpotList()
    }

    private fun requestScenicSpotList() {
        val keyword = vSearchInput.text.toString()
        // Captured at request time so the response handler uses the mode of this request, even if
        // a scroll changes currentIndex before the response arrives.
        val reset = currentIndex == 0
        loadMoreAdapter.displayRefreshing(currentIndex == 0)
        // Arguments are the keyword, the city id, an empty string, the offset and a page size of
        // 100; the same 100 is passed to hideRefreshing below.
        requester(this)
            .locationScenicSpotList(keyword, cityInfo!!.id, "", currentIndex, 100)
            .requestSchedulers()
            .attach(this)
            .subscribe(object : SimpleObserver<WxScenicSpotInfo, WxScenicSpotInfo>() {
                override fun onSuccess(o: WxScenicSpotInfo) {
                    // The whole response is wrapped as a single list row; o.count is kept as the
                    // total shown in the header.
                    scenicSpotEditAdapter.append(o.count, listOf(o), reset)
                    // Receives the adapter's row count, the number of sights in this page and the
                    // page size; its return value decides whether further scroll-to-bottom paging
                    // is skipped.
                    fetchOver = loadMoreAdapter.hideRefreshing(
                        scenicSpotEditAdapter.itemCount, o.sightList.size, 100
                    )
                    // Emptiness is judged by the summed sights over all rows, not by the row
                    // count, since a response with no sights still adds a row.
                    if (scenicSpotEditAdapter.totalItemCount() < 1) {
                        // 展示无数据视图
                        layEmptyData.visibility = View.VISIBLE
                        if (keyword.isEmpty()) {
                            // 不展示手动添加按钮
                            vEmptyAdd.visibility = View.GONE
                        } else {
                            // 展示手动添加按钮
                            vEmptyAdd.visibility = View.VISIBLE
                            // Uses the keyword captured when the request was sent, not the current
                            // text of the input.
                            vEmptyAdd.text = "手动添加景点“$keyword”"
                            vEmptyAdd.setOnClickListener {
                                startActivityForResult(
                                    LiveGroupTripScenicSpotCustomActivity::class.java,
                                    RequestCode.SCENIC_SPOT_EDIT,
                                    arrayOf("cityInfo", "customScenicSpotName"),
                                    arrayOf(toJson(cityInfo), keyword)
                                )
                            }
                        }
                    } else layEmptyData.visibility = View.GONE
                }
            }.ui(ReqUi().pull(layRefresh)))
    }

    // Only SCENIC_SPOT_EDIT with RESULT_OK is handled; the spot JSON from the custom screen is
    // passed straight back to this screen's caller.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            RequestCode.SCENIC_SPOT_EDIT -> {
                if (resultCode == Activity.RESULT_OK) {
                    // 返回选中的景点
                    val scenicSpot = data?.getStringExtra("scenicSpot")!!
                    setResultAndFinish(arrayOf("scenicSpot"), arrayOf(scenicSpot))
                }
            }
        }
    }

    // Each item is one server page of sights, not one sight; position 0 also carries the header
    // with the server's total.
    class ScenicSpotEditAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {

        val layoutHelper = LinearLayoutHelper()
        var total: Long = 0
        val dataList = arrayListOf<WxScenicSpotInfo>()

        /**
         * Reset clears and refills the list with a full data-set change; otherwise rows are
         * appended and reported as an inserted range.
         */
        fun append(t: Long, sourceList: List<WxScenicSpotInfo>, reset: Boolean) {
            total = t
            if (reset) {
                dataList.clear()
                dataList.addAll(sourceList)
                notifyDataSetChanged()
            } else {
                dataList.addAll(sourceList)
                // The start position is computed after adding: with 1 existing row and 1 appended,
                // size is 2, so the insert is reported at position 1.
                notifyItemRangeInserted(dataList.size - 1, sourceList.size)
            }
        }

        /**
         * Sums sightList sizes over all rows; this sum serves as the paging offset and the
         * empty-state check.
         */
        fun totalItemCount(): Int {
            var total = 0
            dataList.indices.forEach {
                total += dataList[it].sightList.size
            }
            return total
        }

        override fun onCreateLayoutHelper(): LayoutHelper = layoutHelper

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.scenic_spot_edit_list_content, parent, false))
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ViewHolder).refresh(dataList[position], position)
        }

        override fun getItemCount() = dataList.size

        /**
         * Inner so that refresh can read the adapter's total for the header count.
         */
        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val layTop: View = itemView.findViewById(R.id.layTop) // 头部布局
            private val vHeaderText: TextView = itemView.findViewById(R.id.vHeaderText) // 头部文字
            private val vCount: TextView = itemView.findViewById(R.id.vCount) // 景点数量
            private val vFaq: View = itemView.findViewById(R.id.vFaq) // 问号图片
            private val layTag: TagFlowLayout = itemView.findViewById(R.id.layTag) // 标签流式布局
            private var pos = -1 // 当前position
            private lateinit var ssi: WxScenicSpotInfo

            init {
                vFaq.visibility = View.GONE
            }

            /**
             * Only position 0 shows the header; other rows hide it explicitly because recycled
             * holders may still have it visible.
             */
            fun refresh(wxScenicSpotInfo: WxScenicSpotInfo, position: Int) {
                ssi = wxScenicSpotInfo
                pos = position
                if (position == 0) {
                    // 第一项需要展示头部布局
                    layTop.visibility = View.VISIBLE
                    vHeaderText.text = "景点列表"
                    vCount.text = "${total}个"
                    vFaq.visibility = View.GONE
                    // 刷新标签
                    resetTag(ssi.sightList)
                } else {
                    layTop.visibility = View.GONE
                    // 刷新标签
                    resetTag(ssi.sightList)
                }
            }

            /**
             * A new TagAdapter is set on every bind, so the tags always match the row's current
             * sightList.
             */
            private fun resetTag(list: List<ScenicSpotInfo>) {
                layTag.adapter = object : TagAdapter<ScenicSpotInfo>(list) {
                    override fun getView(parent: FlowLayout, position: Int, s: ScenicSpotInfo): View? {
                        val contentView = LayoutInflater.from(parent.context).inflate(R.layout.scenic_spot_edit_tag_content, parent, false)
                        val vValue: TextView = contentView.findViewById(R.id.vValue)
                        vValue.setTextColor(0xFF333333.toInt())
                        vValue.setBackgroundResource(R.drawable.scenic_spot_edit_tag0_selector)
                        vValue.text = s.sightsName()
                        vValue.setOnClickListener {
                            // Tapping a tag finds the host activity from the view and finishes it
                            // with that spot's JSON under "scenicSpot", the same key
                            // onActivityResult uses.
                            activity(it).setResultAndFinish(arrayOf("scenicSpot"), arrayOf(vValue.toJson(s)))
                        }
                        return contentView
                    }
                }
            }
        }
    }
}
