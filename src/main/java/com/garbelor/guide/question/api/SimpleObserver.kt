/*
 * Observer base for API calls that unwraps ApiEntity responses, hands the result to onSuccess and
 * keeps request-related UI in step with the call. Callers chain the configuring methods before
 * subscribing; they store views, dialogs and flags in fields that the stream callbacks later read.
 * onNext turns an error code into an exception plus a message in sneakerResultMessage and passes
 * it to onError. Both onError and onComplete end in detach, which reports the outcome and undoes
 * the UI state. Dismissing the progress dialog or the sneaker disposes the subscription and
 * detaches muted.
 */
package com.garbelor.guide.question.api

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView

import com.garbelor.guide.question.App
import com.garbelor.guide.question.Candy
import com.garbelor.guide.question.loge
import com.garbelor.guide.question.logd
import com.garbelor.guide.question.toJson
import com.garbelor.guide.question.toast
import com.garbelor.guide.question.toast2
import com.garbelor.guide.question.R
import com.garbelor.guide.question.utils.ActivityCollector
import com.garbelor.guide.question.view.ProgressLoadingDialog
import com.garbelor.guide.question.view.Sneaker

import `in`.srain.cube.views.ptr.PtrFrameLayout

import io.reactivex.Observer
import io.reactivex.disposables.Disposable

/**
 * E is the type handed to onSuccess, cast from ApiEntity.extraReal(); T is the raw stream element
 * type.
 */
abstract class SimpleObserver<E, T> : Observer<T> {

    /**
     * 请求成功时回调解析后的结果数据
     */
    protected abstract fun onSuccess(o: E)

    /**
     * Independent failure channels: if several flags are on, detach shows the same message in
     * each.
     */
    private var hasErrorToast = false
    private var hasErrorToast2 = false
    private var hasErrorSneaker = false
    private var sneaker: Sneaker? = null
    /**
     * Text detach shows in the toast, sneaker or failure state; set by onNext and onError before
     * detach runs.
     */
    var sneakerResultMessage: String? = null
    /**
     * Set by onSubscribe; the dismiss listeners read it, so the observer must be subscribed before
     * the dialog or sneaker can be dismissed.
     */
    private lateinit var disposable: Disposable
    private var layRefresh: PtrFrameLayout? = null
    private var animLoading: ImageView? = null
    private var runLoading: Runnable? = null
    /**
     * Main-looper handler, so delayed UI work runs on the main thread whatever thread onNext is
     * called on.
     */
    private val delayHandler = Handler(Looper.getMainLooper())
    /**
     * Views disabled for the request; detach re-enables and clears them.
     */
    private val disableList = ArrayList<View>()
    private var runProgress: Runnable? = null
    private var progressDialog: ProgressLoadingDialog? = null

    /**
     * The dialog appears only after 600 ms, so requests that end sooner never show it, because
     * detach removes the pending runnable.
     */
    fun showProgress(activity: Activity, message: String): SimpleObserver<E, T> {
        if (null == progressDialog) {
            runProgress = Runnable {
                if (!activity.isFinishing) {
                    progressDialog = ProgressLoadingDialog.Builder(activity)
                            .setTitle(message)
                            .setCancelable(true)
                            .create()
                    progressDialog!!.apply {
                        // A user cancel stops the upstream and cleans up muted, so no failure
                        // message is shown.
                        setOnDismissListener {
                            disposable.dispose()
                            detach(isComplete = false, mute = true)
                        }
                    }.show()
                }
            }
            delayHandler.postDelayed(runProgress, 600) // 0.6s后显示
        }
        return this
    }

    /**
     * The sneaker is shown at once in loading state; resultMessage defaults to message and is the
     * text detach shows on success.
     */
    fun sneaker(activity: Activity, message: String, resultMessage: String = message): SimpleObserver<E, T> {
        sneaker = Sneaker.with(activity)
                .setMessage(message)
                .setCancelable(true)
                .setLoading(true)
                .setListener(object : Sneaker.CallbackAdapter() {
                    override fun onDismiss(sneaker: Sneaker?) {
                        disposable.dispose()
                        detach(isComplete = false, mute = true)
                    }
                })
                .create()
        sneakerResultMessage = resultMessage
        sneaker!!.show()
        return this
    }

    /**
     * detach calls refreshComplete on this layout if it is still refreshing.
     */
    fun pull(refreshLayout: PtrFrameLayout): SimpleObserver<E, T> {
        layRefresh = refreshLayout
        return this
    }

    fun toast(errorToast: Boolean = true): SimpleObserver<E, T> {
        hasErrorToast = errorToast
        return this
    }

    fun toast2(errorToast: Boolean = true): SimpleObserver<E, T> {
        hasErrorToast2 = errorToast
        return this
    }

    /**
     * 网络出错或返回错误结果时使用sneaker显示错误信息
     */
    fun sneakerError(errorSneaker: Boolean = true): SimpleObserver<E, T> {
        hasErrorSneaker = errorSneaker
        return this
    }

    /**
     * Even with delay 0 the view is shown on a later main-loop pass; if detach runs first, the
     * runnable is removed and the view is never shown.
     */
    fun loading(view: ImageView, delayed: Long = 0): SimpleObserver<E, T> {
        runLoading = Runnable {
            animLoading = view
            animLoading?.apply {
                visibility = View.VISIBLE

                val background = this.background
                // Both the background and the image drawable may be frame animations, so each is
                // started.
                if (background is AnimationDrawable) {
                    background.start()
                }

                val drawable = this.drawable
                if (drawable is AnimationDrawable) {
                    drawable.start()
                }
            }
        }
        delayHandler.postDelayed(runLoading, delayed)
        return this
    }

    /**
     * Null is ignored and a view is listed once, so detach re-enables it once.
     */
    fun disable(view: View?): SimpleObserver<E, T> {
        if (view != null) {
            if (!disableList.contains(view)) {
                disableList.add(view)
            }
            view.isEnabled = false
        }
        return this
    }

    private var cacheValue: String? = null
    private var justUseCacheMandatory = false
    /**
     * callbackJustCache true suppresses every onSuccess; otherwise onSuccess is skipped only when
     * the response serializes to the same string as cache.
     */
    fun addCache(cache: String, callbackJustCache: Boolean = false): SimpleObserver<E, T> {
        this.cacheValue = cache
        justUseCacheMandatory = callbackJustCache
        return this
    }

    /**
     * Returns true when onSuccess should be skipped; for example, cache {"a":1} and a response
     * whose JSON is exactly {"a":1} gives true, and the comparison is case-sensitive.
     */
    private fun ignoreResultIfCached(resp: Any?): Boolean {
        if (justUseCacheMandatory) {
            logd("response ignoreResultIfCached justUseCacheMandatory true")
            return true
        }
        if (cacheValue.isNullOrEmpty()) {
            return false
        }
        val realResp = toJson(resp)
        if (cacheValue.equals(realResp, false)) {
            logd("response is same value with cache $realResp")
            return true
        }
        return false
    }

    override fun onSubscribe(d: Disposable) {
        this.disposable = d
    }

    override fun onNext(t: T) {
        logd("SimpleObserver onNext[${Thread.currentThread().id}] $t")
        if (t is ApiEntity) {
            if (t.err == ApiEntity.ERR_OK) {
                try {
                    val realResponse = t.extraReal()
                    // With a sneaker, onSuccess is delayed 600 ms on the main handler; without one
                    // it runs synchronously on the calling thread.
                    if (sneaker != null) {
                        if (!ignoreResultIfCached(realResponse)) {
                            logd("SimpleObserver onSuccess(delayed 600ms) $realResponse")
                            delayHandler.postDelayed({
                                @Suppress("UNCHECKED_CAST")
                                onSuccess(realResponse as E)
                            }, 600L)
                        }
                    } else {
                        if (!ignoreResultIfCached(realResponse)) {
                            logd("SimpleObserver onSuccess $realResponse")
                            @Suppress("UNCHECKED_CAST")
                            onSuccess(realResponse as E)
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    sneakerResultMessage = "请求遇到了问题[1005]"
                    onError(ParseErrorException("simpleObserver response parse error [${e.message}]"))
                }
            } else if (t.err == ApiEntity.ERR_EXPIRED_SESSION) {
                sneakerResultMessage = "会话过期，请重新登录"
                onError(ExpiredSessionException("ERR_EXPIRED_SESSION"))
                toast("会话过期，请重新登录")
                App.get().currentUser = null
                App.mDispatcher.postDelayed({
                    Candy.tryToLogin()
                }, 600L)
            } else {
                // Other codes show the server's errMsg; the numeric code becomes the exception
                // message.
                sneakerResultMessage = t.errMsg
                onError(UnexpectedCodeException("${t.err}"))
            }
        } else {
            // Elements that are not ApiEntity are treated as failures.
            sneakerResultMessage = "unhandled result"
            onError(UnexpectedCodeException("onUnexpectedResult"))
        }
    }

    override fun onError(e: Throwable) {
        e.printStackTrace()

        loge("SimpleObserver onError[${Thread.currentThread().id}] ")
        // These four types come with a message already set by onNext or the caller; any other
        // error, such as a network failure, gets the generic retry message.
        if ((e !is UnexpectedCodeException) && (e !is ParseErrorException) &&
                e !is ExpiredSessionException && e !is SDKException) {
            sneakerResultMessage = "请求遇到了问题，请稍后再试"
        }
        detach(isComplete = false, mute = false)
    }

    override fun onComplete() {
        logd("SimpleObserver onComplete[${Thread.currentThread().id}] ")
        detach(isComplete = true, mute = false)
    }

    /**
     * mute is true only for user cancellation and suppresses all result messages; isComplete
     * selects the success or failure state.
     */
    fun detach(isComplete: Boolean, mute: Boolean = false) {
        if (!mute && hasErrorToast) {
            if (!isComplete) {
                if (sneakerResultMessage.isNullOrEmpty()) {
                    sneakerResultMessage = "请求遇到了问题，请稍后再试"
                }
                // Without a network the stored message is replaced by a no-network text; the same
                // rule repeats for each channel.
                val resultMessage = if (Candy.hasNetwork()) sneakerResultMessage!! else "暂无网络环境"
                toast(resultMessage)
            }
        }
        if (!mute && hasErrorToast2) {
            if (!isComplete) {
                if (sneakerResultMessage.isNullOrEmpty()) {
                    sneakerResultMessage = "请求遇到了问题，请稍后再试"
                }
                val resultMessage = if (Candy.hasNetwork()) sneakerResultMessage!! else "暂无网络环境"
                toast2(resultMessage)
            }
        }
        if (!mute && hasErrorSneaker) {
            if (!isComplete) {
                if (sneakerResultMessage.isNullOrEmpty()) {
                    sneakerResultMessage = "请求遇到了问题，请稍后再试"
                }
                Candy.sneakerError(ActivityCollector.obtainTop(),
                        if (Candy.hasNetwork()) sneakerResultMessage!! else "暂无网络环境")
            }
        }
        // Pending delayed runnables are removed so the dialog or animation cannot appear after the
        // request ends.
        if (null != runProgress) {
            delayHandler.removeCallbacks(runProgress)
            runProgress = null
        }
        if (null != runLoading) {
            delayHandler.removeCallbacks(runLoading)
            runLoading = null
        }
        if (null != progressDialog) {
            if (progressDialog!!.isShowing) {
                try {
                    progressDialog!!.dismiss()
                } catch (ignore: Exception) {
                } finally {
                    progressDialog = null
                }
            }
        }
        // On a normal end the sneaker switches to a success or failure state rather than closing;
        // only a muted detach dismisses it.
        sneaker?.apply {
            if (!mute) {
                if (isComplete) {
                    notifyStateChanged(R.mipmap.sneaker_success, sneakerResultMessage, Color.WHITE, 0xFF1F1F1F.toInt())
                } else {
                    notifyStateChanged(R.mipmap.sneaker_failure,
                            if (Candy.hasNetwork()) sneakerResultMessage else "暂无网络环境",
                            0xFFFF6C6C.toInt(), Color.WHITE)
                }
            } else {
                this.dismiss()
            }
        }
        // Cleared so later detach calls do not touch a sneaker that has already been shown.
        sneaker = null
        disableList.forEach {
            it.isEnabled = true
        }
        disableList.clear()
        animLoading?.apply {
            val background = this.background
            if (background is AnimationDrawable) {
                background.stop()
            }

            val drawable = this.drawable
            if (drawable is AnimationDrawable) {
                drawable.stop()
            }

            visibility = View.INVISIBLE
        }
        animLoading = null
        // refreshComplete is called only while the layout is still refreshing.
        layRefresh?.apply {
            if (isRefreshing) {
                refreshComplete()
            }
        }
        layRefresh = null
    }

}
