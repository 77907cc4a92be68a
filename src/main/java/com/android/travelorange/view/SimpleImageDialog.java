/*
 * Shows a dialog holding a single image resource, with an optional click action on the image. The
 * Builder records the image, the listener and cancelability in Params. create sizes the window to
 * full width with side margins, inflates simple_image_dialog, binds the image and returns the
 * dialog.
 */
package com.android.travelorange.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.garbelor.guide.question.R;

public class SimpleImageDialog extends Dialog {
    private SimpleImageDialog(Context context, int theme) {
        super(context, theme);
    }

    private static class Params {
        public int mImgResId;

        public boolean hasShadow = true;
        public boolean canCancel = true;
        public Context mContext;
        DialogInterface.OnClickListener confirmCallback;
        ImageView vImage;

    }

    public static class Builder {
        private Params p = new Params();

        public Builder setCancelable(boolean canCancel) {
            p.canCancel = canCancel;
            return this;
        }

        public Builder(@NonNull Context context) {
            p.mContext = context;
        }

        public Builder setImage(int resId) {
            p.mImgResId = resId;
            return this;
        }

        public Builder setOnClickListener(DialogInterface.OnClickListener callback) {
            p.confirmCallback = callback;
            return this;
        }

        public SimpleImageDialog create() {
            final SimpleImageDialog dialog = new SimpleImageDialog(p.mContext, p.hasShadow ? R.style.Theme_Light_NoTitle_Dialog : R.style.Theme_Light_NoTitle_NoShadow_Dialog);
            // Rounds the display density to a whole multiplier: a density of 2.75 gives 3, so the
            // side padding below is 90 pixels each, and a density of 1.5 gives 2, which means 60
            // pixels.
            int dip = (int) (p.mContext.getResources().getDisplayMetrics().density + 0.5f);

            Window window = dialog.getWindow();
            if (window != null) {
                window.getDecorView().setPadding(30 * dip, 0, 30 * dip, 0);
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                window.setAttributes(lp);

            }
            View view = LayoutInflater.from(p.mContext).inflate(R.layout.simple_image_dialog, null);

            // Stored in Params, so it refers to the view from the most recent create call.
            p.vImage = view.findViewById(R.id.vImage);
            p.vImage.setImageResource(p.mImgResId);
            // Without a listener the image gets no click handler. With one, a click passes which
            // as 0 and does not dismiss the dialog.
            if (p.confirmCallback != null) {
                p.vImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        p.confirmCallback.onClick(dialog, 0);
                    }
                });
            }

            dialog.setContentView(view);
            // canCancel from setCancelable, true by default, controls both outside touches and the
            // back key.
            dialog.setCanceledOnTouchOutside(p.canCancel);
            dialog.setCancelable(p.canCancel);
            return dialog;
        }
    }
}
