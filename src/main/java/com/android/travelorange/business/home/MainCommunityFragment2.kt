/*
 * Hosts the community tab: it inflates its layout, sizes two spacer views to the status bar height
 * when the hosting activity uses a translucent status bar, and links the top section `layTop` to
 * the page, search and refresh views it works with. Tapping the input area opens
 * `CommunitySearchActivity`. A pull-to-refresh, a login event and a logout event all trigger the
 * same reload: `layTop.request(layRefresh)` followed by `layPage.request()`. Pull-to-refresh is
 * only allowed while the top section is unscrolled and untranslated, so that it does not fight
 * with the sticky header.
 */
package com.android.travelorange.business.home

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.android.travelorange.BaseFragment
import com.android.travelorange.Bus
import com.android.travelorange.BusEvent
import com.android.travelorange.Candy
import com.android.travelorange.activity
import com.android.travelorange.base
import com.android.travelorange.business.community.CommunitySearchActivity
import com.android.travelorange.startActivity
import com.android.travelorange.utils.PtrHeaderHelper
import com.garbelor.guide.question.R
import `in`.srain.cube.views.ptr.PtrFrameLayout
import `in`.srain.cube.views.ptr.PtrHandler
import kotlinx.android.synthetic.main.main_community_fragment2.*

class MainCommunityFragment2 : BaseFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.main_community_fragment2, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // `activity()!!` throws if the fragment is not attached, so this must run only after
        // attachment. The spacer views `vFit` and `vFitCommunity` take the status bar height only
        // when the status bar is translucent and the SDK is KitKat or later, which pushes the
        // content below the status bar.
        if (activity()!!.base().isTranslucentStatus) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                vFit.layoutParams.height = Candy.statusBarHeight
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                vFitCommunity.layoutParams.height = Candy.statusBarHeight
            }
        }

        // `layTop` receives references to its sibling views here, before any refresh or bus event
        // can call `layTop.request`.
        layTop.layPage = layPage
        layTop.laySearch = laySearch
        layTop.layRefresh = layRefresh
        layInput.setOnClickListener { this@MainCommunityFragment2.startActivity(CommunitySearchActivity::class.java) }

        val refresh = layRefresh
        PtrHeaderHelper.initDefault(layRefresh.context, refresh)
        refresh.setPtrHandler(object : PtrHandler {
            // A refresh starts only when both values are exactly zero. For example, with
            // `vNestedScroll.scrollY` at 120, this returns false and the downward drag scrolls the
            // content back up instead of pulling the refresh header.
            override fun checkCanDoRefresh(frame: PtrFrameLayout, content: View, header: View): Boolean {
                // 解决下拉刷新和吸顶的手势冲突的问题
                return layTop.vNestedScroll.scrollY == 0 && layTop.translationY == 0F
            }

            override fun onRefreshBegin(frame: PtrFrameLayout) {
                // `layRefresh` is passed in alongside the reload of the top section. The page
                // content then reloads separately.
                layTop.request(layRefresh)
                layPage.request()
            }
        })
    }

    override fun handleBusEventImpl(event: BusEvent) {
        super.handleBusEventImpl(event)
        val act = event.act
        // Login and logout are handled identically, since both change the user and need the same
        // reload. Other events only get the base class handling.
        if (act == Bus.LOGIN) {
            layTop.request(layRefresh)
            layPage.request()
        } else if (act == Bus.LOGOUT) {
            layTop.request(layRefresh)
            layPage.request()
        }
    }
}
