// Stand-in for the HzSDK ad SDK's trigger view (the floating ad icon), never shown here.
package com.pelnovik.hezisdk.views;

import android.content.Context;
import android.widget.FrameLayout;

public class HzSDKTriggerView extends FrameLayout {
    public HzSDKTriggerView(Context context) {
        super(context);
    }
}
