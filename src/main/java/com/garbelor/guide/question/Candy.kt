/*
 * Gathers app-wide helpers: the Candy singleton holds constants, debug-gated logging, toasts,
 * SharedPreferences access, screen metrics, Context-to-Activity lookup and API response checks,
 * and top-level extension functions on Activity, Fragment, View, Calendar, String, Long and Uri
 * wrap them. Most helpers reach the Application through App.get() instead of taking a Context, so
 * App must be initialized before they run. Fragment and View extensions usually find the host
 * Activity with activity() and do nothing when it is null or finishing. Time helpers use epoch
 * seconds and local-time Calendars, and Calendar.info renders them by format name. Permission
 * results pass from RxPermissions through handlePermissionRequestResult.
 */
package com.garbelor.guide.question

import android.Manifest
import android.animation.ValueAnimator
import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.media.MediaPlayer
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.support.annotation.AnimRes
import android.support.annotation.ColorRes
import android.support.annotation.DrawableRes
import android.support.annotation.RawRes
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v4.content.FileProvider
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.garbelor.guide.question.api.ApiEntity
import com.garbelor.guide.question.business.account.LoginActivity
import com.garbelor.guide.question.db.DaoSession
import com.garbelor.guide.question.utils.ActivityCollector
import com.garbelor.guide.question.utils.GlideOptions
import com.garbelor.guide.question.utils.security.AES
import com.garbelor.guide.question.view.AlertDialog
import com.garbelor.guide.question.view.ColorEvaluator
import com.garbelor.guide.question.view.Sneaker
import com.tbruyelle.rxpermissions2.Permission
import com.tbruyelle.rxpermissions2.RxPermissions
import com.trello.rxlifecycle2.android.ActivityEvent
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import io.reactivex.functions.Consumer
import java.io.BufferedReader
import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.io.FileReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.lang.reflect.Field
import java.lang.reflect.Method
import java.lang.reflect.Type
import java.math.BigDecimal
import java.math.BigInteger
import java.security.MessageDigest
import java.util.Calendar
import java.util.regex.Pattern
import org.greenrobot.eventbus.EventBus

object Candy {

  val serverUrl: String
    get() = "https://backend.app.example/index.php/"

  val CHINA = 1

  /**
   * Read on every access, so it follows App's current debug flag; logd and loge print nothing
   * while it is false.
   */
  val DEBUG: Boolean
    get() = App.get().debug

  val TAG = "garbelor"

  /**
   * Default delay in milliseconds for postDelayedInLifecycle.
   */
  val DURATION: Long = 500

  val DURATION_SHORT: Long = 200

  val DOT_SEPARATOR = "、"

  val FETCH_SIZE = 10

  /**
   * Formats only when arguments are passed, so a message containing '%' with no arguments is
   * logged as is and String.format cannot throw on it. Empty text is dropped.
   */
  fun logd(text: String, vararg args: Any) {
    var text = text
    if (DEBUG && !TextUtils.isEmpty(text)) {
      if (args.isNotEmpty()) text = String.format(text, *args)
      Log.d(TAG, text)
    }
  }

  fun loge(text: String, vararg args: Any) {
    var text = text
    if (DEBUG && !TextUtils.isEmpty(text)) {
      if (args.isNotEmpty()) text = String.format(text, *args)
      Log.e(TAG, text)
    }
  }

  /**
   * Uses the Application context, so it can be called without an Activity; duration takes the
   * Toast.LENGTH_* values.
   */
  fun toast(text: String, duration: Int = Toast.LENGTH_SHORT) {
    Toast.makeText(App.get(), text, duration).show()
  }

  /**
   * Builds a custom toast from toast_image with the given drawable, centered and lifted 30dp above
   * the middle; a negative y offset under Gravity.CENTER moves it up.
   */
  fun toastImage(resId: Int, duration: Int = Toast.LENGTH_SHORT) {
    val t = Toast(App.get())
    t.view = LayoutInflater.from(App.get()).inflate(R.layout.toast_image, null)
    (t.view.findViewById(R.id.vContent) as ImageView).setImageResource(resId)
    t.setGravity(Gravity.CENTER, 0, -convertDpToPx(30f))
    t.duration = duration
    t.show()
  }

  /**
   * Same centered, 30dp-raised layout as toastImage, but shows text in the toast_error_2 layout.
   */
  fun toast2(text: String, duration: Int = Toast.LENGTH_SHORT) {
    val t = Toast(App.get())
    t.view = LayoutInflater.from(App.get()).inflate(R.layout.toast_error_2, null)
    (t.view.findViewById(R.id.vMessage) as TextView).text = text
    t.setGravity(Gravity.CENTER, 0, -convertDpToPx(30f))
    t.duration = duration
    t.show()
  }

  /**
   * Picks the typed editor call from the runtime type of value. Double has no SharedPreferences
   * type, so it is stored as its toString() and must be read back with spReadString. Any other
   * type throws IllegalArgumentException before anything is written. apply() saves asynchronously.
   */
  fun spWrite(fileName: String, key: String, value: Any) {
    val sp = App.get().getSharedPreferences(fileName, android.content.Context.MODE_PRIVATE)
    val editor = sp.edit()
    if (value is String) {
      editor.putString(key, value as String?)
    } else if (value is Double) {
      editor.putString(key, (value as Double?)!!.toString())
    } else if (value is Int) {
      editor.putInt(key, value)
    } else if (value is Boolean) {
      editor.putBoolean(key, value)
    } else if (value is Float) {
      editor.putFloat(key, (value as Float?)!!)
    } else if (value is Long) {
      editor.putLong(key, (value as Long?)!!)
    } else {
      throw IllegalArgumentException("spWrite unhandled class type " + value)
    }
    logd("spWrite [$fileName] [$key] $value")
    editor.apply()
  }

  /**
   * Returns defaultValue when the key is absent; each read is logged with file, key, default and
   * result.
   */
  fun spReadString(fileName: String, key: String, defaultValue: String = ""): String {
    val result = App.get().getSharedPreferences(fileName, android.content.Context.MODE_PRIVATE).getString(key, defaultValue)
    logd("spReadString [$fileName] [$key] [$defaultValue] [$result]")
    return result
  }

  fun spReadInt(fileName: String, key: String, defaultValue: Int = 0): Int {
    val result = App.get().getSharedPreferences(fileName, android.content.Context.MODE_PRIVATE).getInt(key, defaultValue)
    logd("spReadInt [$fileName] [$key] [$defaultValue] [$result]")
    return result
  }

  fun spReadBoolean(fileName: String, key: String, defaultValue: Boolean = false): Boolean {
    val result = App.get().getSharedPreferences(fileName, android.content.Context.MODE_PRIVATE).getBoolean(key, defaultValue)
    logd("spReadBoolean [$fileName] [$key] [$defaultValue] [$result]")
    return result
  }

  fun spReadLong(fileName: String, key: String, defaultValue: Long = 0): Long {
    val result = App.get().getSharedPreferences(fileName, android.content.Context.MODE_PRIVATE).getLong(key, defaultValue)
    logd("spReadLong [$fileName] [$key] [$defaultValue] [$result]")
    return result
  }

  /**
   * Returns false when there is no active network or it is not connected; otherwise it requires
   * the CONNECTED state.
   */
  fun hasNetwork(): Boolean {
    val connectivity = App.get().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val info = connectivity.activeNetworkInfo
    return !(info == null || !info.isConnected) && info.state == NetworkInfo.State.CONNECTED
  }

  /**
   * 获取当前app的进程名
   *
   * @return app的进程名
   */
  fun getAppProcessName(): String? {
    // 当前应用pid
    val pid = android.os.Process.myPid()
    // Reads the process name from /proc/<pid>/cmdline, whose arguments are separated and padded by
    // NUL characters; the trim predicate it <= ' ' removes those NULs together with spaces.
    // Returns null if the file cannot be read or is empty.
    var processName: String? = null
    var reader: BufferedReader? = null
    try {
      reader = BufferedReader(FileReader("/proc/$pid/cmdline"))
      val line = reader.readLine()
      if (line != null) {
        processName = line.trim { it <= ' ' }
      }
    } catch (throwable: Throwable) {
      throwable.printStackTrace()
    } finally {
      try {
        reader?.close()
      } catch (exception: IOException) {
      }

    }
    return processName
  }

  /**
   * Returns -1 if the package info lookup throws.
   */
  val appVersionCode: Int
    get() {
      try {
        val pi = App.get().packageManager.getPackageInfo(App.get().packageName, 0)
        return pi.versionCode
      } catch (e: Exception) {
        e.printStackTrace()
      }

      return -1
    }

  /**
   * Returns an empty string if the package info lookup throws.
   */
  val appVersionName: String
    get() {
      try {
        val pi = App.get().packageManager.getPackageInfo(App.get().packageName, 0)
        return pi.versionName
      } catch (e: Exception) {
        e.printStackTrace()
      }

      return ""
    }

  /**
   * Width in pixels of the default display, read fresh on every access.
   */
  val screenWidth: Int
    get() {
      val dm = DisplayMetrics()
      //取得窗口属性
      (App.get().getSystemService(Context.WINDOW_SERVICE) as WindowManager)
          .defaultDisplay.getMetrics(dm)
      return dm.widthPixels
    }

  val screenHeight: Int
    get() {
      val dm = DisplayMetrics()
      //取得窗口属性
      (App.get().getSystemService(Context.WINDOW_SERVICE) as WindowManager)
          .defaultDisplay.getMetrics(dm)
      return dm.heightPixels
    }

  fun displayDensity(): Float {
    val dm = DisplayMetrics()
    //取得窗口属性
    (App.get().getSystemService(Context.WINDOW_SERVICE) as WindowManager)
        .defaultDisplay.getMetrics(dm)
    return dm.density  //屏幕密度比例因子
  }

  /**
   * Rounds to the nearest pixel by adding 0.5 before truncating: 30dp at density 2.0 gives 60.5,
   * which becomes 60; at density 1.5 it gives 45.5, which becomes 45.
   */
  fun convertDpToPx(dp: Float): Int {
    val dm = DisplayMetrics()
    //取得窗口属性
    (App.get().getSystemService(Context.WINDOW_SERVICE) as WindowManager)
        .defaultDisplay.getMetrics(dm)
    val density = dm.density  //屏幕密度比例因子
    val scale = (dp * density + 0.5f).toInt()
    return scale
  }

  /**
   * Uses scaledDensity, which includes the user's font-size setting, so results follow that
   * setting as well as screen density.
   */
  fun convertSpToPx(dp: Float): Int {
    val dm = DisplayMetrics()
    //取得窗口属性
    (App.get().getSystemService(Context.WINDOW_SERVICE) as WindowManager)
        .defaultDisplay.getMetrics(dm)
    val density = dm.scaledDensity  //屏幕缩放比例因子
    val scale = (dp * density + 0.5f).toInt()
    return scale
  }


  /**
   * Computes perceived luminance with weights 0.299, 0.587 and 0.114 and treats anything below 192
   * as dark. White gives 255, not dark; pure red gives about 76, dark.
   */
  fun isDarkColorTheme(styleColor: Int): Boolean {
    //获取颜色r、g、b分量
    val r = Color.red(styleColor)
    val g = Color.green(styleColor)
    val b = Color.blue(styleColor)
    val grayLevel = r * 0.299f + g * 0.587f + b * 0.114f
    return grayLevel < 192
  }

  fun setStatusBarDarkTheme(darkTheme: Boolean, activity: Activity): Boolean {
    logd("setStatusBarDarkTheme [$darkTheme] [${activity.javaClass.simpleName}]")
    return false
  }

  /**
   * Looks up the system status_bar_height dimen id through reflection on the internal R$dimen
   * class, then converts it to pixels with the app resources. Stays -1 when any reflective step
   * fails.
   */
  val statusBarHeight: Int
    get() {
      val c: Class<*>?
      val obj: Any?
      val field: Field?
      val x: Int
      var statusHeight = -1
      try {
        c = Class.forName("com.android.internal.R\$dimen")
        obj = c!!.newInstance()
        field = c!!.getField("status_bar_height")
        x = Integer.parseInt(field!!.get(obj).toString())
        statusHeight = App.get().getResources().getDimensionPixelSize(x)
      } catch (e1: Exception) {
        e1.printStackTrace()
      }

      return statusHeight
    }

  /**
   * Joins lines with no separator, so "a\nb" becomes "ab". Returns null for a null stream or when
   * reading fails; the stream is closed only on that failure path, and the caller owns it
   * otherwise.
   */
  fun inputStreamToString(tInputStream: InputStream?): String? {
    if (tInputStream != null) {
      try {
        val tBufferedReader = BufferedReader(InputStreamReader(tInputStream))
        val tStringBuffer = StringBuilder()
        var sTempOneLine = tBufferedReader.readLine()
        // 读取一行
        while (sTempOneLine != null) {
          tStringBuffer.append(sTempOneLine)
          sTempOneLine = tBufferedReader.readLine()
        }
        return tStringBuffer.toString()
      } catch (ex: Exception) {
        ex.printStackTrace()
        try {
          tInputStream.close()
        } catch (e: IOException) {
        }

      }
    }
    return null
  }

  /**
   * Runtime exceptions propagate; only checked exceptions from close() are swallowed.
   */
  fun closeQuietly(closeable: Closeable) {
    try {
      closeable.close()
    } catch (rethrown: RuntimeException) {
      throw rethrown
    } catch (ignored: Exception) {
    }

  }

  /**
   * Sums file sizes recursively through subfolders; a null or missing path counts as 0, and a
   * plain file returns its own length.
   */
  fun calcFolderLength(file: File?): Long {
    return if (file != null && file.exists()) {
      if (!file.isFile) {
        var length = 0L
        for (i in file.listFiles()!!) {
          length += calcFolderLength(i)
        }
        length
      } else {
        file.length()
      }
    } else {
      0L
    }
  }

  /**
   * 弹出一个顶部信息提示条
   *
   * @param message 信息
   */
  fun sneaker(activity: Activity, message: String, iconRes: Int = R.mipmap.sneaker_info, bg: Int = 0xFFFFFFFFL.toInt(), txtColor: Int = 0xFF1F1F1FL.toInt()) {
    // Shows an auto-hiding bar at the top of the activity. The defaults give a white background
    // and dark text with the info icon.
    Sneaker.Builder(activity)
        .setMessage(message)
        .setIcon(iconRes)
        .setBackgroundColor(bg)
        .setContentTextColor(txtColor)
        .setAutoHide(true)
        .create()
        .show()
  }

  /**
   * 弹出一个顶部错误信息提示条
   *
   * @param message 信息
   */
  fun sneakerError(activity: Activity, message: String) {
    // Same bar with the failure icon, a red background and white text.
    sneaker(activity, message, R.mipmap.sneaker_failure, 0xFFFF6C6CL.toInt(), 0xFFFFFFFFL.toInt())
  }

  /**
   * BigInteger drops leading zero bytes of the digest, so the hex string can be shorter than 32
   * characters; the loop pads it with leading zeros back to 32.
   */
  fun md5(plainText: String): String {
    val secretBytes = MessageDigest.getInstance("md5").digest(
        plainText.toByteArray())
    var md5code = BigInteger(1, secretBytes).toString(16)
    for (i in 0 until 32 - md5code.length) {
      md5code = "0" + md5code
    }
    return md5code
  }

  /**
   * Resolves the view's context, which may be a wrapper, to its Activity.
   */
  fun activity(view: View): Activity? {
    return activity(view.context)
  }

  fun activity(c: Context): Activity? {
    var c = c
    // A DecorContext is not a ContextWrapper around the Activity, so the Activity is taken by
    // reflection from its mPhoneWindow's getContext(). On failure the code goes on to the wrapper
    // walk below.
    if (c.javaClass.name.contains("com.android.internal.policy.DecorContext")) {
      try {
        val ctx = c.javaClass.getDeclaredField("mPhoneWindow")
        ctx.isAccessible = true
        val mPhoneWindow = ctx.get(c)
        val getContext: Method = mPhoneWindow.javaClass.getMethod("getContext")
        return getContext.invoke(mPhoneWindow) as Activity
      } catch (err: Exception) {
        err.printStackTrace()
      }

    }
    // Walks baseContext links until it reaches an Activity; a context that is neither Activity nor
    // ContextWrapper ends the search with null.
    while (c != null) {
      if (c is Activity) {
        return c
      } else if (c is ContextWrapper){
        c = c.baseContext
      } else {
        return null
      }
    }
    return null
  }

  /**
   * Matches process names exactly against the package name, so the app's extra processes, named
   * with a ':' suffix, do not count.
   */
  fun isAppAlive(packageName: String = App.get().packageName): Boolean {
    val activityManager = App.get().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    val processInfos = activityManager.runningAppProcesses
    for (i in processInfos) {
      if (i.processName == packageName) {
        Candy.logd(String.format("the %s is running, isAppAlive return true", packageName))
        return true
      }
    }
    Candy.logd(String.format("the %s is not running, isAppAlive return false", packageName))
    return false
  }

  /**
   * Only white is replaced, by the statusBarColor resource; every other color is returned
   * unchanged.
   */
  fun colorBurn(RGBValues: Int): Int {
    if (RGBValues == Color.WHITE) {
      return ContextCompat.getColor(App.get(), R.color.statusBarColor)
    }
    return RGBValues
  }

  fun simpleText(content: String?, maxLength: Int): String? {
    // Null or empty input is returned as is; longer text is cut to maxLength characters followed
    // by "..": "abcdef" with 3 gives "abc..".
    return if (content.isNullOrEmpty()) content else if (content!!.length > maxLength) content.substring(0, maxLength) + ".." else content
  }

  fun saveBitmap(bitmap: Bitmap, name: String): String {
    // The timestamp in the file name keeps repeated saves of the same name from overwriting each
    // other.
    val f = File(Environment.getExternalStorageDirectory().absolutePath, "qr_" + name + "_" + System.currentTimeMillis() + ".png")
    var fos: FileOutputStream? = null
    return try {
      if (!f.exists()) {
        f.createNewFile()
      }
      fos = FileOutputStream(f)
      bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos)
      fos.flush()
      fos.close()
      // After writing the PNG, registers a copy with MediaStore and asks the media scanner to
      // index the file. The returned string is the insertImage result, or empty after an
      // IOException.
      val result = MediaStore.Images.Media.insertImage(App.get().contentResolver, f.absolutePath, f.name, null)
      val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(f))
      App.get().sendBroadcast(intent)
      result
    } catch (e: IOException) {
      e.printStackTrace()
      if (fos != null) {
        fos.close()
      }
      ""
    }
  }

  /**
   * 计算两个日期之间相差的天数
   *
   * @return 总是大于等于1
   */
  fun timeInterval(t1: Calendar, t2: Calendar): Int {
    // Both dates are moved to local midnight before subtracting, so the time of day is ignored.
    // Order of the arguments does not matter because of abs. The same day gives 0/86400 + 1 = 1,
    // and consecutive days give 2.
    val _t1 = Calendar.getInstance()
    _t1.set(t1.get(Calendar.YEAR), t1.get(Calendar.MONTH), t1.get(Calendar.DAY_OF_MONTH), 0, 0, 0)
    val _t2 = Calendar.getInstance()
    _t2.set(t2.get(Calendar.YEAR), t2.get(Calendar.MONTH), t2.get(Calendar.DAY_OF_MONTH), 0, 0, 0)
    return (Math.abs(_t1.timeInSeconds() - _t2.timeInSeconds()) / 86400).toInt() + 1
  }

  fun tryToLogin() {
    // Opens the login screen over whatever activity ActivityCollector reports on top, with a
    // slide-up entry; nothing happens if that activity is missing or finishing.
    val activity = ActivityCollector.obtainTop()
    if (activity != null && isActivityAlive(activity)) {
      activity.startActivity(Intent(activity, LoginActivity::class.java))
      activity.overridePendingTransition(R.anim.slide_in_bottom, R.anim.keep_origin)
    }
  }

  fun assertRespCode(activity: Activity, apiEntity: ApiEntity): Boolean {
    val `is`: Boolean

    // Returns true only for ERR_OK. An expired session shows an error bar and opens login after
    // 600 ms, which leaves the bar visible first. Any other error shows errMsg, or an empty
    // message when it is null.
    if (apiEntity.err == ApiEntity.ERR_OK) {
      `is` = true
    } else if (apiEntity.err == ApiEntity.ERR_EXPIRED_SESSION) {
      Candy.sneakerError(activity, "会话过期，请重新登录")
      App.mDispatcher.postDelayed({ Candy.tryToLogin() }, 600)
      `is` = false
    } else {
      Candy.sneakerError(activity, apiEntity.errMsg ?: "")
      `is` = false
    }
    return `is`
  }

  fun obtainOperateUid(): String {
    // Falls back to DEFAULT_USER_ID when no user is signed in or the user has no id.
    val self = App.get().currentUser
    return self?.userId?.toString() ?: DEFAULT_USER_ID
  }

  val DEFAULT_USER_ID = "%"

}

fun String.hasChinese(): Boolean {
    // Finds any character in the CJK Unified Ideographs range U+4E00 to U+9FA5; one such character
    // anywhere is enough.
    return Pattern.compile("[\\u4e00-\\u9fa5]").matcher(this).find()
}

fun Activity.hideSoftKeyboard() {
    if (isActivityAlive()) {
        val inputManager = App.get().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // peekDecorView does not create the decor view, so the call is skipped when the window has
        // none yet.
        window.peekDecorView()?.let { inputManager.hideSoftInputFromWindow(it.windowToken, 0) }
    }
}

fun View.hideSoftKeyboard() {
    activity()?.hideSoftKeyboard()
}

fun Activity.showSoftKeyboard(edit: EditText) {
    if (isActivityAlive()) {
        // Focus is requested first because the input method manager shows the keyboard for the
        // focused view.
        edit.requestFocus()
        val inputManager = App.get().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputManager.showSoftInput(edit, 0)
    }
}

fun View.showSoftKeyboard(edit: EditText) {
    activity()?.showSoftKeyboard(edit)
}

fun Activity.handlePermissionRequestResult(permission: Permission): Boolean {
    // Returns true only when granted. A plain denial only logs. A denial with never-ask-again
    // shows a dialog that names the feature and links to this app's system settings page, since
    // the system will no longer prompt.
    if (permission.granted) {
        logd("${permission.name} granted !")
        return true
    } else {
        if (permission.shouldShowRequestPermissionRationale) {
            logd("${permission.name} denied without never ask again !")
        } else {
            loge("${permission.name} denied never ask again !")

            // Both storage permissions map to one label; unlisted permissions get a generic one.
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

fun RxAppCompatActivity.requestPermissions(permissions: Array<String>, requestResult: Consumer<Boolean>) {
    if (isActivityAlive()) {
        // requestEach emits one result per permission, and all() emits true only if every result
        // is granted. all() stops at the first false, so later results are not passed to
        // handlePermissionRequestResult. The subscription is disposed on DESTROY.
        RxPermissions(this).requestEach(*permissions)
                .all { handlePermissionRequestResult(it) }
                .compose(bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(requestResult)
    }
}

fun View.requestPermissions(permissions: Array<String>, requestResult: Consumer<Boolean>) {
    // Works only when the hosting activity is an RxAppCompatActivity; otherwise requestResult is
    // never called.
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
    // Delegates to Candy.activity, which unwraps the view's context.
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
            // The message format shows only HH:mm for today, prefixes the Chinese word for
            // yesterday for the previous calendar day, and shows the full date with the time
            // otherwise. Days are compared by year, month and day, not by 24-hour distance.
            val yesterday = Calendar.getInstance()
            yesterday.add(Calendar.DATE, -1)

            val today = Calendar.getInstance()
            return when {
                today[Calendar.YEAR] == this[Calendar.YEAR] && today[Calendar.MONTH] == this[Calendar.MONTH] && today[Calendar.DAY_OF_MONTH] == this[Calendar.DAY_OF_MONTH] ->
                    this.info("HH:mm")
                yesterday[Calendar.YEAR] == this[Calendar.YEAR] && yesterday[Calendar.MONTH] == this[Calendar.MONTH] && yesterday[Calendar.DAY_OF_MONTH] == this[Calendar.DAY_OF_MONTH] ->
                    "昨天 " + this.info("HH:mm")
                else -> this.info("yyyy-MM-dd") + " " + this.info("HH:mm")
            }
        }
        "messageList" -> {
            // Like the message format, but yesterday shows only the word and older dates show only
            // MM-dd.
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
                    // Seconds from this time to now: 45 gives "45秒前", 125 gives 125/60 = 2
                    // minutes, 7300 gives 2 hours. A time later than now gives a negative offset,
                    // which takes the first branch.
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
            // DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting 1 indexes this Sunday-first
            // array from 0 to 6.
            val weekDay = arrayOf("星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六")
            return weekDay[if (this[Calendar.DAY_OF_WEEK] - 1 < 0) 0 else this[Calendar.DAY_OF_WEEK] - 1]
        }
    }

    // Any format name not matched above renders as an empty string.
    return ""
}

/**
 * Null or empty input shows the placeholder, or leaves the view as it is when placeHolder is null;
 * otherwise Glide loads the string with the given options and a cross-fade. A null view does
 * nothing.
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
 * Variant with a required placeholder that loads with GlideOptions.Origin and no transition.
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
 * Same rules as the String overload, keyed on a null Uri.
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
 * Pads values below 10 with one leading zero: 5 gives "05" and 12 gives "12". Null gives an empty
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
 * Drops trailing zeros after a decimal point: "3.00" gives "3", "7.0" gives "7", "12.50" gives
 * "12.5". Other endings and null, which becomes an empty string, pass through.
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
 * Parses by fixed character positions: year at 0 to 4, month at 5 to 7, day at 8 to 10, and for
 * the time format hour at 11 to 13 and minute at 14 to 16. The month is reduced by one for
 * Calendar. Milliseconds keep the current time's value. Empty input, an unknown format or a parse
 * error returns null.
 */
fun String.calendar(format: String): Calendar? {
    if (this.isEmpty()) {
        return null
    } else {
        try {
            if (format == "yyyy-MM-dd") {
                val c = Calendar.getInstance()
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
 * Treats the value as epoch seconds; null gives the current time.
 */
fun Long?.calendar(): Calendar {
    val c = Calendar.getInstance()

    if (this != null) {
        c.timeInMillis = this * 1000
    }

    return c
}

/**
 * Integer division drops the millisecond part.
 */
fun Calendar.timeInSeconds(): Long {
    return this.timeInMillis / 1000
}

typealias Seconds = Long

/**
 * Converts epoch seconds to the epoch seconds of the start of that local day.
 */
fun Long.secondsDaySecondsStartTimeStamp(): Seconds {
    val c = this.calendar()
    c.set(Calendar.HOUR_OF_DAY, 0)
    c.set(Calendar.MINUTE, 0)
    c.set(Calendar.SECOND, 0)
    c.set(Calendar.MILLISECOND, 0)
    return c.timeInSeconds()
}

/**
 * Null and 0 both render as an empty string, so 0 can mark a time that was never set.
 */
fun Seconds?.secondsDayTimeInfo(format: String = "yyyy-MM-dd HH:mm"): String {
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

fun todayElapsedSeconds(): Seconds {
    // Seconds since local midnight: at 01:30 this is 5400.
    return todaySecondsTimeStamp() - todaySecondsStartTimeStamp()
}

fun todayTimeInfo(format: String): String {
    return (System.currentTimeMillis() / 1000).secondsDayTimeInfo(format)
}

// Activity

fun Activity?.isActivityAlive(): Boolean {
    // Counts a null or finishing activity as not alive.
    return this != null && !this.isFinishing
}

fun Fragment?.isActivityAlive(): Boolean {
    // Fragment.activity() already returns null when the fragment is detached or its activity is
    // finishing.
    return activity()?.isActivityAlive() ?: false
}

fun View?.isActivityAlive(): Boolean {
    return this?.activity()?.isActivityAlive() ?: false
}

// Animation

fun View?.animBackgroundColor(startColor: Int, targetColor: Int, durationTime: Long = 800) {
    // Animates a fraction from 0 to 1 and asks ColorEvaluator for a color between start and target
    // on each frame. Frames arriving while the view is not VISIBLE are skipped, so the view keeps
    // the color it had at that moment.
    this?.let {
        val colorEvaluator = ColorEvaluator()
        val anim = ValueAnimator.ofFloat(0f, 1f)
        anim.duration = durationTime
        anim.addUpdateListener { animation ->
            val fraction = animation.animatedValue as Float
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
    // Returns true when a user is signed in; otherwise opens the login screen and returns false.
    return assertLogin(this)
}

fun View.assertCurrentUser(): Boolean {
    // A view with no live host activity counts as not signed in, and nothing is opened.
    return this.activity()?.let { assertLogin(it) } ?: false
}

private fun assertLogin(activity: Activity): Boolean {
    if (App.get().currentUser == null) {
        activity.startActivity(Intent(activity, LoginActivity::class.java))
        activity.overridePendingTransition(R.anim.slide_in_bottom, R.anim.keep_origin)
        return false
    }

    return true
}

fun Fragment?.activity(): Activity? {
    // Returns null when the fragment is null, detached, or attached to a finishing activity.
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
    // Only String, Boolean, Int, Long, Float and Double extras are supported; any other value
    // throws before the activity is started.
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
    // The current activity finishes only after the new one has been started.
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
    // Keys and values are paired by index; mismatched lengths only log an error, and no activity
    // is started.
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
    // Mismatched key and value arrays log an error and return without setting a result or
    // finishing.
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
    // Visibility values other than VISIBLE, INVISIBLE and GONE, or null, do nothing. Normally the
    // view is changed and animated only when its visibility actually changes. With
    // ignoreVisibleChanged the animation runs and the visibility is left untouched.
    if (visible != null
            && (visible == View.VISIBLE || visible == View.INVISIBLE || visible == View.GONE)) {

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

/**
 * Failures to load or start the animation are logged and swallowed.
 */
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
    // Liveness is checked when the delay ends, not when the task is posted, so the runnable is
    // skipped if the activity has begun finishing in between.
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
    // Returns the activity as RxAppCompatActivity only if it is of that type and not finishing;
    // otherwise null.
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
    // Sets bounds from the intrinsic minimum size times scale, which setCompoundDrawables needs:
    // 24 by 24 at scale 1.5 gives 36 by 36.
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
    // A duration of 0 equals Toast.LENGTH_SHORT.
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
    // Uses the Gson instance provided by App, so its configuration applies to every call.
    return App.get().gson().toJson(any)
}

fun <T> fromJson(json: String, classOfT: Class<T>): T {
    return App.get().gson().fromJson(json, classOfT)
}

fun <T> fromJson(json: String, typeOfT: Type): T {
    return App.get().gson().fromJson(json, typeOfT)
}

fun postEvent(what: Int, arg1: Any? = null, arg2: Any? = null, arg3: Any? = null) {
    // Only leading non-null arguments are passed on: if arg1 is null, arg2 and arg3 are dropped,
    // and a null arg2 drops arg3.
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

/**
 * Nullable, unlike dbPublic, so callers must handle a missing user session.
 */
fun dbUser(): DaoSession? {
    return App.get().userDatabaseSession()
}

fun dbPublic(): DaoSession {
    return App.get().publicDatabaseSession()
}

fun Float.toPercent(): String {
    // Truncates instead of rounding: 0.256 gives "25%".
    return "${(100 * this).toInt()}%"
}

fun Float.toPercentDecimal(newScale: Int = 1): String {
    // Rounds half-up to newScale decimals and then removes trailing zeros: 0.1234 gives "12.3%",
    // and 0.5 gives 50.0, which becomes "50%".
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
    logd("App spWriteEncrypt before [$fileName][$key]")
    var content = value
    // The value is encrypted with AES.encrypt under the fixed literal before being stored as a
    // string; spReadDecrypt must use the same literal to read it back.
    content = AES.encrypt(content, "abcdef0123456789")
    logd("App spWriteEncrypt after  [$fileName][$key]")
    spWrite(fileName, key, content)
}

fun spReadDecrypt(fileName: String, key: String, defaultValue: String = ""): String {
    // The stored string, or the default when the key is missing, goes through AES.decrypt in every
    // case.
    var content = spReadString(fileName, key, defaultValue)

    logd("App spReadDecrypt before [$fileName][$key]")
    content = AES.decrypt(content, "abcdef0123456789")
    logd("App spReadDecrypt after  [$fileName][$key]")
    return content
}

fun playSound(@RawRes rawResId: Int) {
    try {
        // The completion listener releases the player once playback ends; any exception during
        // setup is only printed.
        var mp: MediaPlayer? = MediaPlayer.create(App.get(), rawResId)
        mp!!.stop()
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
