/*
 * Builds the top part of the community home screen: a tag cloud of hot communities, a tag cloud of
 * followed communities, and entry points to the community list and Q&A. Construction inflates the
 * layout, wires the clicks and starts two independent requests. Each response stores its list and
 * calls `notifyUiChanged`. That method fills both tag clouds only once both lists are non-null,
 * then marks the behavior of `layPage` for re-layout.
 */
package com.android.travelorange.business.home

import android.content.Context
import android.support.constraint.ConstraintLayout
import android.support.design.widget.CoordinatorLayout
import android.support.v4.widget.NestedScrollView
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.CommunityInfo
import com.android.travelorange.api.resp.HomeFindInfo
import com.android.travelorange.business.community.CommunityBehavior
import com.android.travelorange.business.community.CommunityListActivity2
import com.android.travelorange.business.community.CommunityPostListActivity
import com.android.travelorange.business.community.CommunityTagAdapter
import com.android.travelorange.business.community.CommunityThemeListActivity
import com.android.travelorange.business.question.QaHomeActivity
import com.android.travelorange.isLogined
import com.android.travelorange.loge
import com.android.travelorange.startActivity
import com.android.travelorange.toJson
import com.garbelor.guide.question.R
import com.zhy.view.flowlayout.TagFlowLayout

import `in`.srain.cube.views.ptr.PtrFrameLayout

class MainCommunityTopLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    /**
     * Null means not loaded yet. Rendering waits until both of these lists are non-null.
     */
    var hotCommunityList: List<CommunityInfo>? = null
    var concernCommunityList: List<CommunityInfo>? = null
    /**
     * This must be set, with `CoordinatorLayout.LayoutParams` carrying a `CommunityBehavior`,
     * before both responses arrive, because `notifyUiChanged` casts both without a null check.
     */
    var layPage: MainCommunityPageLayout? = null
    var laySearch: View? = null
    var layRefresh: View? = null

    var vNestedScroll: NestedScrollView
    var layContent: ConstraintLayout

    init {
        LayoutInflater.from(context).inflate(R.layout.main_community_top_layout, this)

        vNestedScroll = findViewById(R.id.vNestedScroll)
        layContent = findViewById(R.id.layContent)

        findViewById<View>(R.id.layMore).setOnClickListener {
            startActivity(this@MainCommunityTopLayout, CommunityListActivity2::class.java)
        }

        // The login check gates only the Q&A entry. The "more" entry opens without it.
        findViewById<ImageView>(R.id.vQuestionEnter).setOnClickListener {
            if (isLogined(this@MainCommunityTopLayout)) {
                startActivity(this@MainCommunityTopLayout, QaHomeActivity::class.java)
            }
        }

        // Loading starts as soon as the view is constructed, with no pull-to-refresh widget to
        // update.
        request(null)
    }

    private val communityTagClickListener = object : CommunityTagAdapter.OnCommunityClickListener {
        override fun onCommunityClick(s: CommunityInfo) {
            // Type 1 opens the theme list with the whole `CommunityInfo` serialized to JSON. Type
            // 2 opens the post list with only the id. Other types do nothing.
            when (s.type) {
                1 -> startActivity(this@MainCommunityTopLayout, CommunityThemeListActivity::class.java, mapOf("communityInfo" to toJson(this, s)))
                2 -> startActivity(this@MainCommunityTopLayout, CommunityPostListActivity::class.java, mapOf("communityInfoId" to s.id.toString()))
            }
        }
    }

    /**
     * This parameter shadows the `layRefresh` property. It drives only the pull indicator of the
     * hot-list request.
     */
    fun request(layRefresh: PtrFrameLayout? = null) {

        requestSchedulers(requester(this@MainCommunityTopLayout).queryHomeFindList()).attach(this@MainCommunityTopLayout)
                .subscribe(object : SimpleObserver<List<HomeFindInfo>, List<HomeFindInfo>>() {

                    override fun onSuccess(o: List<HomeFindInfo>) {
                        val hotList = ArrayList<CommunityInfo>()

                        // Only the first `HomeFindInfo` is read. For example, [A{homeFind=[x with
                        // communityObj c, y without]}, B] yields [c]. B and y are ignored.
                        if (o.isNotEmpty()) {
                            o[0].homeFind?.forEach {
                                if (it.communityObj != null) {
                                    hotList.add(it.communityObj!!)
                                }
                            }
                        }

                        // An empty response still stores an empty, non-null list, so it counts as
                        // loaded.
                        hotCommunityList = hotList

                        notifyUiChanged()
                    }

                }.ui(ReqUi().pull(layRefresh)))

        requestSchedulers(requester(this@MainCommunityTopLayout).queryHomeFindFocusList(0, 3)).attach(this@MainCommunityTopLayout)
                .subscribe(object : SimpleObserver<CommunityInfo, CommunityInfo>() {

                    override fun onSuccess(o: CommunityInfo) {
                        // A null `communityList` keeps the followed list unloaded, so nothing
                        // renders.
                        concernCommunityList = o.communityList

                        notifyUiChanged()
                    }
                })
    }

    /**
     * Both responses call this, so whichever arrives second does the render. On a refresh, the old
     * lists are not cleared, so the first new response re-renders alongside the other list's
     * previous data.
     */
    private fun notifyUiChanged() {
        loge(this, "MainCommunityTopLayout notifyUiChanged")

        if (hotCommunityList != null && concernCommunityList != null) {

            // Copies are passed, so the adapters do not share the stored lists.
            findViewById<TagFlowLayout>(R.id.layHot).adapter = CommunityTagAdapter(hotCommunityList!!.toMutableList(), communityTagClickListener)
            findViewById<TagFlowLayout>(R.id.layConcern).adapter = CommunityTagAdapter(concernCommunityList!!.toMutableList(), communityTagClickListener)

            val lp = layPage?.layoutParams as CoordinatorLayout.LayoutParams
            val behavior = lp.behavior as CommunityBehavior
            // Flags the page's coordinator behavior to lay itself out again, since the height of
            // this top area may have changed with the new tags.
            behavior.reLayout = true

            loge(lp, "MainCommunityTopLayout main community top layout relayout !!")
        }
    }
}
