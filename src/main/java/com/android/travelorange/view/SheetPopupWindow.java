/*
 * Shows a drop-down list of text entries next to an anchor view. The Builder collects optional
 * style values, a single item listener, and entries that pair a label with any object. create
 * builds a vertical LinearLayout of TextViews inside a focusable, wrap-content PopupWindow and
 * returns a wrapper holding it. A click reports the wrapper, the entry's object and its position
 * to the listener, which must call dismiss itself because clicks leave the popup open.
 */
package com.android.travelorange.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.travelorange.Candy;
import com.garbelor.guide.question.R;

import java.util.ArrayList;
import java.util.List;

public class SheetPopupWindow {
    /**
     * Assigned only in Builder.create, so show and dismiss need an instance made there.
     */
    private PopupWindow internal;

    public void show(View anchor) {
        // Both offsets are negative, so the popup moves left and up from the anchor's lower-left
        // corner by Candy.INSTANCE.convertDpToPx(5) each.
        this.internal.showAsDropDown(anchor, -Candy.INSTANCE.convertDpToPx(5), -Candy.INSTANCE.convertDpToPx(5));
    }

    public void show(View anchor, int xoff, int yoff) {
        this.internal.showAsDropDown(anchor, xoff, yoff);
    }

    public void dismiss() {
        // The isShowing check makes extra dismiss calls do nothing.
        if (this.internal.isShowing()) {
            this.internal.dismiss();
        }
    }

    public static class Params {
        private Context context;
        private int minWidth;
        private int minHeight;
        /**
         * A null value means create uses its default: color 0xff1f1f1f, text size 17, or zero side
         * padding.
         */
        private Integer itemTextColor;
        private Integer itemTextSize;
        private Integer paddingLeftRight;
        private final List<Sheet> menuList = new ArrayList<>();
        private OnItemClickListener listener;
    }

    private static class Sheet {
        Sheet(String funName, Object obj) {
            this.funName = funName;
            this.obj = obj;
        }
        String funName;
        Object obj;
    }

    public static class Builder {
        private boolean canCancel = true;
        private boolean shadow = true;
        private final Params p = new Params();

        /**
         * minWidth and minHeight are pixel minimums, with 0 meaning unset. itemTextSize goes to
         * TextView.setTextSize, so it is in scaled pixels. paddingLeftRight is in pixels.
         */
        public Builder setStyle(int minWidth, int minHeight, Integer itemTextColor, Integer itemTextSize, Integer paddingLeftRight) {
            p.minWidth = minWidth;
            p.minHeight = minHeight;
            p.itemTextColor = itemTextColor;
            p.itemTextSize = itemTextSize;
            p.paddingLeftRight = paddingLeftRight;
            return this;
        }

        public Builder(Context context) {
            p.context = context;
        }

        public Builder setListener(OnItemClickListener listener) {
            p.listener = listener;
            return this;
        }

        public Builder addMenu(String text, Object obj) {
            Sheet sheet = new Sheet(text, obj);
            p.menuList.add(sheet);
            return this;
        }

        public SheetPopupWindow create() {
            LinearLayout popupView = new LinearLayout(p.context);

            final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            popupWindow.setTouchable(true);
            popupWindow.setOutsideTouchable(true);
            // A background drawable, even one with no bitmap, lets outside touches dismiss the
            // popup on platform versions that require a background for this.
            popupWindow.setBackgroundDrawable(new BitmapDrawable(p.context.getResources(), (Bitmap) null));

            final SheetPopupWindow sheetPopupWindow = new SheetPopupWindow();
            sheetPopupWindow.internal = popupWindow;

            popupView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            popupView.setOrientation(LinearLayout.VERTICAL);
            popupView.setBackgroundResource(R.mipmap.item_shadow_white_pop);

            ViewGroup.LayoutParams lpItem = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            final int lr = p.paddingLeftRight != null ? p.paddingLeftRight : 0;
            final int tb = Candy.INSTANCE.convertDpToPx(2);

            for (int i = 0; i < p.menuList.size(); i++) {
                final Sheet sheet = p.menuList.get(i);
                // A final copy of i for the click listener, since anonymous classes can capture
                // only effectively final locals; for example, the third entry reports position 2.
                final int pos = i;

                TextView vItem = new TextView(p.context);
                vItem.setLayoutParams(lpItem);
                if (p.minWidth != 0) {
                    vItem.setMinWidth(p.minWidth);
                }
                if (p.minHeight != 0) {
                    vItem.setMinHeight(p.minHeight);
                }

                if (p.itemTextColor != null) {
                    vItem.setTextColor(p.itemTextColor);
                } else {
                    vItem.setTextColor(0xff1f1f1f);
                }
                if (p.itemTextSize != null) {
                    vItem.setTextSize(p.itemTextSize);
                } else {
                    vItem.setTextSize(17);
                }

                vItem.setPadding(lr, tb, lr, tb);
                vItem.setGravity(Gravity.CENTER_VERTICAL
                        | Gravity.LEFT);
                vItem.setText(sheet.funName);
                vItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (p.listener != null) {
                            // The listener is read from Params at click time, so calling
                            // setListener after create still takes effect.
                            p.listener.onItemClick(sheetPopupWindow, sheet.obj, pos);
                        }
                    }
                });
                popupView.addView(vItem);
            }
            return sheetPopupWindow;
        }
    }

    public interface OnItemClickListener {
        void onItemClick(SheetPopupWindow popupWindow, Object obj, int position);
    }
}
