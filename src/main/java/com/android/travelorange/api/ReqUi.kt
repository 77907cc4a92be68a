/*
 * Gathers the UI feedback tied to one request and undoes all of it in one place. The chainable
 * builder calls record state: a progress dialog shown after a 600 ms delay, a loading sneaker, a
 * pull-to-refresh layout, a loading animation, views to disable or fade in, and which failure
 * channels to report through. detach(isComplete, mute) is the single teardown. It first reports
 * failure through the chosen channels, unless the result is complete or the call is muted. It then
 * cancels pending runnables, dismisses or updates the dialog and sneaker, re-enables views, fades
 * views in, stops the animation and finishes the refresh. When the user dismisses the dialog or
 * sneaker, the stored disposable is disposed and detach runs muted.
 */
package com.android.travelorange.api

import android.graphics.drawable.AnimationDrawable
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import com.android.travelorange.Candy
import com.android.travelorange.activity
import com.android.travelorange.animDelay
import com.android.travelorange.toast
import com.android.travelorange.toast2
import com.android.travelorange.utils.ActivityCollector
import com.android.travelorange.view.ProgressLoadingDialog
import com.android.travelorange.view.Sneaker
import com.garbelor.guide.question.R
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import `in`.srain.cube.views.ptr.PtrFrameLayout
import io.reactivex.disposables.Disposable

class ReqUi {

    /**
     * SimpleObserver.onSubscribe sets this. It is disposed when the user dismisses the dialog or
     * sneaker, so the request stream stops.
     */
    var disposable: Disposable? = null

    /**
     * Non-null only once the delayed runnable has shown the dialog; detach sets it back to null
     * after dismissing.
     */
    private var progressDialog: ProgressLoadingDialog? = null
    /**
     * Pending show-dialog task; detach removes it, so a request that finishes within 600 ms never
     * shows the dialog.
     */
    private var runProgress: Runnable? = null


    private var sneaker: Sneaker? = null

    /**
     * Text used for failure messages and for the sneaker's final state. SimpleObserver overwrites
     * it for each error kind, and detach falls back to a fixed text when it is null or empty.
     */
    var respResultMessage: String? = null

    private var respSneaker = false

    /**
     * Main-looper handler, so the delayed dialog and animation runnables touch views on the UI
     * thread and detach can cancel them with removeCallbacks.
     */
    private val delayHandler = Handler(Looper.getMainLooper())


    /**
     * Only the first call while progressDialog is null schedules a dialog. If detach runs within
     * 600 ms, the runnable is removed and no dialog appears. With the default withToast, errors are
     * also reported through toast2.
     */
    fun loadingDialog(act: RxAppCompatActivity, message: String, withToast: Boolean = true): ReqUi {
        if (progressDialog == null) {

            // show the dialog only if the request takes longer than 600 ms
            runProgress = object : Runnable {
                override fun run() {
                    // The activity may have started finishing during the delay; this check keeps
                    // the dialog off an activity that is closing.
                    if (!act.isFinishing) {
                        progressDialog = ProgressLoadingDialog.Builder(act).setTitle(message).setCancelable(true).create()
                        // A cancelable dialog closed by the user cancels the request and tears
                        // down with mute set, so no error message follows the cancellation.
                        progressDialog!!.setOnDismissListener {
                            disposable?.dispose()
                            detach(false, true)
                        }
                        progressDialog!!.show()
                    }
                }
            }
            delayHandler.postDelayed(runProgress, 600)
        }
        if (withToast) {
            toast2()
        }
        return this
    }

    /**
     * The activity is resolved from the view. Unlike the overload above, this one always enables
     * toast2 reporting.
     */
    fun loadingDialog(actHolder: View, message: String): ReqUi {

        val act = activity(actHolder)

        if (progressDialog == null) {
            // show the dialog only if the request takes longer than 600 ms
            runProgress = object : Runnable {
                override fun run() {
                    if (!act.isFinishing) {
                        progressDialog = ProgressLoadingDialog.Builder(act).setTitle(message).setCancelable(true).create()
                        progressDialog!!.setOnDismissListener {
                            disposable?.dispose()
                            detach(false, true)
                        }
                        progressDialog!!.show()
                    }
                }
            }
            delayHandler.postDelayed(runProgress, 600)
        }

        toast2()

        return this
    }

    /**
     * Shows a loading sneaker at once. resultMessage, which defaults to message, becomes the text
     * of the sneaker's success or failure state in detach.
     */
    fun sneaker(activity: RxAppCompatActivity, message: String, resultMessage: String = message): ReqUi {
        sneaker = Sneaker.with(activity)
                .setMessage(message)
                .setCancelable(true)
                .setLoading(true)
                .setListener(object : Sneaker.CallbackAdapter() {
                    override fun onDismiss(sneaker: Sneaker) {
                        disposable?.dispose()
                        detach(false, true)
                    }
                })
                .create()
        respResultMessage = resultMessage
        sneaker!!.show()
        return this
    }

    /**
     * Stores the layout so detach can call refreshComplete. Passing null keeps any layout set
     * earlier.
     */
    fun pull(refreshLayout: PtrFrameLayout?): ReqUi {

        if (refreshLayout != null) {
            layRefresh = refreshLayout
        }

        toast2()

        return this
    }

    private var respToast = false
    private var respToast2 = false

    /**
     * Both toast flags can be set, in which case a failure is reported through both toast and
     * toast2.
     */
    fun toast(): ReqUi {
        respToast = true
        return this
    }

    fun toast2(): ReqUi {
        respToast2 = true
        return this
    }

    private var animLoading: ImageView? = null

    private var runLoading: Runnable? = null


    /**
     * The start is posted after delayed ms (0 means the next message loop turn). The view is
     * stored only when the runnable runs, so a detach before then cancels the start and leaves the
     * view unchanged.
     */
    fun loading(view: ImageView?, delayed: Long = 0): ReqUi {

        if (view == null) {
            return this
        }

        runLoading = object : Runnable {
            override fun run() {
                animLoading = view
                if (animLoading == null) return

                with(animLoading!!) {
                    visibility = View.VISIBLE
                    // Both the background and the image drawable are started when each is an
                    // AnimationDrawable.
                    if (background is AnimationDrawable) {
                        (background as AnimationDrawable).start()
                    }
                    if (drawable is AnimationDrawable) {
                        (drawable as AnimationDrawable).start()
                    }
                }
            }
        }

        delayHandler.postDelayed(runLoading, delayed)

        toast2()

        return this
    }

    /**
     * Views listed here fade in at detach on both success and failure; the list is cleared
     * afterwards.
     */
    private val fadeInViews = ArrayList<View>()

    fun fadeInArr(vararg fivArray: View): ReqUi {
        fadeInViews.addAll(fivArray)
        return this
    }

    fun fadeIn(fiv: View): ReqUi {
        fadeInViews.add(fiv)
        return this
    }

    private val disableList = ArrayList<View>()

    /**
     * Null is ignored. Duplicates are skipped so each view is re-enabled exactly once in detach.
     */
    fun disable(view: View?): ReqUi {
        if (view != null) {
            if (!disableList.contains(view)) {
                disableList.add(view)
            }
            view.isEnabled = false
        }
        return this
    }


    private var layRefresh: PtrFrameLayout? = null


    /**
     * isComplete is true for success, and mute suppresses every message. For example,
     * detach(false) with toast2 set, respResultMessage "x" and network available calls
     * toast2("x"); with no network it shows the fixed no-network text instead.
     */
    fun detach(isComplete: Boolean, mute: Boolean = false) {

        if (!mute && respToast && !isComplete) {

            if (respResultMessage.isNullOrEmpty()) {
                respResultMessage = "请求遇到了问题，请稍后再试"
            }

            toast(if (Candy.hasNetwork()) respResultMessage!! else "暂无网络环境")
        }

        if (!mute && respToast2 && !isComplete) {

            if (respResultMessage.isNullOrEmpty()) {
                respResultMessage = "请求遇到了问题，请稍后再试"
            }

            toast2(if (Candy.hasNetwork()) respResultMessage!! else "暂无网络环境")
        }


        if (!mute && respSneaker && !isComplete) {

            if (respResultMessage.isNullOrEmpty()) {
                respResultMessage = "请求遇到了问题，请稍后再试"
            }

            // The sneaker error goes to the current top activity from ActivityCollector, not to an
            // activity passed in.
            val activity = ActivityCollector.obtainTop() as RxAppCompatActivity

            Candy.sneakerError(activity, if (Candy.hasNetwork()) respResultMessage!! else "暂无网络环境")
        }

        /**
         * Close loading for dialog message
         */
        if (runProgress != null) {
            // Cancelling here stops a dialog from appearing after the request has already ended.
            delayHandler.removeCallbacks(runProgress)
            runProgress = null
        }

        if (progressDialog != null && progressDialog!!.isShowing) {
            // Dismiss errors are swallowed, and a showing progressDialog is always cleared so a
            // later loadingDialog call can schedule again.
            try {
                progressDialog!!.dismiss()
            } catch (e: Exception) {

            } finally {
                progressDialog = null
            }
        }

        // When not muted, the sneaker switches to the success icon with respResultMessage, or to
        // the failure icon with that message or the no-network text. When muted, it is dismissed.
        if (sneaker != null) {
            if (!mute) {
                if (isComplete) {
                    sneaker!!.notifyStateChanged(
                            R.mipmap.sneaker_success,
                            respResultMessage ?: "",
                            -1,
                            0xFF1F1F1F.toInt())
                } else {
                    sneaker!!.notifyStateChanged(
                            R.mipmap.sneaker_failure,
                            if (Candy.hasNetwork()) respResultMessage ?: "" else "暂无网络环境",
                            0xFFFF6C6C.toInt(),
                            -1)
                }
            } else {
                sneaker!!.dismiss()
            }
        }

        // Cleared in every case, so a later detach does not act on the same sneaker again.
        sneaker = null


        // Runs on both success and failure, so views disabled by disable() are always restored.
        disableList.forEach {
            it.isEnabled = true
        }

        disableList.clear()


        fadeInViews.forEach {
            it.animDelay(R.anim.fade_in, 0)
        }

        fadeInViews.clear()


        /**
         * Stop the loading animation
         */
        if (runLoading != null) {
            // Without this removal, a delayed start could make the animation visible after the
            // request has ended.
            delayHandler.removeCallbacks(runLoading)
            runLoading = null
        }

        // Non-null only if the start runnable has already run.
        if (animLoading != null) {
            with(animLoading!!) {
                if (background is AnimationDrawable) {
                    (background as AnimationDrawable).stop()
                }
                if (drawable is AnimationDrawable) {
                    (drawable as AnimationDrawable).stop()
                }
                visibility = View.INVISIBLE
            }
        }

        animLoading = null


        // refreshComplete is called only while the layout is refreshing; the reference is then
        // dropped.
        if (layRefresh != null && layRefresh!!.isRefreshing) {
            layRefresh!!.refreshComplete()
        }
        layRefresh = null

    }
}
