/*
 * Draws a horizontal bar split into a filled part and an empty part whose layout weights add up to
 * 100, so updateProgress(p) gives the filled part p percent of the width.
 */
package com.garbelor.guide.question.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.garbelor.guide.question.R;

/** 进度条 */
public class ProgressLineView extends LinearLayout{
	
	private LayoutParams completedLp,waitingLp;
	private View vPartCompleted,vPartWaiting;

	public ProgressLineView(Context context) {
		this(context, null);
	}
	public ProgressLineView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.HORIZONTAL);
		
		// Both parts start with width 0 so the weights alone share the space; for example,
		// progress 30 gives a 30:70 split.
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
	
	
	public void updateProgress(int progress){
		// Values outside 0 to 100 are ignored and the last progress stays.
		if(progress<0 || progress>100) return;
		
		completedLp.weight=progress;
		waitingLp.weight=100-progress;
		// Changing the weight on existing LayoutParams does not trigger a new layout, so one is
		// requested here.
		requestLayout();
	}
}
