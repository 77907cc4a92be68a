/*
 * Shows a guide's selected scenic spots above a paged, searchable list of spots for one city, and
 * lets each spot's familiarity level be set, changed or cleared. A fresh load at offset zero comes
 * from start, pull-to-refresh or search. It fetches the selected spots, then the first page of
 * 100, and stores both as WxScenicSpotInfo groups in the adapter, with the selected group first.
 * Scrolling to the bottom fetches further pages, starting from the number of spots already loaded
 * outside that first group. Each adapter row renders one group as a tag cloud, and tapping a tag
 * runs a level request whose success edits the shared group list in place and redraws all rows.
 */
package com.android.travelorange.business.guide

import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.LayoutHelper
import com.alibaba.android.vlayout.layout.LinearLayoutHelper
import com.android.travelorange.BaseActivity
import com.android.travelorange.Bus
import com.android.travelorange.addScrollToBottomListener
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.EmptyEntity
import com.android.travelorange.api.resp.ScenicSpotInfo
import com.android.travelorange.api.resp.WxScenicSpotInfo
import com.android.travelorange.hideSoftKeyboard
import com.android.travelorange.initialAdapter
import com.android.travelorange.postEvent
import com.android.travelorange.utils.PtrHeaderHelper
import com.android.travelorange.view.AlertDialog
import com.android.travelorange.view.SheetDialog2
import com.android.travelorange.view.recyclerview.adapter.LoadMoreAdapter
import com.garbelor.guide.question.R
import com.zhy.view.flowlayout.FlowLayout
import com.zhy.view.flowlayout.TagAdapter
import com.zhy.view.flowlayout.TagFlowLayout
import `in`.srain.cube.views.ptr.PtrDefaultHandler
import `in`.srain.cube.views.ptr.PtrFrameLayout
import `in`.srain.cube.views.ptr.PtrHandler

/**
 * Holds the paging state (currentIndex, fetchOver) and feeds request results to the two adapters
 * that share one RecyclerView.
 */
class ScenicSpotEditActivity : BaseActivity() {
    /**
     * City whose spots are listed. It is read from the "cityId" extra, defaults to 0 when absent,
     * and is sent with every request.
     */
    private var cityId = 0L
    private val scenicSpotEditAdapter = ScenicSpotEditAdapter()
    private val loadMoreAdapter = LoadMoreAdapter()
    /**
     * Offset of the next list page. 0 means a fresh load that replaces all rows; otherwise it is
     * set from totalItemCount just before a scroll-triggered page load.
     */
    private var currentIndex = 0
    /**
     * Assigned from hideRefreshing after each page arrives, and while true the bottom-scroll
     * listener sends no request. A fresh load does not clear it first; it is only reassigned when
     * that load's page arrives.
     */
    private var fetchOver = false
    /**
     * Selected-spots group from the latest fresh load. It is read only in the nested page
     * callback, after it has been assigned, so it can be placed as row 0.
     */
    private lateinit var guideSightList: WxScenicSpotInfo

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.scenic_spot_edit_activity)
        cityId = intent.getLongExtra("cityId", 0L)

        // Posts FINISH events naming both the province and the city screen classes, then closes
        // this one; vEdit below names only the city screen.
        findViewById<TextView>(R.id.vScenicSpot).setOnClickListener {
            postEvent(Bus.FINISH, ScenicSpotProvinceActivity::class.java.simpleName)
            postEvent(Bus.FINISH, ScenicSpotCityActivity::class.java.simpleName)
            finish()
        }
        findViewById<TextView>(R.id.vEdit).setOnClickListener {
            postEvent(Bus.FINISH, ScenicSpotCityActivity::class.java.simpleName)
            finish()
        }
        // Spot groups come first and the load-more footer after them in the same list.
        initialAdapter(findViewById(R.id.vRecycler), listOf(scenicSpotEditAdapter, loadMoreAdapter))
        // The next page starts after the spots already loaded outside row 0. For example, with one
        // page of 100 loaded, currentIndex becomes 100 and the request asks for the next 100 from
        // there.
        addScrollToBottomListener(findViewById(R.id.vRecycler), Runnable {
            if (!fetchOver) {
                currentIndex = scenicSpotEditAdapter.totalItemCount()
                requestScenicSpotList()
            }
        })
        // Any touch on the list hides the keyboard, and returning false leaves the touch for the
        // RecyclerView to scroll with.
        findViewById<RecyclerView>(R.id.vRecycler).setOnTouchListener { v, event ->
            hideSoftKeyboard()
            false
        }
        findViewById<PtrFrameLayout>(R.id.layRefresh).apply {
            PtrHeaderHelper.initDefault(context, this)
            setPtrHandler(object : PtrHandler {
                override fun checkCanDoRefresh(frame: PtrFrameLayout, content: View, header: View): Boolean {
                    // Tests the RecyclerView rather than the content view the frame passes in, so
                    // a pull starts only when the list itself can be pulled down.
                    return PtrDefaultHandler.checkContentCanBePulledDown(frame, this@ScenicSpotEditActivity.findViewById<RecyclerView>(R.id.vRecycler), header)
                }

                // A refresh is a fresh load, so offset 0 rebuilds both the selected group and the
                // first page.
                override fun onRefreshBegin(frame: PtrFrameLayout) {
                    currentIndex = 0
                    requestScenicSpotList()
                }
            })
        }
        findViewById<EditText>(R.id.vSearchInput).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // The clear button shows only while the field holds text. Clearing through vClear
                // triggers this again and hides it.
                findViewById<ImageView>(R.id.vClear).visibility = if (s.isEmpty()) View.GONE else View.VISIBLE
            }
        })
        findViewById<ImageView>(R.id.vClear).setOnClickListener {
            findViewById<EditText>(R.id.vSearchInput).setText("")
        }
        // A search restarts from offset 0 with the field's text as keyword; typing alone sends no
        // request.
        findViewById<TextView>(R.id.vSubmit).setOnClickListener {
            hideSoftKeyboard()
            currentIndex = 0
            requestScenicSpotList()
        }
        // Initial fresh load, using whatever keyword the field holds.
        requestScenicSpotList()
    }

    /**
     * Loads rows for currentIndex. At 0 it chains two requests, the selected spots first and then
     * the first page, and hands both groups to the adapter in one call so row 0 is the selected
     * group. Otherwise it fetches one page and appends it as a new row. The keyword is read once
     * here and captured by the callbacks.
     */
    private fun requestScenicSpotList() {
        val keyword = findViewById<EditText>(R.id.vSearchInput).text.toString()
        // Whether rows are replaced depends only on the page offset, not on the keyword.
        val reset = currentIndex == 0
        // Tells the footer whether this is a fresh load before any request goes out.
        loadMoreAdapter.displayRefreshing(currentIndex == 0)
        if (currentIndex == 0) {
            attach(
                    requestSchedulers(requester().locationMyScenicSpotList(cityId)),
                    this
            ).subscribe(object : SimpleObserver<WxScenicSpotInfo, WxScenicSpotInfo>() {
                override fun onSuccess(o: WxScenicSpotInfo) {
                    guideSightList = o
                    // The page request is issued only inside the selected-spots success callback,
                    // so if that first request fails, no page is fetched.
                    attach(
                            requestSchedulers(requester().locationScenicSpotList(keyword, cityId, "", currentIndex, 100)),
                            this@ScenicSpotEditActivity
                    ).subscribe(object : SimpleObserver<WxScenicSpotInfo, WxScenicSpotInfo>() {
                        override fun onSuccess(o: WxScenicSpotInfo) {
                            // Replaces all rows with exactly two: the selected group, then this
                            // page. total takes the server's count o.count, which row 1's header
                            // shows.
                            scenicSpotEditAdapter.append(o.count, listOf(guideSightList, o), reset)
                            // The empty view shows only when the adapter has no rows. After a
                            // fresh load it always holds two rows, so the view stays hidden here.
                            findViewById<LinearLayout>(R.id.layEmpty).visibility = if (scenicSpotEditAdapter.itemCount >= 1) View.GONE else View.VISIBLE
                            // The footer result, computed from the row count, this page's size and
                            // the page size 100 used in the request, becomes fetchOver.
                            fetchOver = loadMoreAdapter.hideRefreshing(scenicSpotEditAdapter.itemCount, o.sightList.size, 100)
                        }
                    }.ui(ReqUi().pull(findViewById<PtrFrameLayout>(R.id.layRefresh))))
                }
            })
        } else {
            attach(
                    requestSchedulers(requester().locationScenicSpotList(keyword, cityId, "", currentIndex, 100)),
                    this
            ).subscribe(object : SimpleObserver<WxScenicSpotInfo, WxScenicSpotInfo>() {
                override fun onSuccess(o: WxScenicSpotInfo) {
                    // Because reset is false here, the page is appended as one more row. Rows are
                    // page-sized groups, not single spots.
                    scenicSpotEditAdapter.append(o.count, listOf(o), reset)
                    findViewById<LinearLayout>(R.id.layEmpty).visibility = if (scenicSpotEditAdapter.itemCount >= 1) View.GONE else View.VISIBLE
                    fetchOver = loadMoreAdapter.hideRefreshing(scenicSpotEditAdapter.itemCount, o.sightList.size, 100)
                }
            }.ui(ReqUi().pull(findViewById<PtrFrameLayout>(R.id.layRefresh))))
        }
    }

    /**
     * Each row is one WxScenicSpotInfo group: row 0 holds the selected spots and each later row
     * holds one list page. Rows are laid out in a single column by LinearLayoutHelper.
     */
    class ScenicSpotEditAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Server count from the latest response, shown in row 1's header. Every append overwrites
         * it rather than adding to it.
         */
        var total = 0L
        val layoutHelper = LinearLayoutHelper()
        val dataList = arrayListOf<WxScenicSpotInfo>()

        /**
         * With reset, dataList becomes exactly sourceList and every row redraws. Without it,
         * sourceList is appended and only the new range is announced. For example, 3 rows plus 1
         * new one gives an insert at position 3 with count 1.
         */
        fun append(t: Long, sourceList: List<WxScenicSpotInfo>, reset: Boolean) {
            total = t
            if (reset) {
                dataList.clear()
                dataList.addAll(sourceList)
                notifyDataSetChanged()
            } else {
                dataList.addAll(sourceList)
                notifyItemRangeInserted(dataList.size - sourceList.size, sourceList.size)
            }
        }

        override fun onCreateLayoutHelper(): LayoutHelper {
            return layoutHelper
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.scenic_spot_edit_list_content, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            holder as ViewHolder
            val o = dataList[position]
            holder.refresh(o, position)
        }

        override fun getItemCount() = dataList.size

        /**
         * Counts spots in every row except row 0, giving the offset for the next page. For
         * example, rows holding 5 selected spots, a page of 100 and a page of 37 give 137. An
         * empty dataList gives 0.
         */
        fun totalItemCount() = dataList.let {
            var total = 0
            it.forEachIndexed { index, wxScenicSpotInfo ->
                if (index != 0) {
                    total += wxScenicSpotInfo.sightList.size
                }
            }
            total
        }

        /**
         * Declared inner so the holder and its tag callbacks can read total, edit the adapter's
         * dataList and notify the adapter.
         */
        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private lateinit var ssi: WxScenicSpotInfo
            private val layTop = itemView.findViewById<View>(R.id.layTop)
            private val vHeaderText = itemView.findViewById<TextView>(R.id.vHeaderText)
            private val vCount = itemView.findViewById<TextView>(R.id.vCount)
            private val vFaq = itemView.findViewById<View>(R.id.vFaq)
            private val layTag = itemView.findViewById<TagFlowLayout>(R.id.layTag)
            private var pos = -1

            init {
                // The info dialog is wired once per holder, but refresh makes vFaq visible only on
                // row 0.
                vFaq.setOnClickListener {
                    AlertDialog.Builder(it.context)
                            .setMessage("系统只列出了国内的热门旅游景点，配置景点有助于旅行社更高效了解您的带团经验！")
                            .setPositiveButton("确定") { dialog, _ ->
                                dialog.dismiss()
                            }
                            .create().show()
                }
            }

            /**
             * Chooses the header by row position. Row 0 counts its own list, row 1 shows the
             * server total, and later rows hide layTop but still render their tags.
             */
            fun refresh(wxScenicSpotInfo: WxScenicSpotInfo, position: Int) {
                ssi = wxScenicSpotInfo
                pos = position
                if (position == 0) {
                    layTop.visibility = View.VISIBLE
                    vHeaderText.text = "已选景点"
                    vCount.text = "${ssi.sightList.size}个"
                    vFaq.visibility = View.VISIBLE
                    resetTag(ssi.sightList)
                } else if (position == 1) {
                    layTop.visibility = View.VISIBLE
                    vHeaderText.text = "景点列表"
                    vCount.text = "${total}个"
                    vFaq.visibility = View.GONE
                    resetTag(ssi.sightList)
                } else {
                    layTop.visibility = View.GONE
                    resetTag(ssi.sightList)
                }
            }

            /**
             * Replaces the tag adapter on every bind, so tag views are rebuilt from the given
             * list. The style and suffix depend on the level 0 to 3; any other level leaves the
             * inflated view's text and style unchanged.
             */
            private fun resetTag(list: List<ScenicSpotInfo>) {
                layTag.adapter = object : TagAdapter<ScenicSpotInfo>(list) {
                    override fun getView(parent: FlowLayout, position: Int, s: ScenicSpotInfo): View? {
                        val view = LayoutInflater.from(parent.context).inflate(R.layout.scenic_spot_edit_tag_content, parent, false)
                        val vValue = view.findViewById<TextView>(R.id.vValue)
                        if (s.sightsLv() == 0) {
                            vValue.setTextColor(0xFF333333.toInt())
                            vValue.setBackgroundResource(R.drawable.scenic_spot_edit_tag0_selector)
                            vValue.text = s.sightsName()
                        } else if (s.sightsLv() == 1) {
                            vValue.setTextColor(0xFF6771A6.toInt())
                            vValue.setBackgroundResource(R.drawable.scenic_spot_edit_tag1_selector)
                            vValue.text = "${s.sightsName()} | 了解"
                        } else if (s.sightsLv() == 2) {
                            vValue.setTextColor(0xFF44C899.toInt())
                            vValue.setBackgroundResource(R.drawable.scenic_spot_edit_tag2_selector)
                            vValue.text = "${s.sightsName()} | 一般"
                        } else if (s.sightsLv() == 3) {
                            vValue.setTextColor(0xFFEC7464.toInt())
                            vValue.setBackgroundResource(R.drawable.scenic_spot_edit_tag3_selector)
                            vValue.text = "${s.sightsName()} | 精通"
                        }
                        // The menu offers indices 0 to 3. A spot at level 0 accepts only 0 to 2,
                        // which add it at a level, so choosing 3 there just dismisses the menu. A
                        // spot with a level accepts 3 to clear it, or 0 to 2 to change it. The
                        // listener captures s and view from this getView call, so each tag acts on
                        // its own spot.
                        vValue.setOnClickListener {
                            SheetDialog2.Builder(parent.context)
                                    .setTitle("设置熟悉程度")
                                    .setMenu(listOf("精通", "一般", "了解", "不选"))
                                    .setOnConfirmListener { dialog, which ->
                                        dialog.dismiss()
                                        if (s.sightsLv == 0) {
                                            if (which == 0 || which == 1 || which == 2) {
                                                // menu index 0..2 maps to familiarity level 3..1
                                                val level = when (which) {
                                                    0 -> 3
                                                    1 -> 2
                                                    2 -> 1
                                                    else -> throw RuntimeException("unhandled")
                                                }
                                                // The request is bound to vValue, and a loading
                                                // dialog shows on vValue while it runs.
                                                attach(
                                                        requestSchedulers(view.requester().locationScenicSpotLvAdd(s.id, level)),
                                                        vValue
                                                ).subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                                                    override fun onSuccess(o: EmptyEntity) {
                                                        // On success, the tapped spot takes the new level. A
                                                        // new ScenicSpotInfo copying its id, name and level
                                                        // is put first in row 0's list, and all rows redraw,
                                                        // which also raises row 0's count.
                                                        if (dataList.isNotEmpty()) {
                                                            s.sightsLv = level
                                                            val add = ScenicSpotInfo().apply {
                                                                this.id = s.id
                                                                this.name = s.name
                                                                this.sightsLv = level
                                                            }
                                                            dataList[0].sightList.add(0, add)
                                                            notifyDataSetChanged()
                                                        }
                                                    }
                                                }.ui(ReqUi().loadingDialog(vValue, "设置中")))
                                            }
                                        } else {
                                            if (which == 3) {
                                                // Clearing sends the spot's id with 0 as the second
                                                // argument.
                                                attach(
                                                        requestSchedulers(view.requester().locationScenicSpotLvDel(s.id, 0)),
                                                        vValue
                                                ).subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                                                    override fun onSuccess(o: EmptyEntity) {
                                                        if (dataList.isNotEmpty()) {
                                                            // Removes the first row-0 entry with this id, if
                                                            // there is one. It then sets level 0 on the first
                                                            // matching spot in each page row, so that tag
                                                            // returns to the level-0 style.
                                                            val del = dataList[0].sightList.find { it.id == s.id }
                                                            del?.let {
                                                                dataList[0].sightList.remove(it)
                                                            }
                                                            dataList.forEachIndexed { index, wxScenicSpotInfo ->
                                                                if (index != 0) {
                                                                    val restore = wxScenicSpotInfo.sightList.find { it.id == s.id }
                                                                    restore?.sightsLv = 0
                                                                }
                                                            }
                                                            notifyDataSetChanged()
                                                        }
                                                    }
                                                }.ui(ReqUi().loadingDialog(vValue, "设置中")))
                                            } else if (which == 0 || which == 1 || which == 2) {
                                                val level = when (which) {
                                                    0 -> 3
                                                    1 -> 2
                                                    2 -> 1
                                                    else -> throw RuntimeException("unhandled")
                                                }
                                                attach(
                                                        requestSchedulers(view.requester().locationScenicSpotLvUpdate(s.id, level)),
                                                        vValue
                                                ).subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                                                    override fun onSuccess(o: EmptyEntity) {
                                                        if (dataList.isNotEmpty()) {
                                                            // Matches are found by id in row 0 and in each page
                                                            // row, rather than only updating s. The row-0 entry
                                                            // can be a different object from the page entry, as
                                                            // the add path creates a new one.
                                                            val update1 = dataList[0].sightList.find { it.id == s.id }
                                                            update1?.sightsLv = level
                                                            dataList.forEachIndexed { index, wxScenicSpotInfo ->
                                                                if (index != 0) {
                                                                    val update2 = wxScenicSpotInfo.sightList.find { it.id == s.id }
                                                                    update2?.sightsLv = level
                                                                }
                                                            }
                                                            notifyDataSetChanged()
                                                        }
                                                    }
                                                }.ui(ReqUi().loadingDialog(vValue, "设置中")))
                                            }
                                        }
                                    }
                                    .create().show()
                        }
                        return view
                    }
                }
            }
        }
    }
}
