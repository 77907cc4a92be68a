// Stand-in for the HzSDK ad SDK's request configuration: the request domain.
package com.pelnovik.hezisdk.utils;

public class b {
    public static String a;
}
