// Stand-in for the HzSDK ad SDK's core: the ad service is not rebuilt, so no ad, banner or configuration is
// ever fetched or shown and reports go nowhere. The static fields keep the H5 page style.
package com.pelnovik.hezisdk.d;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.pelnovik.hezisdk.bean.HzSDKBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class a {
    public static int c;
    public static int d;
    public static int e_2;
    public static int f_2;
    private static final a INSTANCE = new a();

    public static a a() {
        return INSTANCE;
    }

    public void a(Context context) {
    }

    public void a(Activity activity, HzSDKBean bean, ViewGroup parent, int xOffset, int yOffset) {
    }

    public void a(String pushId, int channel) {
    }

    public void b(Context context, HzSDKBean bean) {
    }

    public void b() {
    }

    public List<com.pelnovik.hezisdk.bean.a> a(Context context, HzSDKBean bean) {
        return new ArrayList<>();
    }

    public void a(Context context, String shareSuccess, String id) {
    }

    public String d(Context context) {
        return null;
    }

    public String a(String url, HashMap<String, String> params, boolean flag) {
        return null;
    }

    public String a(Context context, HashMap<String, String> params) {
        return null;
    }
}
