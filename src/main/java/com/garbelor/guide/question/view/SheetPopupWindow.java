/*
 * Wraps a PopupWindow that drops down from an anchor view and lists text rows, each tied to an
 * arbitrary tag object. Builder collects rows and optional style values in Params. create() builds
 * a vertical LinearLayout of TextViews inside a focusable, outside-dismissable PopupWindow and
 * stores it in the returned wrapper. The wrapper's show and dismiss methods delegate to it, and
 * taps report the wrapper, the row's tag and its zero-based index.
 */
package com.garbelor.guide.question.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garbelor.guide.question.Candy;
import com.garbelor.guide.question.R;

import java.util.ArrayList;
import java.util.List;

public class SheetPopupWindow {

    public interface OnItemClickListener {
        void onItemClick(SheetPopupWindow popup, Object tag, int pos);
    }

    /**
     * Set only by Builder.create(), so show and dismiss need an instance obtained from it.
     */
    private PopupWindow internal;

    public void show(View anchor) {
        // Both offsets are negative, shifting the popup left and up by the pixel value
        // convertDpToPx returns for 5.
        internal.showAsDropDown(anchor
                , - Candy.INSTANCE.convertDpToPx(5)
                , - Candy.INSTANCE.convertDpToPx(5));
    }

    public void show(View anchor, int xoff, int yoff) {
        internal.showAsDropDown(anchor, xoff, yoff);
    }

    public void dismiss() {
        // Guarded, so calling dismiss on a hidden popup does nothing.
        if (internal.isShowing()) internal.dismiss();
    }

    private static class Sheet {
        String funName;
        Object obj;
        Sheet(String funName, Object obj) {
            this.funName = funName;
            this.obj = obj;
        }
    }

    public static class Params {
        private Context context;
        private final List<Sheet> menuList = new ArrayList<>();
        private OnItemClickListener listener;
        /**
         * Zero means unset: create() applies minWidth and minHeight only when they are nonzero.
         * Null Integer fields fall back to defaults.
         */
        private int minWidth;
        private int minHeight;
        private Integer itemTextColor;
        private Integer itemTextSize;
        private Integer paddingLeftRight;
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
         * minWidth, minHeight and paddingLeftRight reach the TextView as pixels. itemTextSize goes
         * through setTextSize(float), which reads it as scaled pixels.
         */
        public Builder setStyle(int minWidth, int minHeight, Integer itemTextColor, Integer itemTextSize, Integer paddingLeftRight) {
            p.minWidth = minWidth;
            p.minHeight = minHeight;
            p.itemTextColor = itemTextColor;
            p.itemTextSize = itemTextSize;
            p.paddingLeftRight = paddingLeftRight;
            return this;
        }

        public Builder setListener(OnItemClickListener cb) {
            p.listener = cb;
            return this;
        }

        public Builder addMenu(String text, Object obj) {
            Sheet bm = new Sheet(text, obj);
            p.menuList.add(bm);
            return this;
        }

        public SheetPopupWindow create() {
            // Create LinearLayout
            LinearLayout popupView = new LinearLayout(p.context);
            // Create PopupWindow
            PopupWindow popupWindow = new PopupWindow(popupView
                    , ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            /* Set outside touchable or not, and change the default background of the PopupWindow.
             * The outside touchable means if user touch some region on the screen outside the PopupWindow,
             * the PopupWindow will disappear.
             * The default background must be set if you need to let the PopupWindow response to touch events.
             */
            popupWindow.setTouchable(true);
            popupWindow.setOutsideTouchable(true);
            popupWindow.setBackgroundDrawable(new BitmapDrawable(p.context.getResources(), (Bitmap) null));
            // The wrapper is created before the rows so that each click handler can capture it and
            // hand it to the listener, for example to call dismiss.
            final SheetPopupWindow sheetPopupWindow = new SheetPopupWindow();
            sheetPopupWindow.internal = popupWindow;
            // Hold content
            popupView.setLayoutParams(
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            );
            popupView.setOrientation(LinearLayout.VERTICAL);
            popupView.setBackgroundResource(R.mipmap.item_shadow_white_pop);
            // Layout param
            ViewGroup.LayoutParams lpItem = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Left and right padding default to 0 when paddingLeftRight is null. Top and bottom
            // use convertDpToPx(2).
            int edgeSpacing = p.paddingLeftRight != null ? p.paddingLeftRight : 0;
            int topAndBottomSpacing = Candy.INSTANCE.convertDpToPx(2);
            for (int i = 0; i < p.menuList.size(); i++) {
                final Sheet bottomMenu = p.menuList.get(i);
                // pos copies i so each handler reports its own index; for example, the third added
                // row reports 2.
                final int pos = i;
                TextView bbm = new TextView(p.context);
                bbm.setLayoutParams(lpItem);
                if (p.minWidth != 0) {
                    bbm.setMinWidth(p.minWidth);
                }
                if (p.minHeight != 0) {
                    bbm.setMinHeight(p.minHeight);
                }
                // Unboxed only after the null check. 0xFF1F1F1F is an opaque dark grey ARGB
                // default.
                if (p.itemTextColor != null) {
                    bbm.setTextColor(p.itemTextColor);
                } else {
                    bbm.setTextColor(0xFF1F1F1F);
                }
                if (p.itemTextSize != null) {
                    bbm.setTextSize(p.itemTextSize);
                } else {
                    bbm.setTextSize(17f);
                }
                bbm.setPadding(edgeSpacing, topAndBottomSpacing, edgeSpacing, topAndBottomSpacing);
                bbm.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                bbm.setText(bottomMenu.funName);
                bbm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // p.listener is read at tap time, so rows are inert without a listener.
                        // The popup is not dismissed automatically.
                        if (p.listener != null) {
                            p.listener.onItemClick(sheetPopupWindow, bottomMenu.obj, pos);
                        }
                    }
                });
                popupView.addView(bbm);
            }
            return sheetPopupWindow;
        }
    }
}
