/*
 * Turns a holder's list of sights into tag views for a flow layout, each showing a sight name.
 * Tapping a tag opens the scenic-spot edit screen for a result. That screen receives an action
 * string locating the item within the day's trip data, plus a JSON form of the sight.
 */
package com.android.travelorange.business.trip

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.android.travelorange.RequestCode
import com.android.travelorange.api.resp.ScenicSpotInfo
import com.android.travelorange.logd
import com.android.travelorange.startActivityForResult
import com.android.travelorange.view.PictureEntity
import com.google.gson.GsonBuilder
import com.garbelor.guide.question.R
import com.zhy.view.flowlayout.FlowLayout
import com.zhy.view.flowlayout.TagAdapter

class ScenicSpotTagAdapter(
    private val holder: TripCreateBasicLayout.TripTextCreateBasicAdapter.ScenicSpotViewHolder,
    list: MutableList<ScenicSpotEntity.Data>
) : TagAdapter<ScenicSpotEntity.Data>(list) {
    override fun getView(parent: FlowLayout, position: Int, s: ScenicSpotEntity.Data): View? {
        // A fresh view is inflated for every position, with no view reuse.
        val item = LayoutInflater.from(parent.context)
            .inflate(R.layout.trip_create_basic_scenic_spot_item, parent, false)
        item.findViewById<TextView>(R.id.tv_tag).also {
            it.text = s.sightsName
            it.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    logd(it, "scenicSpot click [${s.sightsName}]")
                    // A custom Uri serializer is registered so the picture Uri list can be written
                    // into the JSON.
                    val g = GsonBuilder()
                        .registerTypeAdapter(Uri::class.java, PictureEntity.UriSerializer())
                        .create()
                    it.startActivityForResult(
                        TripCreateScenicSpotActivity::class.java,
                        RequestCode.SCENIC_SPOT_EDIT,
                        arrayOf(
                            "action",
                            "scenicSpotInfo"
                        ),
                        arrayOf(
                            "scenicSpots#${getTripDailyEntity(holder.adapter).groupDate}#" +
                                    "${getTripDailyEntity(holder.adapter).vehiclesOrScenicSpots.indexOf(holder.ssi)}",
                            g.toJson(
                                ScenicSpotInfo().apply {
                                    // sightsId is asserted non-null, so tapping a sight without an
                                    // id throws.
                                    id = s.sightsId!!
                                    name = s.sightsName
                                    description = s.desc
                                    pics = s.sightsImage
                                    pictureUriList = s.pictureUriList
                                }
                            )
                        )
                    )
                }
            })
        }
        return item
    }
}
