/*
 * Builds a full-width dialog anchored to the bottom of the screen that shows a fixed tip layout
 * with a close control. The Builder gathers options in a Params object and create() turns them
 * into a configured dialog. The constructor is private, so create() is the only way to get an
 * instance. The cancelable flag set on the builder controls both back-key and outside-touch
 * dismissal.
 */
package com.android.travelorange.business.guide;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.StyleRes;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.garbelor.guide.question.R;

@SuppressWarnings("WeakerAccess")
public class GuideArrangeAddFreeTipDialog extends Dialog {
    private GuideArrangeAddFreeTipDialog(Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    private static class Params {
        Context mContext;
        /**
         * The Builder has no setter for this, so create() always picks the shadowed theme.
         */
        boolean hasShadow = true;
        boolean canCancel = true;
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

        public GuideArrangeAddFreeTipDialog create() {
            // The theme is chosen here because it can only be passed to the Dialog constructor,
            // before any window styling below.
            final GuideArrangeAddFreeTipDialog dialog = new GuideArrangeAddFreeTipDialog(p.mContext, p.hasShadow ? R.style.Theme_Light_NoTitle_Dialog : R.style.Theme_Light_NoTitle_NoShadow_Dialog);
            Window window = dialog.getWindow();
            // getWindow() can return null, in which case the dialog keeps the theme's default
            // size, position and animation.
            if (window != null) {
                window.setWindowAnimations(R.style.Animation_Bottom_Rising);
                // Clearing the decor padding lets the MATCH_PARENT width set below reach the
                // window edges.
                window.getDecorView().setPadding(0, 0, 0, 0);
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                window.setAttributes(lp);
                window.setGravity(Gravity.BOTTOM);
            }
            View view = LayoutInflater.from(p.mContext).inflate(R.layout.guide_arrange_add_free_tip_dialog, null);
            View vClose = view.findViewById(R.id.vClose);
            vClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The close control only dismisses; it works even when the Builder made the
                    // dialog non-cancelable.
                    dialog.dismiss();
                }
            });
            dialog.setContentView(view);

            // One flag drives both outside-touch and back-key cancel, so they cannot be set apart.
            dialog.setCanceledOnTouchOutside(p.canCancel);
            dialog.setCancelable(p.canCancel);
            return dialog;
        }
    }
}
