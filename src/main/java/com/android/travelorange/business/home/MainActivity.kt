/*
 * Hosts the bottom-bar tabs as fragments that are created on first use and kept in a map keyed by
 * position; one is shown and the rest are hidden. On creation the screen runs the daily sign-in
 * and version check, each skipped when today's date string is already stored, plus the audit tip
 * and position upload as background tasks. It then loads message data and applies any pending push
 * redirect. Message state lives in msgAllInfo and the two conversation lists. Bus events reload
 * that state or mark a category read, and hasUnread turns it into the badge result posted back on
 * the bus.
 */
package com.android.travelorange.business.home

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.support.v4.app.Fragment
import android.view.View

import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationListener
import com.android.travelorange.AMapLocationManager
import com.android.travelorange.App
import com.android.travelorange.BaseActivity
import com.android.travelorange.Bus
import com.android.travelorange.BusEvent
import com.android.travelorange.PushDispatcher
import com.android.travelorange.RequestCode
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.UpdateService
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.MsgAllInfo
import com.android.travelorange.asyncTask
import com.android.travelorange.business.account.GuideController
import com.android.travelorange.business.account.LoginActivity
import com.android.travelorange.business.profile.ProfileAuditRewardDialog
import com.android.travelorange.logd
import com.android.travelorange.postEvent
import com.android.travelorange.spReadLong
import com.android.travelorange.spReadString
import com.android.travelorange.startActivity
import com.android.travelorange.todayTimeInfo
import com.garbelor.guide.question.R

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.rong.imlib.model.Conversation

/**
 * The main screen: the bottom bar's sections (0 home, 1 community, 3 messages, 4 profile), the
 * start-up tasks, the message data and unread badge, and the push redirects.
 */
class MainActivity : BaseActivity(), AMapLocationListener {

    /**
     * Dismissed when the AUDIT_TIP_CLOSE event arrives.
     */
    var auditRewardDialog: ProfileAuditRewardDialog? = null
    /**
     * Download link kept so the update service can be started after the install permission is
     * granted, in onActivityResult.
     */
    var updateApkUrl: String? = null
    /**
     * Unregistered and released in onDestroy when set.
     */
    var aMapLocationManager: AMapLocationManager? = null

    /**
     * Tabs created so far, keyed by bar position; each tab fragment is created once and afterwards
     * only hidden and shown.
     */
    private val fragments = mutableMapOf<Int, Fragment>()
    private var msgAllInfo: MsgAllInfo? = null
    private var groupConversations: List<Conversation> = emptyList()
    private var privateConversations: List<Conversation> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before the base onCreate runs, so swipe-back is off for this screen from the start.
        isSwipeBack = false
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main_activity)
        findViewById<PrimaryMenuLayout>(R.id.vPrimaryMenu).apply {
            setOnItemClickListener(object : PrimaryMenuLayout.OnItemClickListener {
                override fun onItemClick(view: View?, position: Int) {
                    switchTo(position)
                }
            })
            // Shows position 0, the home tab, at launch.
            switchToExpected(null, 0, false)
        }

        val today = todayTimeInfo("yyyyMMdd")
        // Sign-in runs only for a logged-in user, and the stored key includes the userId, so each
        // account keeps its own record of the last sign-in day.
        App.get().currentUser?.let { user ->
            if (spReadString("account", "daily_sign_${user.userId}") != today) asyncTask(SignRunnable(user, today, this))
        }
        // The version check is skipped when the stored value already equals today's date string.
        if (spReadString("account", "daily_check_version") != today) asyncTask(TryToCheckVersionRunnable(this, today))
        asyncTask(AuditTipRunnable(this))
        asyncTask(TryToUploadPositionRunnable(this))
        requestMessageData()
        PushDispatcher.redirectTo(this)
    }

    private fun switchTo(pos: Int) {
        val transaction = supportFragmentManager.beginTransaction()
        // Every existing tab is hidden first, so after the transaction only the chosen one is
        // visible.
        fragments.values.forEach { transaction.hide(it) }
        // On the first visit the fragment is created and added in this same transaction. Any
        // position other than 0, 1 or 3 gets the profile tab; for example, 4 opens profile.
        val fragment = fragments.getOrPut(pos) {
            when (pos) {
                0 -> MainHomeFragment2()
                1 -> MainCommunityFragment2()
                3 -> MainMessageFragment()
                else -> MainProfileFragment()
            }.also { transaction.add(R.id.layContent, it) }
        }
        // commitAllowingStateLoss lets a switch go through even after the activity state has been
        // saved, at the cost of possibly losing it on restore.
        transaction.show(fragment).commitAllowingStateLoss()
    }

    /**
     * Loads the message summary and the group and private conversations, hands them to the message
     * tab and updates the unread badge.
     */
    private fun requestMessageData() {
        // Without a logged-in user nothing is requested, and posting false clears the badge.
        if (App.get().currentUser == null) {
            postEvent(Bus.MESSAGE_UNREAD_CALC_RESULT, false)
            return
        }
        requester().queryMessageAllInfo()
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<MsgAllInfo, MsgAllInfo>() {
                    override fun onSuccess(entity: MsgAllInfo) {
                        // zip waits until both conversation sources emit, and the combiner then
                        // stores the summary and both lists together, so the three fields are
                        // replaced as one set.
                        Observable.zip(Observable.create(GroupConversationSubscriber), Observable.create(PrivateConversationSubscriber),
                                BiFunction<List<Conversation>, List<Conversation>, Unit> { group, priv ->
                                    msgAllInfo = entity
                                    groupConversations = group
                                    privateConversations = priv
                                })
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe({
                                    // Runs on the main thread after the fields are stored: first
                                    // the data for the message tab, then the badge result computed
                                    // from it. A failure of either conversation source posts
                                    // MESSAGE_ERROR_LOAD instead.
                                    postEvent(Bus.MESSAGE_REFRESH_DATA, entity, groupConversations, privateConversations)
                                    postEvent(Bus.MESSAGE_UNREAD_CALC_RESULT, hasUnread())
                                }, { postEvent(Bus.MESSAGE_ERROR_LOAD, false) })
                    }

                    // A failed summary request reports the same load error, after the base
                    // observer's own handling.
                    override fun onError(e: Throwable) {
                        super.onError(e)
                        postEvent(Bus.MESSAGE_ERROR_LOAD, false)
                    }
                })
    }

    /**
     * Unread means isRead equal to 0 on the first entry of any category, or any conversation with
     * an unread count above zero. For example, an evaluation first entry with isRead 0 gives true
     * even if every conversation is read. Missing categories give null and never match 0.
     */
    private fun hasUnread(): Boolean {
        val info = msgAllInfo
        val categories = if (info == null) emptyList() else listOf(info.groupUpdate?.firstOrNull()?.isRead, info.evaluation?.firstOrNull()?.isRead,
                info.system?.firstOrNull()?.isRead, info.order?.firstOrNull()?.isRead, info.demand?.firstOrNull()?.isRead,
                info.focus?.firstOrNull()?.isRead, info.balance?.firstOrNull()?.isRead, info.community?.firstOrNull()?.isRead)
        return categories.contains(0) || (groupConversations + privateConversations).any { it.unreadMessageCount > 0 }
    }

    /**
     * Marks the message category that was opened (MESSAGE_ON_READ tag) as read.
     */
    private fun markRead(tag: String) {
        // Without a loaded summary there is nothing to mark. Only the first entry of each category
        // changes, which is the same entry hasUnread reads; an unknown tag changes nothing.
        val info = msgAllInfo ?: return
        when (tag) {
            "groupUpdate" -> info.groupUpdate?.firstOrNull()?.isRead = 1
            "evaluateList" -> info.evaluation?.firstOrNull()?.isRead = 1
            "sys" -> info.system?.firstOrNull()?.isRead = 1
            "order" -> info.order?.firstOrNull()?.isRead = 1
            "demand" -> info.demand?.firstOrNull()?.isRead = 1
            "concern" -> info.focus?.firstOrNull()?.isRead = 1
            "community" -> info.community?.firstOrNull()?.isRead = 1
            "balanceChange" -> info.balance?.firstOrNull()?.isRead = 1
        }
    }

    override fun handleBusEventImpl(event: BusEvent) {
        when (event.act) {
            Bus.HANDLE_PUSH_SWITCH -> PushDispatcher.redirectTo(this)
            // Each of these events reloads all message data. After logout the reload finds no user
            // and clears the badge.
            Bus.MESSAGE_REFRESH_BEGIN, Bus.MESSAGE_PAGE_ATTACHED, Bus.PUSH_NEW_MESSAGE, Bus.PUSH_REFRESH_MESSAGE_INFO,
            Bus.RONG_COULD_CONNECTED, Bus.LOGIN, Bus.LOGOUT, Bus.MESSAGE_RECEIVED_MESSAGE -> requestMessageData()
            // Reading a category updates the local flag and recomputes the badge without a new
            // request.
            Bus.MESSAGE_ON_READ -> {
                markRead(event.obj as String)
                postEvent(Bus.MESSAGE_UNREAD_CALC_RESULT, hasUnread())
            }
            Bus.MESSAGE_CLEAR_UNREAD -> postEvent(Bus.MESSAGE_UNREAD_CALC_RESULT, hasUnread())
            Bus.PUSH_REFRESH_PERSON_INFO -> App.get().currentUser?.let {
                GuideController(this).queryGuideInfo(it.userId, RefreshUserPropertiesObserver())
            }
            Bus.AUDIT_TIP_CLOSE -> auditRewardDialog?.dismiss()
            // The long stored under that key is passed to the login screen as a string.
            Bus.RONG_KICKED_OFFLINE_BY_OTHER_CLIENT -> startActivity(LoginActivity::class.java,
                    mapOf("rongKick" to spReadLong("account", "RongIMClient_KICKED_OFFLINE_BY_OTHER_CLIENT").toString()))
        }
    }

    /**
     * Opens the system page that allows this app to install the downloaded update (Android O+).
     */
    fun startInstallPermissionSettingActivity() {
        // Opens the unknown-sources page for this package; the result returns to onActivityResult
        // under the same request code.
        startActivityForResult(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName")),
                RequestCode.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RequestCode.ACTION_MANAGE_UNKNOWN_APP_SOURCES) {
            // The update starts only on Android O or later, and only if the user granted the
            // install permission and a download link was saved; otherwise returning from the page
            // does nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && packageManager.canRequestPackageInstalls() && updateApkUrl != null) {
                startService(Intent(this, UpdateService::class.java).putExtra("apkUrl", updateApkUrl))
            }
        } else {
            // The home tab starts its pickers from a view, so their results arrive here.
            fragments[0]?.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onLocationChanged(location: AMapLocation?) {
        logd("MainActivity position reported [${location?.latitude},${location?.longitude}]")
    }

    override fun onDestroy() {
        // The listener is removed before the location client is stopped and released, and only
        // then does the base teardown run.
        aMapLocationManager?.apply {
            unregisterCallback(this@MainActivity)
            stopLocationAndRelease()
        }
        super.onDestroy()
    }
}
