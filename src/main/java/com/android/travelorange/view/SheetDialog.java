/*
 * Shows a bottom action sheet listing text menu entries in the order they were added. The Builder
 * stores each entry's label and click listener in Params. create configures the dialog window,
 * then builds a vertical LinearLayout with one TextView per entry and sets it as the content.
 * Clicking an entry calls its listener with the dialog and which set to 0; the dialog stays open
 * unless the listener closes it.
 */
package com.android.travelorange.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.travelorange.Candy;
import com.garbelor.guide.question.R;

import java.util.ArrayList;
import java.util.List;

public class SheetDialog extends Dialog {
    public SheetDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * Its fields are private, but the enclosing class can still reach them, so only the Builder
     * here fills it.
     */
    public static class Params {
        private Context context;
        private final List<Sheet> menuList = new ArrayList<>();
    }

    private static class Sheet {
        Sheet(String funName, DialogInterface.OnClickListener listener) {
            this.funName = funName;
            this.listener = listener;
        }
        String funName;
        /**
         * May be null, and the item then ignores clicks.
         */
        DialogInterface.OnClickListener listener;
    }

    public static class Builder {
        private boolean canCancel = true;
        private boolean shadow = true;
        private final Params p = new Params();

        public Builder(Context context) {
            p.context = context;
        }

        /**
         * Entries are appended with no duplicate check, so a label added twice appears twice.
         */
        public Builder addMenu(String text, DialogInterface.OnClickListener listener) {
            Sheet sheet = new Sheet(text, listener);
            p.menuList.add(sheet);
            return this;
        }

        public SheetDialog create() {
            final SheetDialog dialog = new SheetDialog(p.context, shadow ? R.style.Theme_Light_NoTitle_Dialog : R.style.Theme_Light_NoTitle_NoShadow_Dialog);
            Window window = dialog.getWindow();
            if (window != null) {
                // The window is set up before the content: MATCH_PARENT width with zero decor
                // padding spans the window, and BOTTOM gravity anchors the sheet to the lower
                // edge.
                window.setWindowAnimations(R.style.Animation_Bottom_Rising);
                window.getDecorView().setPadding(0, 0, 0, 0);
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                window.setAttributes(lp);
                window.setGravity(Gravity.BOTTOM);
            }

            LinearLayout layContainer = new LinearLayout(p.context);
            layContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            layContainer.setOrientation(LinearLayout.VERTICAL);

            // Every item shares this one LayoutParams instance, so each takes full width and its
            // own text height.
            ViewGroup.LayoutParams lpItem = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            // Side and vertical item padding are computed once by Candy.INSTANCE.convertDpToPx,
            // before the loop.
            final int lr = Candy.INSTANCE.convertDpToPx(25);
            final int tb = Candy.INSTANCE.convertDpToPx(14);
            for (int i = 0; i < p.menuList.size(); i++) {
                final Sheet sheet = p.menuList.get(i);

                TextView vItem = new TextView(p.context);
                vItem.setLayoutParams(lpItem);
                vItem.setBackgroundResource(R.drawable.b_white_selector);
                vItem.setPadding(lr, tb, lr, tb);
                vItem.setGravity(Gravity.CENTER_VERTICAL
                        | Gravity.LEFT);
                vItem.setText(sheet.funName);
                vItem.setTextColor(0xff1f1f1f);
                vItem.setTextSize(17);
                vItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (sheet.listener != null) {
                            // which is always 0 rather than the entry's index, so listeners tell
                            // entries apart only by being separate objects.
                            sheet.listener.onClick(dialog, 0);
                        }
                    }
                });
                // An empty menu list leaves the container empty.
                layContainer.addView(vItem);
            }

            dialog.setContentView(layContainer);
            dialog.setCanceledOnTouchOutside(canCancel);
            dialog.setCancelable(canCancel);
            return dialog;
        }
    }
}
