/*
 * Shows the current user's profile tab: avatar, name, motto, balance, bonus, points, a level icon
 * and two audit badges, with rows that open the matching screens. onActivityCreated sets a click
 * listener on every row and then fills the views once through refreshPersonProperties. Later,
 * login, logout and person-properties bus events run that same refresh again.
 * App.get().currentUser is the state that the click handlers and the display both read. When it is
 * null, the screen switches to a logged-out placeholder.
 */
package com.android.travelorange.business.home

import android.graphics.drawable.AnimationDrawable
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.android.travelorange.App
import com.android.travelorange.BaseFragment
import com.android.travelorange.Bus
import com.android.travelorange.BusEvent
import com.android.travelorange.Candy
import com.android.travelorange.activity
import com.android.travelorange.api.resp.CertificateInfo
import com.android.travelorange.api.resp.GuideInfo
import com.android.travelorange.asImageInto
import com.android.travelorange.base
import com.android.travelorange.business.demand.WxDemandHistoryListActivity
import com.android.travelorange.business.guide.GuideEvaluateListActivity
import com.android.travelorange.business.guide.GuideInfoActivity
import com.android.travelorange.business.profile.AuditActivity
import com.android.travelorange.business.profile.AuditResultActivity
import com.android.travelorange.business.profile.BalanceActivity
import com.android.travelorange.business.profile.BonusActivity
import com.android.travelorange.business.profile.ConcernActivity
import com.android.travelorange.business.profile.IntegralActivity
import com.android.travelorange.business.profile.InviteGuideActivity
import com.android.travelorange.business.profile.OrderListActivity
import com.android.travelorange.business.profile.SettingsActivity
import com.android.travelorange.business.profile.TemplateActivity
import com.android.travelorange.business.profile.driver.DriverAuditActivity
import com.android.travelorange.business.profile.driver.DriverAuditEditActivity
import com.android.travelorange.currUser
import com.android.travelorange.fromJson
import com.android.travelorange.isLogined
import com.android.travelorange.spReadDecrypt
import com.android.travelorange.startActivity
import com.android.travelorange.toast
import com.android.travelorange.utils.GlideOptions
import com.android.travelorange.zeroTrim
import com.garbelor.guide.question.R
import kotlinx.android.synthetic.main.main_profile_fragment.*

class MainProfileFragment : BaseFragment() {

    // The layout is inflated without being attached to the container. The synthetic view
    // properties used below are looked up in the view returned here, so they can only be used from
    // onActivityCreated onward.
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.main_profile_fragment, container, false)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // When the host activity draws under a translucent status bar, the spacer vFit is set to
        // the status bar's height so that the content starts below the bar. Otherwise vFit keeps
        // its layout height.
        if (activity()!!.base().isTranslucentStatus() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            vFit.layoutParams.height = Candy.statusBarHeight
        }
        // Each row first checks isLogined on its own view. When that returns false, the tap starts
        // nothing here.
        layPersonInfo.setOnClickListener {
            if (layPersonInfo.isLogined()) {
                layPersonInfo.startActivity(
                    GuideInfoActivity::class.java, mapOf("guideId" to layPersonInfo.currUser().userId)
                )
            }
        }
        layBalance.setOnClickListener {
            if (layBalance.isLogined()) {
                layBalance.startActivity(BalanceActivity::class.java)
            }
        }
        layBonus.setOnClickListener {
            if (layBonus.isLogined()) {
                layBonus.startActivity(BonusActivity::class.java)
            }
        }
        layOrder.setOnClickListener {
            if (layOrder.isLogined()) {
                layOrder.startActivity(OrderListActivity::class.java)
            }
        }
        // Car certification is reachable only when the guide status is STATUS_AUDITED. Any other
        // status, including a null current user, shows a toast saying guide certification must
        // pass first. Inside that branch, CAR_STATUS_NORMAL starts a new application, and the
        // three listed states open the edit screen. Any other carStatus value matches no branch,
        // so the tap does nothing.
        layDriver.setOnClickListener {
            if (layDriver.isLogined()) {
                when (App.get().currentUser?.status) {
                    GuideInfo.STATUS_AUDITED -> {
                        when (App.get().currentUser?.carStatus) {
                            GuideInfo.CAR_STATUS_NORMAL -> {
                                layDriver.startActivity(
                                    DriverAuditActivity::class.java
                                )
                            }
                            // The cached car certificate is read from the "account" store under a
                            // key that ends in Candy.obtainOperateUid(), so each uid has its own
                            // entry.
                            GuideInfo.CAR_STATUS_FAILURE, GuideInfo.CAR_STATUS_AUDITED, GuideInfo.CAR_STATUS_AUDIT_ING -> {
                                // Editing an existing application needs the locally cached car certificate data
                                val ci = layDriver.spReadDecrypt(
                                    "account",
                                    "certificateCarInfo_encrypt#${Candy.obtainOperateUid()}"
                                )
                                // Parsing serves only as a check: the CertificateInfo object is
                                // thrown away and the raw string ci is passed on. An empty string
                                // or any exception during parsing gives false. For example, a
                                // missing entry read as "" leads straight to the toast.
                                val parsed = if (ci.isEmpty()) false else try {
                                    layDriver.fromJson(ci, CertificateInfo::class.java)
                                    true
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                    false
                                }
                                if (parsed) {
                                    layDriver.startActivity(
                                        DriverAuditEditActivity::class.java, mapOf("certificateInfo" to ci)
                                    )
                                } else {
                                    // The toast says the car certification data was lost and asks
                                    // the user to log in again.
                                    layDriver.toast("带车导游认证数据丢失，请重新登录")
                                }
                            }
                        }
                    }
                    else -> layDriver.toast("导游资质认证通过后 才能进行车辆认证")
                }
            }
        }
        layAudit.setOnClickListener {
            if (layAudit.isLogined()) {
                // isUnAuditState decides whether the user goes to the application screen
                // (AuditActivity) or to the result of an audit already submitted
                // (AuditResultActivity).
                if (App.get().currentUser!!.isUnAuditState()) {
                    layAudit.startActivity(AuditActivity::class.java)
                } else {
                    layAudit.startActivity(AuditResultActivity::class.java)
                }
            }
        }
        layIntegral.setOnClickListener {
            if (layIntegral.isLogined()) {
                layIntegral.startActivity(IntegralActivity::class.java)
            }
        }
        layEvaluate.setOnClickListener {
            if (layEvaluate.isLogined()) {
                // This opens the shared evaluation list with the user's own id as guideId and mode
                // set to "tourist".
                layEvaluate.startActivity(GuideEvaluateListActivity::class.java, mapOf("guideId" to layEvaluate.currUser().userId, "mode" to "tourist"))
            }
        }
        layDemandHistory.setOnClickListener {
            if (layDemandHistory.isLogined()) {
                layDemandHistory.startActivity(
                    WxDemandHistoryListActivity::class.java
                )
            }
        }
        layConcern.setOnClickListener {
            if (layConcern.isLogined()) {
                layConcern.startActivity(ConcernActivity::class.java)
            }
        }
        layTemplate.setOnClickListener {
            if (layTemplate.isLogined()) {
                layTemplate.startActivity(TemplateActivity::class.java)
            }
        }
        layShare.setOnClickListener {
            if (layShare.isLogined()) {
                // The current user's invitation code is passed to the invite screen under the key
                // "code".
                val code = layShare.currUser().myInvitationCode!!
                layShare.startActivity(InviteGuideActivity::class.java, mapOf("code" to code))
            }
        }
        laySettings.setOnClickListener {
            if (laySettings.isLogined()) {
                laySettings.startActivity(SettingsActivity::class.java)
            }
        }
        // This first fill is needed because the bus events below only cover changes made after
        // this point.
        refreshPersonProperties()
    }

    // The base class handler runs first. All three events listed here trigger the same full
    // refresh, and any other act is left to the base class.
    override fun handleBusEventImpl(event: BusEvent) {
        super.handleBusEventImpl(event)
        when (event.act) {
            Bus.LOGIN -> {
                refreshPersonProperties()
            }
            Bus.LOGOUT -> {
                refreshPersonProperties()
            }
            Bus.PERSON_PROPERTIES_REFRESH -> {
                refreshPersonProperties()
            }
        }
    }

    // Every view is rebuilt from scratch out of the current user, so repeated calls give the same
    // result as a single call. The branch taken depends only on whether currentUser is null.
    private fun refreshPersonProperties() {
        val person = App.get().currentUser
        if (person != null) {
            person.icon.asImageInto(vAvatar, GlideOptions.Circle, R.drawable.b_gray_e3e3e3_oval)
            vDisplayName.text = person.displayName(15)
            // orEmpty turns null into "", so the single check covers both a null and an empty
            // motto. Either one shows the placeholder line saying the user has written nothing.
            vMotto.text = person.lifeMotto.orEmpty().run {
                if (isNullOrEmpty()) "这位同学很懒，什么也没有写~" else this
            }
            vWalletBalance.text = person.balance.zeroTrim()
            vBonus.text = person.bonus.zeroTrim()
            vAuditState.text = person.statusText()
            // Badge colour follows status: audited is yellow, auditing is green and every other
            // value is grey. The car badge below uses the same mapping with the car constants.
            vAuditState.run {
                when (person.status) {
                    GuideInfo.STATUS_AUDITED -> setBackgroundResource(R.drawable.b_yellow_ffd100_round_4_shape)
                    GuideInfo.STATUS_AUDIT_ING -> setBackgroundResource(R.drawable.b_green_round_4_shape)
                    else -> setBackgroundResource(R.drawable.b_gray_dcdcdc_round_4_shape)
                }
            }
            vAuditState.visibility = View.VISIBLE
            vDriverState.text = person.carStatusText()
            vDriverState.run {
                when (person.carStatus) {
                    GuideInfo.CAR_STATUS_AUDITED -> setBackgroundResource(R.drawable.b_yellow_ffd100_round_4_shape)
                    GuideInfo.CAR_STATUS_AUDIT_ING -> setBackgroundResource(R.drawable.b_green_round_4_shape)
                    else -> setBackgroundResource(R.drawable.b_gray_dcdcdc_round_4_shape)
                }
            }
            vDriverState.visibility = View.VISIBLE
            // The points value goes through Float and then Int, which drops any fraction. For
            // example, 12.7 is shown as "12".
            vIntegral.text = "" + person.integral!!.toFloat().toInt()
            vLevel.visibility = View.VISIBLE
            vLevel.setImageResource(person.lvRes())
            // The scroll position resets to the top on every refresh, in both branches.
            layScroll.scrollTo(0, 0)
            // The share animation starts only when the background is an AnimationDrawable. Any
            // other drawable is left as it is.
            vShare1.background.run {
                when (this) {
                    is AnimationDrawable -> start()
                }
            }
            vShare1.visibility = View.VISIBLE
            vShare2.visibility = View.VISIBLE
        } else {
            // Logged-out placeholders: the default avatar, "未登录" (not logged in), "点击去登录" (tap to
            // log in) and zeros for balance, points and bonus.
            vAvatar.setImageResource(R.mipmap.default_avatar_183_test)
            vDisplayName.text = "未登录"
            vMotto.text = "点击去登录"
            vWalletBalance.text = "0"
            vIntegral.text = "0"
            vBonus.text = "0"
            vAuditState.text = ""
            // The badges and level icon use INVISIBLE rather than GONE, so they keep their space
            // and the layout does not shift between states.
            vAuditState.visibility = View.INVISIBLE
            vDriverState.visibility = View.INVISIBLE
            vLevel.visibility = View.INVISIBLE
            layScroll.scrollTo(0, 0)
            // This stops the animation started by the logged-in branch, and then both share views
            // are hidden.
            vShare1.background.run {
                when (this) {
                    is AnimationDrawable -> stop()
                }
            }
            vShare1.visibility = View.INVISIBLE
            vShare2.visibility = View.INVISIBLE
        }
    }

}
