/*
 * Shared base for the app's screens: it sets up the window before the activity is created,
 * registers with EventBus and ActivityCollector, and releases both in onDestroy. Bus events are
 * matched against the activity's simple class name to finish it, add back-press observers or
 * restyle the status bar. Other actions go to handleBusEventImpl. setContentView wires optional
 * views found by ID and applies the status bar theme. Back presses pass first to observers, then
 * to the image viewer if one exists, then to the default handling.
 */
package com.garbelor.guide.question

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.view.View
import android.view.WindowManager
import com.garbelor.guide.question.utils.ActivityCollector
import com.garbelor.guide.question.view.TitleLayout
import com.garbelor.guide.question.view.imagewatcher.ImageWatcher
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Suppresses the lint warning that this activity class is not declared in the manifest.
 */
@SuppressLint("Registered")
open class BaseActivity : RxAppCompatActivity() {

    /**
     * When null, onResume and onPause make no analytics calls.
     */
    protected var analyticsPageName: String? = null

    /**
     * Created on first call to imageWatcher(); onBackPressed reads the field directly so that a
     * back press never creates a viewer.
     */
    private var iImageWatcher: ImageWatcher? = null

    /**
     * True from onResume until onPause.
     */
    open var isActive = false

    /**
     * Found in setContentView; null if the layout has no layTitle view, which sends
     * setStatusBarDarkTheme down its fallback branch.
     */
    var layTitle: TitleLayout? = null
        protected set

    /**
     * Filled by BACK_PRESSED_SUBSCRIBE events and consulted in the order they were added.
     */
    private val backPressedObservers = arrayListOf<BackPressedObserver>()

    /**
     * 是否强制竖屏
     */
    private var autoPortraitMode = true

    /**
     * 状态栏是否透明
     */
    var isTranslucentStatus = true

    /**
     * 是否是透明背景
     */
    protected var isTransparentBackground = true

    /**
     * 真正的状态栏文字颜色
     */
    private var isStatusBarDarkTheme = true

    /**
     * 状态栏真正背景色
     */
    protected var statusBackgroundColor = Color.WHITE

    /**
     * These flags are read here, so a subclass must set them in its initializers, which run before
     * onCreate.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // 先于super.onCreate()执行
        if (isTransparentBackground) {
            // 去掉默认背景
            window.setBackgroundDrawableResource(android.R.color.transparent)
        }
        // The translucent flag needs KitKat or later; setStatusBarDarkTheme checks the same two
        // conditions when it sizes vFit.
        if (isTranslucentStatus) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            }
        }
        if (autoPortraitMode) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        super.onCreate(savedInstanceState)

        // Registration here is paired with unregister in onDestroy; handleBusEvent is the
        // @Subscribe method EventBus needs for it.
        EventBus.getDefault().register(this)
        ActivityCollector.add(this)

        // 3级防护检查
        if (javaClass.simpleName != LauncherActivity::class.java.simpleName) {
            level3ProtectionCheck()
        }
    }

    /**
     * 3级防护检查
     */
    private fun level3ProtectionCheck() {
        val hasPermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * EventBus公共逻辑
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun handleBusEvent(event: BusEvent) {
        // Matching uses the simple class name, so every live instance of that class reacts. For
        // example, FINISH with a class's name closes only its instances, while FINISH_EXCEPT
        // closes all the others.
        val act = event.act
        if (act == Bus.FINISH) {
            if (event.obj == javaClass.simpleName) {
                finish()
            }
        } else if (act == Bus.FINISH_EXCEPT) {
            if (event.obj != javaClass.simpleName) {
                finish()
            }
        } else if (act == Bus.FINISH_ALL) {
            finish()
        } else if (act == Bus.BACK_PRESSED_SUBSCRIBE) {
            if (event.obj == javaClass.simpleName) {
                // The cast throws if obj2 is null or not a BackPressedObserver.
                val subscriber = event.obj2 as BackPressedObserver
                backPressedObservers.add(subscriber)
            }
        } else if (act == Bus.REFRESH_STATUS_BAR_THEME) {
            if (event.obj == javaClass.simpleName) {
                setStatusBarDarkTheme(isStatusBarDarkTheme)
            }
        } else {
            // Actions not handled above go to the subclass hook.
            handleBusEventImpl(event)
        }
    }

    /**
     * Only the layout-resource overload is overridden, so content set by other means gets none of
     * this wiring.
     */
    override fun setContentView(layoutResID: Int) {
        super.setContentView(layoutResID)

        // Must be assigned before setStatusBarDarkTheme below, which branches on it.
        layTitle = findViewById(R.id.layTitle) as TitleLayout?

        setStatusBarDarkTheme(isStatusBarDarkTheme)

        // 点击空白处，消除键盘
        val layContainer = findViewById(R.id.layContainer) as View?
        layContainer?.setOnClickListener { view -> hideSoftKeyboard(this@BaseActivity) }

        // 滚动时，键盘消失
        val layScroll = findViewById(R.id.layScroll) as View?
        if (null != layScroll) {
            layScroll.setOnTouchListener { view, motionEvent ->
                hideSoftKeyboard(this@BaseActivity)
                // Returning false leaves the touch unconsumed, so the view still scrolls.
                false
            }
        }

        // 返回按钮
        val vBack = findViewById(R.id.vBack) as View?
        if (null != vBack) {
            vBack.apply {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // The ripple drawable is applied on Lollipop and later only.
                    setBackgroundResource(R.drawable.b_black_ripple)
                }
                setOnClickListener { view ->
                    hideSoftKeyboard(vBack) // 返回时，键盘消失
                    // Routes through the observer chain rather than finishing directly.
                    onBackPressed()
                }
            }
        }
    }

    /**
     * 设置状态栏主题
     * [isStatusBarDarkTheme] 状态栏深色主题
     */
    private fun setStatusBarDarkTheme(isStatusBarDarkTheme: Boolean) {
        // When a title layout exists, it styles the status bar itself; otherwise the window and
        // the vFit spacer are styled here.
        if (null != layTitle) {
            layTitle?.setStatusBarDarkTheme(isStatusBarDarkTheme)
            layTitle?.fitSystemWindow(isTranslucentStatus)
        } else {
            val canDark = Candy.setStatusBarDarkTheme(isStatusBarDarkTheme, this@BaseActivity)
            val vFit = findViewById(R.id.vFit) as View?
            if (null != vFit) {
                if (isTranslucentStatus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // The spacer takes the status bar's height only when the translucent flag was
                    // applied; otherwise its height of 0 leaves no gap.
                    vFit.layoutParams.height = Candy.getStatusBarHeight()
                } else {
                    vFit.layoutParams.height = 0
                }
                // canDark is the result of Candy.setStatusBarDarkTheme; when it is false, the
                // colorBurn result is used instead of the plain color.
                vFit.setBackgroundColor(if (canDark) statusBackgroundColor else Candy.colorBurn(statusBackgroundColor))
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // A color of 0 (fully transparent) is kept as is rather than passed to colorBurn.
                window.statusBarColor = if (canDark) statusBackgroundColor else if (statusBackgroundColor != 0) Candy.colorBurn(statusBackgroundColor) else statusBackgroundColor
            }
        }
    }

    /**
     * Empty by default; subclasses override it for their own actions.
     */
    protected open fun handleBusEventImpl(event: BusEvent) {

    }

    override fun onResume() {
        super.onResume()
        isActive = true

        // Paired with analyticsOnPageEnd in onPause for the same page name.
        analyticsPageName?.let {
            analyticsOnPageStart(it)
        }
    }

    override fun onPause() {
        super.onPause()
        isActive = false

        analyticsPageName?.let {
            analyticsOnPageEnd(it)
        }
    }

    override fun onDestroy() {
        // Unregisters before super.onDestroy, undoing the two steps in onCreate.
        EventBus.getDefault().unregister(this)
        ActivityCollector.remove(this)

        super.onDestroy()
    }

    override fun finish() {
        // Runs on every finish, including finishes triggered by bus events.
        hideSoftKeyboard(this)

        super.finish()
    }

    override fun onBackPressed() {
        // 先交给回退处理器
        backPressedObservers.firstOrNull { it.handleBackPressed() }?.let {
            // firstOrNull stops at the first observer that returns true, so later observers are
            // not called.
            return
        }
        // 然后再交给图片浏览器
        iImageWatcher?.let {
            if (it.handleBackPressed()) return
        }
        // Reached only when no observer and no image viewer consumed the press.
        super.onBackPressed()
    }

    /**
     * Creates the viewer lazily and then reuses it.
     */
    open fun imageWatcher(): ImageWatcher {
        if (null == iImageWatcher) {
            iImageWatcher = ImageWatcher.Helper.with(this).create()
        }
        return iImageWatcher!!
    }

    /**
     * An observer returns true when it has consumed the back press.
     */
    interface BackPressedObserver {
        /**
         * 自行处理回退事件
         * return 是否处理过回退事件
         */
        fun handleBackPressed(): Boolean
    }
}
