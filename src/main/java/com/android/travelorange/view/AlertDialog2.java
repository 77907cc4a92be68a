/*
 * Builds a dialog from the alert_dialog2 layout with an optional title and message, one confirm
 * view and a close icon. The Builder only records settings into a private Params object. create()
 * then picks the theme, stretches the window to full width, inflates the layout, binds the views
 * from Params and applies the cancel flag. The constructor is private, so instances come only from
 * Builder.create().
 */
package com.android.travelorange.view;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbelor.guide.question.R;

public class AlertDialog2 extends Dialog {

	private AlertDialog2(Context context, int themeResId) {
		super(context, themeResId);
	}
	
	/**
	 * Holds every builder setting together with the views that create() looks up. The Builder
	 * never changes hasShadow, so the shadowed theme is the one picked.
	 */
	private static class Params {
		
		Context mContext;
		
		boolean hasShadow = true; 
		/**
		 * In create() this one flag sets the close icon's visibility, cancelling by touching
		 * outside and cancelling with the back key.
		 */
		boolean canCancel = true;
		
		String mTitle;
		String mMessage;
		
		String confirmText;
		OnClickListener confirmCallback;
		
		String cancelText;
		OnClickListener cancelCallback;

		TextView vTitle;
		TextView vMessage;
		TextView vConfirm;
		ImageView vDismiss;
	}
	
	public static class Builder {
		
		private Params p = new Params();
		
		public Builder setCancelable(boolean cancelable) {
			p.canCancel = cancelable;
			return this;
		}
		
		public Builder(@NonNull Context context) {
			p.mContext = context;
		}
		
		public Builder setTitle(String title) {
			p.mTitle = title;
			return this;
		}

		public Builder setMessage(String message) {
			p.mMessage = message;
			return this;
		}

		public Builder setNegativeButton(String text, OnClickListener callback) {
			throw new RuntimeException("un implement");
		}
		
		public Builder setPositiveButton(String text, OnClickListener callback) {
			p.confirmText = text;
			p.confirmCallback = callback;
			return this;
		}
		
		public AlertDialog2 create() {
			
			final AlertDialog2 dialog = new AlertDialog2(p.mContext, p.hasShadow ? R.style.Theme_Light_NoTitle_Dialog : R.style.Theme_Light_NoTitle_NoShadow_Dialog);
			
			// getWindow() may return null, hence the check. Zero decor padding removes the theme's
			// inset, and the attributes make the dialog span the screen width and wrap its content
			// height.
			Window window = dialog.getWindow();
			if (window != null) {
				
				View decorView = window.getDecorView();
				decorView.setPadding(0, 0, 0, 0);
				
				WindowManager.LayoutParams lp = window.getAttributes();
				lp.width = WindowManager.LayoutParams.MATCH_PARENT;
				lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
				window.setAttributes(lp);
			}
			
			View view = LayoutInflater.from(p.mContext).inflate(R.layout.alert_dialog2, null);

			p.vTitle = (TextView) view.findViewById(R.id.vTitle);
			p.vMessage = (TextView) view.findViewById(R.id.vMessage);
			
			p.vConfirm = (TextView) view.findViewById(R.id.vConfirm);
			p.vDismiss = (ImageView) view.findViewById(R.id.vDismiss);
			
			/*
			 * 初始化
			 */
			p.vTitle.setText(p.mTitle);
			// A null or empty title is set to GONE, so it takes no space in the layout.
			p.vTitle.setVisibility(TextUtils.isEmpty(p.mTitle) ? View.GONE : View.VISIBLE);
			
			p.vMessage.setText(p.mMessage);
			p.vMessage.setVisibility(TextUtils.isEmpty(p.mMessage) ? View.GONE : View.VISIBLE);
			
			// With setCancelable(false) the close icon is hidden too. The only way out left is
			// whatever the confirm callback does with the dialog it receives.
			p.vDismiss.setVisibility(p.canCancel ? View.VISIBLE : View.GONE);
			p.vDismiss.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			// Without a callback the confirm view keeps the text from the layout and gets no click
			// listener, and confirmText is ignored as well.
			if (p.confirmCallback != null) {
				p.vConfirm.setText(p.confirmText);
				p.vConfirm.setOnClickListener(new View.OnClickListener() {
					@Override 
					public void onClick(View v) {
						// The which argument is always 0. Nothing here dismisses the dialog, so
						// the callback has to do that if it wants the dialog closed.
						p.confirmCallback.onClick(dialog, 0);
					}
				});
			}
			
			
			
			dialog.setContentView(view);
			dialog.setCanceledOnTouchOutside(p.canCancel);
			dialog.setCancelable(p.canCancel);
			
			return dialog;
		}
	}
}
