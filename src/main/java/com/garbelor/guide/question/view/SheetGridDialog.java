/*
 * Builds a bottom dialog that shows a list of strings as a four-column RecyclerView grid and
 * reports taps with the tapped string and its position. Builder stores the list and listener in
 * Params. create() sets up the window, inflates the layout, attaches a WrappableGridLayoutManager
 * asked to cap at four rows, and copies the data into an ItemAdapter. It also bridges the
 * adapter's clicks to the caller's listener, passing the real dialog.
 */
package com.garbelor.guide.question.view;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.garbelor.guide.question.Candy;
import com.garbelor.guide.question.R;

import java.util.ArrayList;
import java.util.List;

public class SheetGridDialog extends Dialog {

    public SheetGridDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * vRecycler is filled only during create() and is overwritten by each later call.
     */
    public static class Params {
        private Context context;
        private List<String> data;
        private RecyclerView vRecycler;
        private OnItemClickListener cb;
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
         * The list is copied into the adapter at create(), so changes to dataList after that do
         * not reach the grid.
         */
        public Builder setMenu(@NonNull List<String> dataList) {
            p.data = dataList;
            return this;
        }

        public Builder setListener(OnItemClickListener listener) {
            p.cb = listener;
            return this;
        }

        public SheetGridDialog create() {
            // Create dialog
            final SheetGridDialog dialog = new SheetGridDialog(p.context, shadow ? R.style.Theme_Light_NoTitle_Dialog
                    : R.style.Theme_Light_NoTitle_NoShadow_Dialog);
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
            // Initialize view
            View layContainer = LayoutInflater.from(p.context).inflate(R.layout.sheet_grid_dialog, null);
            // Set menu
            int spanCount = 4;
            // With four spans, ten items fill three rows (4, 4, 2). setMaxDisplayRow(4) asks the
            // manager to cap the displayed rows at four.
            WrappableGridLayoutManager layoutManager = new WrappableGridLayoutManager(p.context, spanCount);
            layoutManager.setMaxDisplayRow(4);
            p.vRecycler = (RecyclerView) layContainer.findViewById(R.id.v_recycler);
            p.vRecycler.setLayoutManager(layoutManager);
            ItemAdapter itemAdapter = new ItemAdapter();
            p.vRecycler.setAdapter(itemAdapter);
            // A null list leaves the grid empty rather than failing.
            if (p.data != null) {
                itemAdapter.set(p.data);
            }
            // The adapter passes null as the dialog because it never holds one, so this wrapper
            // ignores d and forwards the dialog being built. It also reads p.cb at tap time, so a
            // later setListener on this Builder applies too.
            itemAdapter.setListener(new OnItemClickListener() {
                @Override
                public void onItemClick(Dialog d, String value, int position) {
                    if (p.cb != null) {
                        p.cb.onItemClick(dialog, value, position);
                    }
                }
            });
            dialog.setContentView(layContainer);
            dialog.setCanceledOnTouchOutside(canCancel);
            dialog.setCancelable(canCancel);
            return dialog;
        }
    }


    public interface OnItemClickListener {
        void onItemClick(Dialog dialog, String value, int position);
    }

    /**
     * Grid adapter
     */
    static class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.ViewHolder> {

        /**
         * The adapter's own copy of the items. set() replaces the contents rather than the
         * reference, which is why the field can stay final.
         */
        public final List<String> dataList;
        private OnItemClickListener listener;

        public ItemAdapter() {
            this.dataList = new ArrayList<>();
        }

        /**
         * Clears, then adds all items before notifying, so the grid redraws once with exactly the
         * new items. Passing null makes addAll throw.
         */
        public void set(List<String> sourceList) {
            this.dataList.clear();
            this.dataList.addAll(sourceList);
            notifyDataSetChanged();
        }

        public void setListener(OnItemClickListener c) {
            this.listener = c;
        }

        class ViewHolder extends RecyclerView.ViewHolder {

            /**
             * pos and val are refreshed on every bind. The click handler set once in the
             * constructor therefore reports the item this recycled holder currently shows.
             */
            int pos;
            String val;
            TextView content;

            ViewHolder(View view) {
                super(view);
                content = (TextView) view;
                // The listener is read at click time, so setListener may be called after holders
                // already exist.
                content.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onItemClick(null, val, pos);
                        }
                    }
                });
            }

            public void refresh(String value, int position) {
                pos = position;
                val = value;
                content.setText(value);
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each cell is a bare TextView, which the ViewHolder casts its item view back to.
            // Vertical padding comes from convertDpToPx(15).
            TextView textView = new TextView(parent.getContext());
            textView.setBackgroundResource(R.drawable.b_white_selector);
            textView.setTextColor(ContextCompat.getColor(parent.getContext(), R.color.normal));
            textView.setGravity(Gravity.CENTER);
            textView.setTextSize(14f);
            int spacing = Candy.INSTANCE.convertDpToPx(15);
            textView.setPadding(0, spacing, 0, spacing);
            textView.setLayoutParams(
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
                            , ViewGroup.LayoutParams.WRAP_CONTENT));
            return new ViewHolder(textView);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            holder.refresh(dataList.get(position), position);
        }

        @Override
        public int getItemCount() {
            return dataList.size();
        }
    }
}
