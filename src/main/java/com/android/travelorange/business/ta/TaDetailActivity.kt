/*
 * Shows one travel agency's detail, loaded by the taId extra, inside a pull-to-refresh layout.
 * onCreate and every pull run requestTaInfo, which on success hands travelAgencyObj to both layTop
 * and layPage.
 */
package com.android.travelorange.business.ta

import android.os.Bundle
import android.view.View

import com.android.travelorange.BaseActivity
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.TaInfo
import com.android.travelorange.utils.PtrHeaderHelper
import com.garbelor.guide.question.R

import `in`.srain.cube.views.ptr.PtrFrameLayout
import `in`.srain.cube.views.ptr.PtrHandler

import kotlinx.android.synthetic.main.ta_detail_activity.*

class TaDetailActivity : BaseActivity() {
    private var taId: Long = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ta_detail_activity)

        // A missing extra leaves taId at 0, and that value is still sent in the request.
        taId = intent.getLongExtra("taId", 0L)

        // The layout starts hidden; requestTaInfo passes it to ReqUi as both the pull view and the
        // fadeIn view.
        layRefresh.visibility = View.INVISIBLE
        PtrHeaderHelper.initDefault(layRefresh.context, layRefresh)
        layRefresh.setPtrHandler(object : PtrHandler {
            override fun checkCanDoRefresh(
                frame: PtrFrameLayout,
                content: View,
                header: View
            ): Boolean {
                // A pull is allowed only when the nested scroll is at its top and layTop is not
                // translated, so a downward drag scrolls the content first.
                return layTop.vNestedScroll.scrollY == 0 && layTop.translationY == 0f
            }

            override fun onRefreshBegin(frame: PtrFrameLayout) {
                requestTaInfo()
            }
        })

        requestTaInfo()
    }

    private fun requestTaInfo() {
        requester().taInfo(taId).requestSchedulers().attach(this)
            .subscribe(object : SimpleObserver<TaInfo, TaInfo>() {
                override fun onSuccess(o: TaInfo) {
                    val ta = o.travelAgencyObj
                    layTop.set(ta)
                    layPage.set(ta)
                }
            }.ui(ReqUi().pull(layRefresh).fadeIn(layRefresh)))
    }
}
