// Stand-in for the HzSDK ad SDK's deep-link part: the ad service is not rebuilt, so no deep link ever arrives.
package com.pelnovik.hezisdk.a;

import android.content.Context;

import com.pelnovik.hezisdk.listener.HzSDKAppLinksListener;

public class a {
    public void a(Context context, HzSDKAppLinksListener listener) {
    }
}
