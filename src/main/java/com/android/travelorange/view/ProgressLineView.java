/*
 * Draws a horizontal progress bar from two child views that share the width by layout weight. The
 * completed part uses progress_line_shape and gets weight percent, and the empty part gets 100
 * minus percent. It starts at 0, so the bar is empty until updateProgress is called.
 */
package com.android.travelorange.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.garbelor.guide.question.R;

public class ProgressLineView extends LinearLayout {

	private View vPartCompleted;
	private LayoutParams completedLp;
	private View vPartWaiting;
	private LayoutParams waitingLp;
	
	public ProgressLineView(Context context) {
		this(context, null);
	}
	
	public ProgressLineView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);

		completedLp = new LayoutParams(0, LayoutParams.MATCH_PARENT);
		vPartCompleted = new View(context);
		vPartCompleted.setBackgroundResource(R.drawable.progress_line_shape);
		vPartCompleted.setLayoutParams(completedLp);
		addView(vPartCompleted);
		
		waitingLp = new LayoutParams(0, LayoutParams.MATCH_PARENT);
		vPartWaiting = new View(context);
		vPartWaiting.setLayoutParams(waitingLp);
		addView(vPartWaiting);
		
		updateProgress(0);
	}
	
	public void updateProgress(int percent) {
		// Values outside 0..100 are ignored, and the bar keeps its previous split.
		if (percent < 0 || percent > 100) {
			return ;
		}
		// With zero widths the weights split the whole width: 40 gives the completed part 40% and
		// the rest 60%. requestLayout is needed because editing the LayoutParams objects alone
		// does not trigger a new layout.
		completedLp.weight = percent;
		waitingLp.weight = 100 - percent;
		requestLayout();
	}
}
