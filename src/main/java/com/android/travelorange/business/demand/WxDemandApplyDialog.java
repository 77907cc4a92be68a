/*
 * Builds a full-width dialog with its window padding removed, holding a share action, a relation
 * action and an optional close control. Builder setters fill a private Params holder; create()
 * picks the theme, sizes the window, inflates the layout, wires the clicks and applies the cancel
 * flag. The click listeners read the callbacks from Params at tap time, so a callback set on the
 * Builder after create() still reaches that dialog. Calling create() again replaces the view
 * references kept in the same Params.
 */
package com.android.travelorange.business.demand;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.garbelor.guide.question.R;

/**
 * 微信需求申请
 */
public class WxDemandApplyDialog extends Dialog {
    /**
     * Private, so outside code goes through Builder.create(), which supplies the theme.
     */
    private WxDemandApplyDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    public static class Builder {
        private final Params params = new Params();

        /**
         * The same flag decides whether the close control shows and whether a back press or an
         * outside touch dismisses the dialog; it defaults to true.
         */
        public Builder setCancelable(boolean canCancel){
            params.canCancel = canCancel;
            return this;
        }

        public Builder(@NonNull Context context) {
            this.params.mContext = context;
        }

        public Builder setRelationCallback(DialogInterface.OnClickListener relationIntroCb) {
            this.params.relationIntroCallback = relationIntroCb;
            return this;
        }

        public Builder setShareCallback(DialogInterface.OnClickListener shareCb) {
            this.params.shareCallback = shareCb;
            return this;
        }

        public WxDemandApplyDialog create() {
            // The shadow theme is used when hasShadow is set, otherwise the no-shadow theme.
            final WxDemandApplyDialog dialog = new WxDemandApplyDialog(this.params.mContext,
                    this.params.hasShadow ?
                            R.style.Theme_Light_NoTitle_Dialog :
                            R.style.Theme_Light_NoTitle_NoShadow_Dialog);

            Window window = dialog.getWindow();
            // getWindow() can return null, and sizing is skipped then. Clearing the decor padding
            // and using MATCH_PARENT width lets the content span the screen width while the height
            // follows the layout.
            if (window != null) {
                View decorView = window.getDecorView();
                decorView.setPadding(0, 0, 0, 0);

                WindowManager.LayoutParams lp = window.getAttributes();
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                window.setAttributes(lp);
            }
            View view = LayoutInflater.from(params.mContext).inflate(R.layout.wx_demand_apply_dialog, null);
            params.vShare = view.findViewById(R.id.vShare);
            params.vTaRelation = view.findViewById(R.id.vTaRelation);
            params.vDismiss = view.findViewById(R.id.vDismiss);
            // Hiding the close control when the dialog is not cancelable leaves the user only the
            // two actions.
            params.vDismiss.setVisibility(params.canCancel ? View.VISIBLE : View.GONE);
            params.vDismiss.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            params.vShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The callbacks are optional, so a tap with no callback set does nothing. The
                    // second argument is always 0 and identifies no button.
                    if (params.shareCallback != null) {
                        params.shareCallback.onClick(dialog, 0);
                    }
                }
            });
            params.vTaRelation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (params.relationIntroCallback != null) {
                        params.relationIntroCallback.onClick(dialog, 0);
                    }
                }
            });

            // The content view must be set before the dialog is shown; the cancel flag applies to
            // both an outside touch and a back press.
            dialog.setContentView(view);
            dialog.setCanceledOnTouchOutside(params.canCancel);
            dialog.setCancelable(params.canCancel);

            return dialog;
        }
    }

    /**
     * State shared between the Builder and the created dialog's listeners; the view fields are
     * filled only by create().
     */
    private static class Params {
        Context mContext;
        boolean hasShadow = true;
        boolean canCancel = true;
        DialogInterface.OnClickListener shareCallback;
        DialogInterface.OnClickListener relationIntroCallback;
        View vDismiss;
        TextView vShare;
        TextView vTaRelation;
    }
}
