/*
 * A confirm dialog built from the alert_dialog layout. Builder fills a Params holder. create()
 * makes the dialog, sizes its window to full width, inflates the views, then binds text,
 * visibility and clicks from Params. Title and message are hidden when empty. The cancel button
 * shows only when it has a callback. The confirm button is bound when it has text or a callback.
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
import android.widget.TextView;

import com.garbelor.guide.question.R;

public class AlertDialog extends Dialog {

	private AlertDialog(Context context, int themeResId) {
		super(context, themeResId);
	}
	
	private static class Params {
		
		Context mContext;
		
		/**
		 * Builder has no setter for hasShadow, so create() always picks the shadowed theme.
		 */
		boolean hasShadow = true; 
		/**
		 * The one flag controls both back-key cancelling and dismissal by touching outside.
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
		TextView vCancel;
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
			p.cancelText = text;
			p.cancelCallback = callback;
			return this;
		}
		
		public Builder setPositiveButton(String text, OnClickListener callback) {
			p.confirmText = text;
			p.confirmCallback = callback;
			return this;
		}
		
		public AlertDialog create() {
			
			final AlertDialog dialog = new AlertDialog(p.mContext, p.hasShadow ? R.style.Theme_Light_NoTitle_Dialog : R.style.Theme_Light_NoTitle_NoShadow_Dialog);
			
			Window window = dialog.getWindow();
			// Zero decor padding plus a MATCH_PARENT width lets the layout reach the screen edges.
			// The height wraps the content.
			if (window != null) {
				
				View decorView = window.getDecorView();
				decorView.setPadding(0, 0, 0, 0);
				
				WindowManager.LayoutParams lp = window.getAttributes();
				lp.width = WindowManager.LayoutParams.MATCH_PARENT;
				lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
				window.setAttributes(lp);
			}
			
			View view = LayoutInflater.from(p.mContext).inflate(R.layout.alert_dialog, null);

			p.vTitle = (TextView) view.findViewById(R.id.vTitle);
			p.vMessage = (TextView) view.findViewById(R.id.vMessage);
			
			p.vConfirm = (TextView) view.findViewById(R.id.vConfirm);
			p.vCancel = (TextView) view.findViewById(R.id.vCancel);
			
			p.vTitle.setText(p.mTitle);
			p.vTitle.setVisibility(TextUtils.isEmpty(p.mTitle) ? View.GONE : View.VISIBLE);
			
			p.vMessage.setText(p.mMessage);
			p.vMessage.setVisibility(TextUtils.isEmpty(p.mMessage) ? View.GONE : View.VISIBLE);

			// With text but no callback, confirm just dismisses. With a callback, the callback
			// receives the dialog and BUTTON_POSITIVE, and it must dismiss the dialog itself.
			if (p.confirmCallback != null || p.confirmText != null) {
				p.vConfirm.setText(p.confirmText);
				p.vConfirm.setOnClickListener(new View.OnClickListener() {
					@Override 
					public void onClick(View v) {
						if (p.confirmCallback != null) {
							p.confirmCallback.onClick(dialog, BUTTON_POSITIVE);
						} else {
							dialog.dismiss();
						}
					}
				});
			}

			// Visibility depends on the callback alone, so text without a callback leaves the
			// button hidden. This handler never dismisses, so that is left to the callback.
			p.vCancel.setVisibility(p.cancelCallback == null ? View.GONE : View.VISIBLE);
			if (p.cancelCallback != null) {
				p.vCancel.setText(p.cancelText);
				p.vCancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						p.cancelCallback.onClick(dialog, BUTTON_NEGATIVE);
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
