// Stand-in for the HzSDK ad SDK's HzSDKAppLinksBuilder: builds a deep link of a scheme and a URL.
package com.pelnovik.hezisdk.bean;

import android.content.Context;

public class HzSDKAppLinksBuilder {
    private String scheme = "";

    public HzSDKAppLinksBuilder build(Context context) {
        return this;
    }

    public HzSDKAppLinksBuilder configScheme(String scheme) {
        this.scheme = scheme;
        return this;
    }

    public String buildUrl(String url) {
        return scheme + url;
    }
}
