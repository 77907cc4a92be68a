/*
 * Builds configuration beans for the ad SDK from the logged-in user and wires in one shared
 * listener for its web view events. The two builders fill the same user fields and toolbar styling
 * and differ only in tagging the bean with an event name or a position key; both return null while
 * no user is logged in. The listener opens HzWebActivity for SDK pages and forwards share clicks
 * to it.
 */
package com.garbelor.guide.question.utils

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.support.v4.content.ContextCompat

import com.pelnovik.hezisdk.bean.HzSDKBean
import com.pelnovik.hezisdk.listener.HzSDKListener
import com.pelnovik.hezisdk.views.HzSDKTriggerView
import com.garbelor.guide.question.App
import com.garbelor.guide.question.R
import com.garbelor.guide.question.business.HzWebActivity
import com.garbelor.guide.question.isActivityAlive
import com.garbelor.guide.question.loge
import com.garbelor.guide.question.startActivity

class HzUtil {
    companion object {
        val hzSDKListener = object : HzSDKListener {
            override fun onWebViewOpen(context: Context, url: String): Boolean {
                // Registers itself with HzWebActivity on every open, then starts it with the url
                // only from a live Activity; it returns true only when that activity is no longer
                // alive.
                HzWebActivity.setHzSDKListener(this)
                (context as? Activity)?.run {
                    if (!isActivityAlive(this)) return true
                    startActivity(HzWebActivity::class.java, mapOf("url" to url))
                }
                return false
            }

            override fun onWebViewShareClick(context: Context, linkUrl: String, title: String, content: String, imgUrl: String, callBackUrl: String) {
                // Sharing only runs when the SDK page is shown inside HzWebActivity; other
                // contexts are ignored.
                if (context is HzWebActivity) {
                    context.share(linkUrl, title, content, imgUrl, callBackUrl)
                }
            }

            override fun onWebViewFinish() {
            }

            override fun requestError(errorMsg: String?) {
                loge(" trigger error msg==> $errorMsg")
            }

            override fun dismissWithTrigger(isSmallIcon: Boolean, triggerView: HzSDKTriggerView): Boolean {
                // Returns the inverse of isSmallIcon: true for the full icon, false for the small
                // one.
                return !isSmallIcon
            }
        }

        /**
         * 广告 SDK 事件触发
         * eventType : 事件名称
         */
        fun generateTriggerEvent(eventType: String) : HzSDKBean ? {
            // Returns null without building a bean when there is no current user.
            val user = App.get().currentUser ?: return null
            return HzSDKBean().apply {
                this.setEvent(eventType)
                setUserName(user.userId.toString()) //用户唯一判断标识
                setMobile(user.telephone ?: "") //手机号
                setCity(user.userType.toString()) //城市字段填用户类型
                setProvince("") //省份城市
                // Any gender value other than 0 maps to 男.
                setSex(if (user.gender == 0) "女" else "男")   //性别  ：男、女
                isIconAutoPullOver = true
                isIconAutoHidden = true
                isIconAutoTransparent = true
                hzBackIcon = R.mipmap.back_black  //返回按钮图标
                hzBarBackground = Color.WHITE //设置标题栏背景色
                hzBarTitleColor =
                        ContextCompat.getColor(App.get(), R.color.normal)
                hzRightIcon = R.mipmap.share_black
                // Qualified with HzUtil because inside apply the bare name refers to the bean's
                // own property.
                hzSDKListener = HzUtil.hzSDKListener  //WebView 事件回调监听
            }
        }

        /**
         * 广告位事件，positionKey 为广告位标识
         */
        fun generateBannerEvent(positionKey: String) : HzSDKBean ? {
            val user = App.get().currentUser ?: return null
            return HzSDKBean().apply {
                // this is required because the parameter shares the property's name.
                this.positionKey = positionKey
                setUserName(user.userId.toString()) //用户唯一判断标识
                setMobile(user.telephone ?: "") //手机号
                setCity(user.userType.toString()) //城市字段填用户类型
                setProvince("") //省份城市
                setSex(if (user.gender == 0) "女" else "男")   //性别  ：男、女
                isIconAutoPullOver = true
                isIconAutoHidden = true
                isIconAutoTransparent = true
                hzBackIcon = R.mipmap.back_black  //返回按钮图标
                hzBarBackground = Color.WHITE //设置标题栏背景色
                hzBarTitleColor =
                        ContextCompat.getColor(App.get(), R.color.normal)
                hzRightIcon = R.mipmap.share_black
                hzSDKListener = HzUtil.hzSDKListener  //WebView 事件回调监听
            }
        }
    }
}
