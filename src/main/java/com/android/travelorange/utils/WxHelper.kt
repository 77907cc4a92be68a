/*
 * Runs WeChat sign-in from the app side. login hands an authorization request to the SDK,
 * rxQuestQueryWxOAuth2 exchanges the resulting code for an access token and openid, and
 * rxQuestQueryWXUserInfo then fetches the profile with them. The app id and secret are read lazily
 * from manifest meta-data and cached in volatile fields. Each Observable sends its request only
 * when subscribed, builds its own OkHttp client, and emits one parsed object or an error.
 */
package com.android.travelorange.utils

import android.content.pm.PackageManager
import com.android.travelorange.App
import com.android.travelorange.fromJson
import com.android.travelorange.loge
import com.android.travelorange.logd
import com.android.travelorange.toast
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import io.reactivex.Observable

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor

class WxHelper {
    companion object {

        /**
         * Null until a meta-data read succeeds; volatile so a value loaded on one thread is seen
         * on others.
         */
        @Volatile
        private var wechatAppId: String? = null

        @Volatile
        private var wechatSecret: String? = null

        /** The setting guide.wx.url points the WeChat web API calls at another server (the stand-in on this machine). */
        private val wxApiUrl get() = System.getProperty("guide.wx.url") ?: "https://api.weixin.qq.com/"

        /**
         * If iwxapi returns null, the request is dropped without notice.
         */
        fun login() {
            val req = SendAuth.Req()
            req.scope = "snsapi_userinfo"
            req.state = "garbelor_guide_wechat_sdk"
            iwxapi()?.sendReq(req)
        }

        fun rxQuestQueryWxOAuth2(code: String): Observable<WXOAuth2Resp> {
            // Every subscription issues a new request.
            return Observable.create<WXOAuth2Resp> { e ->
                val okbuilder = OkHttpClient.Builder()
                okbuilder.addInterceptor(HttpLoggingInterceptor()
                        .setLevel(if (App.get().debug) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE))
                // The base URL is joined to "sns/" with no separator, so a guide.wx.url override
                // must end in a slash. A null id or secret is inserted as the text "null".
                val authUrl = "${wxApiUrl}sns/oauth2/access_token?appid=${wechatAppId()}&secret=${wechatSecret()}&code=$code&grant_type=authorization_code"
                // the part from "&secret=" on carries the app secret and is kept out of the log
                logd(this@Companion, "rxQuestQueryWxOAuth2 enqueue authUrl: ${authUrl.substringBefore("&secret=")}")
                val requ = Request.Builder().url(authUrl).build()
                // Both callbacks run on OkHttp's worker thread, so subscribers receive results
                // there unless they switch schedulers.
                okbuilder.build().newCall(requ).enqueue(object : Callback {
                    override fun onResponse(call: Call?, response: Response?) {
                        val resp = response?.body()?.bytes()
                        resp?.let {
                            logd(this, "rxQuestQueryWxOAuth2 enqueue resp: ${String(resp)}")
                            val mWXOAuth2Resp = fromJson(this, String(resp), WXOAuth2Resp::class.java)
                            // A present errcode marks a failed reply. Otherwise the object is
                            // emitted once, followed by completion.
                            if (null != mWXOAuth2Resp.errcode) {
                                logd(this, "WX[${mWXOAuth2Resp.errcode}][${mWXOAuth2Resp.errmsg}]")
                                e.onError(IllegalArgumentException("WX[${mWXOAuth2Resp.errcode}][${mWXOAuth2Resp.errmsg}]"))
                            } else {
                                e.onNext(mWXOAuth2Resp)
                                e.onComplete()
                            }
                        }
                    }

                    override fun onFailure(call: Call?, err: IOException?) {
                        loge(this, "rxQuestQueryWxOAuth2 enqueue onFailure: ${authUrl.substringBefore("&secret=")}")
                        // The message of the original exception is kept but its type is not; a
                        // null message gets a fixed fallback.
                        e.onError(IOException(err?.message ?: "rxQuestQueryWxOAuth2 onFailure"))
                    }
                })
            }
        }

        /**
         * Needs a successful WXOAuth2Resp, because its access_token and openid go into the query
         * string.
         */
        fun rxQuestQueryWXUserInfo(ai: WXOAuth2Resp): Observable<WXUserInfo> {
            return Observable.create<WXUserInfo> { e ->
                val okbuilder = OkHttpClient.Builder()
                okbuilder.addInterceptor(HttpLoggingInterceptor()
                        .setLevel(if (App.get().debug) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE))
                val requestUrl = "${wxApiUrl}sns/userinfo?access_token=${ai.access_token}&openid=${ai.openid}"
                logd(WxHelper, "rxQuestQueryWXUserInfo enqueue requestUrl: ${requestUrl.substringBefore("?")}")
                val requ = Request.Builder().url(requestUrl).build()
                okbuilder.build().newCall(requ).enqueue(object : Callback {
                    override fun onResponse(call: Call?, response: Response?) {
                        val resp = response?.body()?.bytes()
                        resp?.let {
                            logd(this, "rxQuestQueryWXUserInfo enqueue resp : $resp")
                            // The body is parsed first as WXOAuth2Resp only to read errcode and
                            // errmsg, and then as WXUserInfo.
                            val errResp = fromJson(this, String(resp), WXOAuth2Resp::class.java)
                            if (null != errResp.errcode) {
                                logd(this, "WX[${errResp.errcode}][${errResp.errmsg}]")
                                e.onError(IllegalArgumentException("WX[${errResp.errcode}][${errResp.errmsg}]"))
                            } else {
                                val wxUserInfo = fromJson(this, String(resp), WXUserInfo::class.java)
                                e.onNext(wxUserInfo)
                                e.onComplete()
                            }
                        }
                    }

                    override fun onFailure(call: Call?, err: IOException?) {
                        loge(this, "rxQuestQueryWXUserInfo enqueue onFailure: ${requestUrl.substringBefore("?")}")
                        e.onError(IOException(err?.message ?: "rxQuestQueryWXUserInfo onFailure"))
                    }
                })
            }
        }

        /**
         * A null result is not cached, so the lookup repeats on later calls. Any failure, such as
         * a missing meta-data bundle, shows a toast and returns null.
         */
        internal fun wechatSecret(): String? {
            try {
                if (null == wechatSecret) {
                    wechatSecret = App.get().packageManager.getApplicationInfo(App.get().packageName, PackageManager.GET_META_DATA).metaData.getString("WECHAT_SECRET")
                    logd(WxHelper, "wechatSecret loaded: ${wechatSecret != null}")
                }
            } catch (e: Exception) {
                e.printStackTrace()
                toast(WxHelper, "wechatSecret setup fail")
            }
            return wechatSecret
        }

        /**
         * Nothing is cached: every call creates and registers a new API object, and any exception
         * shows a toast and yields null.
         */
        fun iwxapi(): IWXAPI? {
            var iwxapi: IWXAPI? = null
            try {
                val api = WXAPIFactory.createWXAPI(App.get(), wechatAppId(), true)
                api.registerApp(wechatAppId())
                iwxapi = api
            } catch (e: Exception) {
                e.printStackTrace()
                toast(WxHelper, "iwxapi setup fail")
            }
            return iwxapi
        }

        /**
         * Uses the same lazy load as wechatSecret, but logs the id itself.
         */
        internal fun wechatAppId(): String? {
            try {
                if (null == wechatAppId) {
                    wechatAppId = App.get().packageManager.getApplicationInfo(App.get().getPackageName(), PackageManager.GET_META_DATA).metaData.getString("WECHAT_APP_ID")
                    logd(WxHelper, "wechatAppId $wechatAppId")
                }
            } catch (e: Exception) {
                e.printStackTrace()
                toast(WxHelper, "wechatAppId setup fail")
            }
            return wechatAppId
        }
    }
}
