/*
 * Blends two ARGB colours for property animations by interpolating alpha, red, green and blue
 * separately, so a colour fades smoothly instead of stepping through packed integer values.
 */
package com.android.travelorange.view;

import android.animation.TypeEvaluator;
import android.graphics.Color;

public class ColorEvaluator implements TypeEvaluator<Integer> {
	
	@Override
	public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
		int startA = Color.alpha(startValue);
		int endA = Color.alpha(endValue);
		int startR = Color.red(startValue);
		int endR = Color.red(endValue);
		int startG = Color.green(startValue);
		int endG = Color.green(endValue);
		int startB = Color.blue(startValue);
		int endB = Color.blue(endValue);
		
		// Each channel moves linearly and is truncated. Going from alpha 0 to 255 at fraction 0.5
		// gives (int)127.5 = 127.
		int currentA = (int)(startA + fraction * (endA - startA));
		int currentR = (int)(startR + fraction * (endR - startR));
		int currentG = (int)(startG + fraction * (endG - startG));
		int currentB = (int)(startB + fraction * (endB - startB));
		return Color.argb(currentA, currentR, currentG, currentB);
	}
}
