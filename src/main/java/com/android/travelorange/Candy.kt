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

object Candy {

    val TAG = "guideapp"


    val DEBUG: Boolean
        get() = App.get().debug


    val serverUrl: String
        get() = "https://api.guide-app.example/index.php/"


    val DEFAULT_USER_ID = "%"

    val DOT_SEPARATOR = "、"

    val DURATION = 500L

    val DURATION_SHORT = 200L


    val FETCH_SIZE = 10

    /**
     * 中国
     */
    val CHINA = 1


    fun logd(text: String, vararg args: Any) {
        var _t = text
        if (DEBUG && !TextUtils.isEmpty(_t)) {
            // Formats only when args are given, so a text containing a literal "%" and no args is
            // logged as is instead of failing in String.format.
            if (args.isNotEmpty()) {
                _t = String.format(_t, *args)
            }
            Log.d(TAG, _t)
        }
    }

    fun loge(text: String, vararg args: Any) {
        var _t = text
        if (DEBUG && !TextUtils.isEmpty(_t)) {
            if (args.isNotEmpty()) {
                _t = String.format(_t, *args)
            }
            Log.e(TAG, _t)
        }
    }


    fun toast(text: String, duration: Int = Toast.LENGTH_SHORT) {
        Toast.makeText(App.get(), text, duration).show()
    }


    fun toast3(resId: Int, duration: Int = Toast.LENGTH_SHORT) {
        val t = Toast(App.get())
        t.view = LayoutInflater.from(App.get()).inflate(R.layout.toast_image, null)
        val vContent = t.view.findViewById<ImageView>(R.id.vContent)
        vContent.setImageResource(resId)
        // Moves the toast 30dp up from the exact center.
        t.setGravity(Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL, 0, -convertDpToPx(30f))
        t.setDuration(duration)
        t.show()
    }


    fun toast2(text: String, duration: Int = Toast.LENGTH_SHORT) {
        val t = Toast(App.get())
        t.view = LayoutInflater.from(App.get()).inflate(R.layout.toast_error_2, null)
        val vMessage = t.view.findViewById<TextView>(R.id.vMessage)
        vMessage.text = text
        t.setGravity(Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL, 0, -convertDpToPx(30f))
        t.setDuration(duration)
        t.show()
    }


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
        Candy.logd("spWrite [$fileName] [$key] $value")
        editor.apply()
    }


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


    fun hasNetwork(): Boolean {
        val cm = App.get().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = cm.activeNetworkInfo
        // activeNetworkInfo is null when no network is active.
        return activeNetwork != null && activeNetwork.isConnected && activeNetwork.state == NetworkInfo.State.CONNECTED
    }


    fun getAppVersionCode(): Int {
        var _t: Int
        try {
            val packInfo = App.get().packageManager.getPackageInfo(App.get().packageName, 0)
            _t = packInfo.versionCode
        } catch (e: Exception) {
            e.printStackTrace()
            // -1 marks that the package info could not be read.
            _t = -1
        }

        return _t
    }


    fun getAppVersionName(): String {
        var _t: String
        try {
            val packInfo = App.get().packageManager.getPackageInfo(App.get().packageName, 0)
            _t = packInfo.versionName
        } catch (e: Exception) {
            e.printStackTrace()
            _t = ""
        }

        return _t
    }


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


    fun displayDensity(): Float {
        val dm = DisplayMetrics()
        val wm = App.get().getSystemService(Context.WINDOW_SERVICE) as WindowManager
        wm.defaultDisplay.getMetrics(dm)
        return dm.density
    }


    fun convertDpToPx(dp: Float): Int {
        val dm = DisplayMetrics()
        val wm = App.get().getSystemService(Context.WINDOW_SERVICE) as WindowManager
        wm.defaultDisplay.getMetrics(dm)
        // Adding 0.5 before truncating rounds to the nearest pixel, e.g. 30dp at density 2.75 is
        // 82.5 and becomes 83.
        return (dp * dm.density + 0.5f).toInt()
    }


    fun convertSpToPx(dp: Float): Int {
        val dm = DisplayMetrics()
        val wm = App.get().getSystemService(Context.WINDOW_SERVICE) as WindowManager
        wm.defaultDisplay.getMetrics(dm)
        return (dp * dm.scaledDensity + 0.5f).toInt()
    }


    fun getStatusBarHeight(): Int {
        // Stays -1 when the reflective lookup of the internal dimension fails.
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


    fun calcFolderLength(file: File?): Long {
        var size: Long = 0
        if (file != null && file.exists()) {
            if (!file.isFile) {
                // Recurses into subfolders and sums only file lengths. A null or missing file
                // counts as 0.
                for (nextfile in file.listFiles()) {
                    size += calcFolderLength(nextfile)
                }
            } else {
                size = file.length()
            }
        }
        return size
    }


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


    fun sneakerError(activity: RxAppCompatActivity, message: String) {
        sneaker(activity, message, R.mipmap.sneaker_failure, 0xffFF6C6C.toInt(), 0xffFFFFFF.toInt())
    }


    /**
     * Hashes the string's bytes in the platform default charset and returns 32 lowercase hex
     * digits.
     */
    fun md5(plainText: String): String {
        val md5 = MessageDigest.getInstance("md5")
        val secretBytes: ByteArray

        secretBytes = md5.digest(plainText.toByteArray())
        // Signum 1 keeps the digest positive, but toString(16) drops leading zeros, so a digest
        // starting 0x0a gives only 31 digits.
        var md5code = BigInteger(1, secretBytes).toString(16)
        // Left-pads back to 32 digits; in the 31-digit case one "0" is added.
        for (i in 0 until 32 - md5code.length) {
            md5code = "0" + md5code
        }
        return md5code
    }


    fun qrCode(value: String, qrW: Int, qrH: Int): Bitmap? {
        var qrBitmap: Bitmap? = null
        try {
            val hints = Hashtable<EncodeHintType, String>()
            // 内容按 utf-8 编码
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8")
            val bitMatrix = QRCodeWriter().encode(value, BarcodeFormat.QR_CODE, qrW, qrH, hints)
            // Pixels are row-major, so (x, y) maps to index y * qrW + x. Set modules are opaque
            // black and the rest opaque white.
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
            qrBitmap = Bitmap.createBitmap(qrW, qrH, Bitmap.Config.ARGB_8888)
            qrBitmap.setPixels(pixels, 0, qrW, 0, 0, qrW, qrH)
        } catch (e: WriterException) {
            e.printStackTrace()
        }

        // Null when encoding fails with a WriterException.
        return qrBitmap
    }


    fun activity(view: View): Activity {
        val context = view.context
        return activity(context)
    }


    fun activity(c: Context): Activity {
        var context = c
        // A view's context can be a DecorContext that does not wrap the Activity. Its window's
        // context is read reflectively, and on failure the code falls through to the unwrapping
        // loop.
        if (context.javaClass.name.contains("com.android.internal.policy.DecorContext")) {
            try {
                val field = context.javaClass.getDeclaredField("mPhoneWindow")
                field.isAccessible = true
                val obj = field.get(context)
                val m1 = obj.javaClass.getMethod("getContext")
                return m1.invoke(obj) as Activity
            } catch (err: Exception) {
                err.printStackTrace()
            }

        }

        // Unwraps ContextWrappers until an Activity is found. A chain that ends without one throws
        // instead of returning null.
        while (context !is Activity) {
            if (context is ContextWrapper) {
                context = context.baseContext
            } else {
                throw RuntimeException("666 can not find activity from context")
            }
        }

        return context
    }


    fun simpleText(content: String?, maxLength: Int): String? {
        var _t = content
        if (!content.isNullOrEmpty()) {
            if (content.length > maxLength) {
                // The result can be maxLength + 2 characters long because ".." is appended after
                // the cut. Null or empty input is returned unchanged.
                _t = content.substring(0, maxLength) + ".."
            }
        }
        return _t
    }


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
            // PNG is lossless, so the quality value 90 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, out)
            out.flush()
            // The stream is closed before insertImage so the gallery copy reads a complete file.
            out.close()
            result = MediaStore.Images.Media.insertImage(App.get().contentResolver,
                    f.absolutePath, f.name, null)
            App.get().sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(f)))
        } catch (e: IOException) {
            e.printStackTrace()
            if (out != null) {
                out.close()
            }

        }

        // Empty when writing failed; otherwise the value returned by insertImage.
        return result
    }


    /**
     * Counts calendar days inclusively and ignores the time of day, so the same day gives 1 and
     * Jan 1 to Jan 3 gives 3. Argument order does not matter because of the abs.
     */
    fun timeInterval(t1: Calendar, t2: Calendar): Int {
        val _t1 = Calendar.getInstance()
        _t1.set(t1[Calendar.YEAR], t1[Calendar.MONTH], t1[Calendar.DAY_OF_MONTH], 0, 0, 0)
        val _t2 = Calendar.getInstance()
        _t2.set(t2[Calendar.YEAR], t2[Calendar.MONTH], t2[Calendar.DAY_OF_MONTH], 0, 0, 0)
        return (Math.abs(timeInSeconds(_t1) - timeInSeconds(_t2)) / (3600 * 24)).toInt() + 1
    }


    fun tryToLogin() {
        val theActivity = ActivityCollector.obtainTop()
        // Does nothing when there is no top activity or it is no longer alive.
        if (theActivity != null && isActivityAlive(theActivity)) {
            val i = Intent(theActivity, LoginActivity::class.java)
            theActivity.setCustomActivityOpenAnimation(true)
            theActivity.startActivity(i)
            // Must follow startActivity for the slide-in animation to apply to this transition.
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
        // Only ERR_OK returns true. An expired session also opens login, and any other error
        // toasts errMsg or an empty string.
        if (apiEntity.err == ApiEntity.ERR_OK) {
            result = true
        } else if (apiEntity.err == ApiEntity.ERR_EXPIRED_SESSION) {
            toast("会话过期，请重新登录")
            tryToLogin()
        } else {
            toast(apiEntity.errMsg ?: "")
        }

        return result
    }


    fun obtainOperateUid(): String {
        val self = App.get().getCurrentUser()
        // Falls back to DEFAULT_USER_ID when no user is signed in.
        return if (self != null) self.userId.toString() else DEFAULT_USER_ID
    }
}
