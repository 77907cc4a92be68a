/*
 * Shows a row of small dot images that mark the current position. reset rebuilds the dots and
 * records them in dotList. select only swaps images among the recorded dots, so reset must be
 * called first.
 */
package com.garbelor.guide.question.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garbelor.guide.question.Candy;

import java.util.ArrayList;
import java.util.List;

public class IndicatorView extends LinearLayout {

    private final List<ImageView> dotList = new ArrayList<>();
    /**
     * The dot edge length, which is also the gap between dots: 6dp converted to pixels once at
     * construction.
     */
    private final int size;

    public IndicatorView(Context context) {
        this(context, null);
    }

    public IndicatorView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        size = Candy.INSTANCE.convertDpToPx(6.0F);
        // The left padding equals the dot size, and each dot has a right margin of the same size,
        // so the row has equal space at both ends.
        setPadding(size, 0, 0, 0);
    }

    public void reset(int count, int select, int normalRes, int selectRes) {
        if (count < 0) count = 0;
        // select is clamped only from above; a value equal to count, or a negative one, matches no
        // dot, so every dot is drawn normal.
        if (select > count) select = count;

        dotList.clear();
        removeAllViewsInLayout();
        // With zero or one dot, the row stays empty.
        if (count <= 1) return;

        LayoutParams lpDot = new LayoutParams(size, size);
        lpDot.setMargins(0, 0, size, 0);
        ImageView vDot;

        for (int i = 0; i < count; i++) {
            vDot = new ImageView(getContext());
            vDot.setLayoutParams(lpDot);
            vDot.setImageResource(i == select ? selectRes : normalRes);
            dotList.add(vDot);
            addView(vDot);
        }
    }

    public void select(int pos, int normalRes, int selectRes) {

        if (dotList.size() == 0) return;

        // pos wraps modulo the dot count; for example, pos 7 with 5 dots selects index 2. A
        // negative pos gives a negative remainder and highlights no dot.
        int realPos = pos % dotList.size();
        ImageView vDot;

        for (int i = 0; i < dotList.size(); i++) {
            vDot = dotList.get(i);
            vDot.setImageResource(i == realPos ? selectRes : normalRes);
        }
    }
}
