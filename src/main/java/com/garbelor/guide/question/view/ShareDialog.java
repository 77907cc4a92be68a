/*
 * Builds a bottom-anchored share dialog whose three tappable views each report a fixed channel
 * string to one caller-supplied Callback. The Builder collects settings in a private Params
 * object. create() inflates the layout, wires the click handlers, optionally hides one view, sizes
 * the window to full width at the bottom and returns the dialog without showing it.
 */
package com.garbelor.guide.question.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.garbelor.guide.question.R;

public class ShareDialog extends Dialog {

    /**
     * Private, so instances come only from Builder.create(), which picks the theme.
     */
    private ShareDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * Receives the dialog itself and one of "wechat_circle", "qq" or "wechat". Tapping does not
     * dismiss the dialog, so the callback must do that if it is wanted.
     */
    public interface Callback {
        void onClick(Dialog dialog, String channel);
    }

    public static class Builder {

        private Params p;

        public Builder(@NonNull Context context) {
            p = new Params();
            p.mContext = context;
        }

        /**
         * Only hides the view with id v_qq in create(), and that view's click handler is still
         * attached. This Builder has no way to clear the flag again.
         */
        public Builder disableQQ() {
            p.disableQQ = true;
            return this;
        }

        public Builder setCallback(@NonNull Callback callback) {
            p.cb = callback;
            return this;
        }

        /**
         * The click handlers read p.cb when tapped, not when they are created. A later setCallback
         * on the same Builder therefore also changes dialogs that were already created.
         */
        @SuppressLint("InflateParams")
        public ShareDialog create() {
            final ShareDialog dialog = new ShareDialog(p.mContext
                    ,p.hasShadow ? R.style.Theme_Light_NoTitle_Dialog : R.style.Theme_Light_NoTitle_NoShadow_Dialog);
            final View view = LayoutInflater.from(p.mContext).inflate(R.layout.share_dialog, null);
            view.findViewById(R.id.v_wechat_circle).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (p.cb != null) {
                        p.cb.onClick(dialog, "wechat_circle");
                    }
                }
            });
            view.findViewById(R.id.v_qq).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (p.cb != null) {
                        p.cb.onClick(dialog, "qq");
                    }
                }
            });
            view.findViewById(R.id.v_wechat).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (p.cb != null) {
                        p.cb.onClick(dialog, "wechat");
                    }
                }
            });
            if (p.disableQQ) {
                view.findViewById(R.id.v_qq).setVisibility(View.GONE);
            }
            Window window = dialog.getWindow();
            if (window != null) {
                // Clearing the decor padding lets the content reach the screen edges. With
                // MATCH_PARENT width and BOTTOM gravity, this pins the sheet to the bottom.
                window.getDecorView().setPadding(0, 0, 0, 0);
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                window.setAttributes(lp);
                window.setGravity(Gravity.BOTTOM);
                window.setWindowAnimations(R.style.Animation_Bottom_Rising);
            }
            dialog.setContentView(view);
            // canCancel defaults to true, so by default both an outside tap and the back key
            // cancel the dialog.
            dialog.setCanceledOnTouchOutside(p.canCancel);
            dialog.setCancelable(p.canCancel);
            return dialog;
        }
    }

    private static class Params {
        Context mContext;
        boolean hasShadow = true;
        boolean canCancel = true;
        Callback cb;
        boolean disableQQ = false;
    }
}
