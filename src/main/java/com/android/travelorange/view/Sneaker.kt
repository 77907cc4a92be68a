/*
 * Shows a temporary banner at the top of an activity's window. Builder collects settings into a
 * Params object. create() inflates the banner, sizes a spacer to the status bar height, sets up
 * the icon, message, colours and an optional touch-to-dismiss listener, and returns a Sneaker that
 * shares that Params. show() schedules runDisplay on the activity's asyncTask; runDisplay strips
 * any earlier banner from the decor view, adds this one and may schedule an auto-dismiss.
 * notifyStateChanged swaps the content of a visible banner. create() must run before show(),
 * because the views it stores are later dereferenced with !!.
 */
package com.android.travelorange.view

import android.annotation.SuppressLint
import android.graphics.drawable.AnimationDrawable
import android.support.annotation.DrawableRes
import android.support.v7.widget.AppCompatImageView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import android.widget.TextView
import `in`.srain.cube.views.ptr.header.MaterialProgressDrawable

import com.android.travelorange.Candy
import com.android.travelorange.asyncTask
import com.garbelor.guide.question.R
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity

import io.reactivex.disposables.Disposable

class Sneaker private constructor(private val params: Params) {

    /**
     * Set to true as soon as show() is called, before the delayed display runs, and cleared only
     * inside the dismiss task. It gates repeated show() calls, notifyStateChanged and the dismiss
     * task.
     */
    var isShowing = false
    /**
     * Pending display task; disposing it cancels a display that has not run yet.
     */
    private var showTask: Disposable? = null

    /**
     * Runs after the show delay and does nothing if the activity is already finishing.
     */
    private val runDisplay = Runnable {
        if (!params.activity!!.isFinishing) {
            // 防止重复添加到父容器内
            removeExistingOverlayInView(params.activityDecorView!!)
            params.activityDecorView!!.addView(params.contentView)
            params.contentView!!.startAnimation(AnimationUtils.loadAnimation(params.activity, R.anim.sneaker_show))
            if (params.isAutoHide) {
                // The auto-hide countdown is mDuration (default 2400 ms) and starts when the
                // banner is added, not when show() was called.
                dismiss(params.mDuration.toLong())
            }
        }
    }

    companion object {
        /**
         * Default show() delay in milliseconds.
         */
        private var DISPLAY_DELAY = 200
        /**
         * Delay before dismissing after notifyStateChanged shows a result with autoDismiss.
         */
        private var DURATION_AUTO_DISMISS = 1400 // ms
        /**
         * Every banner root gets this id in create(), so leftover banners can be found anywhere in
         * the decor tree.
         */
        private var VIEW_SNEAKER_ID = R.id.view_sneaker
        fun with(activity: RxAppCompatActivity): Builder {
            return Builder(activity)
        }
    }

    /**
     * Depth-first walk that removes every view with the banner id at any depth of the tree.
     */
    private fun removeExistingOverlayInView(parent: ViewGroup) {
        val childCount = parent.childCount
        // Iterates from the last child to the first, so removing a child does not shift the
        // indexes still to be visited.
        for (i in childCount - 1 downTo 0) {
            val child = parent.getChildAt(i)
            if (child.id == VIEW_SNEAKER_ID) {
                parent.removeView(child)
            }
            if (child is ViewGroup) {
                removeExistingOverlayInView(child)
            }
        }
    }

    /**
     * Show
     */
    @JvmOverloads fun show(delayMillis: Long = DISPLAY_DELAY.toLong()) {
        // A second show() while isShowing is true is ignored, so the first call's delay stands.
        if (!isShowing) {
            isShowing = true
            // Cancels any display still pending from before.
            showTask?.dispose()
            showTask = params.activity?.asyncTask(runDisplay, delayMillis)
        }
    }

    /**
     * Dismiss
     */
    fun dismiss() {
        dismiss(0)
    }

    private fun dismiss(delayMillis: Long) {
        // Cancelling showTask first means a dismiss that comes before the display ran stops the
        // display. The task below then clears isShowing, but indexOfChild returns -1, so no hide
        // animation plays and onDismiss is not called.
        showTask?.dispose()
        params.activity?.asyncTask(Runnable {
            // Checked when the task runs, not when dismiss was called, so two queued dismisses
            // remove and notify only once.
            if (this@Sneaker.isShowing) {
                if (!params.activity!!.isFinishing) {
                    isShowing = false
                    // indexOfChild is -1 unless the banner is a direct child of the decor view.
                    val index = params.activityDecorView!!.indexOfChild(params.contentView)
                    if (index >= 0) {
                        params.contentView!!.startAnimation(AnimationUtils.loadAnimation(params.activity, R.anim.sneaker_hide))
                        params.activityDecorView!!.removeView(params.contentView)
                        if (params.mListener != null) params.mListener!!.onDismiss(this@Sneaker)
                    }
                }
            }
        }, delayMillis)
    }

    /**
     * Notify state changed
     *
     * @param resultResId result :success/failure/warning
     * @param message     text
     */
    @JvmOverloads
    fun notifyStateChanged(@DrawableRes resultResId: Int?, message: String, backgroundColor: Int, txtColor: Int, autoDismiss: Boolean = true) {
        // Does nothing while no banner is showing.
        if (isShowing) {
            // With a result icon, the message fades out while the icon scales in. When the
            // fade-out ends, the new text and colours are applied, the message fades back in and
            // the result icon scales out. A dismiss may follow after 1400 ms. Without an icon,
            // text and colours change at once and no dismiss is scheduled.
            if (resultResId != null) {
                // Cancels animations still running from an earlier call before new ones start.
                params.vMessage!!.clearAnimation()
                params.vIcon!!.clearAnimation()
                val fadeOutAnimation = AnimationUtils.loadAnimation(params.activity, R.anim.sneaker_fade_out)
                fadeOutAnimation.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation) {}
                    override fun onAnimationEnd(animation: Animation) {
                        // Checked again because the banner may have been dismissed while the
                        // message was fading out.
                        if (isShowing) {
                            params.vMessage!!.text = message
                            params.vMessage!!.setTextColor(txtColor)
                            params.layContent!!.setBackgroundColor(backgroundColor)
                            val fadeInAnimation = AnimationUtils.loadAnimation(params.activity, R.anim.sneaker_fade_in)
                            params.vMessage!!.startAnimation(fadeInAnimation)
                            fadeInAnimation.setAnimationListener(object : Animation.AnimationListener {
                                override fun onAnimationStart(animation: Animation) {}
                                override fun onAnimationEnd(animation: Animation) {}
                                override fun onAnimationRepeat(animation: Animation) {}
                            })

                            if (params.isInitLoading) {
                                val drawable = params.vIcon!!.drawable
                                // Only an AnimationDrawable is stopped; any other drawable is
                                // simply replaced by the result image below.
                                if (drawable is AnimationDrawable) {
                                    drawable.stop()
                                }
                            }
                            // The icon may have been set to GONE in create() when no icon or
                            // loading state was given.
                            params.vIcon!!.visibility = View.VISIBLE
                            params.vIcon!!.setImageResource(resultResId)
                            params.vIcon!!.startAnimation(AnimationUtils.loadAnimation(params.activity, R.anim.sneaker_scale_out))
                            if (autoDismiss)
                                dismiss(DURATION_AUTO_DISMISS.toLong())
                        }
                    }

                    override fun onAnimationRepeat(animation: Animation) {}
                })
                params.vMessage!!.startAnimation(fadeOutAnimation)
                params.vIcon!!.startAnimation(AnimationUtils.loadAnimation(params.activity, R.anim.sneaker_scale_in))
            } else {
                params.vMessage!!.text = message
                params.vMessage!!.setTextColor(txtColor)
                params.layContent!!.setBackgroundColor(backgroundColor)
            }
        }
    }

    /**
     * 面包配置文件
     */
    internal class Params {
        internal var activity: RxAppCompatActivity? = null
        /**
         * The window's decor view; set in create() and used as the banner's parent.
         */
        internal var activityDecorView: ViewGroup? = null
        /**
         * Root of the inflated banner, added to and removed from the decor view.
         */
        internal var contentView: LinearLayout? = null
        /**
         * Inner container that receives the background colour and the touch listener.
         */
        internal var layContent: View?= null
        internal var vIcon: AppCompatImageView? = null
        /**
         * Looked up in create() only when a non-empty message was set.
         */
        internal var vMessage: TextView? = null
        internal var mListener: CallbackAdapter? = null

        internal var backgroundColor = -0x1
        internal var contentTextColor = -0xe0e0e1

        internal var message: String? = null
        // Icon
        internal var icon = 0
        internal var isInitLoading = false
        /**
         * When true, create() attaches the touch-to-dismiss listener.
         */
        internal var canCancel = false
        internal var isAutoHide = false
        /**
         * Auto-hide delay in ms, used only when isAutoHide is set.
         */
        internal var mDuration = 2400

        internal var contentHeight = 0
        internal var edgePadding = 0
    }

    /**
     * Builder
     */
    class Builder(activity: RxAppCompatActivity) {
        /**
         * Every setter writes into p and returns this for chaining. create() hands this same
         * Params to the Sneaker.
         */
        internal val p: Params

        init {
            p = Params()
            p.activity = activity
            // Dimension resources are converted to whole pixels once, when the builder is
            // constructed.
            p.contentHeight = p.activity!!.resources.getDimensionPixelSize(R.dimen.title_height)
            p.edgePadding = p.activity!!.resources.getDimensionPixelSize(R.dimen.edge)
        }

        /**
         * Read each time it is accessed; create() uses it once for the spacer height.
         */
        private val statusBarHeight: Int
            get() = Candy.getStatusBarHeight()

        fun setListener(l: CallbackAdapter): Builder {
            p.mListener = l
            return this
        }

        fun setCancelable(cancelable: Boolean): Builder {
            p.canCancel = cancelable
            return this
        }

        /**
         * Sets message.
         *
         * @param message set message
         */
        fun setMessage(message: String): Builder {
            p.message = message
            return this
        }

        /**
         * Sets icon.
         *
         * @param icon set icon
         */
        fun setIcon(icon: Int): Builder {
            p.icon = icon
            return this
        }

        /**
         * Sets loading.
         */
        fun setLoading(isLoading: Boolean): Builder {
            p.isInitLoading = isLoading
            return this
        }

        /**
         * 背景颜色
         *
         * @param backgroundColor backgroundColor
         */
        fun setBackgroundColor(backgroundColor: Int): Builder {
            p.backgroundColor = backgroundColor
            return this
        }

        /**
         * 内容颜色
         *
         * @param textColor textColor
         */
        fun setContentTextColor(textColor: Int): Builder {
            p.contentTextColor = textColor
            return this
        }

        fun setAutoHide(autoHide: Boolean): Builder {
            p.isAutoHide = autoHide
            return this
        }

        fun setDuration(duration: Int): Builder {
            p.mDuration = duration
            return this
        }

        /**
         * Create sneaker.
         *
         * @return sneaker
         */
        @SuppressLint("InflateParams")
        fun create(): Sneaker {
            @Suppress("LocalVariableName")
            val sneaker = Sneaker(p)
            // Inflated without a parent; runDisplay attaches it to the decor view later.
            p.contentView = LayoutInflater.from(p.activity).inflate(R.layout.view_sneaker, null) as LinearLayout
            p.layContent = p.contentView!!.findViewById(R.id.layContent)

            // 沉浸式状态栏适配
            // vFit is sized to the status bar height so the content starts below an immersive
            // status bar.
            val layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, statusBarHeight)
            val vFit = p.contentView!!.findViewById<View>(R.id.vFit)
            vFit.layoutParams = layoutParams

            p.layContent!!.setBackgroundColor(p.backgroundColor)

            // The touch listener is installed only when setCancelable(true) was called.
            if (p.canCancel) {
                p.layContent!!.setOnTouchListener(object : View.OnTouchListener {
                    /**
                     * 偏移量  用以判断响应状态
                     */
                    internal var edge = Candy.convertDpToPx(10f)
                    /**
                     * DownY
                     */
                    internal var downY = 0f

                    // downY holds the first y of a gesture, and moveY = y - downY on each down or
                    // move event. The banner is dismissed when moveY < edge. For example, with
                    // edge = 30 px, a down at y = 50 gives moveY 0 and dismisses at once; a move
                    // to y = 90 gives 40 and does not. UP resets downY for the next gesture.
                    override fun onTouch(v: View, event: MotionEvent): Boolean {
                        when (event.action) {
                            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                                if (downY == 0f) downY = event.y
                                val moveY = event.y - downY
                                when {
                                    moveY < edge -> sneaker.dismiss()
                                }
                                Candy.logd("onTouch [event.getY()  " + event.y + "] [moveY   " + moveY + "]")
                            }
                            MotionEvent.ACTION_UP -> {
                                downY = 0f
                            }
                        }
                        // Returns false so the event is not consumed and the view still handles it
                        // normally.
                        return false
                    }
                })
            }


            p.vIcon = p.layContent!!.findViewById(R.id.vIcon)
            // The loading state takes precedence over an icon set with setIcon.
            if (p.isInitLoading) {
                val vIconDrawable = MaterialProgressDrawable(p.vIcon!!.context, p.vIcon)
                p.vIcon!!.setImageDrawable(vIconDrawable)
                vIconDrawable.setColorSchemeColors(-0x337aff, -0x47cc)
                vIconDrawable.start()
            } else {
                // An icon of 0 means no icon, so the image view is hidden.
                if (p.icon != 0) {
                    p.vIcon!!.setImageResource(p.icon)
                } else {
                    p.vIcon!!.visibility = View.GONE
                }
            }

            // Message and text colour are applied only for a non-null, non-empty message.
            if (!TextUtils.isEmpty(p.message)) {
                p.vMessage = p.layContent!!.findViewById(R.id.vMessage) as TextView?
                p.vMessage!!.text = p.message
                p.vMessage!!.setTextColor(p.contentTextColor)
            }

            // Tags the root so a later runDisplay can remove this banner if it is still attached.
            p.contentView!!.id = VIEW_SNEAKER_ID
            // Cast to ViewGroup so the banner can be added as a child of the decor view.
            p.activityDecorView = p.activity!!.window.decorView as ViewGroup
            // A click anywhere on the banner root is forwarded to the listener, if one is set.
            p.contentView!!.setOnClickListener {
                if (p.mListener != null) p.mListener!!.onClick()
            }
            return sneaker
        }
    }

    /**
     * Callback Adapter
     */
    open class CallbackAdapter {
        /**
         * OnDismiss   called when sneaker dismiss:<br></br>
         * 1. sneaker has shown. <br></br>
         * 2. On "result notified" & "auto hide" in {@link Params}<br></br>
         * 3. {@code sneaker.dismiss()} with out params<br></br>
         *
         * @param sneaker current sneaker
         */
        open fun onDismiss(sneaker: Sneaker) {}

        /**
         * Called from the click listener that create() sets on the banner root.
         */
        open fun onClick() {}
    }
}
