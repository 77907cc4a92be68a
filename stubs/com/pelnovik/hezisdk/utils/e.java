// Stand-in for the HzSDK ad SDK's logger: logs while the debug flag is on.
package com.pelnovik.hezisdk.utils;

import android.util.Log;

public class e {
    public static boolean a;

    public static void a(String tag, String msg) {
        if (a) Log.d(tag, msg);
    }
}
