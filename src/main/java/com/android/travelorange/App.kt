/*
 * Runs process-wide startup for the app and holds shared state that the rest of the app reads
 * through App.get(). onCreate stores the singleton, then setup reads manifest meta-data for a
 * debug flag and SDK keys and initialises crash handling, RongCloud messaging (main process only),
 * push, analytics and HzSDK, in that order. The logged-in user is kept in memory and mirrored as
 * JSON in shared preferences, and reading it also reconnects RongCloud. Agora signalling and the
 * live worker thread are created on first request and reused until released.
 */
package com.android.travelorange

import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.support.multidex.MultiDex
import android.util.Log

import cn.jiguang.analytics.android.api.JAnalyticsInterface
import cn.jpush.android.api.JPushInterface

import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.EmptyEntity
import com.android.travelorange.api.resp.GuideInfo
import com.android.travelorange.business.home.MainActivity
import com.android.travelorange.business.live.sdk.WorkerThread
import com.android.travelorange.business.message.chat.MsgRaffleMessage
import com.android.travelorange.business.message.chat.MsgSysMessage
import com.android.travelorange.business.message.chat.MsgTextImageMessage
import com.android.travelorange.business.message.chat.ReadReceiptListener1
import com.android.travelorange.business.message.chat.ReceiveMessageListener1
import com.android.travelorange.utils.ActivityCollector
import com.pelnovik.hezisdk.HzSDK
import com.tencent.bugly.crashreport.CrashReport

import io.agora.AgoraAPIOnlySignal
import io.rong.common.SystemUtils
import io.rong.imlib.RongIMClient
import io.rong.imlib.RongIMClient.ConnectionStatusListener
import io.rong.imlib.RongIMClient.ConnectionStatusListener.ConnectionStatus

class App : Application() {

    private var agoraSignalAPI: AgoraAPIOnlySignal? = null
    private var agoraLiveWorkerThread: WorkerThread? = null
    private val useBugly = true
    private var useLeakCanary = false

    var debug = false

    /**
     * Java-facing accessor that goes through the property getter, so it has the same restore and
     * reconnect side effects; the JvmName keeps its JVM name from clashing with the property's own
     * getCurrentUser getter.
     */
    @JvmName("getCurrentUserOf") fun getCurrentUser() = currentUser

    var currentUser: GuideInfo? = null
        get() {

            // Restores the user lazily from the stored JSON on first read; an empty stored string
            // leaves the field null.
            if (field == null) {
                val user = spReadString("account", "last_user")
                if (user.isNotEmpty()) {
                    field = fromJson(user, GuideInfo::class.java)
                }
            }

            val lastRyToken = spReadString("account", "last_login_ry_token")
            // Runs on every read: if RongCloud is disconnected and a token was saved, a new
            // connect is started, so callers that read currentUser often can trigger repeated
            // connects while the connection is down.
            if (RongIMClient.getInstance().currentConnectionStatus == ConnectionStatusListener.ConnectionStatus.DISCONNECTED
                    && lastRyToken.isNotEmpty()) {
                logd("RongIMClient.connect " +
                        "user ${field?.displayName()}")

                RongIMClient.connect(lastRyToken, object : RongIMClient.ConnectCallback() {
                    override fun onSuccess(u: String) {
                        logd("RongIMClient.connect onSuccess $u")
                        postEvent(Bus.RONG_COULD_CONNECTED)
                    }

                    override fun onError(e: RongIMClient.ErrorCode) {
                        loge("RongIMClient.connect onError $e")
                    }

                    override fun onTokenIncorrect() {
                        loge("RongIMClient.connect onTokenIncorrect")
                    }
                })
            }

            return field
        }

        set(personInfo) {

            // Clearing the user wipes the stored JSON and posts LOGOUT, so subscribers react to
            // any code that assigns null, including the kicked-offline handler below.
            if(personInfo == null) {
                field = null
                spWrite("account", "last_user", "")
                logd("currentUser removed")
                postEvent(Bus.LOGOUT)
            } else {

                // Same userId means a profile update and posts PERSON_PROPERTIES_REFRESH; a
                // different id, or no previous user (null?.userId is null), counts as a new login
                // and posts LOGIN.
                if (field?.userId == personInfo.userId) {
                    field = personInfo
                    spWrite("account", "last_user", toJson(personInfo))
                    postEvent(Bus.PERSON_PROPERTIES_REFRESH)
                } else {
                    field = personInfo
                    spWrite("account", "last_user", toJson(personInfo))
                    postEvent(Bus.LOGIN)
                }
            }
        }

    /**
     * Holds the handler installed before ours so crashes are still passed on to it after our
     * cleanup.
     */
    private var sysDefaultExceptionHandler: Thread.UncaughtExceptionHandler? = null

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)

        // Must run in attachBaseContext, before onCreate, so classes in secondary dex files can
        // load before any other startup code needs them.
        MultiDex.install(this)
    }


    override fun onCreate() {
        super.onCreate()

        useLeakCanary = false

        // Set before setup so App.get() works inside the SDK callbacks registered there.
        instance = this

        setup()
    }

    private fun setup() {
        try {
            val applicationInfo = packageManager.getApplicationInfo(
                    packageName, PackageManager.GET_META_DATA)
            // The debug flag must be read first because every later SDK init below takes it as its
            // debug or development switch.
            debug = applicationInfo.metaData.getBoolean("BUGLY_ENABLE_DEBUG")
            logd("loadApplicationBasicConfig debug [" + debug + "]")
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        sysDefaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()

        // Finishes every tracked activity, then delegates to the previous handler so the default
        // crash handling still happens.
        Thread.setDefaultUncaughtExceptionHandler(object: Thread.UncaughtExceptionHandler {
            override fun uncaughtException(t: Thread?, e: Throwable?) {

                e?.printStackTrace()

                ActivityCollector.finishAll()

                sysDefaultExceptionHandler?.uncaughtException(t, e)
            }
        })

        // RongCloud is only set up in the main process
        val currentProcessName = SystemUtils.getCurrentProcessName(applicationContext)
        val packageName = packageName
        // RongCloud setup runs only when the current process name equals the package name, i.e. in
        // the main process, so secondary processes do not register listeners or message types.
        if (currentProcessName != null && packageName != null && packageName == currentProcessName) {
            RongIMClient.init(this)

            RongIMClient.setOnReceiveMessageListener(ReceiveMessageListener1())

            RongIMClient.setReadReceiptListener(ReadReceiptListener1())

            // The custom message classes are registered so incoming messages of these types can be
            // parsed.
            RongIMClient.registerMessageType(MsgTextImageMessage::class.java)
            RongIMClient.registerMessageType(MsgSysMessage::class.java)
            RongIMClient.registerMessageType(MsgRaffleMessage::class.java)

            RongIMClient.setConnectionStatusListener(object : ConnectionStatusListener {
                override fun onChanged(status: ConnectionStatus?) {
                    this@App.loge("RongIMClient ConnectionStatus onChanged [$status]")


                   if(ConnectionStatus.KICKED_OFFLINE_BY_OTHER_CLIENT == status) {
                       // Only the RongCloud logout and push alias removal wait for the server
                       // logout to succeed; the local state changes after this call happen
                       // straight away whatever the request result.
                       requestSchedulers(requester(this@App).logout()).attach(this@App).subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                           override fun onSuccess(o: EmptyEntity) {
                               logd("ApiServiceImpl RongIMClient.logout")
                               RongIMClient.getInstance().logout()
                               logd("ApiServiceImpl JPushInterface.deleteAlias 1")
                               JPushInterface.deleteAlias(get(), 1)
                           }
                       })
                       get().currentUser = null
                       // Stores when the kick happened under a fixed key so other screens can
                       // detect it later.
                       this@App.spWrite("account", "RongIMClient_KICKED_OFFLINE_BY_OTHER_CLIENT",
                               System.currentTimeMillis())
                       // 除了MainActivity, 其余的都finish
                       this@App.postEvent(Bus.FINISH_EXCEPT, MainActivity::class.java.simpleName)
                       this@App.postEvent(Bus.RONG_KICKED_OFFLINE_BY_OTHER_CLIENT)
                   }
                }
            })
        }

        // Debug modes are set before each init call so they apply from initialisation.
        JAnalyticsInterface.setDebugMode(debug)
        JAnalyticsInterface.init(applicationContext)

        JPushInterface.setDebugMode(debug)
        JPushInterface.init(applicationContext)

        try {
            var buglyAppKey: String?
            val applicationInfo = packageManager.getApplicationInfo(
                    packageName, PackageManager.GET_META_DATA)
            buglyAppKey = applicationInfo.metaData.getString("BUGLY_APPID")
            logd("loadApplicationBasicConfig buglyAppKey[$buglyAppKey]")
            // Marks the device for development only when debug is true; initialisation itself is
            // gated by useBugly, which is always true here.
            CrashReport.setIsDevelopmentDevice(applicationContext, debug)
            if (useBugly) {
                CrashReport.initCrashReport(applicationContext, buglyAppKey, debug)
            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        try {
            val applicationInfo = packageManager.getApplicationInfo(
                    packageName, PackageManager.GET_META_DATA)
            val hdhzAppKey = applicationInfo.metaData.getString("HEZIKEY")
            logd("loadApplicationBasicConfig hdhzAppKey[$hdhzAppKey]")
            // HzSDK needs its app key set before init, and the crash and analysis hooks are
            // attached after init.
            HzSDK.getInstance().setAppkey(hdhzAppKey)
            HzSDK.getInstance().useTencentX5(false)
            HzSDK.getInstance().openDebug(debug).init(this)
            HzSDK.getInstance().crashException(this)
            HzSDK.getInstance().setAutoStatistics(true)
            HzSDK.getInstance().initAnalysis(this)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
    }


    /**
     * Reads the meta-data on every call rather than caching it; a missing package name throws
     * NameNotFoundException to the caller.
     */
    fun agoraApiAppId(): String = run {
        val applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
        applicationInfo.metaData.getString("AGORA_APP_ID")
    }

    /**
     * Creates the signalling instance once and reuses it; any creation error becomes a
     * RuntimeException carrying the original stack trace, so callers never get null.
     */
    fun agoraSignalApi() : AgoraAPIOnlySignal {
        if(agoraSignalAPI != null) {
            return agoraSignalAPI!!
        }

        try {
            agoraSignalAPI = AgoraAPIOnlySignal.getInstance(this, agoraApiAppId())

            return agoraSignalAPI!!
        } catch (e: Exception) {
            e.printStackTrace()

            throw RuntimeException("NEED TO check rtc sdk init fatal error\n" +
                    Log.getStackTraceString(e))
        }
    }

    fun agoraLiveWorkerThread() : WorkerThread {

        if(agoraLiveWorkerThread != null) {
            return agoraLiveWorkerThread!!
        }

        // waitForReady blocks the caller until the worker has started, so the returned thread can
        // take work immediately.
        val worker = WorkerThread(this)
        worker.start()
        worker.waitForReady()

        agoraLiveWorkerThread = worker

        return agoraLiveWorkerThread!!
    }

    /**
     * exit asks the worker to stop and join waits for it to end; clearing the field afterwards
     * lets the next agoraLiveWorkerThread call build and start a fresh one.
     */
    fun agoraLiveWorkerThreadRelease() {
        if(agoraLiveWorkerThread != null) {
            agoraLiveWorkerThread!!.exit()
            try {
                agoraLiveWorkerThread!!.join()
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
            agoraLiveWorkerThread = null
        }
    }


    companion object {

        private var instance: App? = null

        /**
         * Throws NullPointerException if called before onCreate has stored the instance.
         */
        @Synchronized
        fun get() = instance!!
    }
}
