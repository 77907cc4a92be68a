/*
 * Runs the home screen: a top layout with a nested scroll, a search bar whose color and input
 * opacity follow the scroll, pull-to-refresh that reloads the banner and the demand list, and a
 * phone button enabled from server config. Views are looked up by id through view!! inside each
 * callback, so the callbacks depend on the fragment's view still existing. Login, logout and
 * refresh all trigger the page layout's demand-list request, and activity results are forwarded to
 * the top layout.
 */
package com.android.travelorange.business.home

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.android.travelorange.BaseFragment
import com.android.travelorange.Bus
import com.android.travelorange.BusEvent
import com.android.travelorange.Candy
import com.android.travelorange.activity
import com.android.travelorange.base
import com.android.travelorange.convertDpToPx
import com.android.travelorange.startActivity
import com.android.travelorange.api.attach
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.ConfigInfo
import com.android.travelorange.business.demand.WxDemandSearchActivity
import com.android.travelorange.utils.PtrHeaderHelper
import com.android.travelorange.view.ColorEvaluator
import com.android.travelorange.view.MPtrClassicFrameLayout
import com.garbelor.guide.question.R

import `in`.srain.cube.views.ptr.PtrFrameLayout
import `in`.srain.cube.views.ptr.PtrHandler

class MainHomeFragment2 : BaseFragment() {
  /**
   * Scroll distance in pixels, converted from 100dp, over which the search bar fade runs.
   */
  private val edgeTopTitleY: Int = convertDpToPx(this, 100f)
  private val colorEvaluator = ColorEvaluator()

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    return inflater.inflate(R.layout.main_home_fragment2, container, false)
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)
    if (activity()!!.base().isTranslucentStatus && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
      view!!.findViewById<View>(R.id.vFit).layoutParams.height = Candy.statusBarHeight
    }
    // An empty listener still makes the bar clickable, so taps on it are consumed; only
    // vSearchInput opens the search screen.
    view!!.findViewById<LinearLayout>(R.id.laySearch).setOnClickListener { }
    view!!.findViewById<TextView>(R.id.vSearchInput).setOnClickListener {
      this@MainHomeFragment2.startActivity(WxDemandSearchActivity::class.java)
    }
    // Gives the top layout a reference to the page layout below it.
    view!!.findViewById<MainHomeTopLayout>(R.id.layTop).layPage = view!!.findViewById(R.id.layPage)
    // Fade the search bar from white to orange over the first edgeTopTitleY pixels of scrolling
    view!!.findViewById<MainHomeTopLayout>(R.id.layTop).vNestedScroll.setOnScrollChangeListener { _, _, scrollY, _, _ ->
      val fraction = if (scrollY <= edgeTopTitleY) scrollY * 1f / edgeTopTitleY  else 1f
      // The fraction is clamped at 1 past the threshold. With a 300px threshold, scrollY 150 gives
      // a fraction of 0.5 and an input alpha of 0.95, while scrollY 600 gives 1 and an alpha of
      // 1.0.
      view!!.findViewById<LinearLayout>(R.id.laySearch)
          .setBackgroundColor(colorEvaluator.evaluate(fraction, 0xffffff, 0xffffd100.toInt()))
      view!!.findViewById<LinearLayout>(R.id.layInput)
          .setAlpha((0.9 + 0.1 * fraction).toFloat())
    }

    view!!.findViewById<MPtrClassicFrameLayout>(R.id.layRefresh).let {
      PtrHeaderHelper.initDefault(it.context, it)
      it.setPtrHandler(object:PtrHandler{
        // A pull starts a refresh only when the nested scroll is at the top and the top layout has
        // no vertical translation.
        override fun checkCanDoRefresh(frame: PtrFrameLayout, content: View, header: View): Boolean {
          return  view!!.findViewById<MainHomeTopLayout>(R.id.layTop).vNestedScroll.scrollY == 0
              && view!!.findViewById<MainHomeTopLayout>(R.id.layTop).translationY == 0.0f
        }

        override fun onRefreshBegin(frame: PtrFrameLayout) {
          // Only the banner request receives the refresh layout; the demand-list reload runs
          // alongside it.
          view!!.findViewById<MainHomeTopLayout>(R.id.layTop).requestQueryBanner(view!!.findViewById(R.id.layRefresh))
          view!!.findViewById<MainHomePageLayout>(R.id.layPage).requestWxDemandInfoList()
        }
      })
    }

    requestQueryTel()
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    view!!.findViewById<MainHomeTopLayout>(R.id.layTop).handleActivityResult(requestCode, resultCode, data)
  }

  override fun handleBusEventImpl(event: BusEvent) {
    super.handleBusEventImpl(event)
    when(event.act) {
      // Login and logout both reload the demand list so that it reflects the current account
      // state.
      Bus.LOGIN -> {
        view!!.findViewById<MainHomePageLayout>(R.id.layPage).requestWxDemandInfoList()
      }

      Bus.LOGOUT -> {
        view!!.findViewById<MainHomePageLayout>(R.id.layPage).requestWxDemandInfoList()
      }

      else -> {}
    }
  }

  /**
   * The phone button stays disabled until config type 1 returns an entry of type 1 with non-null
   * content; otherwise it remains disabled.
   */
  private fun requestQueryTel() {
    val view = view!!.findViewById<ImageView>(R.id.vTel)
    view?.isEnabled = false
    requestSchedulers(requester(this).queryConfigData(1))
        .attach(this)
        .subscribe(object: SimpleObserver<List<ConfigInfo>, ConfigInfo>(){
          override fun onSuccess(t: List<ConfigInfo>) {
            // The first matching entry wins, and its content is used as the phone number.
            val tel = t.firstOrNull{ it.type == 1 }?.content
            tel?.let {
              val  view = this@MainHomeFragment2.view!!.findViewById<ImageView>(R.id.vTel)
              view?.isEnabled = true
              val telephoneNumber = it
              this@MainHomeFragment2.view!!.findViewById<ImageView>(R.id.vTel)?.setOnClickListener({
                // ACTION_DIAL only opens the dialer with the number filled in; it does not place
                // the call.
                val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + telephoneNumber))
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
              })
            }
          }
        })
  }
}
