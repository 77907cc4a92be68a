/*
 * Shows a bottom sheet with two actions when the template button is tapped. "Preview" converts the
 * day's data, then asks for scenic spot info for each sight that has a positive id but no image
 * and no description. It fills both fields from each answer and opens the daily detail screen once
 * all those sights are filled; if none need filling, it opens at once. "Import" logs an analytics
 * event and starts TripTemplateListActivity for a result with IMPORT_TEMPLATE. The answers change
 * the sight objects that tripDailyEntity holds, so a later preview or submit sees the filled
 * values.
 */
package com.android.travelorange.business.trip

import android.content.DialogInterface
import android.view.View
import android.widget.ImageView
import com.android.travelorange.RequestCode
import com.android.travelorange.analyticsOnEvent
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requester
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.resp.ScenicSpotInfo
import com.android.travelorange.startActivityForResult
import com.android.travelorange.view.SheetDialog
import com.garbelor.guide.question.R
import java.net.URLDecoder

/**
 * 模板按钮点击监听器
 */
private class TemplateButtonClickListener(
    private val anchor: ImageView,
    private val fragment: TripCreateActivity.TripCreateFragment
) : View.OnClickListener {
    override fun onClick(it: View) {
        // The sheet takes its context from the vTemplate view, so the fragment's view must exist
        // when the button is tapped.
        SheetDialog.Builder(fragment.view!!.findViewById<View>(R.id.vTemplate).context)
            .addMenu("预览展现效果", object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, which: Int) {
                    // The sheet is closed before any check or request, so it is gone even when the
                    // detail screen opens at once.
                    dialog.dismiss()
                    anchor.analyticsOnEvent(
                        "main_common_create_trip_id",
                        arrayOf("operating"),
                        arrayOf("预览展示效果")
                    )
                    // This runs before both early returns, so the conversion happens even when
                    // nothing is requested.
                    fragment.tripDailyEntity.convertUIListForServiceRequest()

                    // A local function, so the early returns and the last network answer all open
                    // the detail screen the same way.
                    fun finish() {
                        fragment.toTripDetailDailyActivity()
                    }

                    // A day with no scenic spots has nothing to fill, so the detail screen opens
                    // right away.
                    if (fragment.tripDailyEntity.scenicSpots.isEmpty()) {
                        finish()
                        return
                    }
                    // Sights of all spots that still need a detail request.
                    val allSights = fragment.tripDailyEntity.scenicSpots.flatMap { spot ->
                        spot.sights.filter {
                            it.sightsId != null && it.sightsId!! > 0 && it.sightsImage == null && it.desc == null
                        }
                    }
                    // Sights that already have an image or a description, or that have no positive
                    // id, need nothing, so no request is sent.
                    if (allSights.isEmpty()) {
                        finish()
                        return
                    }
                    // The same filter runs again for each spot, so each spot sends requests only
                    // for its own sights. allSights already holds these same objects, and the
                    // completion check reads them.
                    fragment.tripDailyEntity.scenicSpots.forEach { scenicSpotsBean ->

                        // 只保留尚无图片和描述的景点，防止二次请求
                        val sights = scenicSpotsBean.sights.filter {
                            (it.sightsId != null && it.sightsId!! > 0) &&
                                    it.sightsImage == null &&
                                    it.desc == null
                        }
                        // Every sight here already has an image or a description, or has no id above
                        // zero, so nothing is requested for this spot. return@forEach skips only this spot.
                        if (sights.isEmpty()) {
                            return@forEach
                        }

                        // The message is shown and scenicSpotFilling is set only when the host is
                        // a TripCreateActivity, once for each spot that has sights to fill.
                        if (fragment.activity is TripCreateActivity) {
                            (fragment.activity as TripCreateActivity).notifyRequestingMessageChange("正在补全景点描述和景点图片资料")
                            fragment.scenicSpotFilling = true
                        }
                        sights.asSequence()
                            .filter { it.sightsId != null && it.sightsId!! > 0 }
                            .forEach { simpleSightsBean ->
                                anchor.requester()
                                    .queryScenicSpotInfo(simpleSightsBean.sightsId!!)
                                    .requestSchedulers()
                                    .attach(anchor)
                                    .subscribe(object : SimpleObserver<ScenicSpotInfo, ScenicSpotInfo>() {
                                        override fun onSuccess(response: ScenicSpotInfo) {
                                            // Setting "" before the optional value makes sure the
                                            // sight leaves the null/null state even when pics is
                                            // null. That ends the wait and stops a later preview
                                            // from asking again.
                                            simpleSightsBean.sightsImage = ""
                                            response.sightsInfo.pics?.let {
                                                simpleSightsBean.sightsImage = it
                                            }

                                            simpleSightsBean.desc = ""
                                            response.sightsInfo.description?.let {
                                                // The description arrives URL-encoded and is decoded
                                                // as UTF-8, so "a%20b" becomes "a b" and "+" becomes
                                                // a space.
                                                simpleSightsBean.desc = URLDecoder.decode(it, "UTF-8")
                                            }

                                            // The detail screen opens only when no sight of any
                                            // spot still has both fields null, which is after the
                                            // last response for all spots.
                                            val hasNotDone = allSights.any {
                                                // This checks allSights, not this spot's list. With
                                                // two spots of one pending sight each, the first
                                                // answer leaves the other sight unfilled, and only
                                                // the second answer opens the screen.
                                                it.desc == null && it.sightsImage == null
                                            }
                                            if (!hasNotDone) {
                                                finish()
                                            }
                                        }
                                    })
                            }
                    }
                }
            })
            .addMenu("导入模板数据", object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, which: Int) {
                    // Closed first, as in the preview action, before the template list starts.
                    dialog.dismiss()

                    anchor.analyticsOnEvent(
                        "main_common_create_trip_id",
                        arrayOf("operating"),
                        arrayOf("导入模板数据")
                    )

                    // The "action" extra is "template#" followed by the day's groupDate, so the
                    // template list knows which day the import is for.
                    anchor.startActivityForResult(
                        TripTemplateListActivity::class.java,
                        RequestCode.IMPORT_TEMPLATE,
                        arrayOf("action"),
                        arrayOf("template#${fragment.tripDailyEntity.groupDate}")
                    )
                }
            })
            .create()
            .show()
    }
}
