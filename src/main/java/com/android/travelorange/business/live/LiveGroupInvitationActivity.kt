/*
 * Shows two invitation pages in a ViewPager with a tab strip, one built from
 * LiveGroupInvitationQrLayout and one from LiveGroupInvitationNumLayout. onCreate creates both
 * page views once. It then installs an anonymous PagerAdapter that adds and removes those same
 * instances, and binds the tab strip to the pager last.
 */
package com.android.travelorange.business.live

import android.os.Bundle
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.View
import android.view.ViewGroup
import com.android.travelorange.BaseActivity
import com.android.travelorange.view.SmartTabLayout1
import com.garbelor.guide.question.R

/**
 * 邀请
 */
class LiveGroupInvitationActivity : BaseActivity() {

    /**
     * Built once in onCreate and kept here, so instantiateItem hands back the same instance each
     * time the pager asks for that position again.
     */
    private lateinit var layLiveGroupInvitationQr: LiveGroupInvitationQrLayout
    private lateinit var layLiveGroupInvitationNum: LiveGroupInvitationNumLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.live_group_invitation_activity)

        val vPager: ViewPager = findViewById(R.id.vPager)
        layLiveGroupInvitationQr = LiveGroupInvitationQrLayout(vPager.context)
        layLiveGroupInvitationNum = LiveGroupInvitationNumLayout(vPager.context)

        // Page count comes from the two-title list, so the titles and the when branches below must
        // stay in step by index.
        vPager.adapter = object : PagerAdapter() {
            private val list: List<String> = listOf(
                "邀请二维码(付费)",
                "团邀请码(免费)"
            )

            override fun instantiateItem(
                container: ViewGroup,
                position: Int
            ): Any {
                return when (position) {
                    0 -> {
                        container.addView(layLiveGroupInvitationQr)
                        layLiveGroupInvitationQr
                    }
                    1 -> {
                        container.addView(layLiveGroupInvitationNum)
                        layLiveGroupInvitationNum
                    }
                    else -> View(container.context)
                }
            }

            override fun destroyItem(
                container: ViewGroup,
                position: Int,
                obj: Any
            ) {
                // Detaching here lets instantiateItem add the same instance again later, since a
                // view cannot be added while it still has a parent.
                container.removeView(obj as View)
            }

            override fun isViewFromObject(
                view: View,
                obj: Any
            ): Boolean {
                // Reference equality works because instantiateItem returns the page view itself as
                // the key object.
                return view == obj
            }

            override fun getCount(): Int {
                return list.size
            }

            override fun getPageTitle(position: Int): CharSequence {
                return list[position]
            }
        }

        val vSmartTab = findViewById<SmartTabLayout1>(R.id.vSmartTab)
        // The pager is looked up again by id; it is the same view as vPager, already carrying the
        // adapter.
        vSmartTab.setViewPager(findViewById(R.id.vPager))
    }
}
