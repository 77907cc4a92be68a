/*
 * Installs a pull-to-refresh header on a PtrFrameLayout in one of three styles: an
 * OrangeRefreshHeader, a MaterialRefreshHeader tinted with the primary color, or an empty View.
 * Each method builds the header, pads it, sets a 1500 ms header close duration and makes it the
 * header view. The styled headers are also linked to the layout and registered as UI handlers, so
 * they receive pull and refresh callbacks.
 */
package com.garbelor.guide.question.utils;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.garbelor.guide.question.Candy;
import com.garbelor.guide.question.R;
import com.garbelor.guide.question.view.recyclerview.MaterialRefreshHeader;
import com.garbelor.guide.question.view.recyclerview.OrangeRefreshHeader;

import in.srain.cube.views.ptr.PtrFrameLayout;

public class PtrHeaderHelper {

    public static void initDefault(Context context, PtrFrameLayout layPtrFrame){
        final OrangeRefreshHeader header = new OrangeRefreshHeader(context);
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
        header.setLayoutParams(new PtrFrameLayout.LayoutParams(-1, -2));
        int dp1 = Candy.INSTANCE.convertDpToPx(1);
        // Padding is in multiples of one dp's pixel size: if convertDpToPx(1) gives 3, the top is
        // 45 px and the bottom 30 px.
        header.setPadding(0, 15 * dp1, 0, 10 * dp1);
        header.setPtrFrameLayout(layPtrFrame);
        layPtrFrame.setDurationToCloseHeader(1500);
        layPtrFrame.setHeaderView(header);
        layPtrFrame.addPtrUIHandler(header);
    }

    public static void initMaterial(Context context, PtrFrameLayout layPtrFrame){
        final MaterialRefreshHeader header = new MaterialRefreshHeader(context);
        header.setColorSchemeColors(new int[]{ ContextCompat.getColor(context, R.color.colorPrimary) });
        header.setLayoutParams(new PtrFrameLayout.LayoutParams(-1, -2));
        int dp1 = Candy.INSTANCE.convertDpToPx(1);
        header.setPadding(0, 15 * dp1, 0, 10 * dp1);
        header.setPtrFrameLayout(layPtrFrame);
        layPtrFrame.setDurationToCloseHeader(1500);
        layPtrFrame.setHeaderView(header);
        layPtrFrame.addPtrUIHandler(header);
    }

    /**
     * Works like the other initMaterial, but takes caller-chosen top and bottom padding in dp
     * units, scaled by the one-dp pixel size.
     */
    public static void initMaterial(Context context, int paddingTop, int paddingBottom, PtrFrameLayout layPtrFrame){
        final MaterialRefreshHeader header = new MaterialRefreshHeader(context);
        header.setColorSchemeColors(new int[]{ ContextCompat.getColor(context, R.color.colorPrimary) });
        header.setLayoutParams(new PtrFrameLayout.LayoutParams(-1, -2));
        int dp1 = Candy.INSTANCE.convertDpToPx(1);
        header.setPadding(0, paddingTop * dp1, 0, paddingBottom * dp1);
        header.setPtrFrameLayout(layPtrFrame);
        layPtrFrame.setDurationToCloseHeader(1500);
        layPtrFrame.setHeaderView(header);
        layPtrFrame.addPtrUIHandler(header);
    }

    /**
     * The plain View gets no layout params here and is not added as a UI handler, so it receives
     * no pull callbacks.
     */
    public static void initBlank(Context context, PtrFrameLayout layPtrFrame){
        final View header = new View(context);
        int dp1 = Candy.INSTANCE.convertDpToPx(1);
        header.setPadding(0, 15 * dp1, 0, 10 * dp1);
        layPtrFrame.setDurationToCloseHeader(1500);
        layPtrFrame.setHeaderView(header);
    }
}
