// Stand-in for the HzSDK ad SDK's banner view: the ad service is not rebuilt, so a banner request always finds
// no ads and says so to its listener; the view shows only its loading background.
package com.pelnovik.hezisdk.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.pelnovik.hezisdk.bean.HzSDKBean;
import com.pelnovik.hezisdk.listener.HzSDkBannerListener;

public class HzSDKBannerView extends FrameLayout {
    private HzSDkBannerListener listener;

    public HzSDKBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDefaultLoadingBg(int resId) {
        setBackgroundResource(resId);
    }

    public void setAutoLoop(boolean autoLoop) {
    }

    public void setPointBottomMargin(int px) {
    }

    public void setPointRightMargin(int px) {
    }

    public void setPointSize(int px) {
    }

    public void setNomalPointBgColor(int color) {
    }

    public void setSelectPointBgColor(int color) {
    }

    public void setImgScaleType(ImageView.ScaleType scaleType) {
    }

    public void setBannerListener(HzSDkBannerListener listener) {
        this.listener = listener;
    }

    public void disPlayWithBean(HzSDKBean bean) {
        if (listener != null) listener.bannerDataIsEmpty(this, true);
    }
}
