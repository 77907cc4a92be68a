/*
 * Builds configuration beans for the HzSDK trigger and banner events from the logged-in user. It
 * also supplies the single listener that the SDK calls back into. Both builders read
 * App.get().currentUser and copy its id, type and gender, plus a stored phone number, into a new
 * HzSDKBean. They set the same bar icons and colours on each bean and attach hzSDKListener. When
 * the SDK asks to open a web page, the listener registers itself with HzWebActivity and starts
 * that activity, and share clicks go to the HzWebActivity that raised them.
 */
package com.android.travelorange.utils

import android.app.Activity
import android.content.Context
import android.graphics.Color
import com.android.travelorange.App
import com.android.travelorange.business.HzWebActivity
import com.android.travelorange.compatGetColor
import com.android.travelorange.isActivityAlive
import com.android.travelorange.loge
import com.android.travelorange.spReadString
import com.android.travelorange.startActivity
import com.pelnovik.hezisdk.bean.HzSDKBean
import com.pelnovik.hezisdk.listener.HzSDKListener
import com.pelnovik.hezisdk.views.HzSDKTriggerView
import com.garbelor.guide.question.R

/**
 * 河子 SDK 工具类
 */
class HzUtil {

    companion object {

        /**
         * One listener instance lives in the companion object and is set on every bean built here,
         * so trigger and banner events share the same callbacks.
         */
        val hzSDKListener: HzSDKListener = object : HzSDKListener {

            override fun onWebViewOpen(context: Context, url: String): Boolean {
                // The listener is handed to HzWebActivity before the context checks, so it is
                // registered even when no activity gets started.
                HzWebActivity.setHzSDKListener(this)
                // 页面已销毁时返回 true，否则自行打开 HzWebActivity 并返回 false
                var handled = false
                // A context that is not an Activity falls through with handled still false and
                // nothing started.
                if (context is Activity) {
                    if (context.isActivityAlive()) {
                        context.startActivity(
                            HzWebActivity::class.java,
                            mapOf("url" to url)
                        )
                    } else {
                        handled = true
                    }
                }
                return handled
            }

            override fun onWebViewFinish() {}

            override fun requestError(errorMsg: String?) {
                // Request errors are only logged; nothing is shown to the user and nothing is
                // retried here.
                loge(" trigger error msg==> $errorMsg")
            }

            override fun onWebViewShareClick(
                context: Context,
                linkUrl: String,
                title: String,
                content: String,
                imgUrl: String,
                callBackUrl: String
            ) {
                // Only an HzWebActivity can run the share; a share click from any other context is
                // dropped.
                if (context is HzWebActivity) {
                    context.share(linkUrl, title, content, imgUrl, callBackUrl)
                }
            }

            // Returns true for the full-size trigger view and false for the small icon; for
            // example, isSmallIcon = true gives false.
            override fun dismissWithTrigger(isSmallIcon: Boolean, triggerView: HzSDKTriggerView) =
                !isSmallIcon
        }

        /**
         * 触发事件配置
         */
        fun generateTriggerEvent(eventType: String): HzSDKBean? {
            // With no logged-in user the run block is skipped and the method returns null, so
            // callers must handle a missing bean.
            return App.get().currentUser?.run {
                HzSDKBean().also {
                    it.event = eventType
                    // userName takes the user id as text, and city takes the user type as text;
                    // province is always set to an empty string.
                    it.userName = "$userId"
                    // The phone number comes from the stored "last_login_telephone" entry under
                    // "account", not from the user object.
                    it.mobile = spReadString("account", "last_login_telephone")
                    it.city = "$userType"
                    it.province = ""
                    // Only gender 0 maps to the female label; any other value, such as 1 or 2,
                    // yields the male label.
                    it.sex = if (gender == 0) "女" else "男"
                    it.iconAutoPullOver = true
                    it.iconAutoHidden = true
                    it.iconAutoTransparent = true
                    it.hzBackIcon = R.mipmap.back_black
                    it.hzBarBackground = Color.WHITE
                    it.hzBarTitleColor = compatGetColor(R.color.normal)
                    it.hzRightIcon = R.mipmap.share_black
                    it.hzSDKListener = hzSDKListener
                }
            }
        }

        /**
         * 灯箱事件配置
         */
        fun generateBannerEvent(positionKey: String): HzSDKBean? {
            return App.get().currentUser?.run {
                HzSDKBean().also {
                    // This is the only difference from generateTriggerEvent: the bean carries a
                    // position key instead of an event type, and every other field is set the same
                    // way.
                    it.positionKey = positionKey
                    it.userName = "$userId"
                    it.mobile = spReadString("account", "last_login_telephone")
                    it.city = "$userType"
                    it.province = ""
                    it.sex = if (gender == 0) "女" else "男"
                    it.iconAutoPullOver = true
                    it.iconAutoHidden = true
                    it.iconAutoTransparent = true
                    it.hzBackIcon = R.mipmap.back_black
                    it.hzBarBackground = Color.WHITE
                    it.hzBarTitleColor = compatGetColor(R.color.normal)
                    it.hzRightIcon = R.mipmap.share_black
                    it.hzSDKListener = hzSDKListener
                }
            }
        }
    }

}
