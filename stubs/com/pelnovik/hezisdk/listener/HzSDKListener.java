// Stand-in for the HzSDK ad SDK's HzSDKListener: the app's answers to the SDK's ad pages.
package com.pelnovik.hezisdk.listener;

import android.content.Context;

import com.pelnovik.hezisdk.views.HzSDKTriggerView;

public interface HzSDKListener {
    boolean onWebViewOpen(Context context, String url);

    void onWebViewFinish();

    void requestError(String errorMsg);

    void onWebViewShareClick(Context context, String linkUrl, String title, String content, String imgUrl, String callBackUrl);

    boolean dismissWithTrigger(boolean isSmallIcon, HzSDKTriggerView triggerView);
}
