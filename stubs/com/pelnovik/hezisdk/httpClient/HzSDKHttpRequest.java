// Stand-in for the HzSDK ad SDK's HzSDKHttpRequest: the request domain is used as given.
package com.pelnovik.hezisdk.httpClient;

public class HzSDKHttpRequest {
    public static String a(String domain) {
        return domain;
    }
}
