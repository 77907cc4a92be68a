/*
 * Shows a guide's vehicle certificate, which arrives as JSON in the "certificateInfo" intent
 * extra. onCreate decodes it into ci, hides the content and sets up a three-column picture grid,
 * then calls requestCarTypeInfo. That request fetches every car type and looks for the one whose
 * id equals ci.carType. Only when such a type is found are the plate number, type name, price
 * range and photos filled in. The ReqUi passed to the request fades the content back in.
 */
package com.android.travelorange.business.guide

import android.net.Uri
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.view.View

import com.android.travelorange.BaseActivity
import com.android.travelorange.fromJson
import com.android.travelorange.zeroTrim
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.resp.CertificateCarInfo
import com.android.travelorange.api.resp.CertificateInfo
import com.android.travelorange.view.PictureEntity
import com.android.travelorange.view.PictureEntityAdapter
import com.android.travelorange.view.SpaceItemDecoration
import com.google.gson.reflect.TypeToken
import com.garbelor.guide.question.R

import jp.wasabeef.recyclerview.adapters.AlphaInAnimationAdapter
import kotlinx.android.synthetic.main.guide_car_info_activity.*

class GuideCarInfoActivity : BaseActivity() {

    // Set once in onCreate before the request starts, then read inside onSuccess to match the car
    // type and fill the views.
    private lateinit var ci: CertificateInfo

    private lateinit var pictureAdapter: PictureEntityAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.guide_car_info_activity)

        // Must run before requestCarTypeInfo, because the lateinit ci is read in its callback.
        ci = fromJson(intent.getStringExtra("certificateInfo"), CertificateInfo::class.java)

        // Stays hidden until the ReqUi attached to the request fades it in.
        layContent.visibility = View.GONE

        vRecycler.apply {
            layoutManager = GridLayoutManager(context, 3)
            addItemDecoration(SpaceItemDecoration(context).setSpace(3f).setEdgeSpace(12f))
            val iwHelper = iwHelper()
            // The grid shows this adapter through an alpha-animation wrapper, but new data is
            // pushed through pictureAdapter.set.
            pictureAdapter = PictureEntityAdapter(iwHelper)
            adapter = AlphaInAnimationAdapter(pictureAdapter)
        }

        requestCarTypeInfo()
    }

    private fun requestCarTypeInfo() {
        requester(this)
                .queryCertificateCarType()
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<List<CertificateCarInfo>, List<CertificateCarInfo>>() {
                    override fun onSuccess(o: List<CertificateCarInfo>) {
                        // If no returned type has an id equal to ci.carType, this block is skipped
                        // and every field stays unfilled.
                        val carInfo = o.find { it.id == ci.carType }
                        if (null != carInfo) {
                            vCarNumber.text = ci.drivingCarNum
                            vCarType.text = carInfo.name
                            // Builds "￥min-max/天" from the type's minServer and maxServer, each
                            // passed through zeroTrim first.
                            vCarPrice.text = carInfo.run { "￥${minServer.zeroTrim()}-${maxServer.zeroTrim()}/天" }

                            // carPhoto holds a JSON array of picture URLs
                            val pictureList: List<String> = if (ci.carPhoto.isNullOrEmpty()) {
                                ArrayList()
                            } else {
                                // The isNullOrEmpty check above makes the !! hold here; a
                                // TypeToken is needed because a List<String> type cannot be given
                                // as a plain Class.
                                fromJson(ci.carPhoto!!, object : TypeToken<List<String>>() {}.type)
                            }

                            // Each URL string becomes a PictureEntity with only its uri set; an
                            // empty list maps to an empty grid.
                            val entityList = pictureList.map { urlPath ->
                                PictureEntity().apply {
                                    uri = Uri.parse(urlPath)
                                }
                            }

                            pictureAdapter.set(entityList)
                        }
                    }
                }.ui(ReqUi().fadeIn(layContent)))
    }
}
