// Stand-in for the HzSDK ad SDK's configuration store: holds no stored configuration.
package com.pelnovik.hezisdk.database;

import android.content.Context;

import java.util.Map;

public class a {
    private static final a INSTANCE = new a();

    public static a a(Context context) {
        return INSTANCE;
    }

    public Map<String, String> a(String selection, String[] selectionArgs) {
        return null;
    }
}
