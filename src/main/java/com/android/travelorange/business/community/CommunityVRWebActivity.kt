/*
 * Shows one community content item's VR view in a WebView built in code, with close, back, comment
 * and share actions. onCreate parses the ContentInfo passed as JSON in the "contentInfo" intent
 * extra and wires the UI, then requestQueryContentInfo fetches fresh data. On success that data
 * replaces contentInfo, a list-refresh event is posted, the first VR URL is loaded and a countdown
 * starts that calls the study endpoint after 60 ticks unless isStudy is already 2. contentInfo is
 * shared by the comment, share and study paths and is changed by the network callbacks. Back
 * navigation walks the WebView history before leaving, and onDestroy blanks, detaches and destroys
 * the WebView.
 */
package com.android.travelorange.business.community

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.android.travelorange.BaseActivity
import com.android.travelorange.Bus
import com.android.travelorange.Candy
import com.android.travelorange.Linker
import com.android.travelorange.asyncInterval
import com.android.travelorange.asyncTask
import com.android.travelorange.fromJson
import com.android.travelorange.isLogined
import com.android.travelorange.logd
import com.android.travelorange.postEvent
import com.android.travelorange.spReadBoolean
import com.android.travelorange.spWrite
import com.android.travelorange.startActivity
import com.android.travelorange.toJson
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.CommentsInfo
import com.android.travelorange.api.resp.ContentInfo
import com.android.travelorange.api.resp.EmptyEntity
import com.android.travelorange.utils.ShareHelper
import com.android.travelorange.view.AlertDialog
import com.android.travelorange.view.ProgressLineView
import com.android.travelorange.view.ShareDialog
import com.garbelor.guide.question.R

/**
 * VR专区
 */
@SuppressLint("SetJavaScriptEnabled")
class CommunityVRWebActivity: BaseActivity() {

    /**
     * Created in onCreate with the application context rather than inflated from the layout; every
     * lifecycle override below assumes onCreate has already assigned it.
     */
    private lateinit var vWeb: WebView
    /**
     * Starts as the intent's copy, is replaced by the server copy after the query, and has isStudy
     * and commentNum changed in place by the callbacks.
     */
    private lateinit var contentInfo: ContentInfo

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.community_vr_web_activity)
        // The same key and JSON form are used when this activity opens CommentsListActivity.
        val jstr = intent.getStringExtra("contentInfo")
        contentInfo = fromJson(jstr, ContentInfo::class.java)

        remindTrainingTipFirstTime()

        val vStatusPlaceholder = findViewById<View>(R.id.vStatusBarPlaceholder)
        // The placeholder takes the status bar height only with a translucent status bar on KitKat
        // or later; otherwise it is collapsed to 0 so the header starts at the top.
        if (isTranslucentStatus() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            vStatusPlaceholder.layoutParams.height = Candy.getStatusBarHeight()
        }else{
            vStatusPlaceholder.layoutParams.height = 0
        }

        // Close always finishes the activity, while back goes through onBackPressed and steps back
        // in web history first.
        findViewById<ImageView>(R.id.vClose).setOnClickListener {
            finish()
        }

        findViewById<ImageView>(R.id.vBack).setOnClickListener {
            onBackPressed()
        }

        // web 初始化
        val wl = ViewGroup.LayoutParams.MATCH_PARENT
        val lpWeb = FrameLayout.LayoutParams(wl, wl)
        // Added to layWebContainer here; onDestroy removes it from the same container before
        // destroying it.
        vWeb = WebView(applicationContext)
        vWeb.layoutParams = lpWeb
        findViewById<FrameLayout>(R.id.layWebContainer).addView(vWeb)
        vWeb.overScrollMode = View.OVER_SCROLL_NEVER
        vWeb.setFadingEdgeLength(0)

        vWeb.webViewClient = object: WebViewClient() {
            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
                logd("页面内容加载失败")
            }

            // Returning true for every URL means the WebView never navigates on its own; non-tel
            // URLs are loaded again with loadUrl, so links still open inside this WebView.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                logd("WebViewClient overrideUrl uri $url")
                url?.let {
                    // Only tel: URLs are sent to the dialer instead of being loaded. The number
                    // is whatever follows the scheme and any last '/', e.g. "tel://12345" dials
                    // "12345".
                    if (it.startsWith("tel:")) {
                        val mobile = it.removePrefix("tel:").substringAfterLast("/")
                        it.logd("WebViewClient mobile $mobile")
                        val itTel = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$mobile"))
                        itTel.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        startActivity(itTel)
                    } else {
                        view?.loadUrl(it)
                    }
                }
                return true
            }
        }

        vWeb.settings?.apply {
            builtInZoomControls = true
            javaScriptEnabled = true // 与js交互
            useWideViewPort = true // 设置webview推荐使用的窗口,使html界面自适应屏幕
            loadWithOverviewMode = true
            // 设置可以支持缩放
            setSupportZoom(true)
            // 设置出现缩放工具 
            builtInZoomControls = true
            // 隐藏自带工具
            displayZoomControls = false
            // Every load goes to the network and ignores the cache.
            cacheMode = WebSettings.LOAD_NO_CACHE
            // File access is off in all three forms, so pages cannot read local files through
            // file: URLs.
            allowFileAccess = false
            allowFileAccessFromFileURLs = false
            allowUniversalAccessFromFileURLs = false
            javaScriptCanOpenWindowsAutomatically = true
            loadsImagesAutomatically = true // 支持自动加载图片
            defaultTextEncodingName = "utf-8"//设置编码格式

            if (Build.VERSION.SDK_INT >= 21) {
                mixedContentMode = this.mixedContentMode
            }
        }

        // 加载进度
        vWeb.webChromeClient = object: WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                logd("web load progress ...  [" + newProgress + "]")
                super.onProgressChanged(view, newProgress)
                // The bar shows while loading and hides at completion, e.g. 45 shows it at 45 and
                // 100 hides it.
                findViewById<ProgressLineView>(R.id.vProgress).visibility = if(newProgress < 100) View.VISIBLE else View.GONE
                findViewById<ProgressLineView>(R.id.vProgress).updateProgress(newProgress)
            }

            // Returning true tells the WebView the alert is handled here; the page's script waits
            // until the result is confirmed, and because the dialog is not cancelable only the
            // button resolves it.
            override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
                AlertDialog.Builder(this@CommunityVRWebActivity)
                        .setTitle("")
                        .setMessage(message)
                        .setPositiveButton("好的") { dialog, which ->
                            dialog.dismiss()
                            result?.confirm()
                        }
                        .setCancelable(false)
                        .create()
                        .show()
                return true
            }

            // "好的" resolves the page's confirm() as true and "取消" as false; the dialog cannot be
            // dismissed any other way.
            override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {

                AlertDialog.Builder(this@CommunityVRWebActivity)
                        .setTitle("")
                        .setMessage(message)
                        .setPositiveButton("好的") { dialog, which ->
                            dialog.dismiss()
                            result?.confirm()
                        }
                        .setNegativeButton("取消") { dialog, which ->
                            dialog.dismiss()
                            result?.cancel()
                        }
                        .setCancelable(false)
                        .create()
                        .show()
                return true
            }
        }

        // The dialog opens only for logged-in users; for others the tap does nothing.
        findViewById<TextView>(R.id.vComments).setOnClickListener {
            if(isLogined()){
                CommentsInputVR2Dialog.Builder(this)
                        .setListener(object: OnClickListener1{
                            override fun onClick(dialog: Dialog, flag: String) {
                                dialog.dismiss()

                                // "toComments" opens the comment list with the current contentInfo
                                // as JSON, "createComments" opens the input dialog whose
                                // submission goes to requestCreateComments, and any other flag
                                // does nothing.
                                this@CommunityVRWebActivity.asyncTask(Runnable {
                                    when(flag){
                                        "toComments"-> this@CommunityVRWebActivity.startActivity(CommentsListActivity::class.java, mapOf("contentInfo" to toJson(contentInfo)))

                                        "createComments"->{
                                            CommentsInputDialog.Builder(this@CommunityVRWebActivity)
                                                    .setListener(object: OnInputSubmitClickListener{
                                                        override fun onInputSubmitClick(dialog: Dialog, content: String?, image: String?, targetId: Long?, displayName: String?) {
                                                            dialog.dismiss()
                                                            requestCreateComments(content, image)
                                                        }
                                                    })
                                                    .create()
                                                    .show()
                                        }
                                    }
                                })
                            }
                        })
                        .create()
                        .show()
            }
        }

        findViewById<ImageView>(R.id.vShare).setOnClickListener {
            ShareDialog.Builder(this)
                    .setCallback(object: ShareDialog.Callback {
                        override fun onClick(dialog: Dialog, platform: String?) {
                            dialog.dismiss()

                            // A null description becomes a full-width space; one longer than 50
                            // characters is cut, e.g. 80 characters become the first 50 plus "..",
                            // 52 in all, while exactly 50 stays as is.
                            var shareDesc = contentInfo.desc?: "　"
                            if (shareDesc.length > 50) {
                                shareDesc = shareDesc.substring(0, 50) + ".."
                            }
                            // The page currently shown, which can differ from the first VR URL
                            // after the user follows links.
                            val url = vWeb.url
                            // A null title is sent as "" and a null image as the app logo; unknown
                            // platforms share nothing.
                            when (platform) {
                                "wechat" -> ShareHelper.wechat(this@CommunityVRWebActivity, url, contentInfo.title?:"", shareDesc, contentInfo.image?: Linker.shareAppLogo)
                                "wechat_circle" -> ShareHelper.wechatCircle(this@CommunityVRWebActivity, url, contentInfo.title?:"", shareDesc, contentInfo.image?: Linker.shareAppLogo)
                                "qq" -> ShareHelper.qq(this@CommunityVRWebActivity, url, contentInfo.title?:"", shareDesc, contentInfo.image?: Linker.shareAppLogo)
                            }
                        }
                    })
                    .create()
                    .show()
        }

        // Set from the intent copy and not updated when the query later replaces contentInfo.
        findViewById<TextView>(R.id.vTitle).text = contentInfo.title?:""

        // Runs last, so every listener is in place before the data arrives.
        requestQueryContentInfo()
    }

    private fun refresh(){
        // Only the first vrInfo entry is loaded; any further entries are not shown.
        vWeb.loadUrl(contentInfo.vrInfo?.firstOrNull()?.url)
    }

    private fun requestQueryContentInfo(){
        val api = requester()
        api.querySubjectContentInfo(contentInfo.id).requestSchedulers().attach(this)
                .subscribe(object: SimpleObserver<ContentInfo, ContentInfo>(){
                    override fun onSuccess(o: ContentInfo) {
                        // The response wraps the content in its contentInfo field, and that object
                        // replaces the local one as a whole.
                        contentInfo = o.contentInfo
                        postEvent(Bus.CONTENT_LIST_REFRESH, contentInfo)
                        refresh()
                        // Started only after a successful fetch, so isStudy is checked against the
                        // server's value.
                        intervalCountdown()
                    }
                }.ui(ReqUi().toast2()))
    }

    /**
     * 60 ticks, matching the one-minute rule in the first-time tip.
     */
    private val intervalCountdown = 60
    /**
     * Never reset: it starts at 60, reaches 0 on the 60th tick and fires the request once, then
     * goes negative so later ticks do not fire it again.
     */
    private var countdown: Int = intervalCountdown
    private fun intervalCountdown(){
        // 已学习后无须计时
        if(contentInfo.isStudy == null || contentInfo.isStudy != 2){
            // 每秒倒计时,倒计时结束后发起学习接口
            asyncInterval(1, 1, Runnable {
                countdown--
                if(countdown == 0){
                    requestStudyContent()
                }
            })
        }
    }

    private fun requestStudyContent(){
        // The guard is repeated so the request is skipped if the content has been marked studied
        // by then.
        if(contentInfo.isStudy == null || contentInfo.isStudy != 2){
            val api = requester()
            api.studyContent(contentInfo.id).requestSchedulers().attach(this)
                    .subscribe(object: SimpleObserver<EmptyEntity, EmptyEntity>(){
                        override fun onSuccess(o: EmptyEntity) {
                            // Marked studied locally and broadcast so list screens can refresh.
                            contentInfo.isStudy = 2
                            postEvent(Bus.CONTENT_LIST_REFRESH, contentInfo)
                        }
                    })
        }
    }



    /**
     * Shown until the user taps "知道了"; the dialog is not cancelable, so the "vrRemind" flag in the
     * "training" store is written true only by that button, and the tip does not show again after
     * that.
     */
    private fun remindTrainingTipFirstTime(){
        val remind = spReadBoolean("training", "vrRemind", false)
        if(!remind){
            AlertDialog.Builder(this)
                    .setMessage("观看360全景一分钟，表示已经学习了这个全景。")
                    .setCancelable(false)
                    .setPositiveButton("知道了"){dialog, which ->
                        dialog.dismiss()
                        spWrite("training", "vrRemind", true)
                    }
                    .create()
                    .show()
        }
    }

    /**
     * Null text or picture is sent as an empty string.
     */
    fun requestCreateComments(text: String?, pic: String?){
        val api = requester()
        api.createComments(contentInfo.id, text?:"", pic?:"").requestSchedulers().attach(this)
                .subscribe(object: SimpleObserver<CommentsInfo, CommentsInfo>(){
                    override fun onSuccess(o: CommentsInfo) {
                        // Only the local count is increased; no refresh event is posted here,
                        // unlike the study path.
                        contentInfo.commentNum = contentInfo.commentNum + 1
                    }
                }.ui(ReqUi().sneaker(this, "正在评论", "已评论")))
    }



    override fun onResume() {
        super.onResume()
        // Undoes onPause; pauseTimers and resumeTimers act on all WebViews in the process, not
        // only this one.
        vWeb.onResume()
        vWeb.resumeTimers()
    }

    override fun onPause() {
        super.onPause()
        vWeb.onPause()
        vWeb.pauseTimers()
    }

    override fun onBackPressed() {
        // Goes to the previous web page if there is one; only with empty history does the activity
        // handle back itself.
        if(!webGoBack()) super.onBackPressed()
    }

    private fun webGoBack(): Boolean {
        return if(vWeb.canGoBack()) {
            vWeb.goBack()
            true
        }else{
            false
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // The hardware back key is consumed here when the WebView can go back, so one press moves
        // one page back.
        if(keyCode == KeyEvent.KEYCODE_BACK && webGoBack()) return true
        return super.onKeyDown(keyCode, event)
    }

    override fun onDestroy() {
        // The page is blanked and history cleared, then the view is detached from its container
        // and destroyed before super.onDestroy.
        vWeb.loadDataWithBaseURL(null, "", "text/html", "utf-8", null)
        vWeb.clearHistory()

        findViewById<FrameLayout>(R.id.layWebContainer).removeView(vWeb)
        vWeb.destroy()
        super.onDestroy()
    }
}
