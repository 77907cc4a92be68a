/*
 * Shows a searchable list of provinces and opens a city screen for the tapped one. onCreate wires
 * the list, the pull-to-refresh frame and the search controls, then loads once with an empty
 * keyword. The first load, a pull refresh and a search submit all go through
 * requestLocationProvinceList. Each successful response replaces the adapter's whole list and sets
 * whether the empty view is shown. ScenicSpotProvinceAdapter owns the list, and its ViewHolder
 * keeps the last bound CityInfo so that a tap can pass that item's id on.
 */
package com.android.travelorange.business.guide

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
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.CityInfo
import com.android.travelorange.compatGetColor
import com.android.travelorange.hideSoftKeyboard
import com.android.travelorange.initialAdapter
import com.android.travelorange.startActivity
import com.android.travelorange.utils.PtrHeaderHelper
import com.garbelor.guide.question.R

import `in`.srain.cube.views.ptr.PtrDefaultHandler
import `in`.srain.cube.views.ptr.PtrFrameLayout
import `in`.srain.cube.views.ptr.PtrHandler

import kotlinx.android.synthetic.main.scenic_spot_province_activity.*

class ScenicSpotProvinceActivity : BaseActivity() {

    // A single adapter instance: onCreate hands it to the RecyclerView, and every response refills
    // this same instance.
    private val scenicSpotProvinceAdapter =
            ScenicSpotProvinceAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        setStatusBackgroundColor(compatGetColor(this, R.color.colorPrimary))
        super.onCreate(savedInstanceState)
        setContentView(R.layout.scenic_spot_province_activity)
        vRecycler.initialAdapter(listOf(scenicSpotProvinceAdapter))
        // Hides the keyboard on any touch of the list; returning false leaves the event
        // unconsumed, so scrolling and item taps still work.
        vRecycler.setOnTouchListener { _, _ ->
            hideSoftKeyboard(this)
            false
        }
        PtrHeaderHelper.initDefault(layRefresh.context, layRefresh)
        layRefresh.setPtrHandler(object : PtrHandler {
            override fun checkCanDoRefresh(frame: PtrFrameLayout, content: View, header: View): Boolean {
                // Checks vRecycler instead of the content argument, so a pull starts a refresh
                // only when the list itself cannot scroll further up.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, vRecycler, header)
            }

            override fun onRefreshBegin(frame: PtrFrameLayout) {
                // Reloads with the default empty keyword, so a pull refresh ignores any text typed
                // in the search box.
                requestLocationProvinceList()
            }

        })
        vSearchInput.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // The clear button shows only while the field has text. Clicking vClear sets empty
                // text, which runs this listener again and hides the button.
                vClear.setVisibility(if (s.isEmpty()) View.GONE else View.VISIBLE)
            }
        })
        vClear.setOnClickListener { vSearchInput.setText("") }
        vSubmit.setOnClickListener {
            hideSoftKeyboard(this)
            // Searches with the field's current text; an empty field sends the same empty keyword
            // as the first load.
            requestLocationProvinceList(vSearchInput.text.toString())
        }
        requestLocationProvinceList()
    }

    // Fetches the provinces that match keyword. The observer is given a ReqUi built from
    // layRefresh, which ties the request to the pull-to-refresh frame.
    private fun requestLocationProvinceList(keyword: String = "") {
        requester(this).locationProvinceList(keyword)
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<CityInfo, CityInfo>() {

                    override fun onSuccess(o: CityInfo) {
                        // reset is true, so the results replace the list instead of being added to
                        // it. layEmpty is shown only when the new list has zero items.
                        scenicSpotProvinceAdapter.append(o.provinceList, true)
                        layEmpty.visibility = if (scenicSpotProvinceAdapter.itemCount < 1) View.VISIBLE else View.GONE
                    }

                }.ui(ReqUi().pull(layRefresh)))
    }

    class ScenicSpotProvinceAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {

        val layoutHelper = LinearLayoutHelper()
        val dataList = ArrayList<CityInfo>()

        /**
         * With reset, the list becomes exactly sourceList and the whole view is redrawn. Otherwise
         * the items are added at the end and only that range is announced. For example, 3 existing
         * items plus 2 new ones give a size of 5 and an insert of count 2 at position 3.
         */
        fun append(sourceList: List<CityInfo>, reset: Boolean) {
            if (reset) {
                dataList.clear()
                dataList.addAll(sourceList)
                notifyDataSetChanged()
            } else {
                dataList.addAll(sourceList)
                notifyItemRangeInserted(dataList.size - sourceList.size, sourceList.size)
            }
        }

        override fun onCreateLayoutHelper(): LayoutHelper = layoutHelper

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.location_list_content, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ViewHolder).refresh(dataList[position], position)
        }

        override fun getItemCount(): Int = dataList.size

        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val vScenicSpot = itemView.findViewById<TextView>(R.id.vScenicSpot)
            private val vName = itemView.findViewById<TextView>(R.id.vName)
            private lateinit var ci: CityInfo
            private var pos: Int = -1

            init {
                itemView.setOnClickListener {
                    // Uses ci, the item from the most recent refresh, so a recycled holder opens
                    // the province it currently shows.
                    itemView.startActivity(ScenicSpotCityActivity::class.java, mapOf("provinceId" to ci.id))
                }
            }

            fun refresh(cityInfo: CityInfo, position: Int) {
                ci = cityInfo
                pos = position
                vName.text = ci.name
                // The count is hidden only when sightsNum is exactly 0; any other value shows it,
                // so 12 is displayed as "12".
                if (ci.sightsNum == null || ci.sightsNum != 0) {
                    vScenicSpot.setVisibility(View.VISIBLE)
                    vScenicSpot.text = "" + ci.sightsNum
                } else {
                    vScenicSpot.setVisibility(View.GONE)
                }
            }
        }
    }

}
