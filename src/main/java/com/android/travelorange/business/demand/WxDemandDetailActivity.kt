/*
 * Shows one demand's details, looked up by the id passed in the intent, and lets a logged-in user
 * follow the agency, sign up or cancel, share, dial and evaluate. onCreate hides the action views,
 * wires the click handlers and calls requestDemandInfo. That method loads the demand and then one
 * similar demand, and only then calls reset, which renders the whole page from currDi and otherDi.
 * Sign-up, follow, share-count and evaluation changes are written into currDi in place and shown
 * through reset or direct text updates, not by fetching again. A countdown ticks once a second
 * through asyncTask, and bus events set the evaluation flag and trigger the share reward.
 */
package com.android.travelorange.business.demand

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.text.style.ForegroundColorSpan
import android.view.View

import com.android.travelorange.BaseActivity
import com.android.travelorange.Bus
import com.android.travelorange.BusEvent
import com.android.travelorange.anim
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.DemandInfo
import com.android.travelorange.api.resp.EmptyEntity
import com.android.travelorange.asImageInto
import com.android.travelorange.asyncTask
import com.android.travelorange.business.group.DestinationEntity
import com.android.travelorange.business.ta.TaDetailActivity
import com.android.travelorange.business.ta.TaEvaluationActivity
import com.android.travelorange.business.ta.TaRelationIntroActivity
import com.android.travelorange.calendar
import com.android.travelorange.compatGetColor
import com.android.travelorange.convertDpToPx
import com.android.travelorange.currUser
import com.android.travelorange.fromJson
import com.android.travelorange.isLogined
import com.android.travelorange.postEvent
import com.android.travelorange.secondsDayTimeInfo
import com.android.travelorange.setDrawableRight
import com.android.travelorange.spReadBoolean
import com.android.travelorange.spWrite
import com.android.travelorange.startActivity
import com.android.travelorange.timeInSeconds
import com.android.travelorange.toJson
import com.android.travelorange.toast
import com.android.travelorange.utils.AlignedTextUtils
import com.android.travelorange.utils.GlideOptions
import com.android.travelorange.utils.ShareHelper
import com.android.travelorange.view.CustomBackgroundSpan
import com.android.travelorange.zeroFill
import com.binaryfork.spanny.Spanny
import com.google.gson.reflect.TypeToken
import com.garbelor.guide.question.R
import kotlinx.android.synthetic.main.wx_demand_detail_activity.*

class WxDemandDetailActivity : BaseActivity() {

    // Seconds left until the demand's startTime. Every reset recomputes it and each countdown tick
    // lowers it by one; zero or negative values render as all zeros.
    private var remainingSec = 0L

    // Set once and never cleared. After the tick chain stops, a later reset refreshes remainingSec
    // and the text but does not start ticking again.
    private var countdownLaunched = false

    // Popup behind the more button; it is handed demandId each time it is shown.
    private val popManager = WxDemandMenuPopManager()

    // Backs layOtherDemand and only ever receives a one-item list holding otherDi.
    private val wxDemandAdapter = WxDemandAdapter()

    // Read from the "demandId" extra and 0 when absent. It is used by both detail requests and the
    // share query path.
    private var demandId = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        setAnalyticsPageName("需求详情")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.wx_demand_detail_activity)

        demandId = intent.getLongExtra("demandId", 0)

        // These eight views stay hidden while loading; the similar-demand request's ReqUi lists
        // the same eight in fadeInArr.
        arrayOf(
            vShare,
            vLine1,
            vTaEvaluation,
            vLine2,
            vTel,
            vLine3,
            vSubmit,
            layScroll
        ).forEach { it.visibility = View.GONE }

        vOtherTip.text = AlignedTextUtils.justifyString("其它", 4)

        vMore.setOnClickListener {
            if (!isLogined()) return@setOnClickListener
            popManager.showPopupWindow(vMore, demandId)
        }

        // Evaluation opens only once the demand has loaded and isEvaluation is 0. The
        // WXDEMAND_EVALUATE_REFRESH event sets the flag to 1, so a second tap after evaluating
        // shows the toast instead.
        vTaEvaluation.setOnClickListener {
            if (!isLogined()) return@setOnClickListener
            val di = currDi
            if (di == null) return@setOnClickListener
            if (di.isEvaluation != 0) {
                toast("已评价过")
                return@setOnClickListener
            }
            // The whole loaded demand is passed as JSON under "demandInfo".
            startActivity(TaEvaluationActivity::class.java,
                    mapOf("demandInfo" to toJson(currDi))
            )
        }

        // This handler only fades the tip out; tipDisplay later replaces it with one that also
        // saves the dismissal.
        vTipClose.setOnClickListener {
            layTip.anim(R.anim.fade_out, View.GONE)
        }

        layOtherDemand.layoutManager = LinearLayoutManager(this)
        layOtherDemand.adapter = wxDemandAdapter

        vShare.setOnClickListener {
            if (!isLogined()) return@setOnClickListener
            share()
        }

        vTel.setOnClickListener {
            if (!isLogined()) return@setOnClickListener
            tel()
        }

        // Opens the agency page by its userId. Nothing happens before the demand loads or when it
        // has no taInfo.
        vTaCover.setOnClickListener {
            if (currDi != null && currDi!!.taInfo() != null) {
                val ta = currDi!!.taInfo()!!
                startActivity(TaDetailActivity::class.java,
                        mapOf("taId" to ta.userId)
                )
            }
        }

        vTaConcern.apply {
            setOnClickListener {
                if (!isLogined()) return@setOnClickListener
                val di = currDi ?: return@setOnClickListener

                val ti = di.taInfo() ?: return@setOnClickListener

                // An isFocus of 0 sends focus with first argument 1, and 1 sends 2; any other
                // value does nothing. The local flag and button text change only in onSuccess, so
                // they change only after the request succeeds, and the button is disabled while
                // the request runs.
                if (ti.isFocus() == 0) {
                    requester().focus(1, ti.userId, 3).requestSchedulers().attach(this)
                        .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                            override fun onSuccess(o: EmptyEntity) {
                                ti.isFocus = 1
                                vTaConcern.text = "已关注"
                                toast("已关注${ti.nickName}")
                            }
                        }.ui(ReqUi().loadingDialog(this, "关注中").disable(vTaConcern)))
                } else if (ti.isFocus() == 1) {
                    requester().focus(2, ti.userId, 3).requestSchedulers().attach(this)
                        .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                            override fun onSuccess(o: EmptyEntity) {
                                ti.isFocus = 0
                                vTaConcern.text = "+ 关注"
                                toast("已取关${ti.nickName}")
                            }
                        }.ui(ReqUi().loadingDialog(this, "取关中").disable(vTaConcern)))
                }
            }
        }

        vSubmit.setOnClickListener {
            if (!isLogined()) return@setOnClickListener
            val di = currDi ?: return@setOnClickListener
            // An isSignUp of 0 calls applyWxDemand with 1 and 1 calls it with 2; other values send
            // nothing.
            if (di.isSignUp() == 0) {
                requester().applyWxDemand(di.id, 1).requestSchedulers().attach(this)
                    .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                        override fun onSuccess(o: EmptyEntity) {
                            // Updates currDi and re-renders before the dialog opens, so the button
                            // and the applicant list show the new state without a refetch.
                            notifySelfWxEnrol("apply")

                            WxDemandApplyDialog.Builder(this@WxDemandDetailActivity)
                                    .setRelationCallback(DialogInterface.OnClickListener { dialog, which ->
                                        dialog.dismiss()
                                        this@WxDemandDetailActivity.startActivity(TaRelationIntroActivity::class.java)
                                    })
                                    .setShareCallback(DialogInterface.OnClickListener { dialog, which ->
                                        dialog.dismiss()
                                        share()
                                    })
                                    .create().show()

                            // Posts PUSH_NEW_MESSAGE on the bus.
                            postEvent(Bus.PUSH_NEW_MESSAGE)
                        }
                    }.ui(ReqUi().sneaker(this, "正在报名", "已报名").disable(vSubmit)))

            } else if (di.isSignUp() == 1) {
                requester().applyWxDemand(di.id, 2).attach(this).requestSchedulers()
                    .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                        override fun onSuccess(o: EmptyEntity) {
                            notifySelfWxEnrol("cancel")
                        }
                    }.ui(ReqUi().sneaker(this, "正在取消报名", "已取消").disable(vSubmit)))
            }
        }

        vShare.setOnClickListener {
            share()
        }

        requestDemandInfo()
    }

    // Null until the detail request succeeds; every handler that reads it returns early while it
    // is null.
    private var currDi: DemandInfo? = null
    // First entry of the similar-demand list, or null when that list is empty, which hides
    // layOtherInfo.
    private var otherDi: DemandInfo? = null
    // Set by share and cleared by the next WX_SHARE_CALLBACK, so the reward is only requested for
    // a share this screen started.
    private var wxSharePending = false
    private fun share() {
        wxSharePending = true
        // Shares through the WeChat small-app helper with a query path carrying demandId and the
        // tag "wxdemand".
        ShareHelper.wechatSmallApp(this,
                "?demandId=$demandId",
                "wxdemand")
    }

    // Dialing needs the user to be signed up and isTelephone to be nonzero; otherwise a toast
    // explains why. ACTION_DIAL opens the dialer with the number filled in and does not place the
    // call.
    private fun tel() {
        val di = currDi ?: return
        if (di.isSignUp() == 0) {
            di.toast("你还没有报名")
        } else if (di.isTelephone == 0) {
            di.toast("旅行社没有公开电话")
        } else {
            val tel = di.taInfo()?.platformId
            val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$tel"))
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        }
    }

    /**
     * 根据报名操作更新本地的报名数据并刷新界面，使报名状态立即生效
     * @param operate 报名操作，"apply"表示报名，"cancel"表示取消报名
     */
    private fun notifySelfWxEnrol(operate: String) {
        if (operate == "apply") {
            currDi!!.apply {
                isSignUp = 1

                // The list is created when null so that add cannot fail. The new entry carries
                // only guideObj, set to the current user.
                if (signUpList == null) signUpList = mutableListOf()
                signUpList!!.add(DemandInfo.ApplyInfo().apply {
                    guideObj = currUser()
                })
            }
        } else if (operate == "cancel") {
            currDi!!.apply {
                isSignUp = 0

                if (signUpList == null) signUpList = mutableListOf()
                // Removes only the first entry whose guide userId matches the current user. An
                // operate value other than "apply" or "cancel" changes nothing and just
                // re-renders.
                val applyInfo = signUpList!!.find { it.guideObj?.userId == this@WxDemandDetailActivity.currUser().userId }
                if (applyInfo != null) signUpList!!.remove(applyInfo)
            }
        }

        reset()
    }

    // The two requests are chained, and reset runs only in the inner onSuccess. Nothing is
    // rendered unless both the detail and the similar-demand requests succeed.
    private fun requestDemandInfo() {
        requester().demandGetWxDemandInfo(demandId).requestSchedulers().attach(this)
            .subscribe(object : SimpleObserver<DemandInfo, DemandInfo>() {
                override fun onSuccess(o: DemandInfo) {
                    // The page data comes from the response's nested demandInfo field, not from
                    // the response object itself.
                    currDi = o.demandInfo

                    requester().demandGetWxDemandInfoSimilar(demandId, 0, 1).requestSchedulers()
                        .attach(this@WxDemandDetailActivity)
                        .subscribe(object : SimpleObserver<DemandInfo, DemandInfo>() {
                            override fun onSuccess(o: DemandInfo) {
                                // An empty list gives null, and reset then hides the other-demand
                                // section.
                                otherDi = o.demandList.firstOrNull()

                                reset()
                            }
                        }.ui(ReqUi().toast().fadeInArr(
                            vShare,
                            vLine1,
                            vTaEvaluation,
                            vLine2,
                            vTel,
                            vLine3,
                            vSubmit,
                            layScroll
                        )))
                }
            }.ui(ReqUi().loadingDialog(this, "请求中")))
    }

    // Renders every section from currDi and otherDi and may run many times: after loading and
    // after each sign-up change. It returns at once while currDi is null.
    private fun reset() {
        val di = currDi ?: return

        vTitle1.text = di.simpleInfo()

        // Worked example: if startTime is 1000 seconds after the current time, remainingSec is
        // 1000. A past startTime gives a negative value, which shows as zeros.
        remainingSec = di.startTime - timeInSeconds(calendar())
        refreshTimeRemainingUI()
        // 倒计时任务只启动一次，避免重复刷新时多个任务同时递减
        if (!countdownLaunched) {
            countdownLaunched = true
            launchRefreshTimeRemainingTask()
        }

        vReadCount.text = "${di.seeNum}"
        vShareCount.text = "${di.shareNum}"
        vTaEvaluationCount.text = "${di.evaNum}"

        val ta = di.taInfo()

        if (ta != null) {
            ta.icon.asImageInto(
                vTaAvatar,
                GlideOptions.Circle
            )
            // Avatar, name, badge and follow text are only updated when taInfo exists; otherwise
            // these views keep whatever they showed before.
            vTaName.text = ta.displayName(13)
            // A status of 4 picks the demand_ta_audit icon; any other status uses the gray
            // variant.
            vTaName.setDrawableRight(if (ta.status == 4) com.garbelor.guide.question.R.mipmap.demand_ta_audit else com.garbelor.guide.question.R.mipmap.demand_ta_audit_gray)
            vTaRelation.text = "${ta.intimacy}"

            // Only 0 shows the follow label; every other value shows the followed label, though
            // the click handler acts only on 0 and 1.
            if (ta.isFocus() == 0) {
                vTaConcern.text = "+ 关注"
            } else {
                vTaConcern.text = "已关注"
            }
        }

        vTime.text = "开始 ${di.startTime.secondsDayTimeInfo("yyyy-MM-dd")}\t" +
                "结束 ${di.endTime.secondsDayTimeInfo("yyyy-MM-dd")}"

        vStartLocation.text = di.departure

        val endCityName = Spanny()
        val endLocation = di.endLocation
        // endLocation holds a JSON array of DestinationEntity. The city names are joined with a
        // light-gray " / " between them and never after the last, so three cities A, B, C give "A
        // / B / C". A null or empty string leaves the address blank.
        if (endLocation != null && endLocation.isNotEmpty()) {
            val endLocationList: List<DestinationEntity> =
                fromJson(endLocation, object : TypeToken<List<DestinationEntity>>() {}.type)
            (0 until endLocationList.size).forEach {
                endCityName.append(endLocationList[it].city_name)
                if (it < endLocationList.size - 1) endCityName.append(
                    " / ",
                    ForegroundColorSpan(0xFFE3E3E3.toInt())
                )
            }
        }
        vAddress.text = endCityName

        // Feature entries are joined the same way; an empty list gives empty text.
        val otherList = di.featureInfosInner()
        val other = Spanny()
        (0 until otherList.size).forEach {
            other.append(otherList[it])
            if (it < otherList.size - 1) other.append(
                " / ",
                ForegroundColorSpan(0xFFE3E3E3.toInt())
            )
        }
        vOther.text = other

        vGuideCount.text = "${di.guideNum}人"
        vGuideGender.text = di.guideGender()
        vGuideAge.text = di.guideAge()
        vGuideLanguage.text = di.guideLanguage()
        vGuideCost.text = "${di.guideRealCost()}元/天"

        // A null or empty description hides vDesc and shows the empty placeholder instead.
        if (di.description.isNullOrEmpty()) {
            vDesc.text = "暂无内容"
            vDesc.visibility = View.GONE
            layDescEmpty.visibility = View.VISIBLE
        } else {
            vDesc.text = di.description
            vDesc.visibility = View.VISIBLE
            layDescEmpty.visibility = View.GONE
        }

        // A null list and an empty list both show the empty layout; only a non-empty list fills
        // the applicant and chosen rows.
        if (di.signUpList != null) {
            if (di.signUpList!!.isNotEmpty()) {
                layApplyAssign.visibility = View.VISIBLE
                layApplyEmpty.visibility = View.GONE

                setApplyUsersCount(di.signUpList, di.chooseList)
                layApplyUsers.set(di.signUpList)
                layAssignUsers.set(di.chooseList)
            } else {
                layApplyAssign.visibility = View.GONE
                layApplyEmpty.visibility = View.VISIBLE
            }
        } else {
            layApplyAssign.visibility = View.GONE
            layApplyEmpty.visibility = View.VISIBLE
        }

        // The current user counts as selected if any chosen entry's guide userId matches theirs.
        // That check takes priority over appStatus.
        var selected = false
        di.chooseList?.forEach { applyInfo ->
            val currentUserId = currUser().userId
            val guide = applyInfo.guideObj
            if (guide != null && currentUserId == guide.userId) {
                selected = true
            }
        }
        // If none of the three cases matches, vState keeps its previous visibility and image.
        if (selected) {
            vState.visibility = View.VISIBLE
            vState.setImageResource(com.garbelor.guide.question.R.mipmap.demand_state_selected)
        } else if (di.appStatus() == "招募中") {
            vState.visibility = View.VISIBLE
            vState.setImageResource(com.garbelor.guide.question.R.mipmap.demand_state_running)
        } else if (di.appStatus() == "已结束") {
            vState.visibility = View.VISIBLE
            vState.setImageResource(com.garbelor.guide.question.R.mipmap.demand_state_over)
        }

        when {
            otherDi != null -> {
                layOtherInfo.visibility = View.VISIBLE
                wxDemandAdapter.set(listOf(otherDi!!))
            }
            else -> {
                layOtherInfo.visibility = View.GONE
            }
        }

        // An isSignUp of 0 shows the sign-up style; any other value shows the cancel style.
        vSubmit.run {
            if (di.isSignUp() == 0) {
                text = "立即报名"
                setTextColor(compatGetColor(com.garbelor.guide.question.R.color.normal))
                setBackgroundResource(com.garbelor.guide.question.R.drawable.b_yellow_ffd100_selector)
            } else {
                text = "取消报名"
                setTextColor(compatGetColor(com.garbelor.guide.question.R.color.content))
                setBackgroundResource(com.garbelor.guide.question.R.drawable.b_gray_efefef_shape)
            }
        }

        // Runs on every reset, so each render schedules one more delayed tip check.
        tipDisplay()
    }

    // After the 2000 delay it installs a close handler that stores false under
    // "tip"/"demand_share", so the tip stays hidden on later visits. The stored flag defaults to
    // true, so the tip shows until it is dismissed once. The empty click listener makes layTip
    // clickable, so taps on it are consumed rather than passed to the views beneath.
    private fun tipDisplay() {
        asyncTask(Runnable {
            vTipClose.setOnClickListener {
                spWrite("tip", "demand_share", false)
                layTip.anim(R.anim.fade_out, View.GONE)
            }
            val show =
                spReadBoolean("tip", "demand_share", true)
            if (show) {
                layTip.setOnClickListener {  }
                layTip.anim(R.anim.fade_in, View.VISIBLE)
            }
        }, 2000)
    }

    // Each tick renders first, then decrements, and schedules the next tick only while the count
    // is still positive; from 2 it renders 2 and 1, then stops at 0.
    private fun launchRefreshTimeRemainingTask() {
        asyncTask(Runnable {
            refreshTimeRemainingUI()
            --remainingSec
            if (remainingSec > 0) launchRefreshTimeRemainingTask()
        }, 1000)
    }

    // Each of the four numbers goes through zeroFill and sits on a CustomBackgroundSpan with color
    // 0xFFFFD100 and a 4dp value converted to pixels.
    private fun refreshTimeRemainingUI() {
        if (remainingSec <= 0) {
            val text = Spanny()
                .append("距离需求结束仅剩")
                .append(
                    "00",
                    CustomBackgroundSpan(
                        0xFFFFD100.toInt(),
                        convertDpToPx(this, 4F)
                    )
                )
                .append("  天")
                .append(
                    "00",
                    CustomBackgroundSpan(
                        0xFFFFD100.toInt(),
                        convertDpToPx(this, 4F)
                    )
                )
                .append("  时")
                .append(
                    "00",
                    CustomBackgroundSpan(
                        0xFFFFD100.toInt(),
                        convertDpToPx(this, 4F)
                    )
                )
                .append("  分")
                .append(
                    "00",
                    CustomBackgroundSpan(
                        0xFFFFD100.toInt(),
                        convertDpToPx(this, 4F)
                    )
                )
                .append("  秒")
            vCountdown.text = text
        } else {
            // Worked example: 90061 seconds gives day 1 (86400), leaving 3661, which gives hour 1,
            // min 1 and sec 1.
            val day = remainingSec / (24 * 3600)
            val hour = (remainingSec % (24 * 3600)) / 3600
            val min = (remainingSec % (24 * 3600) % 3600) / 60
            val sec = (remainingSec % (24 * 3600) % 3600) % 60

            val text = Spanny()
                .append("距离需求结束仅剩")
                .append(
                    day.zeroFill(),
                    CustomBackgroundSpan(
                        0xFFFFD100.toInt(),
                        convertDpToPx(this, 4F)
                    )
                )
                .append("  天")
                .append(
                    hour.zeroFill(),
                    CustomBackgroundSpan(
                        0xFFFFD100.toInt(),
                        convertDpToPx(this, 4F)
                    )
                )
                .append("  时")
                .append(
                    min.zeroFill(),
                    CustomBackgroundSpan(
                        0xFFFFD100.toInt(),
                        convertDpToPx(this, 4F)
                    )
                )
                .append("  分")
                .append(
                    sec.zeroFill(),
                    CustomBackgroundSpan(
                        0xFFFFD100.toInt(),
                        convertDpToPx(this, 4F)
                    )
                )
                .append("  秒")

            vCountdown.text = text
        }
    }

    // The count is the applicant list size, or 0 when the list is null, shown in the highlight
    // color. A null or empty chosen list selects the first message and any chosen entry selects
    // the second; the view is made visible in both cases.
    private fun setApplyUsersCount(applyList: MutableList<DemandInfo.ApplyInfo>?, assignList: MutableList<DemandInfo.ApplyInfo>?) {
        val count = applyList?.size ?: 0
        val s = "$count"
        vApplyCount.text = Spanny().append(s, ForegroundColorSpan(0xFFFFD100.toInt())).append("位导游已经报名该需求")
        if (assignList == null || assignList.isEmpty()) {
            vAssignResult.text = "暂时没有被选中的导游~"
            vAssignResult.visibility = View.VISIBLE
        } else {
            vAssignResult.text = "恭喜以上导游被旅行社选中！"
            vAssignResult.visibility = View.VISIBLE
        }
    }

    override fun handleBusEventImpl(event: BusEvent) {
        super.handleBusEventImpl(event)

        when(event.act) {
            Bus.WXDEMAND_EVALUATE_REFRESH -> {
                // The event carries the demand id as a Long. The flag is set only when it matches
                // the shown demand, so an evaluation of another demand does not block this one.
                val demandId = event.obj as Long
                if (demandId == currDi?.id) {
                    currDi!!.isEvaluation = 1
                }
            }

            Bus.WX_SHARE_CALLBACK -> {
                // Only the value 0 for a share this screen made requests the share reward;
                // every other callback is ignored.
                if (wxSharePending && event.obj == 0) {
                    requestShareRewards()
                }
                // Cleared after every callback, whatever its value, so a later callback cannot
                // claim a reward for this share.
                wxSharePending = false
            }
        }
    }

    // No ReqUi is attached, so it runs without a loading view. On success the share count is
    // raised by one locally instead of being fetched again.
    private fun requestShareRewards() {
        val di = currDi ?: return
        requester().wxDemandShareReward(di.id).requestSchedulers().attach(this)
            .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                override fun onSuccess(o: EmptyEntity) {
                    val info = currDi!!
                    info.shareNum = info.shareNum + 1
                    vShareCount.text = "${currDi!!.shareNum}"
                }
            })
    }
}
