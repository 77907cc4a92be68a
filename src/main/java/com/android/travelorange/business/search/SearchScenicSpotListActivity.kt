/*
 * Loads the scenic spots of the city passed in as JSON and lists them through
 * ScenicSpotListAdapter. Taps go to a ScenicSpotSelectListener that holds the adapter and this
 * activity. In multi mode the adapter first toggles the spot in selectedList itself, and the
 * submit button returns that selection. Results leave through setResultAndFinish as JSON extras.
 */
package com.android.travelorange.business.search

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView

import com.android.travelorange.BaseActivity
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.CityInfo
import com.android.travelorange.api.resp.ScenicSpotInfo
import com.android.travelorange.compatGetColor
import com.android.travelorange.fromJson
import com.android.travelorange.setResultAndFinish
import com.android.travelorange.toJson
import com.garbelor.guide.question.R

/**
 * The scenic spots of one city (extra "belongCity"). Single mode returns the tapped spot, multi
 * mode ("multi" = "true") returns the checked spots on submit; a custom place can be added too.
 */
class SearchScenicSpotListActivity : BaseActivity() {

    lateinit var belongCity: CityInfo
    lateinit var scenicSpotListAdapter: ScenicSpotListAdapter
    lateinit var vInput: TextView
    lateinit var vSubmit: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        // This is assigned before super.onCreate, so it is already set while BaseActivity's
        // onCreate runs.
        statusBackgroundColor = compatGetColor(R.color.colorPrimary)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.search_scenic_spot_list_activity)
        // If the "belongCity" extra is missing, the !! throws here.
        belongCity = fromJson(intent.getStringExtra("belongCity")!!, CityInfo::class.java)
        layTitle?.title(belongCity.name ?: "")
        vInput = findViewById(R.id.vInput)
        vSubmit = findViewById(R.id.vSubmit)
        // Only the text "true" (in any letter case) turns on multi mode; a missing extra or any
        // other value gives single mode.
        scenicSpotListAdapter = ScenicSpotListAdapter(intent.getStringExtra("multi")?.toBoolean() ?: false)
        // The listener is built after the adapter because it is given the adapter.
        scenicSpotListAdapter.listener = ScenicSpotSelectListener(scenicSpotListAdapter, this)
        findViewById<RecyclerView>(R.id.vRecycler).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = scenicSpotListAdapter
        }
        vInput.setOnClickListener(CustomLocationClickListener(this))
        // An empty selection is ignored, which also keeps list.first() in setResultAndFinish from
        // being called on an empty list.
        vSubmit.setOnClickListener { if (scenicSpotListAdapter.selectedList.isNotEmpty()) setResultAndFinish(scenicSpotListAdapter.selectedList) }
        // The request is tied to this activity and shows its loading indicator in the title bar.
        // On success the adapter's list is replaced by the city's sightList.
        requester().queryScenicSpotListByCityId(belongCity.id)
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<ScenicSpotInfo, ScenicSpotInfo>() {
                    override fun onSuccess(entity: ScenicSpotInfo) {
                        scenicSpotListAdapter.set(entity.sightList)
                    }
                }.ui(ReqUi().loading(layTitle?.vLoadingT)))
    }

    /**
     * Returns the spots as "scenicSpots" (JSON list) and the first one as "scenicSpot".
     */
    fun setResultAndFinish(list: List<ScenicSpotInfo>) {
        // Because selectedList is kept in tap order, checking A and then B returns A as
        // "scenicSpot" and [A, B] as "scenicSpots".
        setResultAndFinish(arrayOf("scenicSpot", "scenicSpots"), arrayOf(toJson(list.first()), toJson(list)))
    }

    class ScenicSpotListAdapter(val multi: Boolean) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        var listener: OnCityOrScenicSpotInfoSelectedListener? = null
        /**
         * Spots stay in the order they were checked. Rebinds read the checked state from this
         * list, so it survives scrolling.
         */
        val selectedList = mutableListOf<ScenicSpotInfo>()
        private val dataList = mutableListOf<ScenicSpotInfo>()

        fun set(list: List<ScenicSpotInfo>) {
            dataList.clear()
            dataList.addAll(list)
            notifyDataSetChanged()
        }

        override fun getItemCount() = dataList.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
                ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.search_scenic_spot_list_content, parent, false))

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ViewHolder).refresh(dataList[position])
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val vName: TextView = itemView.findViewById(R.id.vName)
            private val vCheck: CheckBox = itemView.findViewById(R.id.vCheck)
            private lateinit var spot: ScenicSpotInfo

            init {
                itemView.setOnClickListener {
                    if (multi) {
                        // Each tap toggles the spot. Membership is decided by ScenicSpotInfo
                        // equality.
                        if (selectedList.contains(spot)) selectedList.remove(spot) else selectedList.add(spot)
                        // The checkbox is updated directly, so no rebind of the row is needed.
                        vCheck.isChecked = selectedList.contains(spot)
                    }
                    // The listener is called in both modes; in multi mode this happens after the
                    // toggle.
                    listener?.onScenicSpotSelected(it, spot)
                }
            }

            fun refresh(s: ScenicSpotInfo) {
                spot = s
                vName.text = s.sightsName()
                vCheck.visibility = if (multi) View.VISIBLE else View.GONE
                // Recycled holders take their checked state from selectedList, so a check does not
                // move to another row when the holder is reused.
                vCheck.isChecked = selectedList.contains(s)
            }
        }
    }
}
