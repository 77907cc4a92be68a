/*
 * Shows a pager of guide lists with one tab per guide type fetched from the server, plus a leading
 * "全部" tab, and reports page analytics for each tab. After the activity is created, the type
 * request runs. Its success builds the pager adapter, which rebuilds the shared list field, and
 * then binds the tab strip to the pager. The page-change listener and the bus-event handler share
 * list, lastIdx and the two flags: a tab's page start is reported only while the fragment is both
 * visible and selected, and its page end otherwise.
 */
package com.android.travelorange.business.home

import android.os.Bundle
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.android.travelorange.BaseFragment
import com.android.travelorange.Bus
import com.android.travelorange.BusEvent
import com.android.travelorange.Candy
import com.android.travelorange.analyticsOnEvent
import com.android.travelorange.analyticsOnPageEnd
import com.android.travelorange.analyticsOnPageStart
import com.android.travelorange.asyncTask
import com.android.travelorange.isLogined
import com.android.travelorange.logd
import com.android.travelorange.startActivity
import com.android.travelorange.api.attach
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.GuideTypeInfo
import com.android.travelorange.business.guide.GuideFilterActivity
import com.android.travelorange.business.guide.GuideListLayout
import com.android.travelorange.business.guide.GuideSearchActivity
import com.android.travelorange.view.SmartTabLayout1
import com.garbelor.guide.question.R

class MainGuideFragment : BaseFragment() {
  /**
   * Tab data indexed by pager position, read by the adapter and by both analytics paths; it is
   * cleared and refilled whenever a new adapter is created.
   */
  private val list = mutableListOf<GuideTypeInfo>()
  /**
   * Both flags start true and are changed only by bus events.
   */
  private var selfVisible = true
  private var selfSelected = true
  /**
   * Position of the last selected page; it stays null until the first onPageSelected, so
   * analytics() reports nothing before then.
   */
  private var lastIdx:Int? = null

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    return inflater.inflate(R.layout.main_guide_fragment, container, false)
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)
    // Sizes the vFit spacer to the status bar height so the content starts below the status bar.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
      val v= view!!.findViewById<View>(R.id.vFit)
      val lp = v.layoutParams
      lp.height = Candy.statusBarHeight
    }
    view!!.findViewById<ImageView>(R.id.vOrangeFilter).let {
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
        it.setBackgroundResource(R.drawable.b_black_ripple)
      }
      it.setOnClickListener {
        // The filter and search screens open only when isLogined(it) returns true.
        if (isLogined(it)) {
          startActivity(it, GuideFilterActivity::class.java)
        }
      }
    }

    view!!.findViewById<ImageView>(R.id.vOrangeSearch).let {
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
        it.setBackgroundResource(R.drawable.b_black_ripple)
      }
      it.setOnClickListener {
        if (isLogined(it)) {
          analyticsOnEvent(it, "orange_search_id", arrayOf("pageName"), arrayOf("桔子"))
          startActivity(it, GuideSearchActivity::class.java)
        }
      }
    }

    // The pager and tabs are built only in onSuccess of this request.
    requestQueryGuideTypeFirstly()
  }

  private fun requestQueryGuideTypeFirstly() {
    requestSchedulers(requester(this).queryGuideType())
        .attach(this)
        .subscribe(object: SimpleObserver<List<GuideTypeInfo>, GuideTypeInfo>(){
          override fun onSuccess(t: List<GuideTypeInfo>) {
            initialSmartTabLayout(t)
          }
        })
  }

  /**
   * The parameter shadows the list field; the adapter's init copies the filtered entries into the
   * field, which every adapter method then reads.
   */
  private fun initialSmartTabLayout(list: List<GuideTypeInfo>) {
    view!!.findViewById<ViewPager>(R.id.vPager).apply {
      adapter = object : PagerAdapter() {
        val TYPE_ALL = GuideTypeInfo().apply {
          comment = "全部"
        }
        init {
          this@MainGuideFragment.list.clear()
          this@MainGuideFragment.list.add(TYPE_ALL)
          // Entries with a null or empty comment are dropped. For example, a server result of [A,
          // "", B] gives the list [全部, A, B] and a count of 3.
          this@MainGuideFragment.list.addAll(list.filter { !it.comment.isNullOrEmpty() })
        }

        // Each page is a new GuideListLayout that is added to the container and tagged with its
        // position and type, and its list request is posted through asyncTask. The layout itself
        // is returned as the page key, which isViewFromObject matches by equality.
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
          return GuideListLayout(container.context).also {
            layout ->
            container.addView(layout)
            layout.pos = position
            layout.setGuideTypeInfo(this@MainGuideFragment.list[position])
            asyncTask(layout, Runnable { layout.requestQueryGuideListByType() })
          }
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
          container.removeView(`object`as View)
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
          return view == `object`
        }

        override fun getCount(): Int {
          return this@MainGuideFragment.list.size
        }

        override fun getPageTitle(position: Int): CharSequence {
          val info = this@MainGuideFragment.list[position]
          return info.comment ?: ""
        }
      }
    }

    view!!.findViewById<SmartTabLayout1>(R.id.vSmartTab).setViewPager(view!!.findViewById(R.id.vPager))
    view!!.findViewById<SmartTabLayout1>(R.id.vSmartTab).setSmartPageChangeListener(object: ViewPager.OnPageChangeListener{
      override fun onPageScrollStateChanged(state: Int) {
      }

      override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
      }

      override fun onPageSelected(position: Int) {
        logd(this,"GuideListLayout onPageSelected $position")
        // Ends the previously selected tab's page before starting the new one; on the first
        // selection, lastIdx is null, so only the start is reported.
        lastIdx?.let { "桔子列表(${this@MainGuideFragment.list[it].comment.orEmpty()})" }?.also {
          analyticsOnPageEnd(this, it)
        }
        "桔子列表(${this@MainGuideFragment.list[position].comment.orEmpty()})".also {
          analyticsOnPageStart(this, it)
        }

        // Stored after reporting so that the next selection can end this page and analytics()
        // knows the current tab.
        lastIdx = position
      }
    })
  }

  override fun handleBusEventImpl(event: BusEvent) {
    super.handleBusEventImpl(event)
    when(event.act) {
      Bus.ANALYTICS_HOME_GUIDE_LIST_RESUME -> {
        selfVisible = true;analytics()
      }
      Bus.ANALYTICS_HOME_GUIDE_LIST_PAUSE -> {
        selfVisible = false;analytics()
      }

      Bus.ANALYTICS_HOME_GUIDE_LIST_SELECTED -> {
        selfSelected = true;analytics()
      }

      Bus.ANALYTICS_HOME_GUIDE_LIST_UNSELECT -> {
        selfSelected = false;analytics()
      }


      else -> {}
    }
  }

  /**
   * Re-reports the current tab when a flag changes. For example, UNSELECT sets selfSelected to
   * false and ends list[lastIdx]; a later SELECTED, while the fragment is still visible, starts it
   * again.
   */
  private fun analytics() {
    lastIdx?.let {
      if (selfVisible && selfSelected) {
        "桔子列表(${list[it].comment.orEmpty()})".also {
          analyticsOnPageStart(this, it)
        }
      } else {
        "桔子列表(${list[it].comment.orEmpty()})".also {
          analyticsOnPageEnd(this, it)
        }
      }
    }
  }
}
