/*
 * Lists the cities of one province, optionally filtered by a search keyword, in a pull-to-refresh
 * list, and opens ScenicSpotEditActivity for a tapped city. onCreate reads the province id from
 * the intent, sets up the list, the refresh header and the search box, then starts the first
 * request. Initial load, pull-down and submit all go through requestLocationCityList. Each
 * response replaces the adapter's whole list and shows or hides the empty view based on the new
 * row count.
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
import com.android.travelorange.compatGetColor
import com.android.travelorange.hideSoftKeyboard
import com.android.travelorange.initialAdapter
import com.android.travelorange.startActivity
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.CityInfo
import com.android.travelorange.utils.PtrHeaderHelper
import com.garbelor.guide.question.R

import `in`.srain.cube.views.ptr.PtrDefaultHandler
import `in`.srain.cube.views.ptr.PtrFrameLayout
import `in`.srain.cube.views.ptr.PtrHandler

import kotlinx.android.synthetic.main.scenic_spot_city_activity.*

class ScenicSpotCityActivity : BaseActivity() {
  // Falls back to 0 when the intent has no "provinceId" extra; it is read once in onCreate, before
  // the first request that sends it.
  private var provinceId: Long = 0
  private val scenicSpotCityAdapter = ScenicSpotCityAdapter()

  class ScenicSpotCityAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
      private val vScenicSpot: TextView = itemView.findViewById(R.id.vScenicSpot)
      private val vName: TextView = itemView.findViewById(R.id.vName)

      private var pos: Int = -1
      /**
       * Set only in refresh, so the click listener depends on the holder having been bound at
       * least once.
       */
      private lateinit var ci: CityInfo

      init {
        itemView.setOnClickListener {
          itemView.startActivity(ScenicSpotEditActivity::class.java,
            mapOf("cityId" to ci.id)
          )
        }
      }

      fun refresh(cityInfo: CityInfo, position: Int) {
        ci = cityInfo
        pos = position
        vName.text = ci.name
        // The badge is hidden only when sightsNum is exactly 0; a null count still leaves it
        // visible.
        if (ci.sightsNum == null || ci.sightsNum != 0) {
          vScenicSpot.visibility = View.VISIBLE
          vScenicSpot.text = "${ci.sightsNum}"
        } else {
          vScenicSpot.visibility = View.GONE
        }
      }
    }

    val dataList = ArrayList<CityInfo>()

    // With reset, the list is cleared, refilled and fully redrawn; otherwise rows are added at the
    // end and only the new range is notified, e.g. 5 existing plus 3 new gives an insert at 5 with
    // count 3.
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

    override fun onCreateLayoutHelper(): LayoutHelper {
      return LinearLayoutHelper()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
      return ViewHolder(
        LayoutInflater.from(parent.context)
          .inflate(R.layout.location_list_content, parent, false))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
      // Every holder comes from onCreateViewHolder, which only builds this ViewHolder type.
      val viewHolder = holder as ViewHolder
      viewHolder.refresh(dataList[position], position)
    }

    override fun getItemCount(): Int {
      return dataList.size
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    setStatusBackgroundColor(compatGetColor(R.color.colorPrimary))
    super.onCreate(savedInstanceState)
    setContentView(R.layout.scenic_spot_city_activity)

    provinceId = intent.getLongExtra("provinceId", 0)

    vRecycler.initialAdapter(listOf(scenicSpotCityAdapter))
    // Returning false lets the touch carry on to the list, so scrolling still works while the
    // keyboard closes.
    vRecycler.setOnTouchListener { _, _ ->
      hideSoftKeyboard()
      false
    }

    val refresh = layRefresh
    PtrHeaderHelper.initDefault(refresh.context, refresh)
    refresh.setPtrHandler(object : PtrHandler {
      override fun checkCanDoRefresh(frame: PtrFrameLayout, content: View, header: View): Boolean {
        // Tests vRecycler rather than the passed content view, so a pull starts a refresh only
        // when the list is scrolled to its top.
        return PtrDefaultHandler.checkContentCanBePulledDown(frame, vRecycler, header)
      }

      override fun onRefreshBegin(frame: PtrFrameLayout) {
        // Uses the default empty keyword, so a pull reloads the unfiltered list whatever text is
        // in the search box.
        requestLocationCityList()
      }
    })

    vSearchInput.addTextChangedListener(object : TextWatcher {
      override fun afterTextChanged(s: Editable?) {
      }

      override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
      }

      override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        // The clear button shows only while the input holds text.
        vClear.visibility = if (s.isEmpty()) View.GONE else View.VISIBLE
      }
    })
    vClear.setOnClickListener {
      vSearchInput.setText("")
    }
    vSubmit.setOnClickListener {
      hideSoftKeyboard()
      requestLocationCityList(vSearchInput.text.toString())
    }

    // The first load has no keyword and shows every city in the province.
    requestLocationCityList()
  }

  // An empty keyword means no filter; the request always carries the current provinceId.
  private fun requestLocationCityList(keyword: String = "") {
    requester(this)
      .locationCityList(
        keyword,
        provinceId)
      .requestSchedulers()
      .attach(this)
      .subscribe(object : SimpleObserver<CityInfo, CityInfo>() {
        override fun onSuccess(o: CityInfo) {
          // The response wraps its rows in cityList, and every result replaces the current rows
          // rather than adding to them.
          scenicSpotCityAdapter.append(o.cityList, true)
          // The empty view appears only when the new list has zero rows.
          layEmpty.visibility = if (scenicSpotCityAdapter.itemCount < 1) View.VISIBLE else View.GONE
        }
      }.ui(ReqUi().pull(layRefresh)))
  }
}
