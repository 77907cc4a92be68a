/*
 * Shows the signed-in guide's points page: a profile header, a points gauge and three daily tasks
 * (sign in, share, sign up), plus a title bar that turns opaque as the page scrolls. onCreate
 * wires the views, loads `self` from App's current user through refreshPersonProperties, and then
 * queries the server. Each successful sign-in or share-reward request re-runs the points query,
 * which copies fresh fields into `self`, stores it back as App's current user, and restyles the
 * task buttons. Share results come back two ways: QQ through qqShareListener via onActivityResult,
 * WeChat through a bus event.
 */
package com.android.travelorange.business.profile

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.android.travelorange.App
import com.android.travelorange.BaseActivity
import com.android.travelorange.Bus
import com.android.travelorange.BusEvent
import com.android.travelorange.Linker
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.EmptyEntity
import com.android.travelorange.api.resp.GuideInfo
import com.android.travelorange.api.resp.IntegralInfo
import com.android.travelorange.business.WebActivity
import com.android.travelorange.business.demand.DemandListActivity
import com.android.travelorange.business.group.GroupCreateActivity
import com.android.travelorange.compatGetColor
import com.android.travelorange.anim
import com.android.travelorange.asImageInto
import com.android.travelorange.asyncTask
import com.android.travelorange.convertDpToPx
import com.android.travelorange.isActivityAlive
import com.android.travelorange.logd
import com.android.travelorange.secondsDayTimeInfo
import com.android.travelorange.spWrite
import com.android.travelorange.startActivity
import com.android.travelorange.toast
import com.android.travelorange.utils.GlideOptions
import com.android.travelorange.utils.ShareHelper
import com.android.travelorange.view.ColorEvaluator
import com.android.travelorange.view.ScrollView2
import com.android.travelorange.view.ShareDialog
import com.garbelor.guide.question.R
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError

class IntegralActivity : BaseActivity() {

    /**
     * Used by the scroll listener to blend the title bar background from transparent white to
     * opaque white.
     */
    private val colorEvaluator = ColorEvaluator()
    /**
     * Header height in pixels, set in onCreate; the scroll listener does nothing while it is 0.
     */
    private var headerHeight = 0
    /**
     * Must be assigned by refreshPersonProperties before any request callback or the sign click
     * reads it, which is why onCreate calls refreshPersonProperties before
     * requestQueryIntegralInfo.
     */
    private lateinit var self: GuideInfo

    override fun onCreate(savedInstanceState: Bundle?) {
        setAnalyticsPageName("我的积分")
        setStatusBackgroundColor(Color.TRANSPARENT)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.integral_activity)

        // header
        layTitle?.vMenu?.setOnClickListener {
            startActivity(WebActivity::class.java, mapOf(
                "title" to "积分规则",
                "url" to Linker.ruleIntegral,
                "share" to false.toString()
            ))
        }
        headerHeight = convertDpToPx(this, 150f)
        // The underline and status-bar shadow start hidden; the scroll listener fades them in with
        // the same fraction as the background.
        layTitle?.findViewById<View>(R.id.vUnderline)?.alpha = 0f
        layTitle?.findViewById<View>(R.id.vStatusBarPlaceholder)?.setBackgroundResource(R.drawable.fit_title_status_shadow)
        layTitle?.findViewById<View>(R.id.vStatusBarPlaceholder)?.alpha = 0f
        // The fade fraction is scrollY divided by (headerHeight minus title height), capped at 1
        // and floored at 0 for negative scroll. For example, with headerHeight 450 px and a 150 px
        // title, scrollY 150 gives 0.5, and scrollY 300 or more gives 1.
        findViewById<ScrollView2>(R.id.layScroll).setOnScrollListener { scrollY ->
            if (headerHeight != 0 && layTitle!!.height != 0) {
                var f = if (scrollY < headerHeight - layTitle!!.height) {
                    scrollY.toFloat() / (headerHeight - layTitle!!.height).toFloat()
                } else {
                    1f
                }
                if (f < 0) {
                    f = 0f
                }
                // 0xFFFFFF is white with zero alpha. 0xFFFFFFFF does not fit in a Kotlin Int
                // literal, so it is written as a Long and converted, giving opaque white (-1).
                layTitle!!.setBackgroundColor(colorEvaluator.evaluate(f, 0xFFFFFF, 0xFFFFFFFFL.toInt()))
                layTitle!!.findViewById<View>(R.id.vUnderline).alpha = f
                layTitle?.findViewById<View>(R.id.vStatusBarPlaceholder)?.alpha = f
            }
        }

        // On API levels below 21, the four task rows keep the background from the layout.
        if (Build.VERSION.SDK_INT >= 21) {
            findViewById<LinearLayout>(R.id.laySign).setBackgroundResource(R.drawable.b_white_round_4_shape)
            findViewById<LinearLayout>(R.id.layDemand).setBackgroundResource(R.drawable.b_white_round_4_shape)
            findViewById<LinearLayout>(R.id.layShare).setBackgroundResource(R.drawable.b_white_round_4_shape)
            findViewById<LinearLayout>(R.id.layGroup).setBackgroundResource(R.drawable.b_white_round_4_shape)
        }
        findViewById<TextView>(R.id.vSign).setOnClickListener {
            requestSign()
        }
        findViewById<TextView>(R.id.vShare).setOnClickListener {
            // The dialog is dismissed before sharing. A null or unrecognised platform string
            // shares nothing. Only the QQ share receives a listener; a WeChat result is handled in
            // handleBusEventImpl.
            ShareDialog.Builder(this)
                .setCallback(object : ShareDialog.Callback {
                    override fun onClick(dialog: Dialog, platform: String?) {
                        dialog.dismiss()
                        when (platform) {
                            "wechat_circle" -> {
                                ShareHelper.wechatCircle(
                                    this@IntegralActivity, Linker.shareAppDownload(), "旅游桔", Linker.shareAppDownloadText, Linker.shareAppLogo
                                )
                            }
                            "wechat" -> {
                                ShareHelper.wechat(
                                    this@IntegralActivity, Linker.shareAppDownload(), "旅游桔", Linker.shareAppDownloadText, Linker.shareAppLogo
                                )
                            }
                            "qq" -> {
                                ShareHelper.qq(
                                    this@IntegralActivity, Linker.shareAppDownload(), "旅游桔", Linker.shareAppDownloadText, Linker.shareAppLogo, qqShareListener
                                )
                            }
                        }
                    }
                })
                .create()
                .show()
        }
        findViewById<TextView>(R.id.vDemand).setOnClickListener {
            startActivity(DemandListActivity::class.java)
        }
        findViewById<TextView>(R.id.vGroup).setOnClickListener {
            startActivity(GroupCreateActivity::class.java)
        }

        refreshPersonProperties()
        requestQueryIntegralInfo()
    }

    /**
     * A property initializer runs during construction, so this listener already exists when the
     * share click and onActivityResult use it, even though it is declared after onCreate. The
     * reward is requested only on completion and only while the activity is alive; cancel and
     * error are just logged.
     */
    private val qqShareListener = object : IUiListener {
        override fun onComplete(response: Any?) {
            logd(this, "qqShareListener onComplete")
            if (isActivityAlive()) {
                requestShareRewards()
            }
        }

        override fun onCancel() {
            logd(this, "qqShareListener onCancel")
        }

        override fun onError(error: UiError?) {
            logd(this, "qqShareListener onError $error")
        }
    }

    /**
     * 签到
     */
    private fun requestSign() {
        requestSchedulers(requester().sign())
            .attach(this)
            .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                override fun onSuccess(o: EmptyEntity) {
                    // Records today's date, formatted from the current time in seconds with
                    // pattern yyyyMMdd, in the "account" preferences under a key made from the
                    // user id. It then re-queries so the sign button shows its done state.
                    spWrite("account", "daily_sign_${self.userId}", (System.currentTimeMillis() / 1000L).secondsDayTimeInfo("yyyyMMdd"))
                    requestQueryIntegralInfo()
                }
            }.ui(ReqUi()
                .sneaker(this, "签到中", "今日签到任务已完成")))
    }

    /**
     * 分享好友（获得积分）
     */
    internal fun requestShareRewards() {
        // Runs after a QQ share completes or a WeChat share reports obj 0. On success it refreshes
        // the points and shows a toast.
        requestSchedulers(requester().shareRewards("每日分享得积分经验奖励"))
            .attach(this)
            .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                override fun onSuccess(o: EmptyEntity) {
                    requestQueryIntegralInfo()
                    toast("分享完成")
                }
            })
    }

    /**
     * 查询积分
     */
    private fun requestQueryIntegralInfo() {
        requestSchedulers(requester().queryIntegralInfo())
            .attach(this)
            .subscribe(object : SimpleObserver<IntegralInfo, IntegralInfo>() {
                override fun onSuccess(o: IntegralInfo) {
                    // refresh model
                    self.nickName = o.nickName
                    self.icon = o.icon
                    self.lv = o.lv
                    self.integral = o.integral
                    self.realName = o.realName
                    self.experience = o.experience
                    App.get().currentUser = self
                    refreshPersonProperties()

                    // For each task button, one condition picks the label, text colour and
                    // background together. isSignUp() == 0 and isShare() == 0 pick the first label
                    // with the yellow selector; for signing in, the same styling is chosen when
                    // sign.type is nonzero.
                    findViewById<TextView>(R.id.vDemand).text = if (o.isSignUp() == 0) "去报名" else "已报名"
                    findViewById<TextView>(R.id.vDemand).setTextColor(if (o.isSignUp() == 0) compatGetColor(self, R.color.normal) else compatGetColor(self, R.color.content))
                    findViewById<TextView>(R.id.vDemand).setBackgroundResource(if (o.isSignUp() == 0)
                        R.drawable.b_yellow_ffd100_round_20_selector else R.drawable.b_gray_efefef_round_15_shape)

                    findViewById<TextView>(R.id.vSign).text = if (o.sign.type != 0) "去签到" else "已签到"
                    findViewById<TextView>(R.id.vSign).setTextColor(if (o.sign.type != 0) compatGetColor(self, R.color.normal) else compatGetColor(self, R.color.content))
                    findViewById<TextView>(R.id.vSign).setBackgroundResource(if (o.sign.type != 0)
                        R.drawable.b_yellow_ffd100_round_20_selector else R.drawable.b_gray_efefef_round_15_shape)

                    findViewById<TextView>(R.id.vShare).text = if (o.isShare() == 0) "去分享" else "已分享"
                    findViewById<TextView>(R.id.vShare).setTextColor(if (o.isShare() == 0) compatGetColor(self, R.color.normal) else compatGetColor(self, R.color.content))
                    findViewById<TextView>(R.id.vShare).setBackgroundResource(if (o.isShare() == 0)
                        R.drawable.b_yellow_ffd100_round_20_selector else R.drawable.b_gray_efefef_round_15_shape)

                    // A null maximum or current value is passed to the gauge as 0.
                    findViewById<IntegralView>(R.id.vIntegral).set(o.integralMax ?: 0, o.integralNum ?: 0)

                    // The three task buttons fade in only after their state has been set from the
                    // response.
                    asyncTask(Runnable {
                        findViewById<TextView>(R.id.vSign).anim(R.anim.fade_in, 0)
                        findViewById<TextView>(R.id.vDemand).anim(R.anim.fade_in, 0)
                        findViewById<TextView>(R.id.vShare).anim(R.anim.fade_in, 0)
                    })
                }
            }.ui(ReqUi()
                .loading(layTitle?.vLoadingT)
                .toast2()))
    }

    internal fun refreshPersonProperties() {
        // Throws if App has no current user. Every other method that uses `self` depends on this
        // assignment.
        self = App.get().currentUser!!
        findViewById<View>(R.id.vTopBackground).setBackgroundResource(self.lvTypeRes())
        findViewById<TextView>(R.id.vDisplayName).text = self.displayName()
        // experience and integral must be non-null or this throws. Converting to Float and then
        // Int truncates toward zero, so 12.9 is shown as 12.
        findViewById<ExpView>(R.id.vExp).set(self.lvExp(), self.experience!!.toFloat().toInt())
        findViewById<ImageView>(R.id.vLevel).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.vLevel).setImageResource(self.lvRes())
        findViewById<TextView>(R.id.vIntegralTip).text = "" + self.integral!!.toFloat().toInt()
        self.icon.asImageInto(findViewById<ImageView>(R.id.vAvatar), GlideOptions.Circle, R.drawable.b_gray_e3e3e3_oval)
    }

    /**
     * WX_SHARE_CALLBACK triggers the share reward only when obj is 0; any other value is ignored.
     * INTEGRAL_REFRESH_BY_DEMAND, which is posted elsewhere, just re-queries the points.
     */
    override fun handleBusEventImpl(event: BusEvent) {
        super.handleBusEventImpl(event)

        var it = event
        val act = it.act
        if (act == Bus.WX_SHARE_CALLBACK) {
            if (it.obj == 0) {
                requestShareRewards()
            }
        } else if (act == Bus.INTEGRAL_REFRESH_BY_DEMAND) {
            requestQueryIntegralInfo()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every activity result is first passed to the Tencent SDK with qqShareListener. For
        // request code 10100 with one of the three listed result codes, the data is also passed to
        // handleResultData with the same listener.
        Tencent.onActivityResultData(requestCode, resultCode, data, qqShareListener)
        if (requestCode == 10100) {
            if (resultCode == 10103
                || resultCode == 10104
                || resultCode == 11103) {
                Tencent.handleResultData(data, qqShareListener)
            }
        }
    }
}
