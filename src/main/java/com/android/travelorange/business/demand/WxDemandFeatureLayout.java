/*
 * Shows a list of feature strings as small rounded tags with teal text in a wrapping flow. set()
 * copies the strings into the list the adapter wraps, but asks the adapter to rebuild only after
 * the view has had its first size change. A set() made before that is picked up by the single
 * refresh that onSizeChanged triggers.
 */
package com.android.travelorange.business.demand;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.travelorange.Candy;
import com.garbelor.guide.question.R;
import com.zhy.view.flowlayout.FlowLayout;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 微信需求特征展示
 */
public class WxDemandFeatureLayout extends TagFlowLayout {
    /**
     * Pixel values computed once per view from dp: the spacing between tags, the horizontal
     * padding and the minimum tag size.
     */
    private int spacing = Candy.INSTANCE.convertDpToPx(5);
    private int padding = Candy.INSTANCE.convertDpToPx(8);
    private int minWidth = Candy.INSTANCE.convertDpToPx(40);
    private int minHeight = Candy.INSTANCE.convertDpToPx(16);

    private final List<String> featureList = new ArrayList<>();
    private final DemandFeatureAdapter demandFeatureAdapter = new DemandFeatureAdapter(featureList);
    /**
     * Becomes true on the first onSizeChanged and stays true afterwards.
     */
    private boolean isInitLayout;

    public WxDemandFeatureLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        // The adapter wraps featureList itself, so set() updates the list in place rather than
        // replacing it.
        setAdapter(demandFeatureAdapter);

        // Starts with an empty list, so the adapter is bound to valid data before any caller sets
        // features.
        List<String> list = new ArrayList<>();
        set(list);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // 首次获得尺寸后再刷新标签
        if (!isInitLayout) {
            isInitLayout = true;
            demandFeatureAdapter.notifyDataChanged();
        }
    }

    public void set(List<String> dataFeatureList) {
        featureList.clear();
        featureList.addAll(dataFeatureList);
        // Before the first size change this only updates the data; the refresh comes from
        // onSizeChanged.
        if (isInitLayout) {
            demandFeatureAdapter.notifyDataChanged();
        }
    }

    class DemandFeatureAdapter extends TagAdapter<String> {

        public DemandFeatureAdapter(List<String> datas) {
            super(datas);
        }

        @Override
        public View getView(FlowLayout parent, int position, String feature) {
            final TextView vFeature = new TextView(getContext());
            final ViewGroup.MarginLayoutParams lpFeature = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Margins go only on the right and bottom, so each tag is spaced from the next tag and
            // the next row without an offset at the start.
            lpFeature.setMargins(0, 0, spacing, spacing);
            vFeature.setLayoutParams(lpFeature);
            // setTextSize with a single argument takes sp units.
            vFeature.setTextSize(11);
            vFeature.setTextColor(0xff09a9b5);
            vFeature.setText(feature);
            // Vertical padding is a third of the horizontal padding, using integer division: 16px
            // horizontal gives 5px vertical.
            vFeature.setPadding(padding, padding / 3, padding, padding / 3);
            vFeature.setMinWidth(minWidth);
            vFeature.setMinHeight(minHeight);
            vFeature.setGravity(Gravity.CENTER);
            vFeature.setBackgroundResource(R.drawable.b_blue_08a8b4_round_2_shape);
            return vFeature;
        }
    }


}
