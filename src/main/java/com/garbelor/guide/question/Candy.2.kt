package com.garbelor.guide.question

import android.Manifest
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.support.annotation.AnimRes
import android.support.annotation.ColorRes
import android.support.annotation.DrawableRes
import android.support.annotation.RawRes
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v4.content.FileProvider
import android.view.View
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.garbelor.guide.question.business.account.LoginActivity
import com.garbelor.guide.question.db.DaoSession
import com.garbelor.guide.question.utils.GlideOptions
import com.garbelor.guide.question.utils.security.AES
import com.garbelor.guide.question.view.AlertDialog
import com.garbelor.guide.question.view.ColorEvaluator
import com.tbruyelle.rxpermissions2.Permission
import com.tbruyelle.rxpermissions2.RxPermissions
import com.trello.rxlifecycle2.android.ActivityEvent
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity

import io.reactivex.functions.Consumer

import java.io.File
import java.lang.reflect.Type
import java.math.BigDecimal
import java.util.Calendar
import java.util.regex.Pattern

import org.greenrobot.eventbus.EventBus

/**
 * True when at least one character falls in U+4E00..U+9FA5.
 */
fun String.hasChinese(): Boolean {
    return Pattern.compile("[\\u4e00-\\u9fa5]").matcher(this).find()
}

/**
 * peekDecorView returns null before the window has a decor view; in that case nothing is hidden.
 */
fun Activity.hideSoftKeyboard() {
    if (isActivityAlive()) {
        val inputManager = App.get().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        window.peekDecorView()?.let { inputManager.hideSoftInputFromWindow(it.windowToken, 0) }
    }
}

fun View.hideSoftKeyboard() {
    activity()?.hideSoftKeyboard()
}

fun Activity.showSoftKeyboard(edit: EditText) {
    if (isActivityAlive()) {
        edit.requestFocus()
        val inputManager = App.get().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputManager.showSoftInput(edit, 0)
    }
}

fun View.showSoftKeyboard(edit: EditText) {
    activity()?.showSoftKeyboard(edit)
}

/**
 * Returns true only for a granted permission. When the user has also chosen not to be asked again
 * (no rationale), a dialog offers a jump to this app's system settings page, since the system will
 * not prompt again.
 */
fun Activity.handlePermissionRequestResult(permission: Permission): Boolean {
    if (permission.granted) {
        logd("${permission.name} granted !")
        return true
    } else {
        if (permission.shouldShowRequestPermissionRationale) {
            logd("${permission.name} denied without never ask again !")
        } else {
            loge("${permission.name} denied never ask again !")

            val feature = when (permission.name) {
                Manifest.permission.ACCESS_COARSE_LOCATION -> "位置信息"
                Manifest.permission.CAMERA -> "相机"
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE -> "存储空间"
                Manifest.permission.READ_PHONE_STATE -> "读写手机设备号"
                Manifest.permission.READ_CONTACTS -> "通讯录"
                Manifest.permission.CALL_PHONE -> "电话"
                Manifest.permission.RECORD_AUDIO -> "麦克风"
                else -> "一些"
            }

            AlertDialog.Builder(this)
                    .setTitle("权限提示")
                    .setMessage("我们需要的 $feature 权限被你拒绝或者系统发生错误申请失败，请你到设置页面手动授权，否则部分功能无法正常使用！")
                    .setPositiveButton("去设置") { dialog, _ ->
                        dialog.dismiss()
                        // The "package" scheme with this app's package name opens the details page
                        // for this app rather than for some other package.
                        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        intent.data = Uri.fromParts("package", App.get().packageName, null)
                        startActivity(intent)
                    }
                    .setNegativeButton("取消") { dialog, _ -> dialog.dismiss() }
                    .create()
                    .show()

            return false
        }
    }

    return false
}

/**
 * requestEach emits one result per permission in request order. all() answers false at the first
 * result that is not granted and stops there, so later results never reach
 * handlePermissionRequestResult. The subscription is dropped on DESTROY.
 */
fun RxAppCompatActivity.requestPermissions(permissions: Array<String>, requestResult: Consumer<Boolean>) {
    if (isActivityAlive()) {
        RxPermissions(this).requestEach(*permissions)
                .all { handlePermissionRequestResult(it) }
                .compose(bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(requestResult)
    }
}

/**
 * Only hosts that are RxAppCompatActivity can be asked. For any other host, or a detached view,
 * nothing is requested and requestResult is never called.
 */
fun View.requestPermissions(permissions: Array<String>, requestResult: Consumer<Boolean>) {
    if (isActivityAlive()) {
        val host = activity()
        if (host != null && host is RxAppCompatActivity) {
            RxPermissions(host).requestEach(*permissions)
                    .all { host.handlePermissionRequestResult(it) }
                    .compose(host.bindUntilEvent(ActivityEvent.DESTROY))
                    .subscribe(requestResult)
        }
    }
}

// Calendar

fun View.activity(): Activity? {
    return Candy.activity(this)
}

fun Activity.activity(): Activity? {
    return Candy.activity(this)
}

fun Calendar.info(format: String): String {
    when (format) {
        "yyyy-MM-dd_CH" -> return "${this[Calendar.YEAR]}年${(this[Calendar.MONTH] + 1).zeroFill()}月${this[Calendar.DAY_OF_MONTH].zeroFill()}日"
        "yyyy-MM-dd W_CH" -> return "${this[Calendar.YEAR]}年${(this[Calendar.MONTH] + 1).zeroFill()}月${this[Calendar.DAY_OF_MONTH].zeroFill()}日 ${this.info("W_CH")}"
        "yyyy-MM-dd HH:mm" -> return "${this[Calendar.YEAR]}-" + (this[Calendar.MONTH] + 1).zeroFill() + "-" + this[Calendar.DAY_OF_MONTH].zeroFill() + " " + this[Calendar.HOUR_OF_DAY].zeroFill() + ":" + this[Calendar.MINUTE].zeroFill()
        "yyyy-MM-dd" -> return "${this[Calendar.YEAR]}-" + (this[Calendar.MONTH] + 1).zeroFill() + "-" + this[Calendar.DAY_OF_MONTH].zeroFill()
        "yyyy.MM.dd" -> return "${this[Calendar.YEAR]}." + (this[Calendar.MONTH] + 1).zeroFill() + "." + this[Calendar.DAY_OF_MONTH].zeroFill()
        "yyyyMMdd" -> return "${this[Calendar.YEAR]}" + (this[Calendar.MONTH] + 1).zeroFill() + this[Calendar.DAY_OF_MONTH].zeroFill()
        "yyyy-MM-dd HH:mm:ss" -> return "${this[Calendar.YEAR]}-" + (this[Calendar.MONTH] + 1).zeroFill() + "-" + this[Calendar.DAY_OF_MONTH].zeroFill() + " " + this[Calendar.HOUR_OF_DAY].zeroFill() + ":" + this[Calendar.MINUTE].zeroFill() + ":" + this[Calendar.SECOND].zeroFill()
        "message" -> {
            // add(DATE, -1) carries over month and year boundaries, so the first of a month is
            // compared against the last day of the month before.
            val yesterday = Calendar.getInstance()
            yesterday.add(Calendar.DATE, -1)

            val today = Calendar.getInstance()
            return when {
                // Fields are compared one by one so that only the calendar day counts, whatever
                // the time of day.
                today[Calendar.YEAR] == this[Calendar.YEAR] && today[Calendar.MONTH] == this[Calendar.MONTH] && today[Calendar.DAY_OF_MONTH] == this[Calendar.DAY_OF_MONTH] ->
                    this.info("HH:mm")
                yesterday[Calendar.YEAR] == this[Calendar.YEAR] && yesterday[Calendar.MONTH] == this[Calendar.MONTH] && yesterday[Calendar.DAY_OF_MONTH] == this[Calendar.DAY_OF_MONTH] ->
                    "昨天 " + this.info("HH:mm")
                else -> this.info("yyyy-MM-dd") + " " + this.info("HH:mm")
            }
        }
        "messageList" -> {
            val yesterday = Calendar.getInstance()
            yesterday.add(Calendar.DATE, -1)

            val today = Calendar.getInstance()
            return when {
                today[Calendar.YEAR] == this[Calendar.YEAR] && today[Calendar.MONTH] == this[Calendar.MONTH] && today[Calendar.DAY_OF_MONTH] == this[Calendar.DAY_OF_MONTH] ->
                    this.info("HH:mm")
                yesterday[Calendar.YEAR] == this[Calendar.YEAR] && yesterday[Calendar.MONTH] == this[Calendar.MONTH] && yesterday[Calendar.DAY_OF_MONTH] == this[Calendar.DAY_OF_MONTH] ->
                    "昨天"
                else -> this.info("MM-dd")
            }
        }
        "comments" -> {
            val yesterday = Calendar.getInstance()
            yesterday.add(Calendar.DATE, -1)

            val today = Calendar.getInstance()
            return when {
                today[Calendar.YEAR] == this[Calendar.YEAR] && today[Calendar.MONTH] == this[Calendar.MONTH] && today[Calendar.DAY_OF_MONTH] == this[Calendar.DAY_OF_MONTH] -> {
                    // Both times are whole seconds and the division is integer. For example, 150
                    // seconds gives 2 minutes and 7199 seconds gives 1 hour. A time later than now
                    // gives an offset below 1 and takes the first branch.
                    val offset = today.timeInSeconds() - this.timeInSeconds()
                    when {
                        offset < 1 -> "刚刚"
                        offset < 60 -> "${offset}秒前"
                        offset < 3600 -> "${offset / 60}分钟前"
                        offset < 86400 -> "${offset / 3600}小时前"
                        else -> this.info("HH:mm")
                    }
                }
                yesterday[Calendar.YEAR] == this[Calendar.YEAR] && yesterday[Calendar.MONTH] == this[Calendar.MONTH] && yesterday[Calendar.DAY_OF_MONTH] == this[Calendar.DAY_OF_MONTH] ->
                    "昨天 " + this.info("HH:mm")
                else -> this.info("MM-dd") + " " + this.info("HH:mm")
            }
        }
        "HH:mm" -> return "${this[Calendar.HOUR_OF_DAY].zeroFill()}:${this[Calendar.MINUTE].zeroFill()}"
        "MM-dd HH:mm_CH" -> return "${(this[Calendar.MONTH] + 1).zeroFill()}月${this[Calendar.DAY_OF_MONTH].zeroFill()}日 ${this[Calendar.HOUR_OF_DAY].zeroFill()}:${this[Calendar.MINUTE].zeroFill()}"
        "MM-dd" -> return "${(this[Calendar.MONTH] + 1).zeroFill()}-${this[Calendar.DAY_OF_MONTH].zeroFill()}"
        "MM-dd_CH" -> return "${(this[Calendar.MONTH] + 1).zeroFill()}月${this[Calendar.DAY_OF_MONTH].zeroFill()}日"
        "MM-dd_CH_without_zero" -> return "${this[Calendar.MONTH] + 1}月${this[Calendar.DAY_OF_MONTH]}日"
        "MM.dd" -> return "${(this[Calendar.MONTH] + 1).zeroFill()}.${this[Calendar.DAY_OF_MONTH].zeroFill()}"
        "W_CH" -> {
            val weekDay = arrayOf("星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六")
            // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 indexes an
            // array that starts at Sunday. For example, Monday is 2 and maps to index 1. The guard
            // keeps the index from going below 0.
            return weekDay[if (this[Calendar.DAY_OF_WEEK] - 1 < 0) 0 else this[Calendar.DAY_OF_WEEK] - 1]
        }
    }

    // A format not listed above yields an empty string.
    return ""
}

/**
 * A null view does nothing. A null or empty string shows the placeholder if one is given.
 * Otherwise Glide loads the image with a cross-fade.
 */
fun String?.asImageInto(view: ImageView?, go: RequestOptions = GlideOptions.CenterCrop, placeHolder: Int? = R.drawable.b_gray_e3e3d3_shape) {
    view?.let {
        if (isNullOrEmpty()) {
            placeHolder?.let { view.setImageResource(placeHolder) }
        } else {
            val v: String = this!! // just for compiler
            Glide.with(it.context).load(v).apply(go).transition(GlideOptions.CrossFade).into(it)
        }
    }
}

/**
 * Unlike the overload above, this applies the Origin options and no cross-fade transition.
 */
fun String?.asImageInto(view: ImageView?, placeHolder: Int) {
    view?.let {
        if (isNullOrEmpty()) {
            view.setImageResource(placeHolder)
        } else {
            val v: String = this!! // just for compiler
            Glide.with(it.context).load(v).apply(GlideOptions.Origin).into(view)
        }
    }
}

/**
 * A null Uri shows the placeholder, when one is given, instead of loading.
 */
fun Uri?.asImageInto(view: ImageView?, go: RequestOptions = GlideOptions.CenterCrop, placeHolder: Int? = R.drawable.b_gray_e3e3d3_shape) {
    view?.let {
        if (this == null) {
            if (placeHolder != null) {
                view.setImageResource(placeHolder)
            }
        } else
            Glide.with(it.context).load(this).apply(go).transition(GlideOptions.CrossFade).into(it)
    }
}

fun Uri?.asImageInto(view: ImageView?, placeHolder: Int) {
    view?.let {
        if (this == null) {
            view.setImageResource(placeHolder)
        } else
            Glide.with(it.context).load(this).apply(GlideOptions.Origin).into(view)
    }
}

/**
 * Only values below 10 gain a leading "0": 5 gives "05" and 12 gives "12". Null gives an empty
 * string.
 */
fun Int?.zeroFill(): String {
    if (this == null) {
        return ""
    } else {
        var result = ""
        if (this < 10) {
            result += "0"
        }
        result += this
        return result
    }
}

fun Long?.zeroFill(): String {
    if (this == null) {
        return ""
    } else {
        var result = ""
        if (this < 10) {
            result += "0"
        }
        result += this
        return result
    }
}

/**
 * Examples: "12.00" gives "12", "3.0" gives "3", "2.50" gives "2.5", and null gives "". Other
 * endings, such as ".05", are left alone.
 */
fun String?.zeroTrim(): String {
    var result = this ?: ""

    if (result.endsWith(".00")) {
        result = result.substring(0, result.length - 3)
    } else if (result.endsWith(".0")) {
        result = result.substring(0, result.length - 2)
    } else if (result.endsWith(".10")
            || result.endsWith(".20")
            || result.endsWith(".30")
            || result.endsWith(".40")
            || result.endsWith(".50")
            || result.endsWith(".60")
            || result.endsWith(".70")
            || result.endsWith(".80")
            || result.endsWith(".90")) {
        result = result.substring(0, result.length - 1)
    }

    return result
}

/**
 * Only "yyyy-MM-dd" and "yyyy-MM-dd HH:mm" are understood, read from fixed character positions:
 * year 0-4, month 5-7, day 8-10, hour 11-13, minute 14-16. An empty string, any other format, or a
 * text too short or non-numeric returns null.
 */
fun String.calendar(format: String): Calendar? {
    if (this.isEmpty()) {
        return null
    } else {
        try {
            if (format == "yyyy-MM-dd") {
                val c = Calendar.getInstance()
                // Calendar months are zero-based, hence the minus 1 on the parsed month.
                c.set(Integer.parseInt(substring(0, 4)), Integer.parseInt(substring(5, 7)) - 1
                        , Integer.parseInt(substring(8, 10)), 0, 0, 0)
                return c
            } else if (format == "yyyy-MM-dd HH:mm") {
                val c = Calendar.getInstance()
                c.set(Integer.parseInt(substring(0, 4)), Integer.parseInt(substring(5, 7)) - 1
                        , Integer.parseInt(substring(8, 10)), Integer.parseInt(substring(11, 13))
                        , Integer.parseInt(substring(14, 16)), 0)
                return c
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        logd("can not parse [$this] to Calendar")
    }

    return null
}

fun calendar(): Calendar {
    return Calendar.getInstance()
}

/**
 * The receiver holds seconds, hence the multiply by 1000. Null leaves the current time.
 */
fun Long?.calendar(): Calendar {
    val c = Calendar.getInstance()

    if (this != null) {
        c.timeInMillis = this * 1000
    }

    return c
}

fun Calendar.timeInSeconds(): Long {
    return this.timeInMillis / 1000
}

typealias Seconds = Long

/**
 * This is midnight of that day in the device's default time zone, returned in seconds.
 */
fun Long.secondsDaySecondsStartTimeStamp(): Seconds {
    val c = this.calendar()
    c.set(Calendar.HOUR_OF_DAY, 0)
    c.set(Calendar.MINUTE, 0)
    c.set(Calendar.SECOND, 0)
    c.set(Calendar.MILLISECOND, 0)
    return c.timeInSeconds()
}

fun Seconds?.secondsDayTimeInfo(format: String = "yyyy-MM-dd HH:mm"): String {
    // 0 is treated like null, as an unset time, and yields "".
    if (this == null || this == 0L) {
        return ""
    } else {
        return this.calendar().info(format)
    }
}

fun todaySecondsTimeStamp(): Seconds {
    // 毫秒 > 秒
    return System.currentTimeMillis() / 1000
}

fun todaySecondsStartTimeStamp(): Seconds {
    return todaySecondsTimeStamp().secondsDaySecondsStartTimeStamp()
}

/**
 * Seconds elapsed since local midnight today.
 */
fun todayElapsedSeconds(): Seconds {
    return todaySecondsTimeStamp() - todaySecondsStartTimeStamp()
}

fun todayTimeInfo(format: String): String {
    return (System.currentTimeMillis() / 1000).secondsDayTimeInfo(format)
}

// Activity

fun Activity?.isActivityAlive(): Boolean {
    // Null or finishing counts as not alive.
    return this != null && !this.isFinishing
}

fun Fragment?.isActivityAlive(): Boolean {
    return activity()?.isActivityAlive() ?: false
}

fun View?.isActivityAlive(): Boolean {
    return this?.activity()?.isActivityAlive() ?: false
}

// Animation

fun View?.animBackgroundColor(startColor: Int, targetColor: Int, durationTime: Long = 800) {
    this?.let {
        val colorEvaluator = ColorEvaluator()
        // The animator only produces a 0..1 fraction. ColorEvaluator turns it into the blended
        // color between the two ends.
        val anim = ValueAnimator.ofFloat(0f, 1f)
        anim.duration = durationTime
        anim.addUpdateListener { animation ->
            val fraction = animation.animatedValue as Float
            // Frames arriving while the view is not VISIBLE do not touch the background, but the
            // animator keeps running to its end.
            if (it.visibility == View.VISIBLE) {
                val color = colorEvaluator.evaluate(fraction, startColor, targetColor) as Int
                it.setBackgroundColor(color)
            }
        }
        anim.start()
    }
}

// Activity

fun Activity.assertCurrentUser(): Boolean {
    return assertLogin(this)
}

/**
 * A view with no live activity returns false without opening the login screen.
 */
fun View.assertCurrentUser(): Boolean {
    return this.activity()?.let { assertLogin(it) } ?: false
}

/**
 * With no current user, this opens the login screen sliding in from the bottom and returns false,
 * so callers should stop their action.
 */
private fun assertLogin(activity: Activity): Boolean {
    if (App.get().currentUser == null) {
        activity.startActivity(Intent(activity, LoginActivity::class.java))
        activity.overridePendingTransition(R.anim.slide_in_bottom, R.anim.keep_origin)
        return false
    }

    return true
}

/**
 * Null when the fragment is detached or its activity is finishing.
 */
fun Fragment?.activity(): Activity? {
    if (this == null || this.activity == null) {
        return null
    } else {
        return if (this.activity!!.isFinishing) {
            null
        } else this.activity
    }
}

// push

fun Activity.startActivity(cls: Class<*>, params: Map<String, Any> = mapOf(), closeSelf: Boolean = false) {
    val intent = Intent(this, cls)
    params.forEach { (k, v) ->
        when (v) {
            is String -> intent.putExtra(k, v)
            is Boolean -> intent.putExtra(k, v)
            is Int -> intent.putExtra(k, v)
            is Long -> intent.putExtra(k, v)
            is Float -> intent.putExtra(k, v)
            is Double -> intent.putExtra(k, v)
            else -> throw IllegalArgumentException("not support startActivity params type -> $k $v")
        }
    }
    logd("startActivity ${this::class.java.simpleName} to [$cls] ~")
    startActivity(intent)
    // finish() runs after startActivity, so the new screen is already queued when this one closes.
    if (closeSelf) {
        finish()
    }
}

fun Fragment.startActivity(cls: Class<*>, params: Map<String, Any> = mapOf(), closeSelf: Boolean = false) {
    this.activity()?.startActivity(cls, params, closeSelf)
}

fun View.startActivity(cls: Class<*>, params: Map<String, Any> = mapOf(), closeSelf: Boolean = false) {
    activity()?.startActivity(cls, params, closeSelf)
}

fun Activity.startActivityForResult(cls: Class<*>, requestCode: Int
                                    , key: Array<String> = arrayOf(), value: Array<String> = arrayOf()) {
    // Keys and values are paired by index. A length mismatch is only logged, and nothing is
    // started.
    if (key.size != value.size) {
        loge("startActivityForResult [$cls] param not mapping")
    } else {
        val intent = Intent(this, cls)
        for (i in key.indices) {
            intent.putExtra(key[i], value[i])
        }

        startActivityForResult(intent, requestCode)
    }
}

fun Fragment.startActivityForResult(cls: Class<*>, requestCode: Int
                                    , key: Array<String> = arrayOf(), value: Array<String> = arrayOf()) {
    this.activity()?.startActivityForResult(cls, requestCode, key, value)
}

fun View.startActivityForResult(cls: Class<*>, requestCode: Int
                                , key: Array<String> = arrayOf(), value: Array<String> = arrayOf()) {
    activity()?.startActivityForResult(cls, requestCode, key, value)
}

fun Activity.setResultAndFinish(key: Array<String>, value: Array<String>) {
    // On a length mismatch no result is set and the activity stays open.
    if (key.size != value.size) {
        loge("setResultAndFinish ${this::class.java.simpleName} param not mapping")
    } else {
        val intent = Intent()

        for (index in key.indices) {
            intent.putExtra(key[index], value[index])
        }

        setResult(Activity.RESULT_OK, intent)

        finish()
    }
}

// animation

fun View.anim(@AnimRes animRes: Int?, visible: Int?, ignoreVisibleChanged: Boolean = false) {
    // Any visibility value other than VISIBLE, INVISIBLE or GONE makes this a no-op.
    if (visible != null
            && (visible == View.VISIBLE || visible == View.INVISIBLE || visible == View.GONE)) {

        // When false, the new visibility is applied and the animation plays only if the visibility
        // actually changed. When true, the visibility is left untouched and the animation always
        // plays.
        if (!ignoreVisibleChanged) {
            if (this.visibility != visible) {
                this.visibility = visible

                if (animRes != null) {
                    try {
                        startAnimation(AnimationUtils.loadAnimation(this.context, animRes))
                    } catch (e: Exception) {
                        loge("error startAnimation animRes [${animRes}]")
                        e.printStackTrace()
                    }
                }
            }
        } else {
            if (animRes != null) {
                try {
                    startAnimation(AnimationUtils.loadAnimation(this.context, animRes))
                } catch (e: Exception) {
                    loge("error startAnimation animRes [${animRes}]")
                    e.printStackTrace()
                }
            }
        }

    }
}

fun View.anim(@AnimRes animRes: Int) {
    try {
        startAnimation(AnimationUtils.loadAnimation(context, animRes))
    } catch (e: Exception) {
        loge("error startAnimation animRes [${animRes}]")
        e.printStackTrace()
    }
}

/**
 * safe at lifecycle
 */

fun Activity.postDelayedInLifecycle(r: Runnable, delayMillis: Long = Candy.DURATION) {
    // Liveness is checked when the Runnable is due, not when it is posted. An activity that is
    // finishing by then skips it.
    App.mDispatcher.postDelayed({
        if (this.isActivityAlive()) {
            r.run()
        }
    }, delayMillis)
}

fun Fragment.postDelayedInLifecycle(r: Runnable, delayMillis: Long = Candy.DURATION) {
    this.activity()?.postDelayedInLifecycle(r, delayMillis)
}

fun View.postDelayedInLifecycle(r: Runnable, delayMillis: Long = Candy.DURATION) {
    this.activity()?.postDelayedInLifecycle(r, delayMillis)
}

/**
 * extension
 */

fun Activity?.rx(): RxAppCompatActivity? {
    // Null for a null or finishing activity, and for any activity that is not an
    // RxAppCompatActivity.
    return when {
        this == null || this.isFinishing -> {
            null
        }
        this is RxAppCompatActivity -> {
            this
        }
        else -> {
            null
        }
    }
}

fun Activity?.base(): BaseActivity? {
    return when {
        this == null || this.isFinishing -> {
            null
        }
        this is BaseActivity -> {
            this
        }
        else -> {
            null
        }
    }
}

fun compatGetUriForFile(file: File): Uri {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        FileProvider.getUriForFile(App.get(), App.get().packageName + ".fileprovider", file)
    } else {
        Uri.fromFile(file)
    }
}

fun compatGetColor(@ColorRes colorRes: Int): Int {
    return ContextCompat.getColor(App.get(), colorRes)
}

fun compatGetDrawable(@DrawableRes drawableRes: Int, scale: Float = 1f): Drawable {
    // The !! throws when the resource cannot be loaded. Bounds are set because
    // setCompoundDrawables draws using them. For example, a 24-pixel intrinsic width with scale
    // 1.5 becomes 36.
    val drawable = ContextCompat.getDrawable(App.get(), drawableRes)!!
    drawable.setBounds(0, 0, (drawable.minimumWidth * scale).toInt(), (drawable.minimumHeight * scale).toInt())
    return drawable
}

@Suppress("UNUSED_PARAMETER")
fun analyticsOnPageStart(name: String) {
}

@Suppress("UNUSED_PARAMETER")
fun analyticsOnPageEnd(name: String) {
}

@Suppress("UNUSED_PARAMETER")
fun analyticsOnEvent(event: String
                     , keys: Array<String> = arrayOf()
                     , values: Array<String> = arrayOf()) {
}

/**
 * Sneaker
 */

fun Activity.sneakerError(message: String) {
    Candy.sneakerError(this, message)
}

fun Activity.sneaker(message: String, @DrawableRes iconRes: Int = R.mipmap.sneaker_info, bg: Int = Color.WHITE
                     , txtColor: Int = 0xff1f1f1f.toInt()) {
    Candy.sneaker(this, message, iconRes, bg, txtColor)
}

fun Fragment.sneakerError(message: String) {
    activity()?.sneakerError(message)
}

fun Fragment.sneaker(message: String, @DrawableRes iconRes: Int = R.mipmap.sneaker_info, bg: Int = Color.WHITE
                     , txtColor: Int = 0xff1f1f1f.toInt()) {
    activity()?.sneaker(message, iconRes, bg, txtColor)
}

fun View.sneakerError(message: String) = activity()?.sneakerError(message)

fun View.sneaker(message: String, @DrawableRes iconRes: Int = R.mipmap.sneaker_info, bg: Int = Color.WHITE
                 , txtColor: Int = 0xff1f1f1f.toInt()) {
    activity()?.sneaker(message, iconRes, bg, txtColor)
}

/**
 * Toast
 */

fun toast(message: String, duration: Int = 0) {
    Candy.toast(message, duration)
}

fun toast2(message: String, duration: Int = 0) {
    Candy.toast2(message, duration)
}

fun toastImage(@DrawableRes resId: Int, duration: Int = 0) {
    Candy.toastImage(resId, duration)
}

fun logd(text: String) {
    Candy.logd(text)
}

fun loge(text: String) {
    Candy.loge(text)
}

fun toJson(any: Any?): String {
    return App.get().gson().toJson(any)
}

fun <T> fromJson(json: String, classOfT: Class<T>): T {
    return App.get().gson().fromJson(json, classOfT)
}

fun <T> fromJson(json: String, typeOfT: Type): T {
    return App.get().gson().fromJson(json, typeOfT)
}

fun postEvent(what: Int, arg1: Any? = null, arg2: Any? = null, arg3: Any? = null) {
    // Arguments are taken only as a leading run of non-null values. With arg1 null, any arg2 or
    // arg3 is dropped; for example, postEvent(1, null, x) posts BusEvent(1).
    if (arg1 != null && arg2 != null && arg3 != null) {
        EventBus.getDefault().post(BusEvent(what, arg1, arg2, arg3))
    } else if (arg1 != null && arg2 != null) {
        EventBus.getDefault().post(BusEvent(what, arg1, arg2))
    } else if (arg1 != null) {
        EventBus.getDefault().post(BusEvent(what, arg1))
    } else {
        EventBus.getDefault().post(BusEvent(what))
    }
}

fun dbUser(): DaoSession? {
    return App.get().userDatabaseSession()
}

fun dbPublic(): DaoSession {
    return App.get().publicDatabaseSession()
}

fun Float.toPercent(): String {
    // toInt truncates toward zero, so 0.129f gives "12%", not "13%".
    return "${(100 * this).toInt()}%"
}

fun Float.toPercentDecimal(newScale: Int = 1): String {
    // Example: 0.12345f becomes 12.345, rounds half-up to one decimal as 12.3, and gives "12.3%".
    // 0.5f becomes "50.0", which zeroTrim cuts to "50%".
    return "${BigDecimal((100 * this).toDouble()).setScale(newScale, BigDecimal.ROUND_HALF_UP).toFloat().toString().zeroTrim()}%"
}

fun spReadBoolean(fileName: String, key: String, defaultValue: Boolean = false): Boolean {
    return Candy.spReadBoolean(fileName, key, defaultValue)
}

fun spReadInt(fileName: String, key: String, defaultValue: Int = 0): Int {
    return Candy.spReadInt(fileName, key, defaultValue)
}

fun spReadLong(fileName: String, key: String, defaultValue: Long = 0L): Long {
    return Candy.spReadLong(fileName, key, defaultValue)
}

fun spReadString(fileName: String, key: String, defaultValue: String = ""): String {
    return Candy.spReadString(fileName, key, defaultValue)
}

fun spWrite(fileName: String, key: String, value: Any) {
    Candy.spWrite(fileName, key, value)
}

fun convertDpToPx(dp: Float): Int {
    return Candy.convertDpToPx(dp)
}

fun spWriteEncrypt(fileName: String, key: String, value: String) {
    // Only the file and key names are logged, never the value.
    logd("App spWriteEncrypt before [$fileName][$key]")
    var content = value
    // Stored values are encrypted with this key string. spReadDecrypt must use the same string, or
    // stored values cannot be read back.
    content = AES.encrypt(content, "abcdef0123456789")
    logd("App spWriteEncrypt after  [$fileName][$key]")
    spWrite(fileName, key, content)
}

fun spReadDecrypt(fileName: String, key: String, defaultValue: String = ""): String {
    var content = spReadString(fileName, key, defaultValue)

    logd("App spReadDecrypt before [$fileName][$key]")
    content = AES.decrypt(content, "abcdef0123456789")
    logd("App spReadDecrypt after  [$fileName][$key]")
    return content
}

fun playSound(@RawRes rawResId: Int) {
    try {
        // MediaPlayer.create returns a prepared player, or null, in which case the !! throws and
        // the catch below prints it. stop() moves the player to the stopped state, which is why
        // prepare() must run again before start().
        var mp: MediaPlayer? = MediaPlayer.create(App.get(), rawResId)
        mp!!.stop()
        // The player is released only when playback completes.
        mp!!.setOnCompletionListener {
            mp!!.release()
            mp = null
            logd("playSound release $rawResId")
        }
        mp!!.prepare()
        mp!!.start()
        logd("playSound start $rawResId")
    } catch (e: Exception) {
        e.printStackTrace()
    }

}
