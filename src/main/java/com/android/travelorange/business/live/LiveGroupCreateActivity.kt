/*
 * Builds a live tour group on one screen from a destination city, a group name and an ordered list
 * of scenic-spot settings, then sends them as one create request or saves them as a trip template.
 * Each child screen is opened with startActivityForResult under its own RequestCode.
 * onActivityResult routes each answer by that code to update location, the name field or the spot
 * adapter. The RecyclerView holds a single-row add adapter and a spot adapter, whose dataList is
 * the shared state that both submit and template saving serialize. A city must be picked first,
 * because the add row, submit and template saving all stop with a toast while location is null.
 */
package com.android.travelorange.business.live

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.LayoutHelper
import com.alibaba.android.vlayout.layout.LinearLayoutHelper
import com.android.travelorange.BaseActivity
import com.android.travelorange.RequestCode
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.CityInfo
import com.android.travelorange.api.resp.EmptyEntity
import com.android.travelorange.api.resp.LiveGroupInfo
import com.android.travelorange.api.resp.LiveScenicSpotInfo
import com.android.travelorange.api.resp.LiveScenicSpotSetInfo
import com.android.travelorange.business.PropertyEditActivity
import com.android.travelorange.business.search.SearchCityActivity
import com.android.travelorange.business.search.SearchCityAndScenicSpotResultAdapter
import com.android.travelorange.fromJson
import com.android.travelorange.initialAdapter
import com.android.travelorange.load
import com.android.travelorange.logd
import com.android.travelorange.startActivity
import com.android.travelorange.startActivityForResult
import com.android.travelorange.toJson
import com.android.travelorange.toast
import com.android.travelorange.view.AlertInputDialog3
import com.google.gson.reflect.TypeToken
import com.garbelor.guide.question.R

class LiveGroupCreateActivity : BaseActivity() {

    /**
     * Null until a city comes back from the AREA request; only its id and name are ever filled in.
     */
    var location: CityInfo? = null

    private val liveGroupTripScenicSpotAddAdapter = LiveGroupTripScenicSpotAddAdapter()
    /**
     * Holds the chosen spot settings in dataList, which submit and requestCreateTripTemplate read
     * and the SCENIC_SPOT_EDIT result appends to.
     */
    val liveGroupTripScenicSpotItemAdapter = LiveGroupTripScenicSpotItemAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.live_group_create_activity)

        // Both delegate adapters share one RecyclerView, and the add-row adapter is passed ahead
        // of the spot items.
        findViewById<RecyclerView>(R.id.vRecycler).initialAdapter(listOf(liveGroupTripScenicSpotAddAdapter, liveGroupTripScenicSpotItemAdapter))

        // Opens the city search with action "location"; the AREA branch below applies a result
        // only when that same action comes back in the result Intent.
        findViewById<LinearLayout>(R.id.layLocation).setOnClickListener {
            startActivityForResult(
                SearchCityActivity::class.java,
                RequestCode.AREA,
                arrayOf("action"),
                arrayOf("location")
            )
        }

        // Passes the current name as the starting content and 36 as maxLength; the PROPERTY_EDIT
        // branch accepts only a result whose action is "groupName" and reads the new text from
        // "result".
        findViewById<LinearLayout>(R.id.layGroupName).setOnClickListener {
            startActivityForResult(PropertyEditActivity::class.java, RequestCode.PROPERTY_EDIT, arrayOf("title", "content", "maxLength", "action"),
                arrayOf("团名称", "${findViewById<TextView>(R.id.vGroupName).text}", "36", "groupName"))
        }

        // Saving a template needs a city because the request sends its name.
        findViewById<TextView>(R.id.vTemplateSave).setOnClickListener {
            if (location == null) {
                toast("请选择目的地城市")
            } else {
                AlertInputDialog3.Builder(this).apply {
                    setTitle("行程模板命名")
                    setMessage("为你的行程安排起个名字，如xx三日游")
                    setPositiveButton("确定", object : AlertInputDialog3.OnInputConfirmListener {
                        override fun onInputConfirm(dialog: Dialog, input: String) {
                            dialog.dismiss()
                            requestCreateTripTemplate(input)
                        }

                    })
                    create().show()
                }

            }
        }

        findViewById<TextView>(R.id.vTemplateCopy).setOnClickListener {
            startActivity(LiveGroupTripTemplateActivity::class.java)
        }

        // Checks run in order: city, name, then at least one spot. The first that fails shows its
        // toast and returns, so no request is sent.
        findViewById<TextView>(R.id.vSubmit).setOnClickListener {
            if (location == null) {
                toast("请选择目的地城市")
                return@setOnClickListener
            }
            if (findViewById<TextView>(R.id.vGroupName).text.isNullOrEmpty()) {
                toast("请填写团名称")
                return@setOnClickListener
            }
            if (liveGroupTripScenicSpotItemAdapter.itemCount < 1) {
                toast("起码添加1个景区")
                return@setOnClickListener
            }

            // Both lists are mapped from dataList in the same order, so index i in each describes
            // the same spot; spots with sightId 5 then 9 give [5, 9] in both JSON arrays. Every
            // item must carry a non-null ssInfo, or the !! throws before any request is sent.
            val formatSightsInfo = liveGroupTripScenicSpotItemAdapter.dataList.map {
                LiveScenicSpotInfo().apply {
                    sightId = it.ssInfo!!.sightId
                    sightName = it.ssInfo!!.sightName
                }
            }.toMutableList()

            // Keeps only the per-spot live settings, plus the sightId that links each entry to the
            // matching sights entry.
            val formatLiveInfo = liveGroupTripScenicSpotItemAdapter.dataList.map {
                LiveScenicSpotSetInfo().apply {
                    showTime = it.showTime
                    isAllowJoin = it.isAllowJoin
                    feeType = it.feeType
                    fee = it.fee
                    percentage = it.percentage
                    sightId = it.sightId
                }
            }.toMutableList()

            logd("request create group sights info : ${toJson(formatSightsInfo)}")
                logd("request create group live   info : ${toJson(formatLiveInfo)}")

            // Sends the name text, the city name and the two lists as JSON strings, and shows the
            // ReqUi loading dialog while the request runs.
            requester().liveCreateGroup(findViewById<TextView>(R.id.vGroupName).text.toString(),
                location!!.name.toString(),
                toJson(formatSightsInfo),
                toJson(formatLiveInfo)
                ).requestSchedulers().attach(this).subscribe(object : SimpleObserver<LiveGroupInfo, LiveGroupInfo>() {
                // The created group goes to the completion screen as a JSON string under
                // "liveGroupInfo".
                override fun onSuccess(o: LiveGroupInfo) {
                    this@LiveGroupCreateActivity.startActivity(LiveGroupCreateCompleteActivity::class.java,
                        mapOf("liveGroupInfo" to toJson(o)))
                }
            }.ui(ReqUi().loadingDialog(this, "团中创建"))
            )
        }
    }

    /**
     * Builds the same two parallel lists as submit and posts them with templateName. On success it
     * only shows a toast, leaving the screen and the list unchanged. It is called from the
     * template-name dialog, which is only offered after a city is set.
     */
    fun requestCreateTripTemplate(templateName: String) {
        val formatSightsInfo = liveGroupTripScenicSpotItemAdapter.dataList.map {
            LiveScenicSpotInfo().apply {
                sightId = it.ssInfo!!.sightId
                sightName = it.ssInfo!!.sightName
            }
        }.toMutableList()

        val formatLiveInfo = liveGroupTripScenicSpotItemAdapter.dataList.map {
            LiveScenicSpotSetInfo().apply {
                showTime = it.showTime
                isAllowJoin = it.isAllowJoin
                feeType = it.feeType
                fee = it.fee
                percentage = it.percentage
                sightId = it.sightId
            }
        }.toMutableList()

        logd(
            "request create group sights info : ${toJson(formatSightsInfo)}")
            logd("request create group live   info : ${toJson(formatLiveInfo)}")
            // The template request sends location.name, as submit does, or "" when it is unset.
            requester().liveCreateTripTemplate(toJson(formatSightsInfo), templateName, location?.name ?: "", toJson(formatLiveInfo))
                .requestSchedulers().attach(this)
                .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                    override fun onSuccess(o: EmptyEntity) {
                        toast("已保存")
                    }
                }.ui(ReqUi().loadingDialog(this, "保存为模板中")))
    }

    /**
     * Results are routed by requestCode, and every branch ignores any result code other than
     * RESULT_OK, leaving the screen as it was.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RequestCode.PROPERTY_EDIT) {
            if (resultCode == RESULT_OK) {
                val action = data?.getStringExtra("action")
                if ("groupName" == action) {
                    val groupName = data!!.getStringExtra("result")
                    // The text is written only when the returned name differs from what is shown.
                    if (findViewById<TextView>(R.id.vGroupName).text != groupName) {
                        findViewById<TextView>(R.id.vGroupName).text = groupName
                    }
                }
            }
        }
        else if (requestCode == RequestCode.AREA) {
            if (resultCode == RESULT_OK) {
                // The result is a JSON SearchCityAndScenicSpotResultAdapter.Item whose content
                // must be non-null, since its name is read with !!. An empty name or an action
                // other than "location" leaves location unchanged.
                val result = data?.getStringExtra("result")
                if (!result.isNullOrEmpty()) {
                    fromJson(result!!, SearchCityAndScenicSpotResultAdapter.Item::class.java)
                        ?.let { item ->
                            val city = item.content!!.name
                            if (!city.isNullOrEmpty()) {
                                val action = data?.getStringExtra("action")
                                if (action == "location") {
                                    // location takes its id from item.cityId and its name from
                                    // content, and the same name is shown in vLocation.
                                    location = CityInfo().apply {
                                        id = item.cityId
                                        name = item.content!!.name
                                    }
                                    findViewById<TextView>(R.id.vLocation).text = city
                                }
                            }
                        }
                }
            }
        }
        else if (requestCode == RequestCode.SCENIC_SPOT_EDIT) {
            if (resultCode == RESULT_OK) {
                // One edited spot arrives as JSON; a missing or empty extra, or a null parse
                // result, adds nothing.
                val result = data?.getStringExtra("liveScenicSpotSetInfo")
                if (!result.isNullOrEmpty()) {
                    fromJson(result!!, LiveScenicSpotSetInfo::class.java)
                        ?.let { item ->
                            liveGroupTripScenicSpotItemAdapter.append(listOf(item), false)
                        }
                }
            }
        }
    }

    /**
     * Inner so the click handler can read the activity's location; it always reports one row,
     * whatever the spot count.
     */
    inner class LiveGroupTripScenicSpotAddAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {

        override fun onCreateLayoutHelper(): LayoutHelper {
            return LinearLayoutHelper()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val context = parent.context
            val view = LayoutInflater.from(context).inflate(R.layout.live_group_scenic_spot_list_add, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ViewHolder).refresh()
        }

        override fun getItemCount(): Int {
            return 1
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val vAdd: TextView = itemView.findViewById(R.id.vAdd)

            init {
                vAdd.setOnClickListener {
                    if (location == null) {
                        vAdd.toast("请先选择目的地城市")
                    }
                    else {
                        // The current city is sent as JSON under "location"; the SCENIC_SPOT_EDIT
                        // branch of onActivityResult is the one that handles this request code.
                        vAdd.startActivityForResult(LiveGroupTripItemEditActivity::class.java, RequestCode.SCENIC_SPOT_EDIT, arrayOf("location"), arrayOf(vAdd.toJson(location)))
                    }
                }
            }

            /**
             * Nothing to rebind, since the row has no per-position data.
             */
            fun refresh() {

            }
        }
    }

    /**
     * Nested rather than inner, so it cannot reach the activity; it owns dataList, which the
     * activity reads directly.
     */
    class LiveGroupTripScenicSpotItemAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {
        val dataList = mutableListOf<LiveScenicSpotSetInfo>()


        override fun onCreateLayoutHelper(): LayoutHelper {
            return LinearLayoutHelper()
        }

        /**
         * With reset, the list is replaced and every row is refreshed. Otherwise sourceList is
         * added at the end and only the new range is announced: 3 items plus 2 new gives size 5,
         * so the inserted range starts at 5 - 2 = 3 with count 2. An empty sourceList announces a
         * range of count 0.
         */
        fun append(sourceList: List<LiveScenicSpotSetInfo>, reset: Boolean) {
            if (reset) {
                dataList.clear()
                dataList.addAll(sourceList)
                this.notifyDataSetChanged()
            } else {
                dataList.addAll(sourceList)
                this.notifyItemRangeInserted(dataList.size - sourceList.size, sourceList.size)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val context = parent.context
            val view = LayoutInflater.from(context).inflate(R.layout.live_group_scenic_spot_list_content, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ViewHolder).refresh(dataList[position], position)
        }

        override fun getItemCount(): Int {
            return dataList.size
        }

        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            /**
             * pos and lssi are set on every refresh; lssi is lateinit, so it is readable only
             * after the first bind.
             */
            private var pos: Int = -1
            private lateinit var lssi: LiveScenicSpotSetInfo
            val vCover: ImageView = itemView.findViewById(R.id.vCover)
            val vTitle: TextView = itemView.findViewById(R.id.vTitle)
            val vTime: TextView = itemView.findViewById(R.id.vTime)

            val vState: TextView = itemView.findViewById(R.id.vState);

            init {
                itemView.setOnClickListener {
                    toast("666")
                }
            }

            /**
             * Every branch sets the cover, so a recycled row never keeps the previous spot's
             * image.
             */
            fun refresh(info: LiveScenicSpotSetInfo, position: Int) {
                lssi = info
                pos = position

                // ssInfo must be non-null here. pics is a JSON array of image strings, and only
                // the first is loaded; null, empty, an empty array or a parse error each fall back
                // to transparent.
                if (lssi.ssInfo!!.pics.isNullOrEmpty()) {
                    vCover.setImageResource(android.R.color.transparent)
                }
                else {
                    try {
                        val picList = lssi.fromJson<List<String>>(lssi.ssInfo!!.pics!!, object : TypeToken<List<String>>() {}.type)
                        if (picList != null && picList.isNotEmpty()) {
                            vCover.load(picList[0])
                        } else {
                            vCover.setImageResource(android.R.color.transparent)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        vCover.setImageResource(android.R.color.transparent)
                    }
                }

                // With city "A" and sight "B" the title is "[A]B"; with no city name it is just
                // the sight name.
                val city = lssi.ssInfo?.ci?.name
                val ss = lssi.ssInfo?.sightName
                if (city.isNullOrEmpty()) {
                    vTitle.text = ss
                } else {
                    vTitle.text = "[$city]$ss"
                }
                // showTime is shown as given, inside fixed text with a minutes label.
                vTime.text = "预计讲解 ${lssi.showTime}分"

            }
        }
    }

}
