package com.android.travelorange.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import com.ogaclejapan.smarttablayout.SmartTabLayout;

/**
 * The tab strip of ogaclejapan's SmartTabLayout, with its page listener under the name the screens
 * call.
 */
public class SmartTabLayout1 extends SmartTabLayout {

    public SmartTabLayout1(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSmartPageChangeListener(ViewPager.OnPageChangeListener listener) {
        setOnPageChangeListener(listener);
    }
}
