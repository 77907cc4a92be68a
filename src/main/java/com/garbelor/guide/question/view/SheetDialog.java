/*
 * Builds a bottom sheet dialog that lists text rows in the order they were added, each row firing
 * its own Dialog.OnClickListener. Builder.addMenu appends Sheet entries to Params.menuList.
 * create() turns each entry into a styled TextView inside a vertical LinearLayout that fills the
 * screen width at the bottom.
 */
package com.garbelor.guide.question.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garbelor.guide.question.Candy;
import com.garbelor.guide.question.R;

import java.util.ArrayList;
import java.util.List;

public class SheetDialog extends Dialog {

    public SheetDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * Pairs one row label with its listener. The listener may be null, in which case the row is
     * still tappable but does nothing.
     */
    private static class Sheet {
        String funName;
        OnClickListener listener;
        Sheet(String funName, OnClickListener listener) {
            this.funName = funName;
            this.listener = listener;
        }
    }

    public static class Builder {
        private final Params p;
        private boolean canCancel = true;
        private boolean shadow = true;

        public Builder(Context context) {
            p = new Params();
            p.context = context;
        }

        /**
         * Duplicates are kept as separate rows. Calling create() with no menus gives an empty
         * dialog.
         */
        public Builder addMenu(String text, OnClickListener listener) {
            Sheet bm = new Sheet(text, listener);
            p.menuList.add(bm);
            return this;
        }

        public SheetDialog create() {
            final SheetDialog dialog = new SheetDialog(p.context
                    , shadow ? R.style.Theme_Light_NoTitle_Dialog : R.style.Theme_Light_NoTitle_NoShadow_Dialog);
            Window window = dialog.getWindow();
            if (window != null) {
                window.setWindowAnimations(R.style.Animation_Bottom_Rising);
                window.getDecorView().setPadding(0, 0, 0, 0);
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                window.setAttributes(lp);
                window.setGravity(Gravity.BOTTOM);
            }
            final LinearLayout layContainer = new LinearLayout(p.context);
            layContainer.setLayoutParams(
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            );
            layContainer.setOrientation(LinearLayout.VERTICAL);
            // Layout param
            ViewGroup.LayoutParams lpItem = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Paddings are the pixel values Candy.INSTANCE.convertDpToPx returns for 25 and 14.
            // The single lpItem instance is reused by every row.
            int edgeSpacing = Candy.INSTANCE.convertDpToPx(25);
            int topAndBottomSpacing = Candy.INSTANCE.convertDpToPx(14);
            for (int i = 0; i < p.menuList.size(); i++) {
                // bottomMenu is final within each iteration, so each anonymous click handler
                // captures its own entry rather than the loop index.
                final Sheet bottomMenu = p.menuList.get(i);
                TextView bbm = new TextView(p.context);
                bbm.setLayoutParams(lpItem);
                bbm.setBackgroundResource(R.drawable.b_white_selector);
                bbm.setPadding(edgeSpacing, topAndBottomSpacing, edgeSpacing, topAndBottomSpacing);
                bbm.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                bbm.setText(bottomMenu.funName);
                bbm.setTextColor(0xFF1F1F1F);
                bbm.setTextSize(17f);
                bbm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (bottomMenu.listener != null) {
                            // The which argument is always 0 whatever the row, so a listener
                            // shared by several rows cannot tell them apart from it. The dialog is
                            // not dismissed here.
                            bottomMenu.listener.onClick(dialog, 0);
                        }
                    }
                });
                layContainer.addView(bbm);
            }
            dialog.setContentView(layContainer);
            // canCancel starts as true, so outside taps and the back key cancel the dialog.
            dialog.setCanceledOnTouchOutside(canCancel);
            dialog.setCancelable(canCancel);
            return dialog;
        }
    }

    public static class Params {
        private Context context;
        private final List<Sheet> menuList = new ArrayList<>();
    }
}
