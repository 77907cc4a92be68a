/*
 * Shows a web page on top of the SDK's H5 activity and adds a share dialog. The activity stays
 * registered on the event bus from onCreate until onDestroy. share stores the link and callback
 * URLs in fields, and hzShareCallback reads those fields to build a deep link and report the share
 * to the SDK.
 */
package com.garbelor.guide.question.business

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import com.pelnovik.hezisdk.HzSDK
import com.pelnovik.hezisdk.b.H5
import com.pelnovik.hezisdk.bean.HzSDKAppLinksBuilder
import com.pelnovik.hezisdk.listener.HzSDKListener
import com.garbelor.guide.question.App
import com.garbelor.guide.question.BusEvent
import com.garbelor.guide.question.Candy
import com.garbelor.guide.question.R
import com.garbelor.guide.question.isActivityAlive
import com.garbelor.guide.question.logd
import com.garbelor.guide.question.toast
import com.garbelor.guide.question.view.ShareDialog
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

@SuppressLint("SetJavaScriptEnabled")
class HzWebActivity : H5() {
    companion object {
        fun setHzSDKListener(cb: HzSDKListener) {
            // The companion sets listener without any activity instance, so the value is not tied
            // to one screen.
            listener = cb
        }
    }

    private var hzLinkUrl: String? = null
    private var hzCallBackUrl: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Converts the pixel dimension to dp, e.g. 144 px at density 3 gives 48. It is assigned
        // before super.onCreate, so it is already set when the base setup runs.
        actionBarHight = (resources.getDimensionPixelSize(R.dimen.title_height) / Candy.displayDensity()).toInt()
        super.onCreate(savedInstanceState)
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        // Matches the register in onCreate; without it the bus keeps a reference to the destroyed
        // activity.
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    fun share(linkUrl: String, title: String, content: String, imgUrl: String, callBackUrl: String) {
        if (isActivityAlive(this@HzWebActivity)) {
            ShareDialog.Builder(this)
                    .setCallback(object : ShareDialog.Callback {
                        override fun onClick(dialog: Dialog, platform: String?) {
                            dialog.dismiss()
                            // Both URLs are kept whichever platform was tapped; a null or unknown
                            // platform just closes the dialog.
                            hzLinkUrl = linkUrl
                            hzCallBackUrl = callBackUrl
                            when (platform) {
                                "wechat" -> toast("请下载伴个桔子app操作")
                                "qq" -> toast("请下载伴个桔子app操作")
                                "wechat_circle" -> toast("请下载伴个桔子app操作")
                            }
                        }
                    })
                    .create()
                    .show()
        }
    }

    private fun hzShareCallback() {
        val appLinksBuilder = HzSDKAppLinksBuilder()
        val deepLink = appLinksBuilder
            .build(this)
            .configScheme("hzsdk://")
            .buildUrl(hzLinkUrl)
        logd("hzShareCallback hzLinkUrl[$hzLinkUrl]  hzCallbackUrl[$hzCallBackUrl] deepLink===>[$deepLink]")
        // A null callback URL is sent as an empty string; the deep link above is only logged.
        HzSDK.getInstance().requestShareCallBack(App.get(), hzCallBackUrl ?: "", "")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun handleBusEvent(event: BusEvent) {
    }
}
