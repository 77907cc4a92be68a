/*
 * Shows one travel demand loaded by an id passed in the intent, and lets the user favorite it,
 * sign up for it or share it. onCreate first wires the share menu, the scroll-driven title fade,
 * the favorite toggle and the submit button, then calls requestQueryDemandInfo. Its success
 * callback assigns di, fills every view and starts the start-time countdown. The click handlers
 * read and flip di's collection and sign-up flags, and they do nothing until di has been assigned.
 * QQ share results come back through onActivityResult and are routed to qqShareListener.
 */
package com.android.travelorange.business.demand

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.android.travelorange.App
import com.android.travelorange.BaseActivity
import com.android.travelorange.Bus
import com.android.travelorange.Candy
import com.android.travelorange.analyticsOnEvent
import com.android.travelorange.anim
import com.android.travelorange.asImageInto
import com.android.travelorange.asyncInterval
import com.android.travelorange.calendar
import com.android.travelorange.compatGetColor
import com.android.travelorange.convertDpToPx
import com.android.travelorange.fromJson
import com.android.travelorange.isActivityAlive
import com.android.travelorange.isLogined
import com.android.travelorange.logd
import com.android.travelorange.postEvent
import com.android.travelorange.secondsDayTimeInfo
import com.android.travelorange.startActivity
import com.android.travelorange.timeInSeconds
import com.android.travelorange.toast
import com.android.travelorange.toast2
import com.android.travelorange.zeroFill
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.DemandInfo
import com.android.travelorange.api.resp.EmptyEntity
import com.android.travelorange.api.resp.GuideInfo
import com.android.travelorange.business.group.DestinationEntity
import com.android.travelorange.business.profile.AuditActivity
import com.android.travelorange.utils.AlignedTextUtils
import com.android.travelorange.utils.HzUtil
import com.android.travelorange.utils.ShareHelper
import com.android.travelorange.view.AlertDialog
import com.android.travelorange.view.ColorEvaluator
import com.android.travelorange.view.RatioImageView
import com.android.travelorange.view.ScrollView2
import com.android.travelorange.view.ShareDialog
import com.android.travelorange.Linker
import com.garbelor.guide.question.R
import com.google.gson.reflect.TypeToken
import com.pelnovik.hezisdk.HzSDK
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError

import java.util.Calendar

class DemandDetailActivity : BaseActivity() {

    /**
     * Height in pixels of the cover area that the title bar fades over; it stays 0 until onCreate
     * converts 300dp, and the scroll listener does nothing while it is 0.
     */
    private var headerHeight = 0
    /**
     * Blends the title bar background between two colors by the scroll fraction.
     */
    private val colorEvaluator = ColorEvaluator()

    /**
     * Assigned only in the query success callback, so every handler checks isInitialized first;
     * reading an unassigned lateinit throws UninitializedPropertyAccessException if the user taps
     * before the response arrives.
     */
    private lateinit var di: DemandInfo

    override fun onCreate(savedInstanceState: Bundle?) {
        setAnalyticsPageName("需求详情")
        super.onCreate(savedInstanceState)

        setContentView(R.layout.demand_detail_activity)

        // The platform string picks the ShareHelper target; a null or unrecognized platform just
        // closes the dialog and shares nothing.
        layTitle?.vMenu?.setOnClickListener {
            ShareDialog.Builder(this@DemandDetailActivity).setCallback(object : ShareDialog.Callback {
                override fun onClick(dialog: Dialog, platform: String?) {
                    dialog.dismiss()
                    // The dialog is dismissed before this check, so it still closes when the
                    // demand has not loaded yet.
                    if (!::di.isInitialized) return

                    val url = Linker.shareDemand(di.id)
                    // A null title or description falls back to fixed text so the share card
                    // always has both.
                    val title = di.title ?: "示例平台"
                    val desc = di.description ?: "需求分享"
                    val image = Linker.shareDemandLogo
                    when (platform) {
                        "wechat" -> ShareHelper.wechat(this@DemandDetailActivity, url, title, desc, image)
                        "wechat_circle" -> ShareHelper.wechatCircle(this@DemandDetailActivity, url, title, desc, image)
                        "qq" -> ShareHelper.qq(this@DemandDetailActivity, url, title, desc, image, qqShareListener)
                    }
                }
            }).create().show()
        }

        headerHeight = convertDpToPx(this, 300f)

        // The underline and status bar placeholder start fully transparent; the scroll listener
        // raises their alpha together with the background.
        layTitle!!.findViewById<View>(R.id.vUnderline).alpha = 0f
        layTitle?.findViewById<View>(R.id.vStatusBarPlaceholder)?.setBackgroundResource(R.drawable.fit_title_status_shadow)
        layTitle?.findViewById<View>(R.id.vStatusBarPlaceholder)?.alpha = 0f
        findViewById<ScrollView2>(R.id.layScroll).setOnScrollListener(object : ScrollView2.OnScrollListener {
            override fun onScroll(scrollY: Int) {
                // Before layout the title height is 0, and headerHeight equal to the title height
                // would make the divisor below zero.
                if (headerHeight == 0 || layTitle!!.height == 0) return
                // Scroll progress runs from 0 at the top to 1 once scrollY reaches headerHeight
                // minus the title height. For example, with a 900px header and a 150px title the
                // distance is 750, so scrollY 375 gives 0.5 and anything from 750 up gives 1.
                val fraction = if (scrollY < headerHeight - layTitle!!.height) 1.0f * scrollY / (headerHeight - layTitle!!.height) else 1.0f
                // Overscroll can make scrollY negative, which would give a negative fraction;
                // clamp it to 0.
                val fraction2 = if (fraction < 0) 0.0f else fraction
                layTitle!!.setBackgroundColor(colorEvaluator.evaluate(fraction2, 0xFFFFFF, 0xFFFFFFFF.toInt()))
                layTitle!!.findViewById<View>(R.id.vUnderline).alpha = fraction2
                layTitle?.findViewById<View>(R.id.vStatusBarPlaceholder)?.alpha = fraction2
            }
        })

        // Toggles the favorite: flag 0 sends action 1 and flag 1 sends action 2. Any other flag
        // value does nothing, and local state changes only in onSuccess, so a failed request
        // leaves the icon and count as they were.
        findViewById<LinearLayout>(R.id.layConcern).setOnClickListener {
            if (!::di.isInitialized) return@setOnClickListener
            if (di.isCollection() == 0) {
                // 0=未红心；1=已红心
                requester().concernDemand(di.id, 1).requestSchedulers().attach(this).subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                    override fun onSuccess(raw: EmptyEntity) {
                        di.setCollection(1)
                        findViewById<ImageView>(R.id.vConcernImage).setImageResource(R.mipmap.demand_concern_selected)
                        // The count is parsed back from the text set by the query callback and
                        // incremented by one.
                        findViewById<TextView>(R.id.vConcernText).text = (findViewById<TextView>(R.id.vConcernText).text.toString().toInt() + 1).toString()

                        // Day span between the demand's start and end, passed to
                        // Candy.timeInterval; the analytics key and value arrays below are
                        // parallel, nine entries each, in the same order.
                        val demandDays = Candy.timeInterval(di.startTime.calendar(), di.endTime.calendar()).toString()
                        analyticsOnEvent("main_demand_collection_id",
                                arrayOf("fromPageName", "location", "groupNature", "orderFood", "guideGender", "guideLanguage", "guideLv", "guideCost", "demandDays"),
                                arrayOf(intent.getStringExtra("mode") ?: "", findViewById<TextView>(R.id.vLocationImage).text.toString(), di.type(), di.orderFood(), di.guideGender(), di.guideLanguage(), di.guideLv(), di.guideRealCost(), demandDays))
                    }
                }.ui(ReqUi().toast2()))
            } else if (di.isCollection() == 1) {
                // 0=未红心；1=已红心
                requester().concernDemand(di.id, 2).attach(this).requestSchedulers().subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                    override fun onSuccess(raw: EmptyEntity) {
                        di.setCollection(0)
                        findViewById<ImageView>(R.id.vConcernImage).setImageResource(R.mipmap.demand_concern_normal)
                        findViewById<TextView>(R.id.vConcernText).text = (findViewById<TextView>(R.id.vConcernText).text.toString().toInt() - 1).toString()
                    }
                }.ui(ReqUi().toast2()))
            }
        }

        findViewById<TextView>(R.id.vSubmit).setOnClickListener {
            // Login is checked before the data check, so a logged-out user hits isLogined even
            // before the demand has loaded.
            if (!isLogined(this@DemandDetailActivity)) return@setOnClickListener
            if (!::di.isInitialized) return@setOnClickListener
            if (di.isSignUp() == 0) {
                // Only a user whose status is STATUS_AUDITED may sign up. The others get a dialog:
                // on dismissal, anyone not already STATUS_AUDIT_ING is sent to AuditActivity,
                // while those under review only get a toast.
                if (GuideInfo.STATUS_AUDITED != App.get().currentUser!!.status) {
                    AlertDialog.Builder(this@DemandDetailActivity)
                            .setMessage("你还没有认证，不能报名此需求！\n马上去认证吧！")
                            .setPositiveButton("知道了", DialogInterface.OnClickListener { dialog, which ->
                                dialog.dismiss()
                                if (GuideInfo.STATUS_AUDIT_ING != App.get().currentUser!!.status) {
                                    this@DemandDetailActivity.startActivity(AuditActivity::class.java)
                                } else {
                                    toast2("你的认证资料已提交，正在等待审核...")
                                }
                            }).create().show()
                } else {
                    // Sign-up request with action 1. On success it records the flag, logs
                    // analytics, switches the button to its cancel style, posts two bus events and
                    // fires an HzSDK trigger when HzUtil returns an attribute map.
                    requester().applyDemand(di.id, 1).requestSchedulers().attach(this).subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                        override fun onSuccess(raw: EmptyEntity) {
                            di.setSignUp(1)

                            val demandDays = Candy.timeInterval(di.startTime.calendar(), di.endTime.calendar()).toString()
                            analyticsOnEvent("main_demand_sign_up_id",
                                    arrayOf("fromPageName", "location", "groupNature", "orderFood", "guideGender", "guideLanguage", "guideLv", "guideCost", "demandDays"),
                                    arrayOf(intent.getStringExtra("mode") ?: "", findViewById<TextView>(R.id.vLocationImage).text.toString(), di.type(), di.orderFood(), di.guideGender(), di.guideLanguage(), di.guideLv(), di.guideRealCost(), demandDays))

                            // Same cancel styling the query callback uses for an already signed-up
                            // demand, so the button looks the same after a reload.
                            findViewById<TextView>(R.id.vSubmit).run {
                                text = "取消报名"
                                setTextColor(compatGetColor(R.color.content))
                                setBackgroundResource(R.drawable.b_gray_efefef_round_15_shape)
                            }

                            postEvent(Bus.INTEGRAL_REFRESH_BY_DEMAND)
                            postEvent(Bus.PUSH_NEW_MESSAGE)

                            val attributeMap = HzUtil.generateTriggerEvent("demandApply")
                            if (null != attributeMap) {
                                HzSDK.getInstance().trigger(this@DemandDetailActivity, attributeMap)
                            }
                        }
                    }.ui(ReqUi().sneaker(this@DemandDetailActivity, "正在报名", "已报名").disable(findViewById(R.id.vSubmit))))
                }
            } else if (di.isSignUp() == 1) {
                // 0=未报名；1=已报名
                requester().applyDemand(di.id, 2).attach(this).requestSchedulers().subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                    override fun onSuccess(raw: EmptyEntity) {
                        di.setSignUp(0)

                        findViewById<TextView>(R.id.vSubmit).run {
                            text = "报名"
                            setTextColor(compatGetColor(R.color.normal))
                            setBackgroundResource(R.drawable.b_yellow_ffd100_round_20_selector)
                        }
                    }
                }.ui(ReqUi().sneaker(this@DemandDetailActivity, "正在取消报名", "已取消").disable(findViewById(R.id.vSubmit))))
            }
        }

        // Runs last, so every listener already exists when the data arrives.
        requestQueryDemandInfo()
    }

    private fun requestQueryDemandInfo() {
        // A missing or empty extra becomes 0; the check below then toasts and returns, leaving di
        // unassigned so all handlers stay inert.
        val demandInfoId = if (intent.getStringExtra("demandInfoId").isNullOrEmpty()) 0L else intent.getStringExtra("demandInfoId").toLong()
        if (demandInfoId == 0L) {
            toast("数据有毒 id=0")
            return
        }
        // Subscription is deferred to the end so the observer can be wrapped with ReqUi, which
        // toasts and fades in the content and menu layouts.
        val observable = requester().queryDemandInfo(demandInfoId).requestSchedulers().attach(this)
        val observer = object : SimpleObserver<DemandInfo, DemandInfo>() {
            override fun onSuccess(raw: DemandInfo) {
                // The response object wraps the actual demand in its demandInfo field.
                di = raw.demandInfo
                di.image.asImageInto(findViewById<RatioImageView>(R.id.vCover))
                findViewById<TextView>(R.id.vTitle).text = di.title
                findViewById<TextView>(R.id.vState).run {
                    text = di.appStatus()
                    // The badge is gray with white text only when appStatus() returns exactly the
                    // ended label compared here; every other status gets the yellow style.
                    setBackgroundResource(if (text=="已结束") R.drawable.b_gray_8a8a8a_round_4_selector else R.drawable.b_yellow_ffd100_round_4_selector)
                    setTextColor(if (text=="已结束") compatGetColor(com.keyboard.view.R.color.white) else compatGetColor(R.color.normal))
                }
                // Seconds from now until the demand starts, for example 3600 for a start one hour
                // away. A past start gives a negative value, which the ticker clamps to 0.
                countdown = di.startTime - timeInSeconds(Calendar.getInstance())
                intervalCountdown()
                findViewById<TextView>(R.id.vInfo).text = di.info()
                findViewById<TextView>(R.id.vTime).text = "开始 ${di.startTime.secondsDayTimeInfo()}\n结束 ${di.endTime.secondsDayTimeInfo()}"

                // userType 3 shows the name and address from taInfo() when it is present, 10 shows
                // fixed platform text, and any other value clears both fields.
                when (di.userType) {
                    3 -> {
                        val ti = di.taInfo()
                        if (ti != null) {
                            findViewById<TextView>(R.id.vTaName).text = ti.displayName(13)
                            findViewById<TextView>(R.id.vTaAddress).text = ti.address
                        }
                    }
                    10 -> {
                        findViewById<TextView>(R.id.vTaName).text = "示例平台"
                        findViewById<TextView>(R.id.vTaAddress).text = "示例市示例区示例路1号101室"
                    }
                    else -> {
                        findViewById<TextView>(R.id.vTaName).text = ""
                        findViewById<TextView>(R.id.vTaAddress).text = ""
                    }
                }

                // endLocation holds JSON for a destination list, joined with Candy.DOT_SEPARATOR
                // using each entity's toString; on a parse error the trace is printed and the view
                // keeps its previous text.
                try {
                    if (!di.endLocation.isNullOrEmpty()) {
                        // endLocation 是目的地列表的 JSON
                        val list: List<DestinationEntity> = fromJson(di.endLocation!!, object : TypeToken<List<DestinationEntity>>() {}.type)
                        findViewById<TextView>(R.id.vLocationImage).text = list.joinToString(Candy.DOT_SEPARATOR)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // The label is spread to a four-character width so it lines up with the other row
                // labels.
                findViewById<TextView>(R.id.vLocationTip).text = AlignedTextUtils.justifyString("目的地", 4)
                findViewById<TextView>(R.id.vMemberCount).text = di.visitorNum.toString() + "人"
                findViewById<TextView>(R.id.vType).text = di.type()
                findViewById<TextView>(R.id.vFood).text = di.orderFood()
                findViewById<TextView>(R.id.vGuideCount).text = di.guideNum.toString() + "人"
                findViewById<TextView>(R.id.vGuideGender).text = di.guideGender()
                findViewById<TextView>(R.id.vGuideAge).text = di.guideAge()
                findViewById<TextView>(R.id.vGuideLanguage).text = di.guideLanguage()
                findViewById<TextView>(R.id.vGuideLv).text = di.guideLv()
                findViewById<TextView>(R.id.vCost).text = di.guideRealCost() + "元/天"
                findViewById<TextView>(R.id.vBonus).text = di.extraCost() + "元"
                findViewById<TextView>(R.id.vDesc).text = if (di.description.isNullOrEmpty()) "暂无内容" else di.description

                findViewById<TextView>(R.id.vReadCount).text = di.seeNum.toString()
                findViewById<TextView>(R.id.vConcernText).text = di.collectionNum.toString()
                // Only flag 0 shows the normal icon; any other value shows the selected one, even
                // though the toggle acts only on 0 and 1.
                findViewById<ImageView>(R.id.vConcernImage).setImageResource(if (di.isCollection() == 0) R.mipmap.demand_concern_normal else R.mipmap.demand_concern_selected)

                // Button style mirrors the one applied by the sign-up and cancel callbacks.
                findViewById<TextView>(R.id.vSubmit).run {
                    if (di.isSignUp() == 1) {
                        // 0=未报名；1=已报名
                        text = "取消报名"
                        setTextColor(compatGetColor(R.color.content))
                        setBackgroundResource(R.drawable.b_gray_efefef_round_15_shape)
                    } else {
                        text = "报名"
                        setTextColor(compatGetColor(R.color.normal))
                        setBackgroundResource(R.drawable.b_yellow_ffd100_round_20_selector)
                    }
                }
            }
        }
        observable.subscribe(observer.ui(ReqUi().toast2().fadeInArr(findViewById(R.id.layContent), findViewById(R.id.layMenu))))
    }

    /**
     * Seconds remaining until start, written by the query callback and decremented by the interval
     * ticker.
     */
    private var countdown = 0L
    /**
     * Non-positive input gives an empty string. From 24 hours up, the result is whole days plus
     * one, so 86400 gives "2天" and 90000 (25 hours) also gives "2天". Below that it returns
     * zero-filled hours, minutes and seconds, so 3725 splits into 1, 2 and 5.
     */
    private fun refreshTimeInfo(second: Long): String {
        if (second <= 0) return ""
        val hour = second / (60 * 60)
        if (hour >= 24L) {
            return "${1 + hour / (24)}天"
        }
        val min = ((second - hour * 3600) / 60).toInt()
        val sec = (second - hour * 3600 - min * 60).toInt()
        return "${hour.zeroFill()}:${min.zeroFill()}:${sec.zeroFill()}"
    }

    /**
     * Each tick decrements before formatting, so the first value shown is one below the initial
     * countdown. An empty result fades out and hides layCountdown; any other result fades it in as
     * visible.
     */
    private fun intervalCountdown() {
        asyncInterval(1, 1, object : Runnable {
            override fun run() {
                countdown--
                if (countdown < 0) countdown = 0L
                val timeInfo = refreshTimeInfo(countdown)
                findViewById<TextView>(R.id.vCountdown).text = timeInfo
                if (timeInfo.isEmpty()) {
                    findViewById<LinearLayout>(R.id.layCountdown).anim(R.anim.fade_out, View.GONE)
                } else {
                    findViewById<LinearLayout>(R.id.layCountdown).anim(R.anim.fade_in, View.VISIBLE)
                }
            }
        })
    }

    /**
     * Passed both to ShareHelper.qq and to the Tencent result calls in onActivityResult; its
     * callbacks only log.
     */
    val qqShareListener = object : IUiListener {
        override fun onComplete(response: Any?) {
            logd(this, "qqShareListener onComplete")
            if (!isActivityAlive(this@DemandDetailActivity)) return
        }

        override fun onError(e: UiError?) {
            logd(this, "qqShareListener onError $e")
        }

        override fun onCancel() {
            logd(this, "qqShareListener onCancel")
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every activity result is handed to the Tencent SDK along with the share listener,
        // whatever its request code.
        Tencent.onActivityResultData(requestCode, resultCode, data, qqShareListener)
        // QQ 分享回调的请求码与结果码
        if (requestCode == 10100)
            // For this request code and only these result codes, the result data is also passed to
            // handleResultData.
            if (resultCode == 10103 || resultCode == 10104 || resultCode == 11103)
                Tencent.handleResultData(data, qqShareListener)
    }

}
