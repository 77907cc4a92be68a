/*
 * Builds a full-width share sheet anchored to the bottom of the screen from the share_dialog
 * layout, with three share targets. The Builder collects options in a Params object. create
 * inflates the layout, wires each target's click to the callback with a fixed id string,
 * optionally hides the qq target, and sizes and positions the window. Clicks do not dismiss the
 * dialog; the callback receives it so it can dismiss it.
 */
package com.android.travelorange.view;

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
     * Private, so instances come only from Builder.create.
     */
    private ShareDialog(Context context, int theme) {
        super(context, theme);
    }

    private static class Params {
        public Callback cb;
        public Context mContext;
        public boolean hasShadow = true;
        public boolean canCancel = true;
        public boolean disableQQ = false;
    }

    public static class Builder {
        public Builder disableQQ() {
            p.disableQQ = true;
            return this;
        }

        /**
         * Dialog内部按钮点击事件（wechat_circle, qq, wechat）
         */
        public Builder setCallback(@NonNull Callback callback) {
            p.cb = callback;
            return this;
        }

        private Params p = new Params();

        public Builder(@NonNull Context context) {
            p.mContext = context;
        }

        @SuppressLint("InflateParams")
        public ShareDialog create() {
            final ShareDialog dialog = new ShareDialog(p.mContext, p.hasShadow ? R.style.Theme_Light_NoTitle_Dialog : R.style.Theme_Light_NoTitle_NoShadow_Dialog);
            View view = LayoutInflater.from(p.mContext).inflate(R.layout.share_dialog, null);

            view.findViewById(R.id.v_wechat_circle).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The callback is read from Params at click time, so a later setCallback on
                    // the same Builder changes what this dialog calls. With no callback set, the
                    // click does nothing.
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

            // GONE lets the remaining targets close the gap, and the hidden view can no longer
            // receive its click.
            if (p.disableQQ) {
                view.findViewById(R.id.v_qq).setVisibility(View.GONE);
            }

            Window window = dialog.getWindow();
            if (window != null) {
                // Clearing the decor padding lets the MATCH_PARENT width reach the window edges.
                window.getDecorView().setPadding(0, 0, 0, 0);
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                window.setAttributes(lp);
                window.setGravity(Gravity.BOTTOM);
                window.setWindowAnimations(R.style.Animation_Bottom_Rising);
            }
            dialog.setContentView(view);
            // Touch-outside cancelling and back-key cancelling both follow the single canCancel
            // flag.
            dialog.setCanceledOnTouchOutside(p.canCancel);
            dialog.setCancelable(p.canCancel);
            return dialog;
        }
    }

    public interface Callback {
        /**
         * @param id wechat_circle, qq, wechat
         */
        void onClick(Dialog dialog, String id);
    }
}
