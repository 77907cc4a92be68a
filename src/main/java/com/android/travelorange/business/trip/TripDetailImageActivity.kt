/*
 * Shows a trip group's pictures in a three-column grid and, when editing is allowed, offers a menu
 * button that opens TripCreateImageActivity. onCreate reads the group and edit flag from the
 * intent, sets up the grid, then starts the query. The query's success handler parses the first
 * result's travelImage JSON into PictureEntity items, and stores that JSON and the trip id for the
 * menu click. A TRIP_IMAGE_INFO_UPDATED bus event reruns the same query, so changes made elsewhere
 * are reloaded.
 */
package com.android.travelorange.business.trip

import android.net.Uri
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View

import com.android.travelorange.BaseActivity
import com.android.travelorange.Bus
import com.android.travelorange.BusEvent
import com.android.travelorange.anim
import com.android.travelorange.fromJson
import com.android.travelorange.startActivity
import com.android.travelorange.toJson
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.GroupInfo
import com.android.travelorange.api.resp.ScenicSpotsInfoForQuery
import com.android.travelorange.view.PictureEntity
import com.android.travelorange.view.PictureEntityAdapter
import com.android.travelorange.view.SpaceItemDecoration
import com.garbelor.guide.question.R

import jp.wasabeef.recyclerview.adapters.AlphaInAnimationAdapter

class TripDetailImageActivity: BaseActivity() {
    private lateinit var groupInfo: GroupInfo
    /**
     * Raw JSON array from the response, lateinit and assigned only in onSuccess (to an empty
     * string when there is no result or no travelImage), so the menu click needs a finished query
     * first.
     */
    private lateinit var imageUrlList: String
    /**
     * Stays 0 until a non-empty response arrives; an empty response leaves the previous id in
     * place.
     */
    private var tripId: Long = 0L
    private lateinit var tripPictureAdapter: PictureEntityAdapter
    private var edit: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.trip_detail_image_activity)
        groupInfo = fromJson(getIntent().getStringExtra("groupInfo"), GroupInfo::class.java)

        // A missing or empty "edit" extra means read-only
        val editExtra: String? = getIntent().getStringExtra("edit")
        // String.toBoolean ignores case, so "TRUE" gives true and any other text such as "yes"
        // gives false.
        edit = if (editExtra == null || editExtra.isEmpty()) false else getIntent().getStringExtra("edit").toBoolean()

        // Hidden here; only the success handler below runs the fade-in animation on it, and only
        // in edit mode.
        layTitle?.vMenu?.setVisibility(View.INVISIBLE)
        layTitle?.vMenu?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View) {
                startActivity(TripCreateImageActivity::class.java, mapOf(
                        "groupInfo" to this@TripDetailImageActivity.toJson(groupInfo),
                        "imageUrlList" to imageUrlList,
                        "edit" to true.toString(),
                        "tripId" to tripId.toString()
                ))
            }
        })

        findViewById<RecyclerView>(R.id.vRecycler).also {
            it.layoutManager = GridLayoutManager(it.context, 3)
            it.addItemDecoration(SpaceItemDecoration(it.context).setSpace(3f).setEdgeSpace(12f))
            // The field keeps the inner adapter while the RecyclerView holds an
            // AlphaInAnimationAdapter wrapping it, so set() on the field feeds the animated grid.
            tripPictureAdapter = PictureEntityAdapter(iwHelper()).also {
                a -> it.adapter = a.let { AlphaInAnimationAdapter(it) }
            }
        }

        requestQueryImageTrip()
    }

    private fun requestQueryImageTrip() {
        groupInfo.let {
            requester().queryTripImage(it.groupId, 1).requestSchedulers().attach(this).subscribe(object : SimpleObserver<List<ScenicSpotsInfoForQuery>, ScenicSpotsInfoForQuery>() {
                override fun onSuccess(o: List<ScenicSpotsInfoForQuery>) {
                    if (!o.isEmpty()) {
                        // Only the first result is used; a null travelImage becomes "" and yields
                        // an empty picture list, while a travelImage of ["a.jpg","b.jpg"] yields
                        // two entities.
                        imageUrlList = o[0].travelImage ?: ""
                        tripId = o[0].id
                        val list: List<String> =
                                if (imageUrlList.isEmpty()) ArrayList<String>() else
                                    fromJson<List<String>>(imageUrlList, PictureListTypeToken().type)
                        val uis: ArrayList<PictureEntity> = ArrayList()
                        list.forEach { uis.add(PictureEntity().also { visual -> visual.uri = Uri.parse(it) }) }
                        tripPictureAdapter.set(uis)
                    } else imageUrlList = ""

                    // Runs after every successful response, including an empty one.
                    if(edit) {
                        layTitle?.vMenu?.let {
                            it.anim(R.anim.fade_in, 0)
                        }
                    }
                }
            }.ui(ReqUi().toast2()))
        }
    }

    override fun handleBusEventImpl(event: BusEvent) {
        super.handleBusEventImpl(event)
        if (event.act == Bus.TRIP_IMAGE_INFO_UPDATED) {
            requestQueryImageTrip()
        }
    }
}
