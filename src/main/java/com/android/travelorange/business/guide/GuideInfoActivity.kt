/*
 * Shows a guide's profile, loaded by the id in the launching intent, and lets the viewer follow or
 * unfollow that guide or, on their own profile, open the edit, scenic-spot and audit screens.
 * onCreate wires the click handlers and the pull-to-refresh handler, hides the content views, then
 * calls requestQueryGuideInfo. When that call succeeds it fills guideInfo and pushes it into
 * layTop and layPage. The follow toggle reads and updates that same guideInfo, so it does nothing
 * until a query has succeeded. Bus events and picture results redraw layTop from the current user
 * only when that user owns this profile.
 */
package com.android.travelorange.business.guide

import android.content.Intent
import android.os.Bundle
import android.view.View

import com.android.travelorange.App
import com.android.travelorange.BaseActivity
import com.android.travelorange.Bus
import com.android.travelorange.BusEvent
import com.android.travelorange.currUser
import com.android.travelorange.postEvent
import com.android.travelorange.analyticsOnEvent
import com.android.travelorange.setDrawableLeft
import com.android.travelorange.startActivity
import com.android.travelorange.RequestCode
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.resp.EmptyEntity
import com.android.travelorange.api.resp.GuideInfo
import com.android.travelorange.business.profile.AuditActivity
import com.android.travelorange.business.profile.AuditResultActivity
import com.android.travelorange.utils.PtrHeaderHelper
import com.garbelor.guide.question.R

import `in`.srain.cube.views.ptr.PtrFrameLayout
import `in`.srain.cube.views.ptr.PtrHandler

import kotlinx.android.synthetic.main.guide_info_activity.*

/**
 * 导游用户
 */
class GuideInfoActivity : BaseActivity() {
    // Null until the first successful query, so the follow click handler checks it before acting.
    private var guideInfo: GuideInfo? = null
    // Falls back to 0 when the intent has no "guideId" extra, and every query and owner check uses
    // this value.
    private var guideId: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.guide_info_activity)
        guideId = intent.getLongExtra("guideId", 0)
        vAudit.setOnClickListener {
            if (currUser().isUnAuditState()) {
                startActivity(AuditActivity::class.java)
            } else {
                startActivity(AuditResultActivity::class.java)
            }
        }

        val user = App.get().currentUser
        // A signed-in user whose id matches sees the self menu; a null user or another id (say
        // user 7 viewing guide 42) sees the other menu.
        if (user != null && user.userId == guideId) {
            laySelfMenu.visibility = View.VISIBLE
            layOtherMenu.visibility = View.GONE
        } else {
            laySelfMenu.visibility = View.GONE
            layOtherMenu.visibility = View.VISIBLE
        }
        vScenicSpotEdit.setOnClickListener {
            startActivity(ScenicSpotActivity::class.java, mapOf("edit" to true))
        }

        layScenicSpot.setOnClickListener {
            startActivity(ScenicSpotActivity::class.java, mapOf("edit" to false))
        }

        vEdit.setOnClickListener {
            startActivity(GuideInfoEditActivity::class.java)
        }

        layConcern.setOnClickListener {
            if (guideInfo != null) {
                // The follow state is captured at click time, and the success handler flips from
                // this captured value even if a refresh has since replaced guideInfo. The request
                // sends 1 when not followed and 2 when already followed.
                val isFocus = guideInfo!!.isFocus
                requester().concernGuide(guideInfo!!.userId, if (!isFocus) 1 else 2)
                        .requestSchedulers()
                        .attach(this)
                        .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                            override fun onSuccess(o: EmptyEntity) {
                                // The local state is inverted instead of re-querying, and the
                                // button is redrawn from the new value.
                                guideInfo!!.focus = if (isFocus) "0" else "1"
                                vConcern.text = if (guideInfo!!.isFocus) "已关注" else "关注"
                                vConcern.setTextColor(if (guideInfo!!.isFocus) 0xFF999999.toInt() else 0xFF333333.toInt())
                                vConcern.setDrawableLeft(if (guideInfo!!.isFocus) R.mipmap.guide_info_concern else R.mipmap.guide_info_concern)
                                // Other screens are told which user changed and the new follow
                                // state.
                                postEvent(Bus.MAIN_ORANGE_CONCERN_REFRESH, guideInfo!!.userId, guideInfo!!.isFocus)
                                // Each analytics value comes from guideInfo, and the last one
                                // records which action was just done.
                                analyticsOnEvent("orange_attention_id",arrayOf("level", "evaluation", "gender", "location", "userType",
                                        "clickPage", "attentionType"), arrayOf(guideInfo!!.lv.toString() + "",guideInfo!!.rate(),
                                        if (GuideInfo.GENDER_FEMALE == guideInfo!!.gender) "女" else "男",guideInfo!!.location.toString()+"","导游","详情页面",
                                        if(isFocus)"取消关注" else "关注"))
                            }
                        }.ui(ReqUi().loadingDialog(this, if (isFocus) "正在取消关注" else "正在关注")))
            }
        }
        PtrHeaderHelper.initDefault(layRefresh.context, layRefresh)
        layRefresh.setPtrHandler(object : PtrHandler {
            // Pulling is allowed only while the nested scroll is at its top and layTop is not
            // shifted, so a pull does not fight the content scroll.
            override fun checkCanDoRefresh(frame: PtrFrameLayout, content: View, header: View): Boolean {
                return layTop.vNestedScroll.scrollY == 0 && layTop.translationY == 0f
            }

            override fun onRefreshBegin(frame: PtrFrameLayout) {
                requestQueryGuideInfo()
            }
        })

        // These stay hidden until the query's ui settings fade them in through fadeInArr.
        arrayOf(vShadow, layBottom, layRefresh).forEach { it.visibility = View.GONE }
        requestQueryGuideInfo()
    }

    // Used on first load and on every pull, with layRefresh passed to pull and the three hidden
    // views passed to fadeInArr.
    private fun requestQueryGuideInfo() {
        requester().queryGuideInfo(guideId)
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<GuideInfo, GuideInfo>() {
                    override fun onSuccess(o: GuideInfo) {
                        // Keeps the nested guideObj of the response, not the response object
                        // itself.
                        guideInfo = o.guideObj
                        vConcern.text = if (guideInfo!!.isFocus) "已关注" else "关注"
                        vConcern.setTextColor(if (guideInfo!!.isFocus) 0xFF999999.toInt() else 0xFF333333.toInt())
                        vConcern.setDrawableLeft(if (guideInfo!!.isFocus) R.mipmap.guide_info_concern else R.mipmap.guide_info_concern)
                        layTop.set(guideInfo!!)
                        layPage.set(guideInfo!!)
                    }
                }.ui(ReqUi().pull(layRefresh).fadeInArr(vShadow, layBottom, layRefresh)))
    }

    override fun handleBusEventImpl(e: BusEvent) {
        super.handleBusEventImpl(e)
        when (e.act) {
            // Only the owner's own profile is redrawn, and it uses currUser instead of
            // re-querying.
            Bus.PERSON_PROPERTIES_REFRESH -> if (App.get().currentUser?.userId == guideId) layTop.set(currUser())
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // A missing or empty pictureUrl is ignored. Otherwise it becomes the user's lifeIcon,
            // is stored back on App and is redrawn in layTop.
            RequestCode.LIFE_PICTURE -> if (resultCode == RESULT_OK) {
                App.get().currentUser?.let { user ->
                    data?.getStringExtra("pictureUrl")?.takeIf { it.isNotEmpty() }?.let { url ->
                        user.lifeIcon = url
                        App.get().currentUser = user
                        layTop.set(user)
                    }
                }
            }
        }
    }
}
