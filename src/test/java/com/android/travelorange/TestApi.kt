package com.android.travelorange

import android.os.Looper
import apiserver.ApiServer
import qiniuhost.UploadServer
import com.android.travelorange.api.ApiServiceImpl
import com.android.travelorange.api.resp.GuideInfo
import org.robolectric.Shadows.shadowOf

/**
 * Test support: one API stand-in for the test JVM, with the app pointed at it; [reset] gives each
 * test the seed data again.
 */
object TestApi {
    val server: ApiServer by lazy { upload; ApiServer().start().also { System.setProperty("guide.api.url", it.url) } }

    /** The upload host stand-in that the app's Qiniu uploads go to. */
    val upload: UploadServer by lazy { UploadServer().start().also { System.setProperty("guide.upload.host", it.host) } }

    /** Ends the screens the previous test left open first (their calls under way would meet the reset server signed-out), and its test clock. */
    fun reset() { closeScreens(); io.reactivex.plugins.RxJavaPlugins.reset(); server.reset() }

    /** Signs in through the app's own API call, as LoginActivity's callback does, and returns the user. */
    fun signIn(phone: String = "13800000001", password: String = "123456"): GuideInfo {
        val data = ApiServiceImpl.get().apiService.login(phone, "1", password, null, 1, 2).blockingFirst().extraReal() as GuideInfo
        App.get().currentUser = data.guideObj
        return data.guideObj
    }
}

/** A clock for the app's timers (RxJava's computation scheduler) that the test moves itself; the next reset ends it. */
fun testClock(): io.reactivex.schedulers.TestScheduler =
        io.reactivex.schedulers.TestScheduler().also { clock -> io.reactivex.plugins.RxJavaPlugins.setComputationSchedulerHandler { clock } }

/** Runs the main looper until [done] holds (the app's calls answer on other threads), at most [ms]. */
fun idleUntil(ms: Long = 15000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}
