/*
 * Draws a row of small dot images that mark one selected position among several. reset() rebuilds
 * the dots and must run first, because select() only changes the images of dots that already
 * exist. Each dot is a 7dp square with a 7dp gap after it, and the row has 7dp of left padding.
 */
package com.android.travelorange.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.travelorange.Candy;

import java.util.ArrayList;
import java.util.List;

public class IndicatorView extends LinearLayout {

	/**
	 * Dot side, gap and left padding in pixels, converted once from 7dp.
	 */
	private final int size;

	private final List<ImageView> dotList = new ArrayList<>();

	public IndicatorView(Context context) { this(context, null); }

	public IndicatorView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		size = Candy.INSTANCE.convertDpToPx(7.0F);
		setPadding(size, 0, 0, 0);
	}

	public void reset(int selectCount, int selectPosition, int normalImageResId, int selectImageResId) {
		if (selectCount < 0)
			selectCount = 0;
		// A position past the end is clamped to the last dot. A negative position marks no dot.
		if (selectPosition >= selectCount)
			selectPosition = selectCount - 1;
		dotList.clear();
		removeAllViewsInLayout();

		// A count of one shows no dots, the same as zero, so a single page draws no indicator.
		if (selectCount > 1) {
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
			lp.setMargins(0, 0, size, 0);

			ImageView dot;
			for (int i = 0; i < selectCount; i++) {
				dot = new ImageView(getContext());
				dot.setLayoutParams(lp);
				dot.setImageResource(i == selectPosition ? selectImageResId: normalImageResId);
				dotList.add(dot);
				addView(dot);
			}
		}
	}

	public void select(int selectPosition, int normalImageResId, int selectImageResId) {
		if (dotList.size() == 0)
			return;
		// The position wraps around: with 4 dots, position 5 selects index 1. A negative remainder
		// matches no index, so every dot shows the normal image.
		selectPosition = selectPosition % dotList.size();
		for (int i = 0; i < dotList.size(); i++) {
			ImageView dot = dotList.get(i); 
			dot.setImageResource(i == selectPosition ? selectImageResId: normalImageResId);
		}
	}
}
