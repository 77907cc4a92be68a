package com.garbelor.guide.question

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.support.v4.content.ContextCompat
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

import com.garbelor.guide.question.api.ApiEntity
import com.garbelor.guide.question.business.account.LoginActivity
import com.garbelor.guide.question.utils.ActivityCollector
import com.garbelor.guide.question.view.Sneaker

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
import java.math.BigInteger
import java.security.MessageDigest
import java.util.Calendar

object Candy {

  val serverUrl: String
    get() = "https://backend.app.example/index.php/"

  val CHINA = 1

  val DEBUG: Boolean
    get() = App.get().debug

  val TAG = "garbelor"

  val DURATION: Long = 500

  val DURATION_SHORT: Long = 200

  val DOT_SEPARATOR = "、"

  val FETCH_SIZE = 10

  fun logd(text: String, vararg args: Any) {
    var text = text
    if (DEBUG && !TextUtils.isEmpty(text)) {
      // Formats only when args are given, so a text holding a literal % with no args is logged as
      // is. Nothing is logged outside debug or for empty text.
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

  fun toast(text: String, duration: Int = Toast.LENGTH_SHORT) {
    Toast.makeText(App.get(), text, duration).show()
  }

  fun toastImage(resId: Int, duration: Int = Toast.LENGTH_SHORT) {
    val t = Toast(App.get())
    t.view = LayoutInflater.from(App.get()).inflate(R.layout.toast_image, null)
    (t.view.findViewById(R.id.vContent) as ImageView).setImageResource(resId)
    // Moves the toast 30dp above the screen centre.
    t.setGravity(Gravity.CENTER, 0, -convertDpToPx(30f))
    t.duration = duration
    t.show()
  }

  fun toast2(text: String, duration: Int = Toast.LENGTH_SHORT) {
    val t = Toast(App.get())
    t.view = LayoutInflater.from(App.get()).inflate(R.layout.toast_error_2, null)
    (t.view.findViewById(R.id.vMessage) as TextView).text = text
    t.setGravity(Gravity.CENTER, 0, -convertDpToPx(30f))
    t.duration = duration
    t.show()
  }

  fun spWrite(fileName: String, key: String, value: Any) {
    val sp = App.get().getSharedPreferences(fileName, android.content.Context.MODE_PRIVATE)
    val editor = sp.edit()
    if (value is String) {
      editor.putString(key, value as String?)
    } else if (value is Double) {
      // SharedPreferences has no double type, so a Double is stored as its string and must be read
      // back with spReadString. Any type not listed here throws.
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
    // apply() commits in the background without reporting failure.
    editor.apply()
  }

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

  fun hasNetwork(): Boolean {
    val connectivity = App.get().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val info = connectivity.activeNetworkInfo
    // True only when an active network exists and reports both isConnected and the CONNECTED
    // state. No active network gives false.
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
    // Null when cmdline cannot be read or is empty.
    return processName
  }

  val appVersionCode: Int
    get() {
      try {
        val pi = App.get().packageManager.getPackageInfo(App.get().packageName, 0)
        return pi.versionCode
      } catch (e: Exception) {
        e.printStackTrace()
      }

      // -1 means the package info could not be read.
      return -1
    }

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

  fun convertDpToPx(dp: Float): Int {
    val dm = DisplayMetrics()
    //取得窗口属性
    (App.get().getSystemService(Context.WINDOW_SERVICE) as WindowManager)
        .defaultDisplay.getMetrics(dm)
    val density = dm.density  //屏幕密度比例因子
    // Adding 0.5 rounds to the nearest pixel instead of truncating. For example, 30dp at density
    // 2.75 is 82.5, which becomes 83.
    val scale = (dp * density + 0.5f).toInt()
    return scale
  }

  fun convertSpToPx(dp: Float): Int {
    val dm = DisplayMetrics()
    //取得窗口属性
    (App.get().getSystemService(Context.WINDOW_SERVICE) as WindowManager)
        .defaultDisplay.getMetrics(dm)
    val density = dm.scaledDensity  //屏幕缩放比例因子
    val scale = (dp * density + 0.5f).toInt()
    return scale
  }


  fun isDarkColorTheme(styleColor: Int): Boolean {
    //获取颜色r、g、b分量
    val r = Color.red(styleColor)
    val g = Color.green(styleColor)
    val b = Color.blue(styleColor)
    // Weighted luma of the colour. White gives 255 and is not dark, while pure red gives about 76
    // and counts as dark.
    val grayLevel = r * 0.299f + g * 0.587f + b * 0.114f
    return grayLevel < 192
  }

  fun setStatusBarDarkTheme(darkTheme: Boolean, activity: Activity): Boolean {
    logd("setStatusBarDarkTheme [$darkTheme] [${activity.javaClass.simpleName}]")
    // Only logs and always reports false.
    return false
  }

  val statusBarHeight: Int
    get() {
      val c: Class<*>?
      val obj: Any?
      val field: Field?
      val x: Int
      // Stays -1 when the internal status_bar_height dimen cannot be read.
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

  fun closeQuietly(closeable: Closeable) {
    try {
      closeable.close()
    } catch (rethrown: RuntimeException) {
      throw rethrown
    } catch (ignored: Exception) {
    }

  }

  fun calcFolderLength(file: File?): Long {
    // Sums file sizes recursively. A null or missing file counts as 0.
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
    // Red background with white text and the failure icon.
    sneaker(activity, message, R.mipmap.sneaker_failure, 0xFFFF6C6CL.toInt(), 0xFFFFFFFFL.toInt())
  }

  fun md5(plainText: String): String {
    val secretBytes = MessageDigest.getInstance("md5").digest(
        plainText.toByteArray())
    // BigInteger drops leading zero bytes, so the hex can come out short. A digest starting with
    // 0x0a gives 31 characters, and one "0" is prepended to reach 32.
    var md5code = BigInteger(1, secretBytes).toString(16)
    for (i in 0 until 32 - md5code.length) {
      md5code = "0" + md5code
    }
    return md5code
  }

  fun activity(view: View): Activity? {
    return activity(view.context)
  }

  fun activity(c: Context): Activity? {
    var c = c
    // For a DecorContext, this reads its private mPhoneWindow field and returns that window's
    // getContext(). If the reflection fails, it falls through to the unwrapping loop below.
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
    // Unwraps ContextWrapper layers until an Activity is found. Any other kind of context gives
    // null.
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

  fun isAppAlive(packageName: String = App.get().packageName): Boolean {
    val activityManager = App.get().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    val processInfos = activityManager.runningAppProcesses
    for (i in processInfos) {
      // Exact match on the process name, so only the process named after the package counts.
      if (i.processName == packageName) {
        Candy.logd(String.format("the %s is running, isAppAlive return true", packageName))
        return true
      }
    }
    Candy.logd(String.format("the %s is not running, isAppAlive return false", packageName))
    return false
  }

  fun colorBurn(RGBValues: Int): Int {
    // Only pure white is replaced, by the statusBarColor resource. Every other colour is returned
    // unchanged.
    if (RGBValues == Color.WHITE) {
      return ContextCompat.getColor(App.get(), R.color.statusBarColor)
    }
    return RGBValues
  }

  fun simpleText(content: String?, maxLength: Int): String? {
    // Null or empty content is returned unchanged. For example, "abcdef" with maxLength 4 becomes
    // "abcd..", and a string of exactly maxLength is untouched.
    return if (content.isNullOrEmpty()) content else if (content!!.length > maxLength) content.substring(0, maxLength) + ".." else content
  }

  fun saveBitmap(bitmap: Bitmap, name: String): String {
    // The current time in the name keeps repeated saves from overwriting each other.
    val f = File(Environment.getExternalStorageDirectory().absolutePath, "qr_" + name + "_" + System.currentTimeMillis() + ".png")
    var fos: FileOutputStream? = null
    return try {
      if (!f.exists()) {
        f.createNewFile()
      }
      fos = FileOutputStream(f)
      // PNG is lossless, so the quality value 90 has no effect.
      bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos)
      fos.flush()
      fos.close()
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
    val _t1 = Calendar.getInstance()
    _t1.set(t1.get(Calendar.YEAR), t1.get(Calendar.MONTH), t1.get(Calendar.DAY_OF_MONTH), 0, 0, 0)
    val _t2 = Calendar.getInstance()
    _t2.set(t2.get(Calendar.YEAR), t2.get(Calendar.MONTH), t2.get(Calendar.DAY_OF_MONTH), 0, 0, 0)
    // The dates are cut to midnight and the difference is taken with abs, so argument order does
    // not matter. Two calls on the same day give 0 + 1 = 1, and yesterday against today gives 2.
    return (Math.abs(_t1.timeInSeconds() - _t2.timeInSeconds()) / 86400).toInt() + 1
  }

  fun tryToLogin() {
    val activity = ActivityCollector.obtainTop()
    // Login is started only when a top activity exists and passes isActivityAlive.
    if (activity != null && isActivityAlive(activity)) {
      activity.startActivity(Intent(activity, LoginActivity::class.java))
      activity.overridePendingTransition(R.anim.slide_in_bottom, R.anim.keep_origin)
    }
  }

  fun assertRespCode(activity: Activity, apiEntity: ApiEntity): Boolean {
    val `is`: Boolean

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
    val self = App.get().currentUser
    // Falls back to DEFAULT_USER_ID when there is no current user or no userId.
    return self?.userId?.toString() ?: DEFAULT_USER_ID
  }

  val DEFAULT_USER_ID = "%"

}
