// Stand-in for the HzSDK ad SDK's stored values: nothing is stored, as the ad service is not rebuilt.
package com.pelnovik.hezisdk.utils;

import android.content.Context;

public class g {
    public static int d(Context context) {
        return 0;
    }

    public static String e(Context context) {
        return null;
    }
}
