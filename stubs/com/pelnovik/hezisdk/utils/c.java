// Stand-in for the HzSDK ad SDK's crash watcher: crash reports are not sent anywhere.
package com.pelnovik.hezisdk.utils;

import android.content.Context;

public class c {
    private static final c INSTANCE = new c();

    public static c a() {
        return INSTANCE;
    }

    public void a(Context context) {
    }
}
