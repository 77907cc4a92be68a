/*
 * Hosts a WebView that loads the page and title passed in the intent extras "url" and "title",
 * with a share menu controlled by the "share" extra. The WebView is built in code and added to
 * layWebContainer, and onDestroy undoes that in order: it blanks the page, clears history,
 * detaches the view, then destroys it. Link clicks stay inside the view, except tel: links, which
 * open the dialer. JavaScript alert and confirm appear as native dialogs, and page progress drives
 * a line view that hides at 100. Back walks the WebView history before it closes the activity.
 */
package com.garbelor.guide.question.business

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.view.KeyEvent
import android.view.View
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

import com.garbelor.guide.question.BaseActivity
import com.garbelor.guide.question.R
import com.garbelor.guide.question.logd
import com.garbelor.guide.question.toast
import com.garbelor.guide.question.view.ProgressLineView
import com.garbelor.guide.question.view.ShareDialog

@SuppressLint("SetJavaScriptEnabled")
class WebActivity : BaseActivity() {

    /**
     * Assigned at the start of onCreate; onResume, onPause, onKeyDown and onDestroy all assume
     * that onCreate has already run.
     */
    lateinit var vWeb:WebView
    private lateinit var initUrl:String
    /**
     * Filled from an intent extra near the end of onCreate, with an empty string when the extra is
     * absent; the share callback reads it when the menu is tapped.
     */
    lateinit var initTitle:String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.web_activity)
        // -1 is MATCH_PARENT for both width and height, so the WebView fills its container.
        val lpWeb = FrameLayout.LayoutParams(-1,-1)
        // Created in code and not declared in the layout, so onDestroy has to remove it from the
        // container and destroy it explicitly.
        vWeb = WebView(applicationContext)
        vWeb.layoutParams = lpWeb
        val layWebContainer = findViewById<FrameLayout>(R.id.layWebContainer)
        layWebContainer.addView(vWeb)
        vWeb.overScrollMode = View.OVER_SCROLL_NEVER
        vWeb.setFadingEdgeLength(0)
        vWeb.webViewClient = object :  WebViewClient(){
            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
                logd("页面内容加载失败")
            }

            // Always returns true, so the WebView never navigates by itself: non-tel URLs are
            // loaded again through loadUrl, and a null URL is dropped.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                logd("WebViewClient overrideUrl uri ${url}")
                url?.let {
                    if(it.startsWith("tel:", ignoreCase = true)){
                        val mobile = url.substring(url.lastIndexOf("/") + 1)
                        logd("WebViewClient mobile $mobile")
                        val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$mobile"))
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        this@WebActivity.startActivity(intent)
                    }else{
                        view?.loadUrl(it)
                    }
                }
                return true
            }
        }
        
        vWeb.settings?.let { 
            with(it){
                //设置 WebView 支持缩放
                builtInZoomControls  = true
               //设置 WebView 支持js
                javaScriptEnabled = true
                //设置 WebView 是否使用 viewport 属性
                useWideViewPort = true
                //设置 WebView 是否使用 overview 模式加载页面
                loadWithOverviewMode = true
                //设置 WebView 是否支持缩放 android 3.0 之前默认为true
                setSupportZoom(true)
                //设置 WebView 是否使用内置的缩放机制
                builtInZoomControls = true
                // Pinch zoom stays enabled while the on-screen zoom buttons are hidden.
                displayZoomControls = false
                //强制 WebView 总是从网络上拿资源
                cacheMode = WebSettings.LOAD_NO_CACHE
                //设置 WebView 是否支持文件访问 默认true
                allowFileAccess = false
                //设置 WebView 是否支持通过 JS 访问本地文件 默认false
                allowFileAccessFromFileURLs = false
                //设置 WebView 是否支持通过 JS 对任意源的访问 默认false
                allowUniversalAccessFromFileURLs = false
                //设置 WebView 是否允许js弹出窗口 默认false
                javaScriptCanOpenWindowsAutomatically = true
                //设置 WebView 是否在页面停留时间加载图片 默认true
                loadsImagesAutomatically = true
                //设置 WebView 默认编码 默认为utf-8
                defaultTextEncodingName = "utf-8"
                //--------------------- android 5.0 --------------
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mixedContentMode = mixedContentMode
                }
            }
        }


        vWeb.webChromeClient = object : WebChromeClient(){
            // Returning true tells the WebView the alert is handled here. The script waits until
            // the button calls confirm, and setCancelable(false) keeps back from closing the
            // dialog without an answer.
            override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
                val builder = AlertDialog.Builder(this@WebActivity)
                        .setTitle("")
                        .setMessage(message)
                        .setPositiveButton("好的"){ dialog , _ ->
                            dialog.dismiss()
                            result?.confirm()
                        }
                        .setCancelable(false).create()
                builder.show()
                return true
            }

            // The positive button maps to confirm; the negative button and any cancel of the
            // dialog map to cancel, so the waiting script gets an answer from each of these paths.
            override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
                val builder = AlertDialog.Builder(this@WebActivity)
                        .setTitle("")
                        .setMessage(message)
                        .setPositiveButton("好的"){ dialog , _ ->
                            dialog.dismiss()
                            result?.confirm()
                        }
                        .setNegativeButton("取消"){ dialog , _ ->
                            dialog.dismiss()
                            result?.cancel()
                        }
                        .setOnCancelListener { result?.cancel() }.create()
                builder.show()
                return true
            }

            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                logd("web load progress ...  [$newProgress]")
                super.onProgressChanged(view, newProgress)
                // The bar is shown while progress is below 100, hidden at 100, and its value is
                // updated on every callback.
                findViewById<ProgressLineView>(R.id.vProgress).visibility = if(newProgress < 100) View.VISIBLE else View.GONE
                findViewById<ProgressLineView>(R.id.vProgress).updateProgress(newProgress)
            }
        }

        // A missing "share" extra counts as "true"; toBoolean gives true only for "true" in any
        // letter case, so any other text hides the menu button.
        val share = intent.getStringExtra("share")?:"true"
        getLayTitle()?.vMenu?.visibility = if(share.toBoolean()) View.VISIBLE else View.GONE
        getLayTitle()?.vMenu?.setOnClickListener {
            ShareDialog.Builder(this).setCallback(object : ShareDialog.Callback{
                override fun onClick(dialog: Dialog, platform: String?) {
                    dialog.dismiss()
                    val title = initTitle
                    val url = vWeb.url
                    // Each of the three platform keys shows the same toast message; any other
                    // platform value does nothing after the dialog is dismissed.
                    when(platform){
                        "wechat" ->{
                            toast("请下载伴个桔子app操作")
                        }
                        "wechat_circle" ->{
                            toast("请下载伴个桔子app操作")
                        }
                        "qq" ->{
                            toast("请下载伴个桔子app操作")
                        }
                    }
                }
            }).create().show()
        }
        // Read after the clients are installed, so the first load already goes through the URL and
        // JavaScript handling above.
        initUrl = intent.getStringExtra("url")?:""
        initTitle = intent.getStringExtra("title")?:""
        getLayTitle()?.title(initTitle)
        vWeb.loadUrl(initUrl)
    }

    override fun onResume() {
        super.onResume()
        vWeb.onResume()
        // pauseTimers and resumeTimers act on every WebView in the process, not only this one, and
        // they follow the activity's pause and resume.
        vWeb.resumeTimers()
    }

    override fun onPause() {
        super.onPause()
        vWeb.onPause()
        vWeb.pauseTimers()
    }

    /**
     * Back is consumed while the WebView has history; only when it cannot go back does the key
     * reach the default handling, which closes the activity.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK){
            if (vWeb.canGoBack()){
                vWeb.goBack()
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onDestroy() {
        // Loads a blank page and clears history first; the view is then detached from its
        // container before destroy is called, and super.onDestroy runs last.
        vWeb.loadDataWithBaseURL(null, "", "text/html", "utf-8", null)
        vWeb.clearHistory()
        findViewById<FrameLayout>(R.id.layWebContainer).removeView(vWeb)
        vWeb.destroy()
        super.onDestroy()
    }
}
