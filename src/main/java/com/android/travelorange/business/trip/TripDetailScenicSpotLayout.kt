/*
 * Renders one scenic-spot entry: it inflates trip_detail_scenic_spot into itself on construction,
 * and set fills the title, a remark line and one inflated row per sight. Each row gets a text
 * block and its own three-column picture grid parsed from the sight's image JSON, all sharing the
 * caller's ImageWatcherHelper. set may be called again, because it clears earlier rows before
 * adding new ones.
 */
package com.android.travelorange.business.trip

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.android.travelorange.fromJson
import com.android.travelorange.secondsDayTimeInfo
import com.android.travelorange.view.PictureEntity
import com.android.travelorange.view.PictureEntityAdapter
import com.android.travelorange.view.SpaceItemDecoration
import com.github.ielse.imagewatcher.ImageWatcherHelper
import com.garbelor.guide.question.R
import kotlinx.android.synthetic.main.trip_detail_scenic_spot.view.*

import java.net.URLDecoder

class TripDetailScenicSpotLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null)
    : LinearLayout(context, attrs){
    private lateinit var ssi: ScenicSpotEntity

    init {
        LayoutInflater.from(context).inflate(R.layout.trip_detail_scenic_spot, this)
    }

    @SuppressLint("InflateParams")
    fun set(scenicSpotEntity: ScenicSpotEntity, iw: ImageWatcherHelper) {
        ssi = scenicSpotEntity

        // A zero startTime means no time, so the title is just 景点活动; otherwise the HH:mm string is
        // appended in parentheses.
        val time = { if (ssi.startTime != 0L) "(${secondsDayTimeInfo(ssi.startTime, "HH:mm")})" else "" }
        vScenicSpotTitle.setText("景点活动${time()}")
        // Three cases: no desc and no sights shows 暂无内容; a desc is URL-decoded and wrapped, so
        // "a%20b" becomes (备注：a b); sights without a desc leave the text empty, which hides it
        // below.
        if (ssi.desc.isEmpty() && ssi.sights.isEmpty())
            vScenicSpotRemark.setText("暂无内容")
        else if (ssi.desc.isNotEmpty()) vScenicSpotRemark.setText("(备注：${URLDecoder.decode(ssi.desc, "UTF-8")})")
        else vScenicSpotRemark.setText("")
        vScenicSpotRemark.setVisibility(if (vScenicSpotRemark.text.isEmpty()) View.GONE else View.VISIBLE)

        layDetail.removeAllViewsInLayout()
        ssi.sights.indices.forEach { index ->
            LayoutInflater.from(context)
                    .inflate(R.layout.trip_detail_list_content_scenic_spot_detail, null)
                    .also { view ->
                        view.findViewById<TextView>(R.id.vInfo).let {
                            // A named sight gets a number and a blank line, so index 0, name X and
                            // desc Y give 1、X, two newlines, then Y; an unnamed sight shows only
                            // its desc, and an empty result hides the view.
                            it.setText("${if (ssi.sights[index].sightsName.isEmpty()) "" else "${index+1}、"}" +
                                    "${ssi.sights[index].sightsName}" +
                                    "${if (ssi.sights[index].sightsName.isEmpty()) "" else "\n\n"}" +
                                    ssi.sights[index].desc)
                            it.visibility = if (it.text.isNullOrEmpty()) View.GONE else View.VISIBLE
                        }

                        view.findViewById<RecyclerView>(R.id.layPictures).let {
                            // Each row gets a new adapter, so each sight's grid holds only its own
                            // pictures.
                            val pictureEntityAdapter = PictureEntityAdapter(iw)
                            it.layoutManager = GridLayoutManager(it.context, 3)
                            it.addItemDecoration(SpaceItemDecoration(it.context).setSpace(2f))
                            it.adapter = pictureEntityAdapter
                            ssi.sights[index].sightsImage.let {
                                // A null or empty sightsImage leaves the grid empty; otherwise
                                // this check backs the non-null assertion below.
                                img -> if (!img.isNullOrEmpty()) {
                                    pictureEntityAdapter.set(
                                            it.fromJson<List<String>>(img!!, ScenicSpotPictureListTypeToken().type)
                                                    .map {
                                                PictureEntity().also {
                                                    picture -> picture.uri = Uri.parse(it)
                                                }
                                    })
                                }
                            }
                        }

                        layDetail.addView(view)
                    }
        }
    }
}
