/*
 * Shared helpers for the whole app. The Candy object holds app-wide constants and wraps logging,
 * toasts, SharedPreferences, display metrics, MD5 hashing, QR rendering and context-to-activity
 * lookup, reading the application context from App.get() for most of this. The top-level extension
 * functions either forward to Candy or add further helpers: calendar formatting and parsing over
 * Unix-second timestamps, Glide image loading, RxPermissions requests, activity launching with
 * extras, RxJava timers, analytics, EventBus posting, and RecyclerView and pull-to-refresh setup.
 * Most extensions have a top-level twin with a distinct @JvmName so that Java code can call it as
 * a plain static function.
 */
package com.android.travelorange

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.android.travelorange.api.ApiEntity
import com.android.travelorange.business.account.LoginActivity
import com.android.travelorange.utils.ActivityCollector
import com.android.travelorange.view.Sneaker
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.WriterException
import com.google.zxing.qrcode.QRCodeWriter
import com.garbelor.guide.question.R
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.math.BigInteger
import java.security.MessageDigest
import java.util.Calendar
import java.util.Hashtable
import android.Manifest
import android.animation.ValueAnimator
import android.content.DialogInterface
import android.graphics.drawable.Drawable
import android.media.MediaPlayer
import android.os.Build
import android.provider.Settings
import android.support.annotation.ColorRes
import android.support.annotation.DrawableRes
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import cn.jiguang.analytics.android.api.CountEvent
import cn.jiguang.analytics.android.api.JAnalyticsInterface
import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.VirtualLayoutManager
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.resp.GuideInfo
import com.android.travelorange.api.resp.SelfKnowledgeInfo
import com.android.travelorange.utils.GlideOptions
import com.android.travelorange.utils.PtrHeaderHelper
import com.android.travelorange.utils.security.AES
import com.android.travelorange.view.AlertDialog
import com.android.travelorange.view.ColorEvaluator
import com.android.travelorange.view.recyclerview.ScrollHelper
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.google.gson.Gson
import com.tbruyelle.rxpermissions2.Permission
import com.tbruyelle.rxpermissions2.RxPermissions
import com.trello.rxlifecycle2.android.ActivityEvent
import com.trello.rxlifecycle2.components.support.RxFragment
import `in`.srain.cube.views.ptr.PtrDefaultHandler
import `in`.srain.cube.views.ptr.PtrFrameLayout
import `in`.srain.cube.views.ptr.PtrHandler
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.rong.imlib.model.UserInfo
import java.lang.reflect.Type
import java.math.BigDecimal
import java.util.concurrent.TimeUnit
import jp.wasabeef.recyclerview.animators.FadeInAnimator
import org.greenrobot.eventbus.EventBus

/**
 * The object keeps no mutable state. Each getter queries the system services again on every read,
 * so the values follow the current configuration. Nothing is cached between calls.
 */
object Candy {

    /**
     * This tag is used for every Log.d and Log.e line written by logd and loge.
     */
    val TAG = "guideapp"


    /**
     * The flag is read from App again on every access. While it is false, logd and loge write
     * nothing at all.
     */
    val DEBUG: Boolean
        get() = App.get().debug


    /** The setting guide.api.url points the app at another server (the stand-in on this machine). */
    val serverUrl: String
        get() = System.getProperty("guide.api.url") ?: "https://api.guide-app.example/index.php/"


    /**
     * obtainOperateUid returns this value when no user is logged in, so callers always get a
     * non-empty id string.
     */
    val DEFAULT_USER_ID = "%"

    val DOT_SEPARATOR = "、"

    /**
     * The default delay in milliseconds for asyncTask, asyncTask's block form and animDelay below.
     */
    val DURATION = 500L

    val DURATION_SHORT = 200L


    val FETCH_SIZE = 10

    /**
     * An extension property with a getter would compile to getStatusBarHeight(), which clashes
     * with the explicit function of that name. The JvmName gives the getter a different JVM name.
     * The same applies to the four properties below. Each read calls through to the function, so
     * no value is stored.
     */
    @get:JvmName("statusBarHeightValue") val statusBarHeight get() = getStatusBarHeight()

    @get:JvmName("screenWidthValue") val screenWidth get() = getScreenWidth()

    @get:JvmName("screenHeightValue") val screenHeight get() = getScreenHeight()

    @get:JvmName("appVersionCodeValue") val appVersionCode get() = getAppVersionCode()

    @get:JvmName("appVersionNameValue") val appVersionName get() = getAppVersionName()

    /**
     * 中国
     */
    val CHINA = 1


    /**
     * String.format runs only when args are passed, so a plain message containing a literal % is
     * logged untouched. With args, a format string that doesn't match them throws. Example:
     * logd("page %d", 3) logs "page 3". An empty message, or DEBUG being false, logs nothing.
     */
    fun logd(text: String, vararg args: Any) {
        var message = text
        if (DEBUG && !TextUtils.isEmpty(message)) {
            if (args.isNotEmpty()) {
                message = String.format(message, *args)
            }
            Log.d(TAG, message)
        }
    }

    /**
     * Works the same as logd but writes at error level. It also stays silent outside DEBUG, so it
     * is not a channel for release-build errors.
     */
    fun loge(text: String, vararg args: Any) {
        var message = text
        if (DEBUG && !TextUtils.isEmpty(message)) {
            if (args.isNotEmpty()) {
                message = String.format(message, *args)
            }
            Log.e(TAG, message)
        }
    }


    /**
     * Uses the application context, so it can be called from any thread that has a Looper without
     * holding an activity.
     */
    fun toast(text: String, duration: Int = Toast.LENGTH_SHORT) {
        Toast.makeText(App.get(), text, duration).show()
    }


    /**
     * Inflates the toast_image layout and puts the resource into its vContent image. The toast is
     * centred and then lifted 30dp, because a negative y offset moves it upward.
     */
    fun toastImage(resId: Int, duration: Int = Toast.LENGTH_SHORT) {
        val t = Toast(App.get())
        t.view = LayoutInflater.from(App.get()).inflate(R.layout.toast_image, null)
        val vContent = t.view.findViewById<ImageView>(R.id.vContent)
        vContent.setImageResource(resId)
        t.setGravity(Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL, 0, -convertDpToPx(30f))
        t.setDuration(duration)
        t.show()
    }


    /**
     * Uses the same custom-view toast approach as toastImage, but with the toast_error_2 layout
     * and text placed in vMessage.
     */
    fun toast2(text: String, duration: Int = Toast.LENGTH_SHORT) {
        val t = Toast(App.get())
        t.view = LayoutInflater.from(App.get()).inflate(R.layout.toast_error_2, null)
        val vMessage = t.view.findViewById<TextView>(R.id.vMessage)
        vMessage.text = text
        t.setGravity(Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL, 0, -convertDpToPx(30f))
        t.setDuration(duration)
        t.show()
    }


    /**
     * Chooses the editor method from the runtime type of value. A Double is stored as a String
     * because SharedPreferences has no double type, so read it back with spReadString and parse
     * it. Any other type throws IllegalArgumentException before anything is written.
     */
    fun spWrite(fileName: String, key: String, value: Any) {
        val sp = App.get().getSharedPreferences(fileName, Context.MODE_PRIVATE)
        val editor = sp.edit()
        when (value) {
            is String -> editor.putString(key, value)
            is Double -> editor.putString(key, value.toString())
            is Int -> editor.putInt(key, value)
            is Boolean -> editor.putBoolean(key, value)
            is Float -> editor.putFloat(key, value)
            is Long -> editor.putLong(key, value)
            else -> throw IllegalArgumentException("spWrite unhandled class type $value")
        }
        // The value is logged as it is, so values passed in by spWriteEncrypt appear here as
        // ciphertext.
        Candy.logd("spWrite [$fileName] [$key] $value")
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so reads made straight after this call already see the value.
        editor.apply()
    }


    /**
     * Returns defaultValue when the key is absent. If the key was written with a different type,
     * SharedPreferences throws ClassCastException. This applies to all the spRead functions below.
     */
    fun spReadString(fileName: String, key: String, defaultValue: String = ""): String {
        val sp = App.get().getSharedPreferences(fileName, Context.MODE_PRIVATE)
        val result = sp.getString(key, defaultValue)
        Candy.logd("spReadString [$fileName] [$key] [$defaultValue] [$result]")
        return result
    }


    fun spReadInt(fileName: String, key: String, defaultValue: Int = 0): Int {
        val sp = App.get().getSharedPreferences(fileName, Context.MODE_PRIVATE)
        val result = sp.getInt(key, defaultValue)
        Candy.logd("spReadInt [$fileName] [$key] [$defaultValue] [$result]")
        return result
    }


    fun spReadBoolean(fileName: String, key: String, defaultValue: Boolean = false): Boolean {
        val sp = App.get().getSharedPreferences(fileName, Context.MODE_PRIVATE)
        val result = sp.getBoolean(key, defaultValue)
        Candy.logd("spReadBoolean [$fileName] [$key] [$defaultValue] [$result]")
        return result
    }

    fun spReadLong(fileName: String, key: String, defaultValue: Long = 0L): Long {
        val sp = App.get().getSharedPreferences(fileName, Context.MODE_PRIVATE)
        val result = sp.getLong(key, defaultValue)
        Candy.logd("spReadLong [$fileName] [$key] [$defaultValue] [$result]")
        return result
    }


    /**
     * getActiveNetworkInfo needs the ACCESS_NETWORK_STATE permission. The result is false when
     * there is no active network, or when that network is not fully connected.
     */
    fun hasNetwork(): Boolean {
        val cm = App.get().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = cm.activeNetworkInfo
        return activeNetwork != null && activeNetwork.isConnected && activeNetwork.state == NetworkInfo.State.CONNECTED
    }


    /**
     * Returns -1 when the package lookup fails, so callers can tell a failed lookup apart from a
     * real version code.
     */
    fun getAppVersionCode(): Int {
        var versionCode: Int
        try {
            val packInfo = App.get().packageManager.getPackageInfo(App.get().packageName, 0)
            versionCode = packInfo.versionCode
        } catch (e: Exception) {
            e.printStackTrace()
            versionCode = -1
        }

        return versionCode
    }


    /**
     * Returns an empty string when the lookup fails.
     */
    fun getAppVersionName(): String {
        var versionName: String
        try {
            val packInfo = App.get().packageManager.getPackageInfo(App.get().packageName, 0)
            versionName = packInfo.versionName
        } catch (e: Exception) {
            e.printStackTrace()
            versionName = ""
        }

        return versionName
    }


    /**
     * The pixel width taken from the default display's metrics, measured again on every call.
     */
    fun getScreenWidth(): Int {
        val dm = DisplayMetrics()
        val wm = App.get().getSystemService(Context.WINDOW_SERVICE) as WindowManager
        wm.defaultDisplay.getMetrics(dm)
        return dm.widthPixels
    }


    fun getScreenHeight(): Int {
        val dm = DisplayMetrics()
        val wm = App.get().getSystemService(Context.WINDOW_SERVICE) as WindowManager
        wm.defaultDisplay.getMetrics(dm)
        return dm.heightPixels
    }


    /**
     * The logical density factor, which is dpi divided by 160. For example, a 480dpi screen gives
     * 3.0.
     */
    fun displayDensity(): Float {
        val dm = DisplayMetrics()
        val wm = App.get().getSystemService(Context.WINDOW_SERVICE) as WindowManager
        wm.defaultDisplay.getMetrics(dm)
        return dm.density
    }


    /**
     * Adding 0.5 before truncating rounds to the nearest pixel. Example: 30dp at density 2.75
     * gives 82.5 + 0.5 = 83.0, so the result is 83.
     */
    fun convertDpToPx(dp: Float): Int {
        val dm = DisplayMetrics()
        val wm = App.get().getSystemService(Context.WINDOW_SERVICE) as WindowManager
        wm.defaultDisplay.getMetrics(dm)
        return (dp * dm.density + 0.5f).toInt()
    }


    /**
     * scaledDensity includes the user's font scale. Example: 14sp at density 2.0 with a font scale
     * of 1.15 gives 32.2 + 0.5, which truncates to 32.
     */
    fun convertSpToPx(sp: Float): Int {
        val dm = DisplayMetrics()
        val wm = App.get().getSystemService(Context.WINDOW_SERVICE) as WindowManager
        wm.defaultDisplay.getMetrics(dm)
        return (sp * dm.scaledDensity + 0.5f).toInt()
    }


    /**
     * Uses reflection on the internal R.dimen class to read the resource id of status_bar_height,
     * then turns that id into pixels through the app's resources. Returns -1 if any reflective
     * step throws.
     */
    fun getStatusBarHeight(): Int {
        var statusHeight = -1
        try {
            val clazz = Class.forName("com.android.internal.R\$dimen")
            val obj = clazz.newInstance()
            val height = Integer.parseInt(clazz.getField("status_bar_height").get(obj).toString())
            statusHeight = App.get().getResources().getDimensionPixelSize(height)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return statusHeight
    }


    /**
     * Works recursively. A file adds its own length, and a directory adds the sizes of its
     * children. A directory whose listFiles() returns null counts as empty. A null or missing file
     * gives 0.
     */
    fun calcFolderLength(file: File?): Long {
        var size: Long = 0
        if (file != null && file.exists()) {
            if (!file.isFile) {
                for (nextfile in file.listFiles() ?: emptyArray()) {
                    size += calcFolderLength(nextfile)
                }
            } else {
                size = file.length()
            }
        }
        return size
    }


    /**
     * Shows an auto-hiding Sneaker banner on the given activity. By default it has an info icon, a
     * white background and dark text. Colour literals such as 0xFFFFFFFF are Long in Kotlin, which
     * is why toInt() turns them into ARGB ints.
     */
    fun sneaker(
            activity: RxAppCompatActivity,
            message: String,
            iconRes: Int = R.mipmap.sneaker_info,
            bg: Int = 0xFFFFFFFF.toInt(),
            txtColor: Int = 0xFF1F1F1F.toInt()
    ) {
        val sneaker = Sneaker.Builder(activity)
                .setMessage(message)
                .setIcon(iconRes)
                .setBackgroundColor(bg)
                .setContentTextColor(txtColor)
                .setAutoHide(true)
                .create()
        sneaker.show()
    }


    /**
     * The error style of sneaker, with a failure icon, a red background and white text.
     */
    fun sneakerError(activity: RxAppCompatActivity, message: String) {
        sneaker(activity, message, R.mipmap.sneaker_failure, 0xffFF6C6C.toInt(), 0xffFFFFFF.toInt())
    }


    /**
     * The message is encoded as UTF-8, which is Kotlin's default for toByteArray. BigInteger(1, …)
     * treats the digest as positive, so toString(16) has no sign but drops leading zero nibbles.
     * The loop pads the result back to 32 hex characters. Example: a digest that starts with 0x0a
     * gives 31 characters, so one "0" is added.
     */
    fun md5(plainText: String): String {
        val md5 = MessageDigest.getInstance("md5")
        val secretBytes: ByteArray

        secretBytes = md5.digest(plainText.toByteArray())
        var md5code = BigInteger(1, secretBytes).toString(16)
        for (i in 0 until 32 - md5code.length) {
            md5code = "0" + md5code
        }
        return md5code
    }


    /**
     * Encodes value as a QR matrix of size qrW×qrH, using a UTF-8 character-set hint. Each cell is
     * copied into a row-major ARGB array at index y*qrW+x, black for set cells and white
     * otherwise. The array then fills a new bitmap. The result is null only when ZXing throws
     * WriterException.
     */
    fun qrCode(value: String, qrW: Int, qrH: Int): Bitmap? {
        var qrBitmap: Bitmap? = null
        try {
            val hints = Hashtable<EncodeHintType, String>()
            // 内容按 utf-8 编码
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8")
            val bitMatrix = QRCodeWriter().encode(value, BarcodeFormat.QR_CODE, qrW, qrH, hints)
            val pixels = IntArray(qrW * qrH)
            for (y in 0 until qrH) {
                for (x in 0 until qrW) {
                    if (bitMatrix.get(x, y)) {
                        pixels[y * qrW + x] = 0xFF000000.toInt()
                    } else {
                        pixels[y * qrW + x] = 0xFFFFFFFF.toInt()
                    }
                }
            }
            // ARGB_8888 matches the full-alpha ints in pixels. setPixels uses qrW as the row
            // stride, so rows line up with the y*qrW+x layout.
            qrBitmap = Bitmap.createBitmap(qrW, qrH, Bitmap.Config.ARGB_8888)
            qrBitmap.setPixels(pixels, 0, qrW, 0, 0, qrW, qrH)
        } catch (e: WriterException) {
            e.printStackTrace()
        }

        return qrBitmap
    }


    /**
     * Starts from the view's context and unwraps it to its Activity. It throws if no activity is
     * found.
     */
    fun activity(view: View): Activity {
        val context = view.context
        return activity(context)
    }


    /**
     * First handles DecorContext. It reads the private mPhoneWindow field by reflection and asks
     * that window for its context. If this fails, the code falls through to the loop. The loop
     * follows ContextWrapper.baseContext until it reaches an Activity. An application context ends
     * on a non-wrapper, which throws RuntimeException, so pass contexts from an activity's view
     * tree.
     */
    fun activity(c: Context): Activity {
        var context = c
        if (context.javaClass.name.contains("com.android.internal.policy.DecorContext")) {
            try {
                val field = context.javaClass.getDeclaredField("mPhoneWindow")
                field.isAccessible = true
                val obj = field.get(context)
                val getContextMethod = obj.javaClass.getMethod("getContext")
                // A failed cast is caught below as well, so the code then goes on to the
                // unwrapping loop.
                return getContextMethod.invoke(obj) as Activity
            } catch (err: Exception) {
                err.printStackTrace()
            }

        }

        while (context !is Activity) {
            if (context is ContextWrapper) {
                context = context.baseContext
            } else {
                throw RuntimeException("666 can not find activity from context")
            }
        }

        return context
    }


    /**
     * Cuts the text to maxLength characters and appends "..". Example: "abcdef" with a limit of 4
     * gives "abcd..". Null, empty, or text of at most maxLength characters is returned unchanged.
     */
    fun simpleText(content: String?, maxLength: Int): String? {
        var result = content
        if (!content.isNullOrEmpty()) {
            if (content.length > maxLength) {
                result = content.substring(0, maxLength) + ".."
            }
        }
        return result
    }


    /**
     * Writes a timestamped PNG to the root of external storage and registers it with MediaStore.
     * It then broadcasts a media scan for the file. PNG is lossless, so the quality value 90 has
     * no effect. Only IOException is caught. On that path the result stays "".
     */
    fun saveBitmap(bitmap: Bitmap, name: String): String {
        var result = ""
        val f = File(Environment.getExternalStorageDirectory().absolutePath,
                "qr_${name}_${System.currentTimeMillis()}.png")
        var out: FileOutputStream? = null
        try {
            if (!f.exists()) {
                f.createNewFile()
            }
            out = FileOutputStream(f)
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, out)
            out.flush()
            out.close()
            // insertImage copies the file into the gallery and returns a content URI string, or
            // null. Null is mapped to "", which is what callers receive.
            result = MediaStore.Images.Media.insertImage(App.get().contentResolver,
                    f.absolutePath, f.name, null) ?: ""
            App.get().sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(f)))
        } catch (e: IOException) {
            e.printStackTrace()
            if (out != null) {
                out.close()
            }

        }

        return result
    }


    /**
     * Counts calendar days inclusively. Both times are moved to local midnight, the absolute
     * difference in seconds is divided by 86400, and 1 is added. The same day gives 1, and two
     * midnights 2 days apart give 2*86400/86400 + 1 = 3. Because the absolute value is used, the
     * order of the arguments does not matter.
     */
    fun timeInterval(t1: Calendar, t2: Calendar): Int {
        val startOfDay1 = Calendar.getInstance()
        startOfDay1.set(t1[Calendar.YEAR], t1[Calendar.MONTH], t1[Calendar.DAY_OF_MONTH], 0, 0, 0)
        val startOfDay2 = Calendar.getInstance()
        startOfDay2.set(t2[Calendar.YEAR], t2[Calendar.MONTH], t2[Calendar.DAY_OF_MONTH], 0, 0, 0)
        return (Math.abs(timeInSeconds(startOfDay1) - timeInSeconds(startOfDay2)) / (3600 * 24)).toInt() + 1
    }


    /**
     * Opens LoginActivity from the activity at the top of ActivityCollector, sliding it in from
     * the bottom. It does nothing when there is no top activity or when that activity is
     * finishing.
     */
    fun tryToLogin() {
        val theActivity = ActivityCollector.obtainTop()
        if (theActivity != null && isActivityAlive(theActivity)) {
            val i = Intent(theActivity, LoginActivity::class.java)
            theActivity.setCustomActivityOpenAnimation(true)
            theActivity.startActivity(i)
            theActivity.overridePendingTransition(R.anim.slide_in_bottom, R.anim.keep_origin)
        }
    }

    /**
     * 这个方法专门用来总结 Api 调用结果
     *
     * @param apiEntity api
     * @return ok 或者 不ok，不ok的时候自动 toast，会话过期时尝试登录
     */
    fun assertRespCode(apiEntity: ApiEntity): Boolean {
        var result = false
        if (apiEntity.err == ApiEntity.ERR_OK) {
            result = true
        } else if (apiEntity.err == ApiEntity.ERR_EXPIRED_SESSION) {
            toast("会话过期，请重新登录")
            tryToLogin()
        } else {
            // A null errMsg shows an empty toast rather than skipping the toast.
            toast(apiEntity.errMsg ?: "")
        }

        return result
    }


    /**
     * Returns the current user's numeric id as a string, or DEFAULT_USER_ID when nobody is logged
     * in.
     */
    fun obtainOperateUid(): String {
        val self = App.get().getCurrentUser()
        return if (self != null) self.userId.toString() else DEFAULT_USER_ID
    }
}

/**
 * A single Gson instance shared by toJson and fromJson. Gson can be used from several threads at
 * once.
 */
val gson = Gson()

/**
 * The 200ms cross-fade used by ImageView.load.
 */
val crossFade: DrawableTransitionOptions = DrawableTransitionOptions().crossFade(200)

/**
 * Unwraps this view's context to its Activity through Candy.activity. It throws when none is
 * found.
 */
fun View.activity() = Candy.activity(this)

@JvmName("activityOf") fun activity(view: View) = view.activity()

/**
 * An Activity passes the first check of the loop, so this returns the receiver itself.
 */
fun Activity.activity(): Activity = Candy.activity(this)

/**
 * Does nothing while the activity is finishing. peekDecorView is null before the window content
 * exists, and in that case nothing is hidden.
 */
fun Activity.hideSoftKeyboard() {
    if (isActivityAlive()) {
        val inputManager = App.get().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        window.peekDecorView()?.let {
            inputManager.hideSoftInputFromWindow(it.windowToken, 0)
        }
    }
}

/**
 * Shares its JVM name with the View twin below. This is legal because the parameter types differ.
 */
@JvmName("hideSoftKeyboardOf") fun hideSoftKeyboard(activity: Activity) = activity.hideSoftKeyboard()

/**
 * Throws if the view's context does not lead to an Activity.
 */
fun View.hideSoftKeyboard() = activity().hideSoftKeyboard()

@JvmName("hideSoftKeyboardOf") fun hideSoftKeyboard(view: View) = view.hideSoftKeyboard()

/**
 * The IME shows only for the focused view, so requestFocus must come before showSoftInput.
 */
fun Activity.showSoftKeyboard(edit: EditText) {
    if (isActivityAlive()) {
        edit.requestFocus()
        val inputManager = App.get().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputManager.showSoftInput(edit, 0)
    }
}

@JvmName("showSoftKeyboardOf") fun showSoftKeyboard(activity: Activity, edit: EditText) = activity.showSoftKeyboard(edit)

fun View.showSoftKeyboard(edit: EditText) {
    activity().showSoftKeyboard(edit)
}

@JvmName("showSoftKeyboardOf") fun showSoftKeyboard(view: View, edit: EditText) = view.showSoftKeyboard(edit)

/**
 * 申请权限的结果处理
 */
fun Activity.handlePermissionRequestResult(permission: Permission): Boolean {
    // A granted permission returns true without any UI.
    if (permission.granted) {
        logd("${permission.name} granted !")
        return true
    } else {
        // A permission denied without "never ask again" can be requested again, so it is only
        // logged and false is returned.
        if (permission.shouldShowRequestPermissionRationale) {
            logd("${permission.name} denied without never ask again !")
        } else {
            // A permission denied permanently is turned into a Chinese label for the dialog.
            // Permissions that are not listed get a generic label.
            loge("${permission.name} denied never ask again !")
            val permissionName = when (permission.name) {
                Manifest.permission.ACCESS_COARSE_LOCATION -> "位置信息"
                Manifest.permission.CAMERA -> "相机"
                in arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE) -> "存储空间"
                Manifest.permission.READ_PHONE_STATE -> "读写手机设备号"
                Manifest.permission.READ_CONTACTS -> "通讯录"
                Manifest.permission.CALL_PHONE -> "电话"
                Manifest.permission.RECORD_AUDIO -> "麦克风"
                else -> "一些"
            }
            AlertDialog.Builder(this)
                    .setTitle("权限提示")
                    .setMessage("我们需要的 $permissionName 权限被你拒绝或者系统发生错误申请失败，请你到设置页面手动授权，否则部分功能无法正常使用！")
                    .setPositiveButton("去设置") { d, _ ->
                        d.dismiss()
                        // Opens the system app-details page for this package, where the user can
                        // grant the permission by hand.
                        startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.fromParts("package", App.get().packageName, null)))
                    }
                    .setNegativeButton("取消", DialogInterface.OnClickListener { d, _ -> d.dismiss() }).create().show()
        }
        // Both kinds of denial return false. Only the permanent kind shows the dialog.
        return false
    }
}

/**
 * requestEach emits one Permission per name. all() runs the handler on each one and emits true
 * only if every call returned true. Each permanently denied permission opens its own dialog. An
 * empty array emits true, as RxJava's all() does for an empty source. Any error shows two toasts
 * and never reaches requestResult.
 */
fun RxAppCompatActivity.requestPermissions(permissions: Array<String>, requestResult: Consumer<Boolean>) {
    RxPermissions(this).requestEach(*permissions).attach(this)
            .all { handlePermissionRequestResult(it) }
            .subscribe(
                    { requestResult.accept(it) },
                    {
                        it.printStackTrace()
                        toast("主动申请权限[${permissions.joinToString { it }}]遇到问题")
                        toast("请手动同意权限[${permissions.joinToString { it }}]")
                    })
}

/**
 * The Java twin of the extension above, taking the activity as its first argument.
 */
@JvmName("requestPermissionsOf") fun requestPermissions(activity: RxAppCompatActivity, permissions: Array<String>, requestResult: Consumer<Boolean>) = activity.requestPermissions(permissions, requestResult)

/**
 * rx() casts the view's activity to RxAppCompatActivity and throws ClassCastException otherwise.
 * The subscription is ended by the DESTROY lifecycle event.
 */
fun View.requestPermissions(permissions: Array<String>, requestResult: Consumer<Boolean>) {
    activity().rx().let { rx ->
        RxPermissions(rx).requestEach(*permissions)
                .all { rx.handlePermissionRequestResult(it) }
                .compose(rx.bindUntilEvent<Boolean>(ActivityEvent.DESTROY))
                .subscribe(
                        { requestResult.accept(it) },
                        {
                            it.printStackTrace()
                            toast("权限[${permissions.joinToString { it }}]申请遇到问题")
                            toast("请手动同意权限[${permissions.joinToString { it }}]")
                        })
    }
}

/**
 * Shares its JVM name with the activity twin. This is legal because the first parameter types
 * differ.
 */
@JvmName("requestPermissionsOf") fun requestPermissions(view: View, permissions: Array<String>, requestResult: Consumer<Boolean>) = view.requestPermissions(permissions, requestResult)

/**
 * The format keys are fixed labels, not SimpleDateFormat patterns, and any other key returns "".
 * Calendar.MONTH starts at zero, hence the +1. For example, month index 2 becomes "03" after
 * zeroFill. Keys ending in _CH use the Chinese year, month and day characters.
 */
fun Calendar.info(format: String): String {
    return when (format) {
        "yyyy-MM-dd_CH" -> "${this[Calendar.YEAR]}年" + (this[Calendar.MONTH] + 1).zeroFill() + "月" + this[Calendar.DAY_OF_MONTH].zeroFill() + "日"
        "MM-dd_CH_without_zero" -> "${this[Calendar.MONTH] + 1}月${this[Calendar.DAY_OF_MONTH]}日"
        "yyyy-MM-dd" -> "${this[Calendar.YEAR]}-" + (this[Calendar.MONTH] + 1).zeroFill() + "-" + this[Calendar.DAY_OF_MONTH].zeroFill()
        "yyyyMMdd" -> "${this[Calendar.YEAR]}" + (this[Calendar.MONTH] + 1).zeroFill() + this[Calendar.DAY_OF_MONTH].zeroFill()
        "yyyy.MM.dd" -> "${this[Calendar.YEAR]}." + (this[Calendar.MONTH] + 1).zeroFill() + "." + this[Calendar.DAY_OF_MONTH].zeroFill()
        "yyyy-MM_CH" -> "${this[Calendar.YEAR]}年" + (this[Calendar.MONTH] + 1).zeroFill() + "月"
        "yyyy-MM-dd HH:mm:ss" -> "${this[Calendar.YEAR]}-" + (this[Calendar.MONTH] + 1).zeroFill() + "-" + this[Calendar.DAY_OF_MONTH].zeroFill() + " " + this[Calendar.HOUR_OF_DAY].zeroFill() + ":" + this[Calendar.MINUTE].zeroFill() + ":" + this[Calendar.SECOND].zeroFill()
        "HH:mm" -> this[Calendar.HOUR_OF_DAY].zeroFill() + ":" + this[Calendar.MINUTE].zeroFill()
        "yyyy-MM-dd HH:mm" -> "${this[Calendar.YEAR]}-" + (this[Calendar.MONTH] + 1).zeroFill() + "-" + this[Calendar.DAY_OF_MONTH].zeroFill() + " " + this[Calendar.HOUR_OF_DAY].zeroFill() + ":" + this[Calendar.MINUTE].zeroFill()
        "MM-dd HH:mm_CH" -> (this[Calendar.MONTH] + 1).zeroFill() + "月" + this[Calendar.DAY_OF_MONTH].zeroFill() + "日 " + this[Calendar.HOUR_OF_DAY].zeroFill() + ":" + this[Calendar.MINUTE].zeroFill()
        "MM-dd_CH" -> (this[Calendar.MONTH] + 1).zeroFill() + "月" + this[Calendar.DAY_OF_MONTH].zeroFill() + "日"
        "MM-dd" -> (this[Calendar.MONTH] + 1).zeroFill() + "-" + this[Calendar.DAY_OF_MONTH].zeroFill()
        "MM.dd" -> (this[Calendar.MONTH] + 1).zeroFill() + "." + this[Calendar.DAY_OF_MONTH].zeroFill()
        "yyyy-MM-dd W_CH" -> "${this[Calendar.YEAR]}年" + (this[Calendar.MONTH] + 1).zeroFill() + "月" + this[Calendar.DAY_OF_MONTH].zeroFill() + "日 " + info("W_CH")
        "W_CH" -> {
            // java:1-7 -> chinese [0,6]
            val weeks = arrayOf("星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六")
            // DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting 1 indexes the array, and the
            // guard clamps a negative index to 0.
            weeks[if ((this[Calendar.DAY_OF_WEEK] - 1) < 0) 0 else this[Calendar.DAY_OF_WEEK] - 1]
        }
        // TODO 精细化时间显示格式
        //   刚刚 [0]
        //   2分钟前 [60 * 1, 60 * 60]
        //   2小时前 [60 * 60 * 1, 24 * 60 * 60]
        //   13:10  [24 * 60 * 60 * 1, ????]
        //   昨天 22:20 [24 * 60 * 60 * 1, 24 * 60 * 60 * 2] // 0点
        //   04-04 03:35 [24 * 60 * 60 * 2, ?????]
        "comments" -> {
            // For today, the elapsed seconds are bucketed: below 1 second, below 1 minute, below 1
            // hour, and below 1 day. Example: 150 seconds gives 150/60 = "2分钟前". A time later
            // today gives a negative range, which falls under "刚刚". Other days are checked against
            // yesterday; anything else shows "MM-dd HH:mm".
            val cal = Calendar.getInstance()
            // 今天
            if (cal[Calendar.YEAR] == this[Calendar.YEAR]
                    && cal[Calendar.MONTH] == this[Calendar.MONTH]
                    && cal[Calendar.DAY_OF_MONTH] == this[Calendar.DAY_OF_MONTH]) {
                val range = cal.timeInSeconds() - this.timeInSeconds()
                when {
                    range < 1 -> "刚刚"
                    range < 60 -> "${range}秒前"
                    range < 60 * 60 -> "${range / 60}分钟前"
                    range < 24 * 60 * 60 -> "${range / 3600}小时前"
                    else -> info("HH:mm")
                }
            } else {
                // add() rolls over months and years, so on the first of a month, yesterday
                // correctly becomes the last day of the previous month.
                cal.add(Calendar.DAY_OF_MONTH, -1)
                when {
                    // 昨天
                    cal[Calendar.YEAR] == this[Calendar.YEAR]
                            && cal[Calendar.MONTH] == this[Calendar.MONTH]
                            && cal[Calendar.DAY_OF_MONTH] == this[Calendar.DAY_OF_MONTH] -> {
                        "昨天 ${info("HH:mm")}"
                    }
                    else -> "${info("MM-dd")} ${info("HH:mm")}"
                }
            }
        }
        "message" -> {
            // Shows only the time for today and "昨天 HH:mm" for yesterday. Older or future days
            // show the full date and time.
            val cal = Calendar.getInstance()
            // 今天
            if (cal[Calendar.YEAR] == this[Calendar.YEAR]
                    && cal[Calendar.MONTH] == this[Calendar.MONTH]
                    && cal[Calendar.DAY_OF_MONTH] == this[Calendar.DAY_OF_MONTH]) {
                info("HH:mm")
            } else {
                cal.add(Calendar.DAY_OF_MONTH, -1)
                when {
                    // 昨天
                    cal[Calendar.YEAR] == this[Calendar.YEAR]
                            && cal[Calendar.MONTH] == this[Calendar.MONTH]
                            && cal[Calendar.DAY_OF_MONTH] == this[Calendar.DAY_OF_MONTH] -> {
                        "昨天 ${info("HH:mm")}"
                    }
                    else -> "${info("yyyy-MM-dd")} ${info("HH:mm")}"
                }
            }
        }
        "messageList" -> {
            // A shorter list form: the time for today, "昨天" alone for yesterday, and "MM-dd" for
            // any other day.
            val cal = Calendar.getInstance()
            // 今天
            if (cal[Calendar.YEAR] == this[Calendar.YEAR]
                    && cal[Calendar.MONTH] == this[Calendar.MONTH]
                    && cal[Calendar.DAY_OF_MONTH] == this[Calendar.DAY_OF_MONTH]) {
                info("HH:mm")
            } else {
                cal.add(Calendar.DAY_OF_MONTH, -1)
                when {
                    // 昨天
                    cal[Calendar.YEAR] == this[Calendar.YEAR]
                            && cal[Calendar.MONTH] == this[Calendar.MONTH]
                            && cal[Calendar.DAY_OF_MONTH] == this[Calendar.DAY_OF_MONTH] -> {
                        "昨天"
                    }
                    else -> info("MM-dd")
                }
            }
        }
        else -> ""
    }
}

/**
 * The Java twin of Calendar.info.
 */
@JvmName("infoOf") fun info(calendar: Calendar, format: String) = calendar.info(format)

// img
fun String?.asImageInto(view: ImageView?, go: RequestOptions = GlideOptions.CenterCrop, placeHolder: Int? = R.drawable.b_gray_e3e3e3_shape) {
    if (view == null) return
    if (isNullOrEmpty()) {
        if (placeHolder != null) {
            view.setImageResource(placeHolder)
        }
    } else {
        Glide.with(view.context).load(this).apply(go).transition(GlideOptions.CrossFade).into(view)
    }
}

/**
 * The Java twin of the String overload with options. The Uri overload below shares this JVM name,
 * which is legal because the first parameter types differ.
 */
@JvmName("asImageIntoOf") fun asImageInto(url: String?, view: ImageView?, go: RequestOptions = GlideOptions.CenterCrop, placeHolder: Int? = R.drawable.b_gray_e3e3e3_shape) = url.asImageInto(view, go, placeHolder)

/**
 * This overload always has a placeholder. It loads through GlideOptions.Origin without the
 * cross-fade.
 */
fun String?.asImageInto(view: ImageView?, placeHolder: Int) {
    if (view == null) return
    if (isNullOrEmpty()) {
        view.setImageResource(placeHolder)
    } else {
        // for origin image
        Glide.with(view.context).load(this).apply(GlideOptions.Origin).into(view)
    }
}

/**
 * The same as the String overload, but only null counts as empty for a Uri.
 */
fun Uri?.asImageInto(view: ImageView?, go: RequestOptions = GlideOptions.CenterCrop, placeHolder: Int? = R.drawable.b_gray_e3e3e3_shape) {
    if (view == null) return
    if (this == null) {
        if (placeHolder != null) {
            view.setImageResource(placeHolder)
        }
    } else {
        Glide.with(view.context).load(this).apply(go).transition(GlideOptions.CrossFade).into(view)
    }
}

@JvmName("asImageIntoOf") fun asImageInto(uri: Uri?, view: ImageView?, go: RequestOptions = GlideOptions.CenterCrop, placeHolder: Int? = R.drawable.b_gray_e3e3e3_shape) = uri.asImageInto(view, go, placeHolder)

/**
 * The Uri version of the overload that uses the Origin options.
 */
fun Uri?.asImageInto(view: ImageView?, placeHolder: Int) {
    if (view == null) return
    if (this == null) {
        view.setImageResource(placeHolder)
    } else {
        // for origin image
        Glide.with(view.context).load(this).apply(GlideOptions.Origin).into(view)
    }
}

/**
 * Adds a leading zero to single-digit values for time fields. For example, 5 gives "05", 12 gives
 * "12", and null gives "".
 */
fun Int?.zeroFill(): String = if (this == null) "" else if (this < 10) "0$this" else "$this"

/**
 * The Java twin. The Long overload below shares the name, with a different parameter type.
 */
@JvmName("zeroFillOf") fun zeroFill(value: Int?) = value.zeroFill()

fun Long?.zeroFill(): String = if (this == null) "" else if (this < 10) "0$this" else "$this"

@JvmName("zeroFillOf") fun zeroFill(value: Long?) = value.zeroFill()

/**
 * Trims trailing zeros from decimal text. For example, "12.00" gives "12", "10.0" gives "10", and
 * "4.50" gives "4.5". Other endings such as "1.25" or "2.05" stay unchanged, and null gives "".
 */
fun String?.zeroTrim(): String {
    var value = this ?: ""
    if (value.endsWith(".00")) {
        value = value.substring(0, value.length - 3)
    } else if (value.endsWith(".0")) {
        value = value.substring(0, value.length - 2)
    } else if (value.endsWith(".10")
            || value.endsWith(".20")
            || value.endsWith(".30")
            || value.endsWith(".40")
            || value.endsWith(".50")
            || value.endsWith(".60")
            || value.endsWith(".70")
            || value.endsWith(".80")
            || value.endsWith(".90")) {
        value = value.substring(0, value.length - 1)
    }
    return value
}

@JvmName("zeroTrimOf") fun zeroTrim(value: String?) = value.zeroTrim()

/**
 * Parses by fixed character positions and does not check the separators. Only the two listed
 * formats are handled, and any other format returns null after a log line. Input that is too short
 * throws StringIndexOutOfBoundsException, which is caught and gives null. Calendar is lenient by
 * default, so a month of 13 rolls into the next year instead of failing.
 */
fun String.calendar(format: String): Calendar? {
    if (isEmpty()) {
        return null
    }
    try {
        if ("yyyy-MM-dd" == format) {
            val calendar = Calendar.getInstance()
            val year = this.substring(0, 4).toInt()
            val month = this.substring(5, 7).toInt() - 1
            val day = this.substring(8, 10).toInt()
            // set() does not clear MILLISECOND, so the result keeps the milliseconds of the moment
            // getInstance() ran.
            calendar.set(year, month, day, 0, 0, 0)
            return calendar
        }
        if ("yyyy-MM-dd HH:mm" == format) {
            val calendar = Calendar.getInstance()
            val year = this.substring(0, 4).toInt()
            val month = this.substring(5, 7).toInt() - 1
            val day = this.substring(8, 10).toInt()
            val hour = this.substring(11, 13).toInt()
            val minute = this.substring(14, 16).toInt()
            calendar.set(year, month, day, hour, minute, 0)
            return calendar
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
    logd("can not parse [$this] to Calendar")
    return null
}

@JvmName("calendarOf") fun calendar(text: String, format: String) = text.calendar(format)

/**
 * Returns a new Calendar for the current moment in the default time zone.
 */
fun calendar(): Calendar = Calendar.getInstance()

/**
 * Treats the receiver as Unix seconds and multiplies by 1000 for timeInMillis. Null leaves the
 * calendar at the current time.
 */
fun Long?.calendar(): Calendar {
    val calendar = Calendar.getInstance()
    if (this != null) {
        calendar.timeInMillis = this * 1000L
    }
    return calendar
}

@JvmName("calendarOf") fun calendar(seconds: Long?) = seconds.calendar()

// cal
fun Calendar.timeInSeconds() = this.timeInMillis / 1000

@JvmName("timeInSecondsOf") fun timeInSeconds(calendar: Calendar) = calendar.timeInSeconds()

/**
 * The current Unix time in whole seconds, truncated.
 */
fun todaySecondsTimeStamp() = System.currentTimeMillis() / 1000

/**
 * Clears the time fields to get local midnight of the day that contains the given Unix-second
 * timestamp. The result is returned in seconds.
 */
fun Long.secondsDaySecondsStartTimeStamp() = this.calendar().apply {
    this.set(Calendar.HOUR_OF_DAY, 0)
    this.set(Calendar.MINUTE, 0)
    this.set(Calendar.SECOND, 0)
    this.set(Calendar.MILLISECOND, 0)
}.timeInSeconds()

/**
 * Builds local midnight of the given year, month and day. month uses Calendar's zero-based
 * numbering, so 0 means January.
 */
fun Any.secondsMonthSecondsStartCalendar(year: Int, month: Int, day: Int = 1): Calendar = calendar().apply {
    this.set(Calendar.YEAR, year)
    this.set(Calendar.MONTH, month)
    this.set(Calendar.DAY_OF_MONTH, day)
    this.set(Calendar.HOUR_OF_DAY, 0)
    this.set(Calendar.MINUTE, 0)
    this.set(Calendar.SECOND, 0)
    this.set(Calendar.MILLISECOND, 0)
}

/**
 * Null or 0 gives "", so timestamps that were never set show as blank instead of the epoch.
 */
fun Long?.secondsDayTimeInfo(format: String = "yyyy-MM-dd HH:mm"): String {
    return if (this == null || this == 0L) "" else this.calendar().info(format)
}

@JvmName("secondsDayTimeInfoOf") fun secondsDayTimeInfo(seconds: Long?, format: String = "yyyy-MM-dd HH:mm") = seconds.secondsDayTimeInfo(format)

/**
 * Local midnight of today, in Unix seconds.
 */
fun todaySecondsStartTimeStamp() = todaySecondsTimeStamp().secondsDaySecondsStartTimeStamp()

/**
 * The seconds elapsed since local midnight. For example, at 01:00:30 this is 3630.
 */
fun todayElapsedSeconds() = todaySecondsTimeStamp() - todaySecondsStartTimeStamp()

fun todayTimeInfo(format: String) = ((System.currentTimeMillis() / 1000).secondsDayTimeInfo(format))

/**
 * Counts the activity as alive while it is not finishing. That is the only check made.
 */
fun Activity.isActivityAlive(): Boolean {
    return !this.isFinishing
}

@JvmName("isActivityAliveOf") fun isActivityAlive(activity: Activity) = activity.isActivityAlive()

/**
 * A property form of the check, with a distinct JVM getter name so it doesn't clash with the
 * function above.
 */
@get:JvmName("isActivityAliveValue") val Activity.isActivityAlive get() = isActivityAlive()

/**
 * Gives false when the fragment is detached or its activity is finishing, because
 * Fragment.activity() below returns null in both cases.
 */
fun Fragment.isActivityAlive(): Boolean = this.activity()?.isActivityAlive() ?: false

/**
 * A null view gives false. A non-null view whose context does not lead to an activity throws.
 */
fun View?.isActivityAlive(): Boolean = if (this == null) false else activity().isActivityAlive()

/**
 * Animates a fraction from 0 to 1 and mixes the two colours for each frame with ColorEvaluator.
 * Frames are skipped while the view is not VISIBLE, so a view hidden during the animation keeps
 * the last colour it was given.
 */
fun View?.animBackgroundColor(startColor: Int, targetColor: Int, durationTime: Long = 800) {
    if (this == null) return
    val view = this

    val valueAnimator = ValueAnimator.ofFloat(0f, 1f)
    valueAnimator.duration = durationTime
    val mColorEvaluator = ColorEvaluator()
    valueAnimator.addUpdateListener { animation ->
        val animatedValue = animation.animatedValue as Float
        // 当页面不可见的时候, 却仍然调用了此方法
        if (view.visibility == View.VISIBLE) {
            view.setBackgroundColor(mColorEvaluator.evaluate(animatedValue, startColor, targetColor))
        }
    }
    valueAnimator.start()
}

/**
 * Depends only on whether SelfKnowledgeInfo.load() returns something non-null.
 */
fun BaseActivity.isQALoaded() = SelfKnowledgeInfo.load() != null

@JvmName("isQALoadedOf") fun isQALoaded(activity: BaseActivity) = activity.isQALoaded()

/**
 * Has a side effect: with no current user it opens the login screen and returns false.
 */
fun BaseActivity.isLogined() = this.launchLoginIfNecessary(this)

@JvmName("isLoginedOf") fun isLogined(activity: BaseActivity) = activity.isLogined()

/**
 * base() casts the view's activity to BaseActivity and throws ClassCastException for any other
 * activity.
 */
fun View.isLogined() = this.launchLoginIfNecessary(this.activity().base())

@JvmName("isLoginedOf") fun isLogined(view: View) = view.isLogined()

/**
 * Starts LoginActivity with a bottom slide-in when there is no current user. A logged-in user
 * gives true with no UI.
 */
private fun Any.launchLoginIfNecessary(activity: BaseActivity): Boolean {
    if (App.get().getCurrentUser() == null) {
        // 向登录界面发射动画
        activity.setCustomActivityOpenAnimation(true)
        activity.startActivity(Intent(activity, LoginActivity::class.java))
        // default bottom to top
        activity.overridePendingTransition(R.anim.slide_in_bottom, R.anim.keep_origin)
        return false
    }
    return true
}

/**
 * The !! throws NullPointerException when nobody is logged in. Call it only after isLogined or
 * getCurrentUser has confirmed a user.
 */
fun Any.currUser() = App.get().getCurrentUser()!!

@JvmName("currUserOf") fun currUser(any: Any) = any.currUser()

val Any.currUser get() = currUser()

/**
 * Inside the body, the name activity refers to the fragment's own activity property, not this
 * function. The result is null when the fragment is detached or its activity is finishing.
 */
fun Fragment.activity(): Activity? {
    val activity = activity

    return if (activity != null && !activity.isFinishing) {
        return activity
    } else {
        null
    }
}

// activity
fun Activity.setResultAndFinish(key: Array<String>, value: Array<String>) {
    if (key.size != value.size) {
        loge("setResultAndFinish ${this.javaClass.simpleName} param not mapping")
    } else {
        val data = Intent()
        for (idx in key.indices) {
            data.putExtra(key[idx], value[idx])
        }
        setResult(Activity.RESULT_OK, data)
        finish()
    }
}

@JvmName("setResultAndFinishOf") fun setResultAndFinish(activity: Activity, key: Array<String>, value: Array<String>) = activity.setResultAndFinish(key, value)

/**
 * Only the listed value types are put into the intent. A null value matches no branch and throws
 * IllegalArgumentException, as any other type does. When closeSelf is true, finish() runs after
 * startActivity, so the caller leaves the back stack.
 */
fun Activity.startActivity(cls: Class<*>, params: Map<String, Any?> = emptyMap(), closeSelf: Boolean = false) {
    val intent = Intent(this, cls)
    for ((k, v) in params) {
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
    logd("startActivity ${this.javaClass.simpleName} to [$cls] ~")
    startActivity(intent)
    if (closeSelf) {
        finish()
    }
}

/**
 * The Java twin. Callers supply all four arguments, because Java doesn't see Kotlin default
 * values.
 */
@JvmName("startActivityOf") fun startActivity(activity: Activity, cls: Class<*>, params: Map<String, Any?> = emptyMap(), closeSelf: Boolean = false) = activity.startActivity(cls, params, closeSelf)

/**
 * The target class comes from the reified type argument, for example
 * startActivity<LoginActivity>().
 */
inline fun <reified T : Activity> Activity.startActivity(params: Map<String, Any?> = emptyMap(), finish: Boolean = false) = startActivity(T::class.java, params, finish)

/**
 * Turns the vararg pairs into a map, so duplicate keys keep the last value.
 */
inline fun <reified T : Activity> Activity.startActivity(vararg params: Pair<String, Any?>, finish: Boolean = false) = startActivity(T::class.java, params.toMap(), finish)

/**
 * Does nothing when the fragment is detached or its activity is finishing.
 */
fun Fragment.startActivity(cls: Class<*>, params: Map<String, Any?> = emptyMap(), closeSelf: Boolean = false) {
    this.activity()?.startActivity(cls, params, closeSelf)
}

/**
 * Throws when the view's context does not lead to an activity.
 */
fun View.startActivity(cls: Class<*>, params: Map<String, Any?> = emptyMap(), closeSelf: Boolean = false) {
    this.activity().startActivity(cls, params, closeSelf)
}

@JvmName("startActivityOf") fun startActivity(view: View, cls: Class<*>, params: Map<String, Any?> = emptyMap(), closeSelf: Boolean = false) = view.startActivity(cls, params, closeSelf)

/**
 * The result is delivered to the host activity's onActivityResult.
 */
fun View.startActivityForResult(cls: Class<*>, requestCode: Int, key: Array<String> = emptyArray(), value: Array<String> = emptyArray()) {
    activity().startActivityForResult(cls, requestCode, key, value)
}

/**
 * This calls the activity's startActivityForResult, so the result goes to the activity's
 * onActivityResult and not to the fragment's.
 */
fun Fragment.startActivityForResult(cls: Class<*>, requestCode: Int, key: Array<String> = emptyArray(), value: Array<String> = emptyArray()) {
    activity()?.startActivityForResult(cls, requestCode, key, value)
}

/**
 * Keys and values are paired by index. Arrays of different sizes are only logged, and no activity
 * is started.
 */
fun Activity.startActivityForResult(cls: Class<*>, requestCode: Int, key: Array<String> = emptyArray(), value: Array<String> = emptyArray()) {
    if (key.size != value.size) {
        loge("startActivityForResult [$cls] param not mapping")
    } else {
        val intent = Intent(this, cls)
        for (idx in key.indices) {
            intent.putExtra(key[idx], value[idx])
        }
        startActivityForResult(intent, requestCode)
    }
}

/**
 * Splits the pairs into parallel key and value arrays. Both lists are built from the same array in
 * order, so they always stay paired.
 */
@JvmName("startActivityForResultOf") fun startActivityForResult(activity: Activity, cls: Class<*>, requestCode: Int, vararg params: Pair<String, String>) = activity.startActivityForResult(cls, requestCode, params.map { it.first }.toTypedArray(), params.map { it.second }.toTypedArray())

@JvmName("startActivityForResultOf") fun startActivityForResult(activity: Activity, cls: Class<*>, requestCode: Int, key: Array<String>, value: Array<String>) = activity.startActivityForResult(cls, requestCode, key, value)

/**
 * Returns at once when visible is null or is not one of the three visibility constants. By default
 * the animation plays only when the visibility actually changes. With ignoreVisibleChanged set,
 * the animation plays and the visibility is never set.
 */
fun View.anim(animRes: Int?, visible: Int?, ignoreVisibleChanged: Boolean = false) {
    if (visible == null
            || (
            View.VISIBLE != visible
                    && View.INVISIBLE != visible
                    && View.GONE != visible
            )) {
        return
    }
    if (!ignoreVisibleChanged) {
        if (this.visibility != visible) {
            this.visibility = visible
            if (animRes != null) {
                anim(animRes)
            }
        }
    } else {
        if (animRes != null) {
            anim(animRes)
        }
    }
}

/**
 * The Java twin always uses the default, which is ignoreVisibleChanged = false.
 */
@JvmName("animOf") fun anim(view: View, animRes: Int?, visible: Int?) = view.anim(animRes, visible)

/**
 * If the animation fails to load, the error is logged and does not propagate.
 */
fun View.anim(animRes: Int) {
    try {
        startAnimation(AnimationUtils.loadAnimation(this.context, animRes))
    } catch (e: Exception) {
        loge("error startAnimation animRes [$animRes]")
        e.printStackTrace()
    }
}

/**
 * Runs anim after the delay through the activity's asyncTask. rx() throws unless the activity is
 * an RxAppCompatActivity.
 */
fun View.animDelay(animRes: Int, visible: Int, delayMillis: Long = Candy.DURATION) {
    activity().rx().asyncTask(Runnable { anim(animRes, visible, false) }, delayMillis)
}

/**
 * An unchecked cast that throws ClassCastException for any other Activity type.
 */
fun Activity.rx(): RxAppCompatActivity = this as RxAppCompatActivity

/**
 * An unchecked cast, used by View.isLogined.
 */
fun Activity.base(): BaseActivity = this as BaseActivity

// Any
fun Any.compatGetColor(@ColorRes colorRes: Int) = ContextCompat.getColor(App.get(), colorRes)

@JvmName("compatGetColorOf") fun compatGetColor(any: Any, @ColorRes colorRes: Int) = any.compatGetColor(colorRes)

/**
 * Sets the bounds from the minimum size times scale, because setCompoundDrawables draws using the
 * drawable's own bounds. For example, a 24×24 drawable with a scale of 1.5 gets bounds of 36×36.
 * The !! throws if getDrawable returns null.
 */
fun Any.compatGetDrawable(@DrawableRes drawableRes: Int, scale: Float = 1.0F): Drawable {
    val drawable = ContextCompat.getDrawable(App.get(), drawableRes)!!
    drawable.setBounds(0, 0, (drawable.minimumWidth * scale).toInt(), (drawable.minimumHeight * scale).toInt())
    return drawable
}

/**
 * A null or empty page name is not reported.
 */
fun Any.analyticsOnPageStart(name: String?) {
    if (!name.isNullOrEmpty()) JAnalyticsInterface.onPageStart(App.get(), name)
}

@JvmName("analyticsOnPageStartOf") fun analyticsOnPageStart(any: Any, name: String?) = any.analyticsOnPageStart(name)

fun Any.analyticsOnPageEnd(name: String?) {
    if (!name.isNullOrEmpty()) JAnalyticsInterface.onPageEnd(App.get(), name)
}

@JvmName("analyticsOnPageEndOf") fun analyticsOnPageEnd(any: Any, name: String?) = any.analyticsOnPageEnd(name)

/**
 * Keys and values are paired by index over keys. A values array shorter than keys throws
 * ArrayIndexOutOfBoundsException, and extra values are ignored.
 */
fun Any.analyticsOnEvent(event: String, keys: Array<String> = emptyArray(), values: Array<String> = emptyArray()) {
    CountEvent(event).apply {
        for (idx in keys.indices) {
            addKeyValue(keys[idx], values[idx])
        }
    }.let {
        JAnalyticsInterface.onEvent(App.get(), it)
    }
}

@JvmName("analyticsOnEventOf") fun analyticsOnEvent(any: Any, event: String, keys: Array<String> = emptyArray(), values: Array<String> = emptyArray()) = any.analyticsOnEvent(event, keys, values)

/**
 * The pairs are split into parallel arrays, so they always stay paired.
 */
@JvmName("analyticsOnEventOf") fun analyticsOnEvent(any: Any, event: String, vararg params: Pair<String, String>) = any.analyticsOnEvent(event, params.map { it.first }.toTypedArray(), params.map { it.second }.toTypedArray())

/**
 * Builds an imlib UserInfo from the user's id, display name and icon string.
 */
fun GuideInfo.convertTo(): UserInfo {
    return UserInfo(this.userId.toString(), this.displayName(), Uri.parse(this.icon))
}

/**
 * The Any receiver lets classes call toast(...) unqualified. The call is handed to Candy.toast.
 */
fun Any.toast(message: String, duration: Int = Toast.LENGTH_SHORT) {
    Candy.toast(message, duration)
}

@JvmName("toastOf") fun toast(any: Any, message: String, duration: Int = Toast.LENGTH_SHORT) = any.toast(message, duration)

fun Any.toast2(message: String, duration: Int = Toast.LENGTH_SHORT) {
    Candy.toast2(message, duration)
}

/**
 * No format arguments are passed, so the text is logged as it is, and a literal % cannot break
 * String.format.
 */
fun Any.logd(text: String) {
    Candy.logd(text)
}

@JvmName("logdOf") fun logd(any: Any, text: String) = any.logd(text)

fun Any.loge(text: String) {
    Candy.loge(text)
}

@JvmName("logeOf") fun loge(any: Any, text: String) = any.loge(text)

/**
 * The receiver is not used. The argument is serialised with the shared gson.
 */
fun Any.toJson(any: Any?): String = gson.toJson(any)

@JvmName("toJsonOf") fun toJson(receiver: Any, any: Any?) = receiver.toJson(any)

fun <T> Any.fromJson(json: String, classOfT: Class<T>): T = gson.fromJson(json, classOfT)

@JvmName("fromJsonOf") fun <T> fromJson(any: Any, json: String, classOfT: Class<T>): T = any.fromJson(json, classOfT)

/**
 * The Type overload is for generic targets, such as a List type built with Gson's TypeToken.
 */
fun <T> Any.fromJson(json: String, typeOfT: Type): T = gson.fromJson(json, typeOfT)

@JvmName("fromJsonOf") fun <T> fromJson(any: Any, json: String, typeOfT: Type): T = any.fromJson(json, typeOfT)

/**
 * Picks the BusEvent constructor by how many leading arguments are non-null. A null in the middle
 * cuts off everything after it. For example, postEvent(1, "a", null, "c") posts BusEvent(1, "a")
 * and drops "c".
 */
fun Any.postEvent(code: Int, arg1: Any? = null, arg2: Any? = null, arg3: Any? = null, arg4: Any? = null) {
    logd("postEvent $code $arg1 $arg2 $arg3 $arg4")
    if (arg1 != null && arg2 != null && arg3 != null && arg4 != null) {
        EventBus.getDefault().post(BusEvent(code, arg1, arg2, arg3, arg4))
    } else if (arg1 != null && arg2 != null && arg3 != null) {
        EventBus.getDefault().post(BusEvent(code, arg1, arg2, arg3))
    } else if (arg1 != null && arg2 != null) {
        EventBus.getDefault().post(BusEvent(code, arg1, arg2))
    } else if (arg1 != null) {
        EventBus.getDefault().post(BusEvent(code, arg1))
    } else {
        EventBus.getDefault().post(BusEvent(code))
    }
}

@JvmName("postEventOf") fun postEvent(any: Any, code: Int, arg1: Any? = null, arg2: Any? = null, arg3: Any? = null, arg4: Any? = null) = any.postEvent(code, arg1, arg2, arg3, arg4)

/**
 * Multiplies by 100, rounds half-up to newScale places, and removes trailing zeros through
 * zeroTrim. For example, 0.125f gives 12.5, shown as "12.5%", and 0.5f gives "50.0", which is
 * trimmed to "50%".
 */
fun Float.toPercentDecimal(newScale: Int = 1): String {
    val value = BigDecimal((100 * this).toDouble()).setScale(newScale, BigDecimal.ROUND_HALF_UP).toFloat()
    return value.toString().zeroTrim() + "%"
}

fun Any.spReadBoolean(fileName: String, key: String, defaultValue: Boolean = false): Boolean {
    return Candy.spReadBoolean(fileName, key, defaultValue)
}

fun Any.spReadInt(fileName: String, key: String, defaultValue: Int = 0): Int {
    return Candy.spReadInt(fileName, key, defaultValue)
}

@JvmName("spReadIntOf") fun spReadInt(any: Any, fileName: String, key: String, defaultValue: Int = 0) = any.spReadInt(fileName, key, defaultValue)

fun Any.spReadLong(fileName: String, key: String, defaultValue: Long = 0L): Long {
    return Candy.spReadLong(fileName, key, defaultValue)
}

fun Any.spReadString(fileName: String, key: String, defaultValue: String = ""): String {
    return Candy.spReadString(fileName, key, defaultValue)
}

@JvmName("spReadStringOf") fun spReadString(any: Any, fileName: String, key: String, defaultValue: String = "") = any.spReadString(fileName, key, defaultValue)

/**
 * Any value type that Candy.spWrite does not handle throws IllegalArgumentException.
 */
fun Any.spWrite(fileName: String, key: String, value: Any) {
    Candy.spWrite(fileName, key, value)
}

@JvmName("spWriteOf") fun spWrite(any: Any, fileName: String, key: String, value: Any) = any.spWrite(fileName, key, value)

fun Any.convertDpToPx(dp: Float): Int = Candy.convertDpToPx(dp)

@JvmName("convertDpToPxOf") fun convertDpToPx(any: Any, dp: Float) = any.convertDpToPx(dp)

/**
 * The value is encrypted with AES under a fixed key string before it is stored, so both the
 * preferences file and the spWrite log hold only ciphertext. spReadDecrypt must use the same key
 * literal to read it back.
 */
fun Any.spWriteEncrypt(fileName: String, key: String, value: String) {
    logd("App spWriteEncrypt before [$fileName][$key]")
    val encrypted: String = AES.encrypt(value, "YOUR_AES_KEY_16B")
    logd("App spWriteEncrypt after  [$fileName][$key][$encrypted]")
    spWrite(fileName, key, encrypted)
}

/**
 * When the key is missing, defaultValue is also passed through AES.decrypt instead of being
 * returned directly. So a plain default must be input that decrypt accepts.
 */
fun Any.spReadDecrypt(fileName: String, key: String, defaultValue: String = ""): String {
    val content = spReadString(fileName, key, defaultValue)
    logd("App spReadDecrypt before [$fileName][$key][$content]")
    val decrypted: String = AES.decrypt(content, "YOUR_AES_KEY_16B")
    logd("App spReadDecrypt after  [$fileName][$key]")
    return decrypted
}

/**
 * MediaPlayer.create returns a player or null. A null player fails at the first !!, and that
 * failure is only printed. After stop(), prepare() must run before start(). The completion
 * listener releases the player once playback ends.
 */
fun Any.playSound(rawResId: Int) {
    try {
        var mediaPlayer: MediaPlayer? = MediaPlayer.create(App.get(), rawResId)
        mediaPlayer!!.stop()
        mediaPlayer!!.setOnCompletionListener {
            // release the player once playback is done
            mediaPlayer!!.release()
            mediaPlayer = null
            logd("playSound release $rawResId")
        }
        mediaPlayer!!.prepare()
        mediaPlayer!!.start()
        logd("playSound start $rawResId")
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

@JvmName("playSoundOf") fun playSound(any: Any, rawResId: Int) = any.playSound(rawResId)

/**
 * A transparent placeholder at normal priority. This is the default options for ImageView.load.
 */
fun Any.centerCrop(): RequestOptions {
    return RequestOptions().centerCrop().placeholder(android.R.color.transparent).priority(Priority.NORMAL)
}

fun Any.circleCrop(): RequestOptions {
    return RequestOptions().circleCrop().placeholder(android.R.color.transparent).priority(Priority.NORMAL)
}

/**
 * Glide is bound to the activity behind the view's context, which throws if there is none. Only
 * the five listed source types are accepted, and any other type throws before loading. A null ro
 * falls back to centerCrop.
 */
fun ImageView.load(res: Any, ro: RequestOptions? = null) {
    val requestOptions = ro ?: centerCrop()
    val manager: RequestManager = Glide.with(context.activity())
    if (res !is Int && res !is String && res !is Uri && res !is Drawable && res !is Bitmap) {
        throw IllegalArgumentException("imageView load un support res type")
    }
    manager.load(res).apply(requestOptions).transition(crossFade).into(this)
}

/**
 * Handles DecorContext by reflection, like Candy.activity. The loop then stops at the first
 * Activity found while unwrapping. A chain that reaches a non-wrapper context throws
 * RuntimeException.
 */
fun Context.activity(): Activity {
    // DecorContext keeps the activity behind its phone window
    if (this.javaClass.name.contains("com.android.internal.policy.DecorContext")) {
        try {
            val field = this.javaClass.getDeclaredField("mPhoneWindow")
            field.isAccessible = true
            val phoneWindow = field.get(this)
            val method = phoneWindow.javaClass.getMethod("getContext")
            return method.invoke(phoneWindow) as Activity
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    var context: Context = this
    while (context is ContextWrapper) {
        if (context is Activity) {
            return context
        }
        context = context.baseContext
    }
    throw RuntimeException("can not find activity from this context")
}

/**
 * The Java twin of Context.activity. It shares the activityOf name with the View twin, which is
 * legal because the parameter types differ.
 */
@JvmName("activityOf") fun activity(context: Context) = context.activity()

// ui
fun RxAppCompatActivity.asyncTask(run: Runnable, delayMillis: Long = Candy.DURATION): Disposable {
    // A one-shot timer that runs run once after delayMillis. The empty error handler swallows any
    // failure. The returned Disposable cancels the task before it fires.
    return Observable.timer(delayMillis, TimeUnit.MILLISECONDS).requestSchedulers().attach(this).subscribe({ run.run() }, {})
}

@JvmName("asyncTaskOf") fun asyncTask(activity: RxAppCompatActivity, run: Runnable, delayMillis: Long = Candy.DURATION) = activity.asyncTask(run, delayMillis)

/**
 * The trailing-lambda form, for example asyncTask(300) { … }. It wraps the block in a Runnable.
 */
@JvmName("asyncTaskBlock") fun RxAppCompatActivity.asyncTask(delayMillis: Long = Candy.DURATION, run: () -> Unit) = asyncTask(Runnable(run), delayMillis)

fun View.asyncTask(run: Runnable, delayMillis: Long = Candy.DURATION): Disposable {
    // The same one-shot timer as the activity version, but attached to the view instead of an
    // activity.
    return Observable.timer(delayMillis, TimeUnit.MILLISECONDS).requestSchedulers().attach(this).subscribe({ run.run() }, {})
}

@JvmName("asyncTaskOf") fun asyncTask(view: View, run: Runnable, delayMillis: Long = Candy.DURATION) = view.asyncTask(run, delayMillis)

/**
 * The trailing-lambda form of the View version.
 */
@JvmName("asyncTaskBlock") fun View.asyncTask(delayMillis: Long = Candy.DURATION, run: () -> Unit) = asyncTask(Runnable(run), delayMillis)

fun RxFragment.asyncTask(run: Runnable, delayMillis: Long = Candy.DURATION): Disposable {
    // The Fragment version of the one-shot timer.
    return Observable.timer(delayMillis, TimeUnit.MILLISECONDS).requestSchedulers().attach(this).subscribe({ run.run() }, {})
}

/**
 * @param initialDelay seconds
 * @param period seconds
 */
fun RxAppCompatActivity.asyncInterval(initialDelay: Long = 1, period: Long = 1, run: Runnable): Disposable {
    // Both times are in seconds. The first run comes after initialDelay, and then one run every
    // period. The task keeps running until it is disposed.
    return Observable.interval(initialDelay, period, TimeUnit.SECONDS).requestSchedulers().attach(this).subscribe({ run.run() }, {})
}

fun View.asyncInterval(initialDelay: Long = 1, period: Long = 1, run: Runnable): Disposable {
    // The View version of the repeating timer. Like the activity version, it swallows errors
    // silently.
    return Observable.interval(initialDelay, period, TimeUnit.SECONDS).requestSchedulers().attach(this).subscribe({ run.run() }, {})
}

// Throwable
fun Any.toastPicSubscribeUnhandledError(exception: Throwable) {
    // Prints the stack trace and shows one generic error toast. The function fits as an onError
    // handler.
    exception.printStackTrace()
    toast("出错了。菜逼开发人员认为可能内存不够，杀掉应用重新试试？")
}

@JvmName("toastPicSubscribeUnhandledErrorOf") fun toastPicSubscribeUnhandledError(any: Any, exception: Throwable) = any.toastPicSubscribeUnhandledError(exception)

/**
 * A null resId clears all four compound drawables, including any left drawable. Bounds come from
 * compatGetDrawable, which setCompoundDrawables needs.
 */
fun TextView.setDrawableRight(@DrawableRes resId: Int?) {
    if (resId == null) setCompoundDrawables(null, null, null, null) else
        setCompoundDrawables(null, null, compatGetDrawable(resId), null)
}

/**
 * A null resId clears all four compound drawables, the same as setDrawableRight.
 */
fun TextView.setDrawableLeft(@DrawableRes resId: Int?) {
    if (resId == null) setCompoundDrawables(null, null, null, null) else
        setCompoundDrawables(compatGetDrawable(resId), null, null, null)
}

@JvmName("setDrawableLeftOf") fun setDrawableLeft(view: TextView, @DrawableRes resId: Int?) = view.setDrawableLeft(resId)

// recyclerview
fun RecyclerView.initialAdapter(adapters: List<DelegateAdapter.Adapter<RecyclerView.ViewHolder>>): DelegateAdapter {

    // Items fade in and out when the adapter reports insertions or removals.
    itemAnimator = FadeInAnimator()

    // The DelegateAdapter is built around this same VirtualLayoutManager, so both must refer to
    // the same instance.
    val virtualLayoutManager = VirtualLayoutManager(context)
    layoutManager = virtualLayoutManager

    val delegateAdapter = DelegateAdapter(virtualLayoutManager)
    adapter = delegateAdapter

    // The order of the list sets the order of the sections on screen.
    for (item in adapters) {
        delegateAdapter.addAdapter(item)
    }

    // A full refresh after all sub-adapters are added makes the first layout show every section.
    delegateAdapter.notifyDataSetChanged()

    return delegateAdapter
}

@JvmName("initialAdapterOf") fun initialAdapter(recycler: RecyclerView, adapters: List<DelegateAdapter.Adapter<RecyclerView.ViewHolder>>) = recycler.initialAdapter(adapters)

fun RecyclerView.addScrollToBottomListener(run: Runnable) {

    // The layout manager must already be set and must be a LinearLayoutManager, or the cast
    // throws.
    val layoutManager = this.layoutManager as LinearLayoutManager
    ScrollHelper.init(this, layoutManager, object : ScrollHelper.OnScrollStateChangedListener {
        override fun onScrollToBottom() {
            run.run()
        }
    })
}

@JvmName("addScrollToBottomListenerOf") fun addScrollToBottomListener(recycler: RecyclerView, run: Runnable) = recycler.addScrollToBottomListener(run)

fun PtrFrameLayout.initialPullEvent(refreshBegin: Runnable, scrollableView: View, header: String = "default", pinContent: Boolean = false) {

    // Only "default" and "material" install a header. Any other string leaves the layout's header
    // as it is.
    if (header == "default") {
        PtrHeaderHelper.initDefault(this.context, this)
    } else if (header == "material") {
        PtrHeaderHelper.initMaterial(this.context, this)
    }

    setPinContent(pinContent)

    setPtrHandler(object : PtrHandler {
        override fun onRefreshBegin(frame: PtrFrameLayout?) {
            refreshBegin.run()
        }

        override fun checkCanDoRefresh(frame: PtrFrameLayout?, content: View?, header: View?): Boolean {
            // Checks scrollableView instead of the content argument, so a pull starts only when
            // that view is scrolled to its top.
            return PtrDefaultHandler.checkContentCanBePulledDown(frame, scrollableView, header)
        }
    })
}

@JvmName("initialPullEventOf") fun initialPullEvent(layout: PtrFrameLayout, refreshBegin: Runnable, scrollableView: View, header: String = "default", pinContent: Boolean = false) = layout.initialPullEvent(refreshBegin, scrollableView, header, pinContent)

fun View.backgroundRipple(color: String = "black") {
    // Ripple drawables need Lollipop, so older devices keep their current background. Colours
    // other than "black" and "white" also change nothing.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

        if (color == "black") {
            this.setBackgroundResource(R.drawable.b_black_ripple)
        } else if (color == "white") {
            this.setBackgroundResource(R.drawable.b_white_ripple)
        }
    }
}
