/*
 * Shares a link or card to WeChat chats, WeChat Moments, WeChat mini-program cards, or QQ. The
 * three WeChat paths follow one order: get the API handle from WxHelper, check that the client is
 * installed, fetch and compress a thumbnail through rxUrlImageToBytes, then build a WXMediaMessage
 * inside a SendMessageToWX.Req and pass it to sendReq. The thumbnail Observable is bound to the
 * activity through attach, and image errors are shown as a toast. The QQ path reads its app id
 * from manifest meta-data, fills a Bundle, and forwards SDK callbacks to the caller's listener.
 */
package com.android.travelorange.utils

import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Bitmap.CompressFormat
import android.graphics.drawable.Drawable
import android.os.Bundle
import com.android.travelorange.Linker
import com.android.travelorange.api.attach
import com.android.travelorange.isActivityAlive
import com.android.travelorange.logd
import com.android.travelorange.loge
import com.android.travelorange.toast
import com.android.travelorange.toastPicSubscribeUnhandledError
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.tencent.connect.share.QQShare
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError
import com.zhy.view.flowlayout.R
import io.reactivex.Observable
import java.io.ByteArrayOutputStream

object ShareHelper {

    fun wechat(activity: Activity, openUrl: String, title: String, desc: String, image: String) {

        // If iwxapi() returns null the block is skipped and no message is shown; the returns
        // inside exit wechat itself, because apply is inline.
        WxHelper.iwxapi()?.apply {

            if (!isWXAppInstalled) {
                this@ShareHelper.toast("尚未安装微信客户端")
                return
            }

            // The thumbnail is loaded at 120x120 and re-encoded as JPEG until its whole kilobytes
            // (size / 1024) are no more than 32, so the request is sent only after the image has
            // loaded.
            activity.rxUrlImageToBytes(image, 120, 120, 32)
                .attach(activity)
                .subscribe(
                        {
                            val wxMsg = WXMediaMessage(WXWebpageObject(openUrl)).apply {
                                this.title = title
                                this.description = desc
                                this.thumbData = it
                            }

                            SendMessageToWX.Req().apply {
                                this.transaction = buildTransaction("webpage")
                                this.message = wxMsg
                                // WXSceneSession sends the webpage card to a chat, where
                                // wechatCircle uses WXSceneTimeline for Moments.
                                this.scene = SendMessageToWX.Req.WXSceneSession
                            }.let { sendReq(it) }
                        },
                        { this@ShareHelper.toastPicSubscribeUnhandledError(it) }
                )
        }
    }

    fun wechatCircle(activity: Activity, openUrl: String, title: String, desc: String, image: String) {

        WxHelper.iwxapi()?.apply {

            if (!isWXAppInstalled) {
                this@ShareHelper.toast("尚未安装微信客户端")
                return
            }

            // Moments sharing is refused before any image is loaded when the client reports an API
            // level below the threshold in isSupportShareToWechatCircle.
            if (!isSupportShareToWechatCircle(this)) {
                this@ShareHelper.toast("微信版本过低，没有分享朋友圈功能")
                return
            }

            activity.rxUrlImageToBytes(image, 120, 120, 32)
                .attach(activity)
                .subscribe(
                        {
                            val wxMsg = WXMediaMessage(WXWebpageObject(openUrl)).apply {
                                this.title = title
                                this.description = desc
                                this.thumbData = it
                            }

                            SendMessageToWX.Req().apply {
                                this.transaction = buildTransaction("webpage")
                                this.message = wxMsg
                                this.scene = SendMessageToWX.Req.WXSceneTimeline
                            }.let { sendReq(it) }
                        },
                        { this@ShareHelper.toastPicSubscribeUnhandledError(it) }
                )
        }
    }

    fun wechatSmallApp(activity: Activity, pageParams: String, type: String) {

        WxHelper.iwxapi()?.apply {

            if (!isWXAppInstalled) {
                this@ShareHelper.toast("尚未安装微信客户端")
                return
            }

            // These defaults are kept when type is neither "wxdemand" nor "guideArrange": an empty
            // page path, the app logo and the fixed app title.
            var path = ""
            var image = Linker.getShareAppLogo()
            var title = "旅游桔"
            if (type == "wxdemand") {
                val titles = arrayOf(
                        "「旅行社@你」万事俱备，只欠导游！", "「旅行社@你」十万火急！这儿有个团等你江湖救急！",
                        "「旅行社@你」这场众人抢团大战，你确定要错过？", "「旅行社@你」有个团急需导游了解一下"
                )
                val images = arrayOf(
                        "https://share.example/image/findGuides/share/img1.jpg",
                        "https://share.example/image/findGuides/share/img2.jpg",
                        "https://share.example/image/findGuides/share/img3.jpg",
                        "https://share.example/image/findGuides/share/img4.jpg"
                )
                // 按当前时间选取一组标题和图片
                val index = (System.currentTimeMillis() % titles.size).toInt()
                // The same index picks from both arrays, so each title always goes with its
                // matching image; both arrays must stay the same length.
                title = titles[index]
                image = images[index]
                path = "/pages/share-demand/share-demand" + pageParams
            } else if (type == "guideArrange") {
                val titles = arrayOf(
                        "我是导游我有空，你有团吗？", "有颜有才灵活专业的导游在此，等你调兵遣将！",
                        "旅行社注意啦！这个导游有档期，等你来约！"
                )
                val images = arrayOf(
                        "https://share.example/image/findGuides/share/img1.png",
                        "https://share.example/image/findGuides/share/img2.png",
                        "https://share.example/image/findGuides/share/img3.png"
                )
                // With three entries the index is millis % 3; for example a time ending in 1000 ms
                // gives 1000 % 3 = 1, which selects the second title and image.
                val index = (System.currentTimeMillis() % titles.size).toInt()
                title = titles[index]
                image = images[index]
                path = "/pages/share-seekgroup/share-seekgroup" + pageParams
            }

            // Mini-program cards use a larger 336x268 thumbnail with a 128 KB limit, compared with
            // 120x120 and 32 KB for webpage shares.
            activity.rxUrlImageToBytes(image, 336, 268, 128)
                .attach(activity)
                .subscribe(
                        {
                            val miniApp = WXMiniProgramObject().apply {
                                // webpageUrl holds the URL from Linker.shareWxAppletCompatUrl,
                                // while path appends pageParams to the page chosen above and is
                                // used as given.
                                this.webpageUrl     = Linker.shareWxAppletCompatUrl
                                this.miniprogramType= WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE
                                this.userName       = "YOUR_WX_MINI_PROGRAM_ID"
                                this.path           = path
                            }

                            val wxMsg = WXMediaMessage(miniApp).apply {
                                this.title          = title
                                // The description reuses the title, because this method has no
                                // separate description parameter.
                                this.description    = title
                                this.thumbData      = it
                            }

                            SendMessageToWX.Req().apply {
                                this.transaction    = buildTransaction("webpage")
                                this.message        = wxMsg
                                this.scene          = SendMessageToWX.Req.WXSceneSession
                            }.let { sendReq(it) }
                        },
                        { this@ShareHelper.toastPicSubscribeUnhandledError(it) }
                )
        }
    }

    fun qq(activity: Activity, openUrl: String, title: String, desc: String, image: String, uiListener: IUiListener? = null) {
        val tencent = try {
            val appInfo = activity.packageManager.getApplicationInfo(activity.packageName, PackageManager.GET_META_DATA)
            // Any failure here, such as missing meta-data or no installed package info, is caught
            // below and gives a null instance, so the share is silently skipped after the toast.
            val tencentAppId = appInfo.metaData.getInt("TENCENT_APP_ID").toString()
            logd("setupTencent tencentAppId $tencentAppId")
            Tencent.createInstance(tencentAppId, activity.applicationContext)
        } catch (e: Exception) {
            e.printStackTrace()
            toast("tencent setup fail")
            null
        }
        tencent?.apply {
            val params = Bundle()
            params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_DEFAULT)
            params.putString(QQShare.SHARE_TO_QQ_TITLE, title)
            params.putString(QQShare.SHARE_TO_QQ_TARGET_URL, openUrl)
            params.putString(QQShare.SHARE_TO_QQ_SUMMARY, desc)
            if (isLocalPictureUrl(image)) {
                params.putString(QQShare.SHARE_TO_QQ_IMAGE_LOCAL_URL, image)
            } else {
                params.putString(QQShare.SHARE_TO_QQ_IMAGE_URL, image)
            }
            params.putString(QQShare.SHARE_TO_QQ_APP_NAME, activity.resources.getString(R.string.app_name))

            // The wrapper always logs, and on error it also shows a toast, but it calls the
            // caller's listener only while the activity is still alive.
            this.shareToQQ(activity, params, object : IUiListener {
                override fun onError(e: UiError) {
                    toast("QQ分享发生了错误")
                    loge("ShareHelper qq onError[${e.errorCode}] ${e.errorMessage}")
                    if (activity.isActivityAlive()) {
                        uiListener?.onError(e)
                    }
                }

                override fun onComplete(arg0: Any) {
                    logd("ShareHelper qq onComplete")
                    if (activity.isActivityAlive()) {
                        uiListener?.onComplete(arg0)
                    }
                }

                override fun onCancel() {
                    logd("ShareHelper qq onCancel")
                    if (activity.isActivityAlive()) {
                        uiListener?.onCancel()
                    }
                }
            })
        }
    }

    private fun isSupportShareToWechatCircle(iwxapi: IWXAPI): Boolean {
        // The client's reported API level is compared with a fixed SDK value; a lower level means
        // the Moments share is refused.
        return iwxapi.wxAppSupportAPI >= 0x21020001
    }

    private fun isLocalPictureUrl(pictureUrl: String): Boolean {
        return !pictureUrl.startsWith("http")
    }

    private fun Activity.rxUrlImageToBytes(image: String, width: Int, height: Int, maxKB: Int): Observable<ByteArray> {
        // The Observable emits one compressed byte array and then completes, or it ends with an
        // error when loading or compression fails.
        return Observable.create { emitter ->
            Glide.with(this)
                .asBitmap()
                .load(image)
                .into(object: SimpleTarget<Bitmap>(width, height) {
                    // The bitmap arrives already scaled to the width and height passed to
                    // SimpleTarget, so compression works on a thumbnail rather than on the full
                    // image.
                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        loge("rxUrlImageToBytes onResourceReady image $image")
                        try {
                            val bytes = bmpToByteArray(resource, maxKB)
                            loge("rxUrlImageToBytes method bmpToByteArray : run over [${bytes.size}]")

                            emitter.onNext(bytes)
                            emitter.onComplete()
                        } catch (e : Exception) {
                            loge("rxUrlImageToBytes bmpToByteArray err image $image")
                            e.printStackTrace()
                            // A compression exception is reported to subscribers as the same
                            // RuntimeException used for a load failure, so the share's error
                            // handler shows one kind of error toast.
                            emitter.onError(RuntimeException("glide onLoad failed"))
                            emitter.onComplete()
                        }
                    }

                    // onLoadFailed covers a bad URL or path or a network failure, and it ends the
                    // stream without emitting any bytes.
                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        loge("rxUrlImageToBytes onLoadFailed image $image")
                        emitter.onError(RuntimeException("glide onLoad failed"))
                        emitter.onComplete()
                    }
                })
        }
    }

    /** 对图片进行压缩，不能大于maxKB */
    private fun bmpToByteArray(bmp: Bitmap, maxKB: Int): ByteArray {
        val output = ByteArrayOutputStream()

        // Encoding starts at quality 80 and drops by 10 on each pass; for example, if 80 gives 50
        // KB with maxKB 32, the next passes try 70, then 60, and so on.
        var quality = 80
        bmp.compress(CompressFormat.JPEG, quality, output)
        // Integer division lets the result slightly exceed maxKB; for example, 33,000 bytes / 1024
        // = 32, which is accepted when maxKB is 32.
        while (output.toByteArray().size / 1024 > maxKB) {
            quality -= 10
            // reset clears the earlier, larger encoding so that each pass measures only the newest
            // output.
            output.reset()
            bmp.compress(CompressFormat.JPEG, quality, output)
        }

        return output.toByteArray()
    }

    private fun buildTransaction(type: String?) : String {
        // The transaction id is the type followed by the current millisecond count, so a null type
        // gives only the digits.
        return (if (type == null) "" else type) + System.currentTimeMillis()
    }
}
