/*
 * Runs the profile settings screen: it totals the disk size of the Tiny compress folder and the
 * Glide photo cache, clears both on tap, lets the user pick which time slots they accept orders
 * in, and logs out. A slot choice is sent to the server first, and only on success is it stored in
 * shared preferences under a key that includes the current user's id and shown. onCreate reads
 * that stored value back to fill the label. Logout also waits for the server; on success it ends
 * the IM session, removes the push alias, clears the current user and closes the screen.
 */
package com.android.travelorange.business.profile

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.view.View
import cn.jpush.android.api.JPushInterface
import com.android.travelorange.App
import com.android.travelorange.BaseActivity
import com.android.travelorange.Candy
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.EmptyEntity
import com.android.travelorange.compatGetColor
import com.android.travelorange.logd
import com.android.travelorange.spReadString
import com.android.travelorange.spWrite
import com.android.travelorange.startActivity
import com.android.travelorange.view.SheetDialog
import com.bumptech.glide.Glide
import com.garbelor.guide.question.R
import com.zxy.tiny.Tiny
import com.zxy.tiny.core.FileKit
import io.reactivex.Observable
import io.rong.imlib.RongIMClient
import kotlinx.android.synthetic.main.settings_activity.*
import java.util.concurrent.TimeUnit

//  设置
@SuppressLint("SetTextI18n")
class SettingsActivity : BaseActivity() {

    /**
     * Step between size units: totals below 1024 are shown in B, below 1024 × 1024 in KB, and
     * otherwise in MB.
     */
    private val UNIT = 1024f

    override fun onCreate(savedInstanceState: Bundle?) {
        setAnalyticsPageName("设置")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.settings_activity)

        // Fixed at 0, so the shown total only counts the Tiny and Glide folders.
        val httpCacheSize = 0L
        val tinyCacheSize = Candy.calcFolderLength(FileKit.getDefaultFileCompressDirectory())
        val glideCacheSize = Candy.calcFolderLength(Glide.getPhotoCacheDir(this))
        logd(this, "#httpCacheSize $httpCacheSize #tinyCacheSize $tinyCacheSize #glideCacheSize $glideCacheSize")

        vClearValue.text = calcClearValue(httpCacheSize, tinyCacheSize, glideCacheSize)

        layClear.setOnClickListener {
            // The row is disabled and its title dimmed so another tap cannot start a second clear
            // while one is running; the success callback turns it back on.
            layClear.isEnabled = false
            vClearTitle.setTextColor(compatGetColor(this, R.color.hint))

            vClearLoading.visibility = View.VISIBLE
            val loading = vClearLoading.drawable
            if (loading is AnimationDrawable) loading.start()

            // The result arrives 500 ms after clearing finishes, so the loading animation stays on
            // screen at least that long.
            rxClearCache()
                    .delay(500, TimeUnit.MILLISECONDS)
                    .requestSchedulers()
                    .attach(this)
                    .subscribe({
                        layClear.isEnabled = true
                        // Shown as zero straight away; the folders are not measured again.
                        vClearValue.text = "0B"
                        vClearTitle.setTextColor(0xFF1F1F1F.toInt())
                        val loading2 = vClearLoading.drawable
                        if (loading2 is AnimationDrawable) loading2.stop()
                        vClearLoading.visibility = View.GONE
                    }, {

                    })
        }

        layExit.setOnClickListener { requestLogout() }
        layAbout.setOnClickListener { startActivity(this, AboutActivity::class.java) }
        layFeedback.setOnClickListener { startActivity(this, FeedbackActivity::class.java) }

        layOrder.setOnClickListener {
            SheetDialog.Builder(this)
                    .addMenu("全天", DialogInterface.OnClickListener { dialog, i ->
                        dialog.dismiss()
                        // The three menu entries send mode codes "1", "2" and "3", the same codes
                        // refreshOrderFreeTime maps back to labels.
                        requestSetOrderFreeTime("1")
                    })
                    .addMenu("双休", DialogInterface.OnClickListener { dialog, i ->
                        dialog.dismiss()
                        requestSetOrderFreeTime("2")
                    })
                    .addMenu("周日", DialogInterface.OnClickListener { dialog, i ->
                        dialog.dismiss()
                        requestSetOrderFreeTime("3")
                    })
                    .create()
                    .show()
        }

        layUnregister.setOnClickListener { startActivity(this, UnregisterActivity::class.java) }

        // onCreate needs a logged-in user; a null currentUser throws here.
        val self = App.get().currentUser!!
        // With nothing stored yet, the default "1" is used, so the label reads 全天 and that default
        // is written back by refreshOrderFreeTime.
        val orderFreeTime = spReadString(this, "app", "orderFreeTime#${self.userId}", "1")
        refreshOrderFreeTime(orderFreeTime)
    }

    // 接受订单的可支配时段 1=全天 2=双休 3=周日
    fun requestSetOrderFreeTime(mode: String) {
        // The label and stored value change only in onSuccess, so local state follows what the
        // server accepted.
        requester(this).changeUserSettingsConfig(1, mode)
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                    override fun onSuccess(o: EmptyEntity) {
                        refreshOrderFreeTime(mode)
                    }
                }.ui(ReqUi().sneaker(this, "正在设置接受订单的时段", "设置完成")))
    }

    private fun calcClearValue(http: Long, tiny: Long, glide: Long): String {
        // Example: 1536 bytes is not below 1024 but is below 1048576, so it gives 1536 / 1024 =
        // 1.5 and "1.5 KB". 2048 gives "2 KB", and 500 gives "500 B".
        val total = http + tiny + glide
        return when {
            total < UNIT -> "$total B"
            total < UNIT * UNIT -> "${parse(total / UNIT)} KB"
            else -> "${parse(total / (UNIT * UNIT))} MB"
        }
    }

    private fun parse(value: Float): String {   //  对精度进行一些处理
        // Whole values drop the decimal part (2.0 becomes "2"). Others get one decimal place,
        // formatted with the default locale, so the separator can be a comma.
        return if (value % 1 == 0f) "${value.toInt()}" else String.format("%.1f", value)
    }

    /**
     * The clearing runs only when the Observable is subscribed, on the thread chosen downstream.
     * This matters because Glide's clearDiskCache must not run on the main thread.
     */
    fun rxClearCache() = Observable.create<Boolean> { e ->
        Tiny.getInstance().clearCompressDirectory()    //  清空tiny在此APP下的缓存
        Glide.get(this).clearDiskCache() //  清空 glide 的磁盘缓存

        // It emits a single true and then completes; the subscriber ignores the value.
        e.onNext(true)
        e.onComplete()
    }

    // 接受订单的可支配时段 1=全天 2=双休 3=周日
    private fun refreshOrderFreeTime(value: String) {
        val self = App.get().currentUser!!
        // Each refresh also saves the value under this user's key, so the choice survives restarts
        // and is kept apart per account. Codes other than 1 to 3 blank the label.
        spWrite(this, "app", "orderFreeTime#${self.userId}", value)

        when (value) {
            "1" -> vOrderState.text = "全天"
            "2" -> vOrderState.text = "双休"
            "3" -> vOrderState.text = "周日"
            else -> vOrderState.text = ""
        }
    }

    private fun requestLogout() {
        requester(this)
                .logout()
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                    override fun onSuccess(o: EmptyEntity) {
                        logd(this, "ApiServiceImpl RongIMClient.logout")
                        // Only after the server confirms logout are the IM connection and the push
                        // alias (sequence 1) removed; then the current user is cleared and the
                        // screen closes.
                        RongIMClient.getInstance().logout()
                        logd(this, "ApiServiceImpl JPushInterface.deleteAlias 1")
                        JPushInterface.deleteAlias(App.get(), 1)

                        App.get().currentUser = null
                        finish()
                    }
                }.ui(ReqUi().sneaker(this, "正在退出登录", "已退出登录")))
    }

}
