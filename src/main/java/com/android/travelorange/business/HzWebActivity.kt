/*
 * Shows the HzSDK H5 page and lets it open a share sheet through share, which stores the link and
 * callback URL before handing off to ShareHelper. Completion comes back by two routes: QQ results
 * arrive through onActivityResult into qqShareListener, and WeChat results arrive as a BusEvent,
 * gated by wxSharePending. Either route ends in hzShareCallback, which reports the stored callback
 * URL to HzSDK. EventBus registration spans onCreate to onDestroy, so bus events reach only a live
 * instance.
 */
package com.android.travelorange.business

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import com.android.travelorange.App
import com.android.travelorange.Bus
import com.android.travelorange.BusEvent
import com.android.travelorange.Candy
import com.android.travelorange.isActivityAlive
import com.android.travelorange.logd
import com.android.travelorange.utils.ShareHelper
import com.android.travelorange.view.ShareDialog
import com.pelnovik.hezisdk.HzSDK
import com.pelnovik.hezisdk.b.H5
import com.pelnovik.hezisdk.bean.HzSDKAppLinksBuilder
import com.pelnovik.hezisdk.listener.HzSDKListener
import com.garbelor.guide.question.R
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * HzSDK 的 H5 页面，分享成功后回调 HzSDK
 */
@SuppressLint("SetJavaScriptEnabled")
class HzWebActivity : H5() {
    /**
     * Link and callback URL of the share in progress, set when a platform is chosen and read later
     * by hzShareCallback, so a newer share overwrites one that has not reported back yet.
     */
    private var hzLinkUrl: String? = null
    private var hzCallBackUrl: String? = null
    /**
     * True only between choosing a WeChat target and the next WeChat bus event, so a WeChat
     * callback arriving without a pending share is not reported to HzSDK.
     */
    private var wxSharePending = false

    private val qqShareListener = object : IUiListener {
        override fun onComplete(o: Any?) {
            logd(this, "qqShareListener onComplete")
            // The QQ result can arrive after the activity is gone, so the callback is skipped
            // then.
            if (isActivityAlive(this@HzWebActivity)) {
                hzShareCallback()
            }
        }

        override fun onCancel() {
            logd(this, "qqShareListener onCancel")
        }

        override fun onError(uiError: UiError?) {
            logd(this, "qqShareListener onError $uiError")
        }
    }


    companion object {
        /**
         * Stores the listener in the static H5.listener, so it is shared by every page instance
         * rather than bound to one.
         */
        fun setHzSDKListener(cb:HzSDKListener){
            H5.listener = cb
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        // Converts the title bar height from pixels to dp, e.g. 144 px at density 3.0 gives 48; it
        // is set before super.onCreate so the superclass already sees it there.
        actionBarHight = (resources.getDimensionPixelSize(R.dimen.title_height)/Candy.displayDensity()).toInt()
        super.onCreate(savedInstanceState)

        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    fun share(linkUrl: String, title: String, content: String, imgUrl: String, callBackUrl: String) {
        if (isActivityAlive(this)) {
            ShareDialog
                    .Builder(this)
                    .setCallback(object : ShareDialog.Callback {
                        override fun onClick(dialog: Dialog, platform: String?) {
                            dialog.dismiss()
                            hzLinkUrl = linkUrl
                            hzCallBackUrl = callBackUrl
                            // Recorded before sharing starts, because the WeChat result returns
                            // later through handleBusEvent rather than through a listener.
                            wxSharePending = platform == "wechat" || platform == "wechat_circle"
                            when (platform) {
                                "wechat" -> ShareHelper.wechat(this@HzWebActivity, linkUrl, if (title.isEmpty()) "　" else title, if (content.isEmpty()) "　" else content, imgUrl)
                                "qq" -> ShareHelper.qq(this@HzWebActivity, linkUrl, if (title.isEmpty()) "　" else title, if (content.isEmpty()) "　" else content, imgUrl, qqShareListener)
                                "wechat_circle" -> ShareHelper.wechatCircle(this@HzWebActivity, linkUrl, if (title.isEmpty()) "　" else title, if (content.isEmpty()) "　" else content, imgUrl)
                            }
                        }
                    }).create()
                    .show()
        }
    }

    private fun hzShareCallback() {
        val builder = HzSDKAppLinksBuilder()
        val result = builder.build(this)
                .configScheme("hzsdk://")
                .buildUrl(hzLinkUrl)
        logd(this,"hzShareCallback hzLinkUrl[$hzLinkUrl]  hzCallbackUrl[$hzCallBackUrl] deepLink===>[$result]")
        HzSDK.getInstance().requestShareCallBack(App.get(), hzCallBackUrl?:"",  "")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every activity result goes to the Tencent SDK so qqShareListener gets the QQ outcome;
        // the codes matched below trigger an extra handleResultData pass.
        Tencent.onActivityResultData(requestCode, resultCode, data, qqShareListener)
        // QQ 分享的结果
        if (requestCode == 10100) {
            if (resultCode == 10103 || resultCode == 10104 || resultCode == 11103) {
                Tencent.handleResultData(data, qqShareListener)
            }
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun handleBusEvent(event: BusEvent) {
        when (event.act) {
            // The pending flag is cleared on any WeChat callback, but HzSDK is told only when
            // event.obj equals 0.
            Bus.WX_SHARE_CALLBACK-> if (wxSharePending) { wxSharePending = false; if (event.obj == 0) hzShareCallback() }
        }
    }
}
