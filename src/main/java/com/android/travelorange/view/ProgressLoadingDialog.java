/*
 * Shows a modal loading dialog that displays a caller-supplied title text. Callers create a
 * Builder with a Context, optionally call setTitle and setCancelable, then call create. create
 * chooses a theme, inflates the layout, fills the title view and applies the cancel flags. The
 * constructor is private, so create is the only way to get an instance.
 */
package com.android.travelorange.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.garbelor.guide.question.R;

public class ProgressLoadingDialog extends Dialog {


    private ProgressLoadingDialog(Context context, int themeResId) {
        super(context, themeResId);
    }



    public static class Builder {
        /**
         * Holds the settings collected between the setter calls and create; each Builder has its
         * own Params.
         */
        private Params p;

        public Builder setCancelable(boolean cancelable){
            p.canCancel = cancelable;
            return this;
        }

        public Builder(Context context) {
            p = new Params();
            p.mContext = context;
        }

        public Builder setTitle(String title) {
            p.mTitle = title;
            return this;
        }

        @SuppressLint("InflateParams")
        public ProgressLoadingDialog create() {
            // The theme depends on hasShadow; with its default of false, the no-shadow theme is
            // used.
            final ProgressLoadingDialog dialog = new ProgressLoadingDialog(p.mContext, p.hasShadow ? R.style.Theme_Light_NoTitle_Dialog : R.style.Theme_Light_NoTitle_NoShadow_Dialog);
            View view = LayoutInflater.from(p.mContext).inflate(R.layout.progress_loading_dialog, null);
            p.tTitle = (TextView) view.findViewById(R.id.tTitle);
            // If the layout has no tTitle view, the title is skipped instead of failing.
            if (p.tTitle != null) {
                p.tTitle.setText(p.mTitle);
            }
            dialog.setContentView(view);
            // One flag controls both cancelling by an outside touch and cancelling by the back
            // key.
            dialog.setCanceledOnTouchOutside(p.canCancel);
            dialog.setCancelable(p.canCancel);
            return dialog;
        }
    }

    private static class Params {
        Context mContext;
        TextView tTitle;
        String mTitle;
        boolean hasShadow = false;
        boolean canCancel = true;
    }
}
