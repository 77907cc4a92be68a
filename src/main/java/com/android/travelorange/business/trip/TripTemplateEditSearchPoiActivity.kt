/*
 * Lets the user type a place name, runs an AMap POI search on every text change and lists the
 * hits. Tapping a hit, or the title menu, ends the screen with that name. The caller's Request
 * arrives as JSON under "request". Its hint is the title and input hint, and it also picks the
 * search category, the result's shape and the request code start() uses. The Request's action is
 * sent back with the result unchanged.
 */
package com.android.travelorange.business.trip

import android.content.Context
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import com.amap.api.services.core.PoiItem
import com.amap.api.services.poisearch.PoiResult
import com.amap.api.services.poisearch.PoiSearch
import com.android.travelorange.AMapLocationManager
import com.android.travelorange.BaseActivity
import com.android.travelorange.RequestCode
import com.android.travelorange.activity
import com.android.travelorange.api.resp.ScenicSpotInfo
import com.android.travelorange.business.group.GroupMapSearchLocationActivity.SearchPoiItemAdapter
import com.android.travelorange.fromJson
import com.android.travelorange.setResultAndFinish
import com.android.travelorange.startActivityForResult
import com.android.travelorange.toJson
import com.garbelor.guide.question.R
import kotlinx.android.synthetic.main.trip_template_edit_search_poi_activity.*

const val INPUT_SCENIC_LOCATION = "添加景点"
/**
 * Only INPUT_SCENIC_LOCATION is compared anywhere in this code, so any other hint, these two
 * included, takes the plain-name path.
 */
const val INPUT_VEHICLE_START_LOCATION = "设置出发地"
const val INPUT_VEHICLE_END_LOCATION = "设置目的地"

/**
 * Travels to the screen as JSON. hint is both the shown text and the mode switch. The three place
 * fields choose the search city in order, and action is returned untouched.
 */
class Request {
    var hint: String = ""
    var location: String? = null
    var city: String? = null
    var dailyCity: String? = null
    var action: String = ""
}

/**
 * POI search for a vehicle's start or end place, or a sight to add; the typed or picked name goes
 * back to the host under the request's action.
 */
class TripTemplateEditSearchPoiActivity : BaseActivity() {

    private lateinit var request: Request

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.trip_template_edit_search_poi_activity)
        // The "request" extra must be present, or the !! throws and the screen fails to open.
        request = fromJson(intent.getStringExtra("request")!!, Request::class.java)
        layTitle?.title(request.hint)
        vInput.hint = request.hint

        // The menu submits whatever is typed, even an empty string, without needing a search hit.
        layTitle?.vMenu?.setOnClickListener { submit(vInput.text.toString()) }

        vRecycler.layoutManager = LinearLayoutManager(this)
        vRecycler.adapter = SearchPoiItemAdapter().apply {
            cb = object : SearchPoiItemAdapter.Callback {
                override fun onPoiItemClick(view: View, poiItem: PoiItem, position: Int) {
                    submit(poiItem.title)
                }
            }
        }
        // Each keystroke starts a new search. Replies to older keywords are dropped in the
        // listener.
        vInput.addTextChangedListener(object : BaseTextWatcher() {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                search(s.toString())
            }
        })
    }

    private fun search(keyword: String) {
        // The city falls back from the day's city to the trip city to the last located city. For
        // example, a null dailyCity with city set searches in city.
        val city = request.dailyCity ?: request.city ?: AMapLocationManager.lastCity()
        // Scenic mode limits results to a scenic-spot category. The empty type used otherwise
        // leaves the category open.
        PoiSearch(this, PoiSearch.Query(keyword, if (request.hint == INPUT_SCENIC_LOCATION) "风景名胜" else "", city).apply {
            pageSize = 15
        }).apply {
            setOnPoiSearchListener(object : PoiSearch.OnPoiSearchListener {
                override fun onPoiItemSearched(poiItem: PoiItem?, code: Int) {
                }

                override fun onPoiSearched(result: PoiResult?, code: Int) {
                    // A reply counts only with code 1000, a non-null POI list and a keyword that
                    // still matches the input. This keeps a late reply for "a" from overwriting
                    // the results for "ab".
                    if (code == 1000 && result?.pois != null && keyword == vInput.text.toString()) {
                        (vRecycler.adapter as SearchPoiItemAdapter).set(result.pois)
                    }
                }
            })
            searchPOIAsyn()
        }
    }

    private fun submit(name: String) {
        if (request.hint == INPUT_SCENIC_LOCATION) {
            // Scenic mode returns a one-element JSON list of ScenicSpotInfo under "results",
            // carrying only the name. Every other mode returns the bare name under "result".
            setResultAndFinish(arrayOf("action", "results"), arrayOf(request.action, toJson(listOf(ScenicSpotInfo().apply { this.name = name }))))
        } else {
            setResultAndFinish(arrayOf("action", "result"), arrayOf(request.action, name))
        }
    }

    companion object {
        fun start(ctx: Context, request: Request) {
            // The request code follows the same split: AREA for scenic and PROPERTY_EDIT
            // otherwise. The host gets this code back along with the action.
            ctx.activity().startActivityForResult(TripTemplateEditSearchPoiActivity::class.java,
                    if (request.hint == INPUT_SCENIC_LOCATION) RequestCode.AREA else RequestCode.PROPERTY_EDIT,
                    arrayOf("request"), arrayOf(ctx.toJson(request)))
        }
    }
}
