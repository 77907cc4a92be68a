/*
 * Shows a web page passed in the launching Intent inside a WebView that is built in code and
 * placed in the layWebContainer frame. onCreate wires up three things: a WebViewClient that keeps
 * navigation inside the view and sends tel: links to the dialer, a WebChromeClient that turns JS
 * alerts and confirms into native dialogs and drives the progress line, and a title-bar menu that
 * shares the current page to WeChat or QQ. The lifecycle methods pass resume and pause on to the
 * WebView, and onDestroy tears it down. QQ share results come back through onActivityResult into
 * the Tencent SDK and the shared qqShareListener.
 */
package com.android.travelorange.business

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AlertDialog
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
import com.android.travelorange.BaseActivity
import com.android.travelorange.Linker
import com.android.travelorange.isActivityAlive
import com.android.travelorange.logd
import com.android.travelorange.utils.ShareHelper
import com.android.travelorange.view.ProgressLineView
import com.android.travelorange.view.ShareDialog
import com.garbelor.guide.question.R
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError

/**
 * The lint suppression covers the setJavaScriptEnabled(true) call in onCreate.
 */
@SuppressLint("SetJavaScriptEnabled")
class WebActivity : BaseActivity() {

    /**
     * Set near the end of onCreate from the "url" extra; a missing extra becomes an empty string,
     * which is still passed to loadUrl.
     */
    private lateinit var initUrl : String

    /**
     * Read later by the share menu's click handler, which can only run after onCreate has assigned
     * it.
     */
    private lateinit var initTitle: String

    /**
     * Created in onCreate; every lifecycle override below assumes it is already initialized.
     */
    private lateinit var vWeb: WebView

    /**
     * Receives the outcome of a QQ share started from the menu and of results forwarded in
     * onActivityResult; each callback only logs.
     */
    private val qqShareListener = object : IUiListener {

        override fun onComplete(response: Any?) {
            logd(this, "qqShareListener onComplete")
            if (!this@WebActivity.isActivityAlive()) return
        }

        override fun onError(error: UiError?) {
            logd(this, "qqShareListener onError $error")
        }

        override fun onCancel() {
            logd(this, "qqShareListener onCancel")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.web_activity)

        val lpWeb = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // Built with the application context and added in code, so onDestroy can detach it from
        // the container before destroying it.
        vWeb = WebView(applicationContext).apply {
            layoutParams = lpWeb
        }
        val layout = findViewById<FrameLayout>(R.id.layWebContainer)
        layout.addView(vWeb)

        vWeb.overScrollMode = WebView.OVER_SCROLL_NEVER
        vWeb.setFadingEdgeLength(0)
        vWeb.webViewClient = object : WebViewClient() {
            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
                logd(this, "页面内容加载失败")
            }

            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                logd(this, "WebViewClient overrideUrl uri $url")
                // Always returning true stops the WebView from navigating by itself; a null URL is
                // therefore simply dropped.
                if (url != null) {
                    if (url.startsWith("tel:", ignoreCase = true)) {
                        // The number is the text after the scheme and any last "/", e.g.
                        // "tel://13800000000" and "tel:13800000000" both give "13800000000".
                        val mobile = url.substring(4).substringAfterLast("/")
                        logd(url, "WebViewClient mobile $mobile")
                        // NEW_TASK opens the dialer without leaving the current page.
                        startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$mobile")).apply {
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        })
                    } else {
                        // Ordinary links are reloaded into this same view, so they build up its
                        // back history.
                        view?.loadUrl(url)
                    }
                }
                return true
            }
        }

        vWeb.settings?.run {
            builtInZoomControls = true
            setJavaScriptEnabled(true);     // 支持使用JS自定义的UI，一般情况下都需要使用。
            useWideViewPort = true;         // 使用自适应宽度

            setLoadWithOverviewMode(true);  // 页面自适应屏幕大小。一般情况下都使用。
            setSupportZoom(true)
            builtInZoomControls = true

            displayZoomControls = false;
            // 不使用缓存，只从网路上获取内容。
            cacheMode = WebSettings.LOAD_NO_CACHE
            // Keeps pages, including ones loaded from file URLs, away from local files and other
            // origins.
            allowFileAccess = false;
            allowFileAccessFromFileURLs = false;
            allowUniversalAccessFromFileURLs = false;
            javaScriptCanOpenWindowsAutomatically = true;

            setLoadsImagesAutomatically(true);
            defaultTextEncodingName = "utf-8"

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {  // lollipop
                // keeps the current mixed content mode
                mixedContentMode = mixedContentMode
            }
        }

        vWeb.webChromeClient = object : WebChromeClient() {
            // Returning true means the page waits on result; the dialog cannot be cancelled, so
            // the button is the only way to call confirm() and let the script go on.
            override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
                AlertDialog.Builder(this@WebActivity).setTitle("")
                        .setMessage(message)
                        .setPositiveButton("好的",
                                DialogInterface.OnClickListener { dialog, _ ->
                                    dialog.dismiss()
                                    result?.confirm()
                                })
                        .setCancelable(false)
                        .create()
                        .show()
                return true
            }

            // Every way out settles result: the positive button confirms, while the negative
            // button and a back-press cancel both cancel, so the page's confirm() never stays
            // blocked.
            override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
                AlertDialog.Builder(this@WebActivity).setTitle("")
                        .setMessage(message)
                        .setPositiveButton("好的",
                                DialogInterface.OnClickListener { dialog, _ ->
                                    dialog.dismiss()
                                    result?.confirm()
                                })
                        .setNegativeButton("取消",
                                DialogInterface.OnClickListener { dialog, _ ->
                                    dialog.dismiss()
                                    result?.cancel()
                                })
                        .setOnCancelListener { result?.cancel() }
                        .create()
                        .show()
                return true
            }

            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                logd(this, "web load progress ...  [$newProgress]")
                super.onProgressChanged(view, newProgress)
                // The bar is visible below 100 and hidden at 100; for example, 45 shows it at 45
                // and 100 hides it.
                findViewById<ProgressLineView>(R.id.vProgress).visibility = if (newProgress< 100) View.VISIBLE else View.GONE
                findViewById<ProgressLineView>(R.id.vProgress).updateProgress(newProgress)
            }
        }

        // share menu, shown unless the "share" extra says otherwise
        val share = intent.getStringExtra("share") ?: "true"
        // toBoolean is true only for "true" in any letter case, so values such as "1", "yes" or
        // "false" all hide the menu.
        val showShare = share.toBoolean()

        layTitle?.vMenu?.visibility = if (showShare) View.VISIBLE else View.GONE
        layTitle?.vMenu?.setOnClickListener {
            ShareDialog.Builder(this)
                    .setCallback(object : ShareDialog.Callback {
                        override fun onClick(dialog: Dialog, platform: String?) {
                            dialog.dismiss()
                            val shareTitle = initTitle
                            // Uses the WebView's current URL, not initUrl, so after in-page
                            // navigation the page being viewed is what gets shared.
                            val shareUrl = vWeb.url
                            // Any platform other than the three listed does nothing apart from
                            // closing the dialog.
                            when (platform) {
                                "wechat" -> ShareHelper.wechat(this@WebActivity, shareUrl, "旅游桔", shareTitle, Linker.shareAppLogo)
                                "wechat_circle" -> ShareHelper.wechatCircle(this@WebActivity, shareUrl, "旅游桔", shareTitle, Linker.shareAppLogo)
                                "qq" -> ShareHelper.qq(this@WebActivity, shareUrl, "旅游桔", shareTitle, Linker.shareAppLogo, qqShareListener)
                            }
                        }
                    })
                    .create()
                    .show()
        }

        initUrl = intent.getStringExtra("url") ?: ""
        initTitle = intent.getStringExtra("title") ?: ""

        layTitle?.title(initTitle)

        vWeb.loadUrl(initUrl)
    }



    /**
     * resumeTimers and pauseTimers act on every WebView in the process, not just this one, so they
     * are paired across onResume and onPause.
     */
    override fun onResume() {
        super.onResume()
        vWeb.onResume()
        vWeb.resumeTimers()
    }

    override fun onPause() {
        super.onPause()
        vWeb.onPause()
        vWeb.pauseTimers()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back first steps through the WebView's own history; only on the first page does it
            // fall through to the default handling.
            if (vWeb.canGoBack()) {
                vWeb.goBack()
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onDestroy() {
        // Loads an empty page and clears history before removing the view, then destroys it before
        // super.onDestroy, so nothing keeps running in a view that has been taken out of its
        // layout.
        vWeb.loadDataWithBaseURL(null, "", "text/html", "utf-8", null)
        vWeb.clearHistory()

        val layout = findViewById<FrameLayout>(R.id.layWebContainer)
        layout.removeView(vWeb)

        vWeb.destroy()
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Every result is passed to the Tencent SDK together with qqShareListener.
        Tencent.onActivityResultData(requestCode, resultCode, data, qqShareListener)
        val REQUEST_QQ_SHARE = 10100
        // Only for request code 10100 with one of the listed result codes is the data also passed
        // to handleResultData.
        if (REQUEST_QQ_SHARE == requestCode && (resultCode == 10103 || resultCode == 10104 || resultCode == 11103))
            Tencent.handleResultData(data, qqShareListener)
    }
}
