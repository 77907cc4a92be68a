// Stand-in for the HzSDK ad SDK's analytics: the ad service is not rebuilt, so pages, pushes and exits are not reported.
package com.pelnovik.hezisdk.e.a;

import android.content.Context;

import java.util.concurrent.atomic.AtomicBoolean;

public class b {
    public static final AtomicBoolean a_3 = new AtomicBoolean();
    private static final b INSTANCE = new b();

    public static b a(Context context) {
        return INSTANCE;
    }

    public void a() {
    }

    public void a(boolean enable) {
    }

    public void a(String pageName) {
    }

    public void b(String pageName) {
    }

    public void b() {
    }

    public void a(String pushId, int channel, String action) {
    }
}
