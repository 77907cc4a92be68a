// Stand-in for the HzSDK ad SDK's H5 page: shows the "url" extra of its intent in a WebView.
package com.pelnovik.hezisdk.b;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.pelnovik.hezisdk.listener.HzSDKListener;

public class H5 extends Activity {
    public static HzSDKListener listener;
    /** Height of the page's title bar in dp. */
    protected int actionBarHight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
