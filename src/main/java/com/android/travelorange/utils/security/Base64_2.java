package com.android.travelorange.utils.security;

import android.util.Base64;

/**
 * Base64 on one line, without line breaks.
 */
public class Base64_2 {

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] decode(String data) {
        return Base64.decode(data, Base64.DEFAULT);
    }
}
