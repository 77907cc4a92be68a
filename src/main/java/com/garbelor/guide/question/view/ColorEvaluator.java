/*
 * Blends two ARGB colours for property animations by interpolating each channel linearly by the
 * animation fraction and packing the channels back into one colour.
 */
package com.garbelor.guide.question.view;

import android.animation.TypeEvaluator;
import android.graphics.Color;

/** 颜色渐变评估器*/
public class ColorEvaluator implements TypeEvaluator<Integer>{
	
	@Override
	public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
		// Each channel is start + (end − start) × fraction, truncated; for example, alpha 0 to 255
		// at fraction 0.5 gives 127.
		int A = (int)(Color.alpha(startValue)+(Color.alpha(endValue)-Color.alpha(startValue))*fraction);
		int R = (int)(Color.red(startValue)+(Color.red(endValue)-Color.red(startValue))*fraction);
		int G = (int)(Color.green(startValue)+(Color.green(endValue)-Color.green(startValue))*fraction);
		int B = (int)(Color.blue(startValue)+(Color.blue(endValue)-Color.blue(startValue))*fraction);
		return Color.argb(A, R, G, B);
}
}
