/*
 * Shows a four-column grid of day cells in a sheet at the bottom of the screen, one cell per day
 * starting at the start edge, and lets the user toggle days and submit them. The Builder stores
 * everything in Params, which also owns the adapter and the select-all flag that the click
 * handlers in create() share. create() builds the day list from the values set by setTimeEdge and
 * setDefaultValue, so those must be set before it is called. Each TimesInfo's select flag is the
 * whole selection state: the select-all toggle, cell taps and submit all read or write it.
 */
package com.android.travelorange.business.guide;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.StyleRes;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.android.travelorange.App;
import com.android.travelorange.Candy;
import com.garbelor.guide.question.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * @brief 下单手选择天
 **/
@SuppressWarnings("WeakerAccess")
public class OrderCarTimeDialog extends Dialog {
    public OrderCarTimeDialog(Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    public interface OnDateSelectedListener {
        /**
         * The list holds only the selected days, in display order; the dialog is passed so the
         * callee can dismiss it, since submit does not.
         */
        void onDateSelected(Dialog dlg, List<Calendar> result);
    }

    /**
     * One Params per Builder, so calling create() twice on the same Builder gives two dialogs that
     * share one adapter and one selectAll flag.
     */
    private static final class Params {
        private Context context;

        /**
         * The Builder has no setters for shadow or canCancel, so these defaults always apply.
         */
        private boolean shadow = true;
        private boolean canCancel = true;

        private Calendar startTime;
        private Calendar endTime;
        private OnDateSelectedListener callback;
        private final TimesAdapter adapter = new TimesAdapter();
        /**
         * Mirrors whether every item is selected and decides the label of the select-all control.
         */
        private boolean selectAll = true;
        private boolean editable = true;
        private List<Calendar> lastValues;
    }

    public static class Builder {
        private final Params params = new Params();

        public Builder(Context context) {
            params.context = context;
        }

        /**
         * 设置用户 选择哪天的结果回调
         * @param onDateSelectedListener 回调
         * @return Builder
         */
        public Builder setOnTimeSelectedListener(OnDateSelectedListener onDateSelectedListener) {
            params.callback = onDateSelectedListener;
            return this;
        }

        /**
         *
         * @param startTime 起始日期
         * @param endTime 结束日期
         * @return Builder
         */
        public Builder setTimeEdge(Calendar startTime, Calendar endTime) {
            params.startTime = startTime;
            params.endTime = endTime;
            return this;
        }

        /**
         * 设置是否可编辑，不可编辑的这里只作为展示用，并且不能手动取消选中的时间
         * @param able 可编辑 true, 否则 false
         * @return Builder
         */
        public Builder setEditable(boolean able) {
            params.editable = able;
            return this;
        }

        /**
         * Days in the range that match any of these values by year, month and date start selected;
         * time of day is ignored, and values outside the range have no effect.
         */
        public Builder setDefaultValue(List<Calendar> defaultValues) {
            params.lastValues = defaultValues;
            return this;
        }

        public OrderCarTimeDialog create() {
            final OrderCarTimeDialog dialog = new OrderCarTimeDialog(params.context, params.shadow ? R.style.Theme_Light_NoTitle_Dialog : R.style.Theme_Light_NoTitle_NoShadow_Dialog);
            View view = LayoutInflater.from(params.context).inflate(R.layout.order_create_car_time_dialog, null);
            RecyclerView vTimes = view.findViewById(R.id.vTimes);
            // Four columns, so for example 10 days fill two full rows plus a row of 2.
            vTimes.setLayoutManager(new GridLayoutManager(params.context, 4));
            vTimes.setAdapter(params.adapter);
            // If either edge is missing the list is empty, and isAllSelect() on an empty list
            // returns true, so the control starts as "取消全选".
            if (params.startTime != null && params.endTime != null) {
                List<TimesInfo> dataList = new ArrayList<>();
                // One cell is made per counted day; a count of zero or less leaves the grid empty.
                int dayCount = Candy.INSTANCE.timeInterval(params.startTime, params.endTime);
                for (int i = 0; i < dayCount; i ++) {
                    // Cloning gives each cell its own Calendar and keeps add() from moving
                    // startTime itself; add() rolls over month ends, so starting on Mar 30, i = 2
                    // gives Apr 1.
                    Calendar tempTime = (Calendar) params.startTime.clone();
                    tempTime.add(Calendar.DATE, i);
                    if (params.lastValues != null) {
                        boolean find = false;
                        for (Calendar sel : params.lastValues) {
                            // Only year, month and date are compared, so a default of 09:00 still
                            // matches a cell whose start time is 18:00.
                            if (tempTime.get(Calendar.YEAR) == sel.get(Calendar.YEAR) && tempTime.get(Calendar.MONTH) == sel.get(Calendar.MONTH) && tempTime.get(Calendar.DATE) == sel.get(Calendar.DATE)) {
                                find = true;
                                break;
                            }
                        }
                        dataList.add(new TimesInfo(tempTime, find));
                    } else
                        dataList.add(new TimesInfo(tempTime, false));
                }
                params.adapter.set(dataList);
            } else {
                params.adapter.set(new ArrayList<TimesInfo>());
            }
            final TextView vFunc = view.findViewById(R.id.vFunc);
            // The flag is taken from the built data so the first label is right, for example when
            // every day was passed as a default.
            params.selectAll = params.adapter.isAllSelect();
            vFunc.setText(params.selectAll ? "取消全选" : "全选");
            vFunc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Flips the flag and applies it to every item, so "全选" selects all days and
                    // "取消全选" clears them all.
                    params.selectAll = !params.selectAll;
                    params.adapter.selectAll(params.selectAll);
                    vFunc.setText(params.selectAll ? "取消全选" : "全选");
                }
            });
            // When not editable no listener is set, so cells get no click handler and cannot be
            // toggled.
            if (params.editable) {
                params.adapter.setListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Recomputed after each cell tap, so selecting the last unselected day by
                        // hand switches the label to "取消全选".
                        params.selectAll = params.adapter.isAllSelect();
                        vFunc.setText(params.selectAll ? "取消全选" : "全选");
                    }
                });
            }
            vFunc.setVisibility(params.editable ? View.VISIBLE : View.GONE);
            View vSubmit = view.findViewById(R.id.vSubmit);
            // Submit does nothing when no callback is set and never dismisses the dialog itself.
            vSubmit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (params.callback != null) {
                        params.callback.onDateSelected(dialog, params.adapter.getSelected());
                    }
                }
            });
            // Same window styling as the other bottom dialogs: no decor padding, full width,
            // content height, bottom gravity and rising animation.
            Window window = dialog.getWindow();
            if (window != null) {
                window.getDecorView().setPadding(0, 0, 0, 0);
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                window.setAttributes(lp);
                window.setGravity(Gravity.BOTTOM);
                window.setWindowAnimations(R.style.Animation_Bottom_Rising);
            }
            dialog.setContentView(view);
            dialog.setCanceledOnTouchOutside(params.canCancel);
            dialog.setCancelable(params.canCancel);
            return dialog;
        }
    }

    /**
     * The list of TimesInfo is both the data to display and the selection model.
     */
    static class TimesAdapter extends RecyclerView.Adapter {

        /**
         * Must be called before view holders are created, because each holder checks it only once,
         * in its constructor.
         */
        public void setListener(View.OnClickListener listener) {
            cb = listener;
        }

        private View.OnClickListener cb;
        /**
         * set() stores references to the caller's TimesInfo objects, so toggles change those same
         * objects.
         */
        final List<TimesInfo> timeInfoList = new ArrayList<>();

        @SuppressWarnings("unused")
        public void set(List<TimesInfo> dataList) {
            // Clears first so a null argument leaves an empty grid, not stale days.
            timeInfoList.clear();
            if (dataList != null) {
                timeInfoList.addAll(dataList);
            }
            notifyDataSetChanged();
        }

        @SuppressWarnings("unused")
        public void selectAll(boolean s) {
            for (int i = 0; i < timeInfoList.size(); i ++) {
                timeInfoList.get(i).select = s;
            }
            notifyDataSetChanged();
        }

        @SuppressWarnings("ForLoopReplaceableByForEach")
        public boolean isAllSelect() {
            for (int i = 0; i < timeInfoList.size(); i ++) {
                if (!timeInfoList.get(i).select)
                    return false;
            }
            return true;
        }

        public List<Calendar> getSelected() {
            // Builds a new list on each call, in grid order, holding the cells' own Calendar
            // objects.
            List<Calendar> results = new ArrayList<>();
            for (int i = 0; i < timeInfoList.size(); i ++) {
                if (timeInfoList.get(i).select) {
                    results.add(timeInfoList.get(i).time);
                }
            }
            return results;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.order_create_car_time_content, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((ViewHolder)holder).refresh(timeInfoList.get(position), position);
        }

        @Override
        public int getItemCount() {
            return timeInfoList.size();
        }

        private class ViewHolder extends RecyclerView.ViewHolder {
            TextView vContent;

            /**
             * Holders are recycled, so refresh() updates pos and t on every bind, and the click
             * handler always acts on the item bound at that moment.
             */
            int pos = 0;
            TimesInfo t;

            ViewHolder(View itemView) {
                super(itemView);
                vContent = (TextView) itemView;
                // Holders made without a listener never get a click handler, even if one is set
                // later.
                if (cb != null) {
                    vContent.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Flips the bound item, redraws only this cell, then lets the dialog
                            // update its select-all label.
                            t.select = !t.select;
                            notifyItemChanged(pos);
                            if (cb != null)
                                cb.onClick(v);
                        }
                    });
                }
            }
            void refresh(TimesInfo timesInfo, int position) {
                pos = position;
                this.t = timesInfo;

                // Calendar.MONTH is zero-based, so March 5 gives month 2 + 1 and is shown as
                // "03-05".
                int month = t.time.get(Calendar.MONTH) + 1;
                String strMonth = (month < 10 ? "0" : "") + month;
                int day = t.time.get(Calendar.DATE);
                String strDay = (day < 10 ? "0" : "") + day;
                String value = strMonth + "-" + strDay;
                vContent.setText(value);
                // Selected cells use the primary color with white text; unselected cells are white
                // with the normal text color.
                if (t.select) {
                    vContent.setBackgroundColor(ContextCompat.getColor(App.Companion.get(), R.color.colorPrimary));
                    vContent.setTextColor(ContextCompat.getColor(App.Companion.get(), R.color.white));
                } else {
                    vContent.setBackgroundColor(ContextCompat.getColor(App.Companion.get(), R.color.white));
                    vContent.setTextColor(ContextCompat.getColor(App.Companion.get(), R.color.normal));
                }
            }
        }
    }

    /**
     * One day cell; select is the mutable flag the adapter reads for display and for
     * getSelected().
     */
    public static class TimesInfo {
        Calendar time;
        boolean select;

        TimesInfo(Calendar c, boolean s) {
            time = c;
            select = s;
        }
    }
}
