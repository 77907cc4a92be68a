/*
 * Installs a pull-to-refresh header on a PtrFrameLayout in one of three styles: the app's
 * GuideRefreshHeader, a MaterialHeader tinted with the primary color, or an empty View. Each
 * method builds and pads the header, sets the frame's header-close duration to 1500ms and sets the
 * header as the frame's header view. The two drawing headers are also linked back to the frame and
 * registered as UI handlers so they receive pull and refresh callbacks.
 */
package com.android.travelorange.utils;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.android.travelorange.Candy;
import com.android.travelorange.view.recyclerview.GuideRefreshHeader;
import in.srain.cube.views.ptr.header.MaterialHeader;
import com.garbelor.guide.question.R;

import in.srain.cube.views.ptr.PtrFrameLayout;

public class PtrHeaderHelper {

    /**
     * 初始化默认的刷新头部
     */
    public static void initDefault(Context context, PtrFrameLayout layPtrFrame){
        // header
        final GuideRefreshHeader header = new GuideRefreshHeader(context);
        header.setLayoutParams(new PtrFrameLayout.LayoutParams(PtrFrameLayout.LayoutParams.MATCH_PARENT, PtrFrameLayout.LayoutParams.WRAP_CONTENT));
        // Padding is one dp in pixels multiplied by a dp count, giving 15dp on top and 10dp on the
        // bottom.
        int dp1 = Candy.INSTANCE.convertDpToPx(1);
        header.setPadding(0, dp1 * 15, 0, dp1 * 10);
        // The header keeps a reference to the frame, while the frame gets the header through
        // setHeaderView and addPtrUIHandler, so both links are set up.
        header.setPtrFrameLayout(layPtrFrame);

        final PtrFrameLayout frame = layPtrFrame;
        frame.setDurationToCloseHeader(1500);
        frame.setHeaderView(header);
        // Registering the header as a UI handler is what delivers pull progress and refresh state
        // changes to it.
        frame.addPtrUIHandler(header);
    }

    /**
     * 初始化默认的主题色刷新头部
     */
    public static void initMaterial(Context context, PtrFrameLayout layPtrFrame){
        final MaterialHeader header = new MaterialHeader(context);
        header.setColorSchemeColors(new int[]{ContextCompat.getColor(context, R.color.colorPrimary)});
        header.setLayoutParams(new PtrFrameLayout.LayoutParams(PtrFrameLayout.LayoutParams.MATCH_PARENT, PtrFrameLayout.LayoutParams.WRAP_CONTENT));
        int dp1 = Candy.INSTANCE.convertDpToPx(1);
        header.setPadding(0, dp1 * 15, 0, dp1 * 10);
        header.setPtrFrameLayout(layPtrFrame);
        layPtrFrame.setDurationToCloseHeader(1500);
        layPtrFrame.setHeaderView(header);
        layPtrFrame.addPtrUIHandler(header);
    }

    /**
     * paddingTop and paddingBottom are dp counts that get multiplied by the pixel size of 1dp. For
     * example, 20 and 8 give 20dp of padding on top and 8dp on the bottom.
     */
    public static void initMaterial(Context context, int paddingTop, int paddingBottom, PtrFrameLayout layPtrFrame){
        final MaterialHeader header = new MaterialHeader(context);
        header.setColorSchemeColors(new int[]{ContextCompat.getColor(context, R.color.colorPrimary)});
        header.setLayoutParams(new PtrFrameLayout.LayoutParams(PtrFrameLayout.LayoutParams.MATCH_PARENT, PtrFrameLayout.LayoutParams.WRAP_CONTENT));
        int dp1 = Candy.INSTANCE.convertDpToPx(1);
        header.setPadding(0, dp1*paddingTop, 0, dp1*paddingBottom);
        header.setPtrFrameLayout(layPtrFrame);
        layPtrFrame.setDurationToCloseHeader(1500);
        layPtrFrame.setHeaderView(header);
        layPtrFrame.addPtrUIHandler(header);
    }

    /**
     * 初始化空白的刷新头部
     */
    public static void initBlank(Context context, PtrFrameLayout layPtrFrame){
        // A plain View with no content. It is not given layout params here and is not registered
        // as a UI handler, so it receives no pull callbacks.
        final View header = new View(context);
        int dp1 = Candy.INSTANCE.convertDpToPx(1);
        header.setPadding(0, dp1 * 15, 0, dp1 * 10);
        final PtrFrameLayout frame = layPtrFrame;
        frame.setDurationToCloseHeader(1500);
        frame.setHeaderView(header);
    }
}
