/*
 * Base activity that wraps layouts set by resource id in a swipe-to-go-back container, fits and
 * colours the status bar, and reacts to app-wide EventBus commands. onCreate sets window flags and
 * orientation, registers with EventBus and ActivityCollector, and builds the image-viewer and
 * status-bar helpers. setContentView must run after onCreate, since it uses statusBarHelper. Back
 * presses go to subscribed observers, then the image viewer, then the system.
 */
package com.android.travelorange

import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import com.android.travelorange.utils.ActivityCollector
import com.android.travelorange.utils.StatusBarHelper
import com.android.travelorange.view.SwipeBackLayout1
import com.android.travelorange.view.TitleLayout
import com.android.travelorange.view.imagewatcher.SimpleLoader
import com.github.ielse.imagewatcher.ImageWatcherHelper
import com.liuguangqiang.swipeback.SwipeBackLayout
import com.garbelor.guide.question.R
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

@SuppressLint("Registered")
open class BaseActivity : RxAppCompatActivity() {
    /**
     * Registered through a BACK_PRESSED_SUBSCRIBE event; returning true consumes the press, so
     * later observers and the default handling are skipped.
     */
    interface BackPressedObserver {
        fun handleBackPressed(): Boolean
    }

    private lateinit var swipeBackLayout: SwipeBackLayout
    private lateinit var swipeBackCover: ImageView
    private lateinit var swipeBackShadow: ImageView

    /**
     * Spacer with id vFit from the content layout; it is sized to the status bar height when the
     * bar is translucent, else to 0.
     */
    protected var vFit: View? = null

    lateinit var statusBarHelper: StatusBarHelper
    /**
     * Filled only by BACK_PRESSED_SUBSCRIBE events and asked in insertion order; the same observer
     * can be added more than once.
     */
    private val backPressedObservers = arrayListOf<BackPressedObserver>()
    private lateinit var iwHelper: ImageWatcherHelper

    protected var analyticsPageName: String? = null

    @JvmName("setAnalyticsPageNameOf") protected fun setAnalyticsPageName(anchor: String?) { analyticsPageName = anchor }

    open var isActive: Boolean = false

    /**
     * One-shot flag: the next startActivity or finish skips the default slide animation and resets
     * it to false either way.
     */
    var customActivityOpenAnimation = false

    @JvmName("setCustomActivityOpenAnimationOf") fun setCustomActivityOpenAnimation(custom: Boolean) { customActivityOpenAnimation = custom }

    val autoPortraitMode = true
    var isTranslucentStatus = true

    @JvmName("isTranslucentStatusOf") fun isTranslucentStatus() = isTranslucentStatus

    protected var isStatusBarDarkTheme = true

    /**
     * `-1`: 白色状态栏, 否则为此色状态栏
     */
    var statusBackgroundColor = -1

    @JvmName("setStatusBackgroundColorOf") fun setStatusBackgroundColor(color: Int) { statusBackgroundColor = color }

    /**
     * 是否允许滑动返回
     */
    protected var isSwipeBack = true

    /**
     * Read only in getContainer, so it must be set before setContentView to take effect.
     */
    @JvmName("setSwipeBackOf") protected fun setSwipeBack(swipeBack: Boolean) { isSwipeBack = swipeBack }

    var layTitle: TitleLayout? = null
        protected set

    @JvmName("getLayTitleOf") fun getLayTitle() = layTitle

    /**
     * Activities are matched by simple class name, so every open instance of the named class
     * reacts, not just one.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun handleBusEvent(event: BusEvent) {
        when (event.act) {
            Bus.FINISH ->
                if (event.obj == javaClass.simpleName) finish()
            // Finishes every activity except those whose class is named in obj.
            Bus.FINISH_EXCEPT ->
                if (event.obj != javaClass.simpleName) finish()
            Bus.FINISH_ALL ->
                finish()
            Bus.BACK_PRESSED_SUBSCRIBE ->
                if (event.obj == javaClass.simpleName)
                    // obj2 must implement BackPressedObserver, otherwise the cast throws
                    // ClassCastException.
                    backPressedObservers.add(event.obj2 as BackPressedObserver)
            Bus.REFRESH_STATUS_BAR_THEME ->
                if (event.obj == javaClass.simpleName)
                    setStatusBarDarkMode(isStatusBarDarkTheme)
            else -> handleBusEventImpl(event)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        if (isTranslucentStatus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
        if (autoPortraitMode) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        super.onCreate(savedInstanceState)
        // Registration works because handleBusEvent is a @Subscribe method; it is paired with the
        // unregister in onDestroy.
        EventBus.getDefault().register(this)
        ActivityCollector.add(this)
        iwHelper = ImageWatcherHelper.with(this, SimpleLoader()) // 大图浏览功能
        statusBarHelper = StatusBarHelper(window)
        level3ProtectionCheck()
    }

    private fun level3ProtectionCheck() {
    }

    protected open fun handleBusEventImpl(event: BusEvent) = Unit

    /**
     * getContainer must run first because it initializes swipeBackLayout; the layout is inflated
     * with a null parent, so its root's layout_ attributes are ignored and SwipeBackLayout's
     * default params apply.
     */
    override fun setContentView(layoutResID: Int) {
        super.setContentView(getContainer())
        val view = LayoutInflater.from(this).inflate(layoutResID, null)
        swipeBackLayout.addView(view)
        layTitle = view.findViewById<TitleLayout>(R.id.layTitle)
        vFit = view.findViewById<View>(R.id.vFit)
        // Runs after layTitle and vFit are looked up so both get fitted; it needs statusBarHelper
        // from onCreate.
        setStatusBarDarkMode(isStatusBarDarkTheme)
        view.findViewById<View>(R.id.layContainer)?.setOnClickListener {
            hideSoftKeyboard(view)
        }
        view.findViewById<View>(R.id.layScroll)?.setOnTouchListener { _, _ ->
            hideSoftKeyboard(view)
            // Returning false leaves the touch unconsumed, so the scroll view still scrolls.
            false
        }
        view.findViewById<View>(R.id.vBack)?.apply {
            backgroundRipple()
            setOnClickListener {
                hideSoftKeyboard(this)
                onBackPressed()
            }
        }
    }

    /**
     * 生成容器视图，添加滑动返回 base view
     * @return 容器视图（base view）
     */
    private fun getContainer(): View {
        val container = RelativeLayout(this)

        swipeBackLayout = SwipeBackLayout1(this)
        swipeBackLayout.setDragEdge(SwipeBackLayout.DragEdge.LEFT)
        // The finish anchor is 23% of Candy.screenWidth, e.g. 248.4 px on a 1080 px wide screen.
        swipeBackLayout.setFinishAnchor(Candy.screenWidth * .23f)
        swipeBackLayout.setOnSwipeBackListener(object : SwipeBackLayout.SwipeBackListener {
            // With width 1080 and fractionScreen 0.25, the cover's alpha is 0.75 and the
            // right-aligned shadow shifts 810 px left; at 1 the cover is transparent and the
            // shadow is back at the right edge.
            override fun onViewPositionChanged(fractionAnchor: Float, fractionScreen: Float) {
                swipeBackCover.alpha = 1f - fractionScreen
                swipeBackShadow.translationX = -Candy.screenWidth * (1f - fractionScreen)
            }
        })

        swipeBackCover = ImageView(this)
        swipeBackCover.setBackgroundColor(0x55000000)
        val paramsC = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        container.addView(swipeBackCover, paramsC)

        swipeBackShadow = ImageView(this)
        swipeBackShadow.setImageResource(R.drawable.shadow_shape_left)
        val paramsS = RelativeLayout.LayoutParams(convertDpToPx(this, 24f), RelativeLayout.LayoutParams.MATCH_PARENT)
        paramsS.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        container.addView(swipeBackShadow, paramsS)

        // Added last, so it draws above the cover and shadow added before it.
        container.addView(swipeBackLayout)
        swipeBackLayout.setEnablePullToBack(isSwipeBack)

        return container
    }

    private fun setStatusBarDarkMode(statusBarDarkTheme: Boolean) {
        statusBarHelper.resetStatusBarDarkTheme(statusBarDarkTheme)
        layTitle?.fitSystemWindow(isTranslucentStatus)
        val fit = vFit
        if (fit != null && !fit.isInEditMode) {
            if (isTranslucentStatus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                fit.layoutParams.height = Candy.statusBarHeight
            } else {
                fit.layoutParams.height = 0
            }
            fit.setBackgroundColor(statusBackgroundColor)
        }
        // window.statusBarColor exists only from Lollipop; on older versions the colour shows only
        // through vFit.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = statusBackgroundColor
        }
    }

    override fun onResume() {
        super.onResume()
        isActive = true
        // analyticsPageName may still be null here if a subclass never set it.
        analyticsOnPageStart(this, analyticsPageName)
    }

    override fun onPause() {
        super.onPause()
        isActive = false
        analyticsOnPageEnd(this, analyticsPageName)
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        ActivityCollector.remove(this)
        super.onDestroy()
    }

    override fun startActivity(intent: Intent?) {
        super.startActivity(intent)
        if (!customActivityOpenAnimation) {
            overridePendingTransition(R.anim.activity_next_right_in, R.anim.activity_curr_left_out)
        } else
            customActivityOpenAnimation = false
    }

    override fun finish() {
        super.finish()
        hideSoftKeyboard(this)
        if (!customActivityOpenAnimation) {
            overridePendingTransition(R.anim.activity_prev_left_in, R.anim.activity_curr_right_out)
        } else {
            customActivityOpenAnimation = false
        }
    }

    override fun onBackPressed() {
        // Observers are asked in order until one handles the press. The image viewer is asked
        // only if none handled it.
        if (backPressedObservers.any { it.handleBackPressed() }) {
            // an observer has handled the back press
        } else {
            // Default back handling, which by default finishes the activity, runs only when the
            // image viewer also declines.
            if (!iwHelper.handleBackPressed()) {
                super.onBackPressed()
            }
        }
    }

    /**
     * Subclasses may override this accessor, but onBackPressed reads the field directly, not this
     * method.
     */
    open fun iwHelper() = iwHelper

}
