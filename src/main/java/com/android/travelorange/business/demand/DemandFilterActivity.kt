/*
 * Hosts three demand lists in a tabbed, swipeable pager, each fetched with its own queryType: 2
 * for the first tab, 1 for the second and 3 for the third. The pager adapter builds each
 * DemandListLayout, starts its unfiltered query and stores it in a lateinit field. The title menu
 * opens DemandFilterDialog, pre-filled from the first list's current filter values. The dialog
 * callback re-queries all three lists with the chosen filter, so it relies on the pager having
 * created all three pages first.
 */
package com.android.travelorange.business.demand

import android.app.Dialog
import android.os.Bundle
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.View
import android.view.ViewGroup

import com.android.travelorange.BaseActivity
import com.android.travelorange.view.SmartTabLayout1
import com.garbelor.guide.question.R

import java.util.Arrays

class DemandFilterActivity : BaseActivity() {

    /**
     * Assigned by the pager adapter when page 0 is created; the menu reads its filter values and
     * re-queries through it.
     */
    private lateinit var latestDemandLayout: DemandListLayout
    private lateinit var hotDemandLayout: DemandListLayout
    private lateinit var nearDemandLayout: DemandListLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        setAnalyticsPageName(anchor = "全部需求")
        super.onCreate(savedInstanceState)

        setContentView(R.layout.demand_filter_activity)

        // [ title ]
        getLayTitle()?.vMenu?.setOnClickListener { _ ->
            DemandFilterDialog.Builder(this)
                    .setDefaultValue(latestDemandLayout.mGender, latestDemandLayout.mType, latestDemandLayout.mFood, latestDemandLayout.mLv)
                    .setCallback(object : DemandFilterDialog.DemandFilterConditionListener {
                        // Dismisses the dialog, then sends each list the same filter with the
                        // dialog's "any" values turned into null. Gender -1 and type, food or lv 0
                        // become null, so gender=-1, type=3 becomes gender=null, type=3.
                        override fun onItemChanged(dialog: Dialog, gender: Int, type: Int, food: Int, lv: Int) {
                            dialog.dismiss()

                            latestDemandLayout.requestQueryDemandList(
                                    queryType = 2,
                                    gender = if (gender == -1) null else gender,
                                    type = if (type == 0) null else type,
                                    food = if (food == 0) null else food,
                                    demandClass = if (lv == 0) null else lv)

                            hotDemandLayout.requestQueryDemandList(
                                    queryType = 1,
                                    gender = if (gender == -1) null else gender,
                                    type = if (type == 0) null else type,
                                    food = if (food == 0) null else food,
                                    demandClass = if (lv == 0) null else lv)

                            nearDemandLayout.requestQueryDemandList(
                                    queryType = 3,
                                    gender = if (gender == -1) null else gender,
                                    type = if (type == 0) null else type,
                                    food = if (food == 0) null else food,
                                    demandClass = if (lv == 0) null else lv)
                        }
                    })
                    .create()
                    .show()
        }

        // [tab option]
        findViewById<ViewPager>(R.id.vPager)?.apply {
            // With page 0 showing, a limit of 2 keeps pages 1 and 2 alive too, so all three
            // layouts are created and their fields assigned.
            offscreenPageLimit = 2
            // 构建 pager adapter
            adapter = object : PagerAdapter() {
                private val list = Arrays.asList("最新", "热门", "近期")

                // Adds the new layout to the container before querying, and returns the layout
                // itself as the page key.
                override fun instantiateItem(container: ViewGroup, position: Int): Any {
                    return when (position) {
                        0 -> DemandListLayout(container.context).also {
                            container.addView(it)
                            it.requestQueryDemandList(queryType = 2, gender = null, type = null, food = null, demandClass = null)
                            latestDemandLayout = it
                        }
                        1 -> DemandListLayout(container.context).also {
                            container.addView(it)
                            it.requestQueryDemandList(queryType = 1, gender = null, type = null, food = null, demandClass = null)
                            hotDemandLayout = it
                        }
                        2 -> DemandListLayout(container.context).also {
                            container.addView(it)
                            it.requestQueryDemandList(queryType = 3, gender = null, type = null, food = null, demandClass = null)
                            nearDemandLayout = it
                        }
                        else -> View(container.context)
                    }
                }

                // Removes the page view; the matching lateinit field still points at it until that
                // page is built again.
                override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
                    container.removeView(obj as View)
                }

                // Pages are keyed by their own view, which matches what instantiateItem returns.
                override fun isViewFromObject(view: View, obj: Any) = view == obj
                override fun getCount() = list.size
                override fun getPageTitle(p: Int): CharSequence = list[p]
            }
            this@DemandFilterActivity.findViewById<SmartTabLayout1>(R.id.vSmartTab).setViewPager(this@DemandFilterActivity.findViewById(R.id.vPager))
        }
    }
}
