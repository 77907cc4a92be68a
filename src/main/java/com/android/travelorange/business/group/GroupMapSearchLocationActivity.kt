/*
 * Lets the user find a place by typing a keyword, shows matching POIs in a dropdown list over a 2D
 * AMap, and returns the typed text and the chosen coordinates as the activity result. Each change
 * to vInput passes through rxInputTextChanged, which filters and debounces it, then through
 * switchMap into rxPoiSearch, and the results fill SearchPoiItemAdapter on the main thread.
 * Tapping a row stores selectedPoi and writes its title into the input with inputFillByPoiSelect
 * set, so that write does not start a new search, then moves the camera to a marker. Location
 * updates from AMapLocationManager only recenter the camera on the last known position.
 */
package com.android.travelorange.business.group

import android.Manifest
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationListener
import com.amap.api.maps2d.AMap
import com.amap.api.maps2d.CameraUpdate
import com.amap.api.maps2d.CameraUpdateFactory
import com.amap.api.maps2d.MapsInitializer
import com.amap.api.maps2d.model.BitmapDescriptorFactory
import com.amap.api.maps2d.model.LatLng
import com.amap.api.maps2d.model.MarkerOptions
import com.amap.api.services.core.PoiItem
import com.amap.api.services.poisearch.PoiResult
import com.amap.api.services.poisearch.PoiSearch
import com.android.travelorange.AMapLocationManager
import com.android.travelorange.App
import com.android.travelorange.BaseActivity
import com.android.travelorange.hideSoftKeyboard
import com.android.travelorange.isEmpty
import com.android.travelorange.logd
import com.android.travelorange.requestPermissions
import com.android.travelorange.setResultAndFinish
import com.android.travelorange.view.SpaceItemDecoration
import com.garbelor.guide.question.R
import com.trello.rxlifecycle2.android.ActivityEvent
import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.group_map_search_location_activity.*
import java.util.concurrent.TimeUnit

class GroupMapSearchLocationActivity : BaseActivity(), AMapLocationListener {

    /**
     * Set to the latest position read in mapCameraInit; nothing else in the class reads it.
     */
    private var last: LatLng? = null
    private var aMapLocationManager: AMapLocationManager? = null
    /**
     * One-shot flag set just before a setText call made by the code, so the filter in
     * rxInputTextChanged drops exactly the next text change and then resets it.
     */
    var inputFillByPoiSelect = false
    /**
     * The POI whose coordinates the menu button returns; it stays null until a row is tapped.
     */
    var selectedPoi: PoiItem? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.group_map_search_location_activity)
        MapsInitializer.loadWorldGridMap(true)
        // MapView needs its lifecycle calls forwarded from the activity: this onCreate pairs with
        // the onResume, onPause, onDestroy and onSaveInstanceState overrides below.
        vMapView.onCreate(savedInstanceState)

        // Tapping the title bar or the map hides the keyboard and the suggestion list but leaves
        // the input text as it is.
        layTitle?.setOnClickListener {
            hideSoftKeyboard(this)
            vRecycler.visibility = View.GONE
        }
        layTitle?.vMenu?.setOnClickListener {
            // Returns three string extras: location is whatever text the input holds, and latitude
            // and longitude are empty strings when no POI has been selected.
            setResultAndFinish(this, arrayOf("location", "latitude", "longitude"),
                    arrayOf(vInput.text.toString(), selectedPoi?.latLonPoint?.latitude?.toString() ?: "",
                            selectedPoi?.latLonPoint?.longitude?.toString() ?: ""))
        }

        vMapView.map.apply {
            setOnMapTouchListener {
                hideSoftKeyboard(this@GroupMapSearchLocationActivity)
                vRecycler.visibility = View.GONE
            }

            mapType = AMap.MAP_TYPE_NORMAL
            isTrafficEnabled = false

            mapCameraInit()
        }

        // Location tracking starts only after coarse location is granted, and the null check stops
        // a repeated grant callback from creating a second manager that would register this
        // listener twice.
        requestPermissions(this, arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), Consumer {
            if (it && aMapLocationManager == null) {
                aMapLocationManager = AMapLocationManager.newInstance().apply {
                    registerCallback(this@GroupMapSearchLocationActivity)
                    resetLocationClientOption(true, true, 2000)
                    startLocation()
                }
            }
        })

        if (SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layInput.elevation = 4f
        }
        // switchMap disposes the previous search when new text arrives, so a late reply for an
        // older keyword lands on a disposed emitter and is dropped; bindUntilEvent ends the whole
        // chain at DESTROY.
        vInput.rxInputTextChanged()
                .switchMap {
                    rxPoiSearch(it)
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose<ArrayList<PoiItem>>(bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe({
                    // The new list replaces all rows, and an empty result, such as for cleared
                    // input, hides the dropdown.
                    val adapter = vRecycler.adapter as SearchPoiItemAdapter
                    adapter.set(it)
                    vRecycler.visibility = if (it.isEmpty()) View.GONE else View.VISIBLE
                    vRecycler.scrollToPosition(0)
                }, {

                })
        vInputClear.setOnClickListener {
            // The flag is set first so that clearing the text starts no search; the list is hidden
            // directly instead.
            inputFillByPoiSelect = true
            vInput.setText("")
            vRecycler.visibility = View.GONE
        }

        if (SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            vRecycler.elevation = 4f
        }
        vRecycler.layoutManager = LinearLayoutManager(vRecycler.context)
        vRecycler.layoutManager!!.isAutoMeasureEnabled = true
        vRecycler.addItemDecoration(SpaceItemDecoration(vRecycler.context)
                .setSpace(0.5f)
                .setSpaceColor(0xFFDCDCDC.toInt())
        )

        val adapter = SearchPoiItemAdapter()
        adapter.cb = object : SearchPoiItemAdapter.Callback {
            override fun onPoiItemClick(view: View, poiItem: PoiItem, position: Int) {
                // The order matters here: setText fires onTextChanged, which clears the map, so
                // mapCameraFocus has to add the marker afterwards or the marker would be wiped.
                selectedPoi = poiItem
                inputFillByPoiSelect = true
                vInput.setText(poiItem.title)
                vInput.setSelection(poiItem.title.length)
                vRecycler.visibility = View.GONE
                hideSoftKeyboard(vRecycler)
                mapCameraFocus(poiItem)
            }
        }
        vRecycler.adapter = adapter
    }

    override fun onLocationChanged(aMapLocation: AMapLocation) {
        // Each update recenters the camera on the last known position at zoom 12, which overrides
        // any panning the user has done.
        mapCameraInit()
    }

    override fun onResume() {
        super.onResume()
        vMapView.onResume()
    }

    override fun onPause() {
        super.onPause()
        vMapView.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        vMapView.onDestroy()

        aMapLocationManager?.apply {
            unregisterCallback(this@GroupMapSearchLocationActivity)
            stopLocationAndRelease()
        }
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        vMapView.onSaveInstanceState(outState)
    }

    /**
     * Each text change clears every map marker and emits the full text. The filter then drops the
     * one change caused by a POI pick, and debounce waits for 500 ms without changes, so typing
     * "cafe" quickly yields a single "cafe" emission.
     */
    private fun EditText.rxInputTextChanged(): Observable<String> {
        return Observable.create(ObservableOnSubscribe<String> { emitter ->
            val watcher = object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    vMapView.map.clear()
                    emitter.onNext(s.toString())
                }

                override fun afterTextChanged(s: Editable?) {
                }
            }
            addTextChangedListener(watcher)
        })
                .filter {
                    // text set by selecting a POI is skipped once
                    if (inputFillByPoiSelect) {
                        inputFillByPoiSelect = false
                        false
                    } else {
                        true
                    }
                }
                .debounce(500, TimeUnit.MILLISECONDS)
    }

    private fun rxPoiSearch(keyword: String): Observable<ArrayList<PoiItem>> {
        return Observable.create(ObservableOnSubscribe<ArrayList<PoiItem>> { emitter ->
            if (keyword.isEmpty()) {
                emitter.onNext(ArrayList())
            } else {
                // The query is limited to the last city reported by AMapLocationManager and a
                // fixed pipe-separated type list, and it asks only for the first page of 15 items.
                val city = AMapLocationManager.lastCity()
                logd(this, "GroupMapSearchLocationActivity rxPoiSearch[$city] $keyword")
                val poiSearch = PoiSearch(App.get(), PoiSearch.Query(keyword,
                        "生活服务|餐饮服务|商务住宅|住宿服务|风景名胜|交通设施服务|科教文化服务",
                        city).apply {
                    pageSize = 15
                    pageNum = 0
                })
                poiSearch.setOnPoiSearchListener(object : PoiSearch.OnPoiSearchListener {
                    override fun onPoiItemSearched(poiItem: PoiItem?, code: Int) {
                        logd(this, "GroupMapSearchLocationActivity onPoiItemSearched $poiItem")
                    }

                    override fun onPoiSearched(result: PoiResult?, code: Int) {
                        // Results are emitted only when code is 1000 and both result and pois are
                        // non-null; otherwise nothing reaches the subscriber, so the rows already
                        // shown stay in place.
                        if (code == 1000 && result != null && result.pois != null) {
                            logd(this, "GroupMapSearchLocationActivity onPoiSearched ${result.pois.size}")
                            emitter.onNext(result.pois)
                        }
                    }
                })
                poiSearch.searchPOIAsyn()
            }
        })
    }

    /**
     * Moves the camera to the POI at zoom 16 and adds a non-draggable default marker with its info
     * window open; the marker is removed only by the next text change, which clears the map.
     */
    fun mapCameraFocus(poiItem: PoiItem) {
        val latLng = LatLng(poiItem.latLonPoint.latitude, poiItem.latLonPoint.longitude)
        val mLatLng: CameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, 16f)
        vMapView.map.moveCamera(mLatLng)

        val poiMarker = vMapView.map.addMarker(MarkerOptions()
                .position(latLng)
                .title(poiItem.title)
                .draggable(false)
                .icon(BitmapDescriptorFactory.defaultMarker()))
        poiMarker.showInfoWindow()
    }

    /**
     * Recenters the camera at zoom 12 on AMapLocationManager.lastLatLng() and skips the move when
     * that position reports isEmpty().
     */
    private fun mapCameraInit() {
        last = AMapLocationManager.lastLatLng()
        last!!.apply {
            if (!isEmpty()) {
                val latLng = last!!
                val update = CameraUpdateFactory.newLatLngZoom(latLng, 12f)
                vMapView.map.moveCamera(update)
            }
        }
    }

    /**
     * Keeps its own copy of the results, so set replaces every item and redraws the list,
     * independent of the list passed in.
     */
    class SearchPoiItemAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private val poiItems = ArrayList<PoiItem>()
        var cb: Callback? = null

        interface Callback {
            fun onPoiItemClick(view: View, poiItem: PoiItem, position: Int)
        }


        fun set(data: ArrayList<PoiItem>) {
            poiItems.clear()
            poiItems.addAll(data)
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.poi_list_content, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            holder as ViewHolder
            holder.refresh(poiItems[position], position)
        }

        override fun getItemCount(): Int {
            return poiItems.size
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            /**
             * Assigned in refresh; the click listener relies on RecyclerView binding a holder
             * before it is shown and can be clicked.
             */
            lateinit var poiItem: PoiItem
            val vItem: TextView = itemView.findViewById(R.id.vItem)
            val vSubtext: TextView = itemView.findViewById(R.id.vSubtext)
            var pos = -1

            init {
                itemView.setOnClickListener { cb?.onPoiItemClick(itemView, poiItem, pos) }
            }

            fun refresh(poi: PoiItem, position: Int) {
                poiItem = poi
                pos = position
                // Rounded corners appear only at the ends of a list with more than one row. With 3
                // rows, row 0 gets the top shape, row 2 gets the bottom shape and row 1 stays
                // plain; a single row is also plain.
                vItem.setBackgroundResource(when {
                    itemCount > 1 && pos == 0 -> R.drawable.b_white_round_4_top_selector
                    itemCount > 1 && pos == itemCount - 1 -> R.drawable.b_white_round_4_bottom_selector
                    else -> R.drawable.b_white_selector
                })
                vItem.text = poiItem.title
                vSubtext.text = poiItem.snippet
            }
        }
    }
}
