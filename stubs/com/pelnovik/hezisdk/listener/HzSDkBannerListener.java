// Stand-in for the HzSDK ad SDK's HzSDkBannerListener: the events of an ad banner.
package com.pelnovik.hezisdk.listener;

import android.view.View;

public interface HzSDkBannerListener {
    boolean onBannerClick(View view, int position, String url);

    void bannerDataIsEmpty(View view, boolean isEmpty);
}
