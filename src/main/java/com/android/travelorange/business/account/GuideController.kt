/*
 * Runs the guide account requests (registration, password or SMS login, WeChat login and binding a
 * telephone to an account) and turns a successful response into a stored session. Each entry
 * method builds a request with requester, applies requestSchedulers and attach(holder), and
 * subscribes. On success it hands the result to refreshGuideProperties, which writes login details
 * to shared preferences, starts the RongIM connection and then calls queryGuideInfo. Only
 * queryGuideInfo calls the caller's onSuccess, with the profile it fetched and after setting
 * App.get().currentUser, so the caller sees success only once both requests succeed. Errors from
 * either request go to callback.onError.
 */
package com.android.travelorange.business.account

import com.android.travelorange.App
import com.android.travelorange.logd
import com.android.travelorange.loge
import com.android.travelorange.spWrite
import com.android.travelorange.spWriteEncrypt
import com.android.travelorange.toJson
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.resp.GuideInfo
import com.android.travelorange.business.home.UserConfigEntity
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import io.rong.imlib.RongIMClient

/**
 * holder is the activity passed to attach for every request made here.
 */
class GuideController(internal val holder: RxAppCompatActivity) {

    fun register(platformId: String, password: String, smsCode: String, fillInvitationCode: String?, client: Int, userType: Int, areaCode: String, callback: SimpleObserver<GuideInfo, GuideInfo>) {
        requester(this).register(platformId, password, smsCode, fillInvitationCode, client, userType, areaCode)
                .requestSchedulers()
                .attach(holder)
                .subscribe(object : SimpleObserver<GuideInfo, GuideInfo>() {
                    // The login response is not passed to callback here; it goes on to a second
                    // request.
                    override fun onSuccess(o: GuideInfo) {
                        refreshGuideProperties(o, callback)
                    }

                    override fun onError(e: Throwable) {
                        super.onError(e)
                        callback.onError(e)
                    }
                }.ui(ReqUi().toast2()))
    }

    /**
     * Unlike the other entry points, this subscription is not given a ReqUi toast2 setting.
     */
    fun loginWx(openId: String, userName: String, userType: Int, callback: SimpleObserver<GuideInfo, GuideInfo>) {
        requester(this).loginWx(openId, userName, userType)
                .requestSchedulers()
                .attach(holder)
                .subscribe(object : SimpleObserver<GuideInfo, GuideInfo>() {
                    override fun onSuccess(o: GuideInfo) {
                        refreshGuideProperties(o, callback)
                    }

                    override fun onError(e: Throwable) {
                        super.onError(e)
                        callback.onError(e)
                    }
                })
    }

    fun login(platformId: String, loginType: String, password: String?, smsCode: String?, platform: Int, userType: Int, callback: SimpleObserver<GuideInfo, GuideInfo>) {
        requester(this).login(platformId, loginType, password, smsCode, platform, userType)
                .requestSchedulers()
                .attach(holder)
                .subscribe(object : SimpleObserver<GuideInfo, GuideInfo>() {
                    override fun onSuccess(o: GuideInfo) {
                        refreshGuideProperties(o, callback)
                    }

                    override fun onError(e: Throwable) {
                        super.onError(e)
                        callback.onError(e)
                    }
                }.ui(ReqUi().toast2()))
    }

    /**
     * Runs between the account request and the profile query, recording the last login telephone,
     * area code and RongIM token before chaining to queryGuideInfo.
     */
    private fun refreshGuideProperties(o: GuideInfo, callback: SimpleObserver<GuideInfo, GuideInfo>) {
        o.userObj.apply {
            // Stores the content of the first userSetup entry with setupType 1 under a key
            // suffixed with the user id, falling back to "1" when the list is null or has no such
            // entry.
            this@GuideController.spWrite("app", "orderFreeTime#$userId", this.userSetup?.find { it.setupType == 1 }?.content ?: "1") // 写入免费提成的前多少个订单
            // platformId and areaCode must be non-null here; otherwise the !! throws inside
            // onSuccess.
            this@GuideController.spWrite("account", "last_login_telephone", this.platformId!!)
            this@GuideController.spWrite("account", "last_login_area_code", this.areaCode!!)
            // A missing token is stored as an empty string, while the connect call below is
            // skipped for it.
            this@GuideController.spWrite("account", "last_login_ry_token", this.ryToken ?: "")
            internalJPushAliasBind("$userId")
            // The connect runs asynchronously and its result is only logged, so queryGuideInfo
            // starts without waiting for it.
            internalRongCouldLogin(this.ryToken)
        }
        // callback receives the profile from this second request, not the response passed in as o.
        queryGuideInfo(o.userObj.userId, callback)
    }

    fun accountBindingTel(openId: String, telephone: String, areaCode: String, smsCode: String, userType: Int, userName: String, callback: SimpleObserver<GuideInfo, GuideInfo>) {
        requester(this).accountBindingTel(openId, telephone, areaCode, smsCode, userType, userName)
                .requestSchedulers()
                .attach(holder)
                .subscribe(object : SimpleObserver<GuideInfo, GuideInfo>() {
                    override fun onSuccess(o: GuideInfo) {
                        refreshGuideProperties(o, callback)
                    }

                    override fun onError(e: Throwable) {
                        super.onError(e)
                        callback.onError(e)
                    }
                }.ui(ReqUi().toast2()))
    }

    /**
     * This is the only method here that forwards onComplete to callback, so on the login paths
     * callback.onComplete comes from this request.
     */
    fun queryGuideInfo(userId: Long, callback: SimpleObserver<GuideInfo, GuideInfo>) {
        requester(this).queryGuideInfo(userId)
                .requestSchedulers()
                .attach(holder)
                .subscribe(object : SimpleObserver<GuideInfo, GuideInfo>() {
                    override fun onSuccess(o: GuideInfo) {
                        // currentUser is set before the caller's onSuccess runs, so the callback
                        // can already read it.
                        App.get().currentUser = o.guideObj
                        // The car information is serialized to JSON and stored encrypted under a
                        // key suffixed with the user id.
                        spWriteEncrypt("account", "certificateCarInfo_encrypt#${o.guideObj.userId}", toJson(o.guideObj.carInfo))
                        callback.onSuccess(o)
                    }

                    override fun onError(e: Throwable) {
                        super.onError(e)
                        callback.onError(e)
                    }

                    override fun onComplete() {
                        super.onComplete()
                        callback.onComplete()
                    }
                }.ui(ReqUi().toast2()))
    }

    private fun internalRongCouldLogin(RYToken: String?) {
        logd("ApiServiceImpl RongIMClient.connect")
        // A null token means no IM connection is attempted.
        if (RYToken != null) {
            RongIMClient.connect(RYToken, object : RongIMClient.ConnectCallback() {
                override fun onTokenIncorrect() {
                    logd("ApiServiceImpl RongIMClient.connect onTokenIncorrect")
                }

                override fun onSuccess(s: String) {
                    logd("ApiServiceImpl RongIMClient.connect success")
                }

                override fun onError(e: RongIMClient.ErrorCode) {
                    loge("ApiServiceImpl RongIMClient.connect Error [$e]")
                }
            })
        }
    }

    /**
     * Only writes a debug line with the id; no alias is set in this method.
     */
    private fun internalJPushAliasBind(userId: String) {
        logd("ApiServiceImpl JPushInterface.setAlias 1 $userId")
    }
}
