/*
 * Runs the "my templates" screen: a two-page pager holding the group and trip template lists, with
 * tabs, and a title-bar menu that opens the create screen for either kind. The PagerAdapter builds
 * a fresh list layout for a page when asked, adds it to the container and returns that view as the
 * page key. isViewFromObject compares keys by equality, and destroyItem removes the view. With
 * only two pages, an offscreen limit of 2 keeps both alive once created.
 */
package com.android.travelorange.business.profile

import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.view.PagerAdapter
import android.view.View
import android.view.ViewGroup
import com.android.travelorange.BaseActivity
import com.android.travelorange.business.group.GroupTemplateCreateActivity
import com.android.travelorange.business.group.GroupTemplateListLayout
import com.android.travelorange.business.trip.TripTemplateCreateActivity
import com.android.travelorange.business.trip.TripTemplateListLayout
import com.android.travelorange.startActivity
import com.android.travelorange.view.SheetDialog
import com.garbelor.guide.question.R
import kotlinx.android.synthetic.main.template_activity.*

//  我的模板
class TemplateActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        setAnalyticsPageName("我的模板")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.template_activity)

        val layTitle = getLayTitle()!!
        // Both are force-unwrapped, so the layout must provide a title bar with a menu view.
        val vMenu = layTitle.vMenu!!
        vMenu.setOnClickListener {
            SheetDialog.Builder(this)
                    .addMenu("添加团模板", DialogInterface.OnClickListener { dialog, i ->
                        dialog.dismiss()
                        startActivity(this, GroupTemplateCreateActivity::class.java)
                    })
                    .addMenu("添加行程模板", DialogInterface.OnClickListener { dialog, i ->
                        dialog.dismiss()
                        startActivity(this, TripTemplateCreateActivity::class.java)
                    })
                    .create()
                    .show()
        }

        vPager.offscreenPageLimit = 2
        vPager.adapter = object : PagerAdapter() {
            val list = listOf("团模板", "行程模板")

            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                return when (position) {
                    // getCount is 2, so only positions 0 and 1 reach this point; each returns the
                    // view it just added.
                    0 -> GroupTemplateListLayout(container.context).also { container.addView(it) }
                    1 -> TripTemplateListLayout(container.context).also { container.addView(it) }
                    else -> View(container.context)
                }
            }

            override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
                // The key can be cast back to View because instantiateItem returns the added view
                // itself.
                container.removeView(`object` as View)
            }

            override fun isViewFromObject(view: View, `object`: Any) = view == `object`
            override fun getCount() = list.size
            override fun getPageTitle(position: Int) = list[position]
        }

        // The tab strip is bound after the adapter is set, so it takes its titles from
        // getPageTitle.
        vSmartTab.setViewPager(vPager)
    }

}
