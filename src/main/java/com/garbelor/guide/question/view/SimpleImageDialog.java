/*
 * Builds a dialog that shows a single image resource and, if a listener was given, reports taps on
 * the image. Builder fills Params. create() sizes the window to full width minus side padding,
 * inflates the layout, sets the image and listener, and returns the dialog unshown.
 */
package com.garbelor.guide.question.view;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.garbelor.guide.question.R;

public class SimpleImageDialog extends Dialog {

    private SimpleImageDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    private static class Params {
        Context mContext;
        int mImgResId;
        boolean hasShadow = true;
        boolean canCancel = true;
        ImageView vImage;
        OnClickListener confirmCallback;
    }

    public static class Builder {
        private Params p;

        /**
         * May be called before or after the other setters; only the value at create() time counts.
         */
        public Builder setCancelable(boolean cc) {
            this.p.canCancel = cc;
            return this;
        }

        public Builder(@NonNull Context context) {
            this.p = new Params();
            this.p.mContext = context;
        }

        public Builder setImage(int resId) {
            this.p.mImgResId = resId;
            return this;
        }

        public Builder setOnClickListener(OnClickListener callback) {
            this.p.confirmCallback = callback;
            return this;
        }

        public SimpleImageDialog create() {
            final SimpleImageDialog dialog = new SimpleImageDialog(this.p.mContext
                    , this.p.hasShadow ? R.style.Theme_Light_NoTitle_Dialog : R.style.Theme_Light_NoTitle_NoShadow_Dialog);
            // Rounds density to a whole pixel count per dp. Density 2.75 gives (int) 3.25 = 3, so
            // each side of the decor view gets 90 px; density 1.5 gives 2, which is 60 px.
            int dip1 = (int) (this.p.mContext.getResources().getDisplayMetrics().density+0.5f);
            Window window = dialog.getWindow();
            if (window != null) {
                window.getDecorView().setPadding(dip1*30, 0, dip1*30, 0);
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                window.setAttributes(lp);
            }
            View view = LayoutInflater.from(this.p.mContext).inflate(R.layout.simple_image_dialog, null);
            this.p.vImage = (ImageView) view.findViewById(R.id.vImage);
            this.p.vImage.setImageResource(this.p.mImgResId);
            // Without a listener the image gets no click handler. With one, the handler passes the
            // dialog and 0 and leaves dismissing to the listener.
            if (this.p.confirmCallback != null) {
                this.p.vImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        p.confirmCallback.onClick(dialog, 0);
                    }
                });
            }
            dialog.setContentView(view);
            // canCancel comes from setCancelable and defaults to true.
            dialog.setCanceledOnTouchOutside(p.canCancel);
            dialog.setCancelable(p.canCancel);
            return dialog;
        }
    }
}
