/*
 * Builds a dialog that lets the user reorder and delete a list of scenic spots and then hands the
 * edited list back through OnScenicSpotEditCompletedListener. Builder collects options into a
 * Params holder, and create() inflates the layout and wires up a RecyclerView, a drag-only
 * ItemTouchHelper and the submit button. The adapter keeps a reference to the same list that
 * Params owns, so every drag swap and delete changes the list later passed to onCompleted. The
 * listener fires when submit is clicked or when the last row is deleted. Nothing in this code
 * dismisses the dialog; the listener receives it for that.
 */
package com.android.travelorange.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.travelorange.business.trip.ScenicSpotEntity;
import com.android.travelorange.view.recyclerview.helper.ItemTouchHelperAdapter;
import com.android.travelorange.view.recyclerview.helper.SimpleItemTouchHelperCallback;
import com.garbelor.guide.question.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TripTextCreateDetailScenicSpotEditDialog extends Dialog {

    /**
     * Private, so instances come only from Builder.create(), which picks the theme.
     */
    private TripTextCreateDetailScenicSpotEditDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * Holds the builder options plus the views and adapter made in create(), which the anonymous
     * listeners reach through this shared object. scenicSpotList is final and filled by copying,
     * so the adapter always sees the same list object.
     */
    private static class Params {
        Context mContext;
        boolean hasShadow = true;
        boolean canCancel = true;
        final List<ScenicSpotEntity.Data> scenicSpotList = new ArrayList<>();
        RecyclerView vRecycler;
        TripTextCreateDetailScenicSpotEditAdapter adapter;
        OnScenicSpotEditCompletedListener cb;
        View vSubmit;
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

        /**
         * Copies the entries into the builder's own list instead of keeping the caller's list, so
         * edits in the dialog never change the caller's list. A second call replaces the earlier
         * contents.
         */
        public Builder setData(@NonNull List<ScenicSpotEntity.Data> dataList) {
            p.scenicSpotList.clear();
            p.scenicSpotList.addAll(dataList);
            return this;
        }

        public Builder setListener(@NonNull OnScenicSpotEditCompletedListener listener) {
            p.cb = listener;
            return this;
        }

        @SuppressLint("InflateParams")
        public TripTextCreateDetailScenicSpotEditDialog create() {
            // hasShadow defaults to true, which selects the theme with a shadow.
            final TripTextCreateDetailScenicSpotEditDialog dialog = new TripTextCreateDetailScenicSpotEditDialog(p.mContext, p.hasShadow ? R.style.Theme_Light_NoTitle_Dialog : R.style.Theme_Light_NoTitle_NoShadow_Dialog);
            // Rounds density to whole pixels per dp. For example, density 2.75 gives (int) 3.25 =
            // 3, so the 30 dp side padding below becomes 90 px.
            int dip1 = (int) (p.mContext.getResources().getDisplayMetrics().density + 0.5f);
            Window window = dialog.getWindow();
            // getWindow can return null, and then sizing is skipped. Otherwise the width fills the
            // screen less the decor padding and the height wraps the list.
            if (window != null) {
                window.getDecorView().setPadding(dip1 * 30, 0, dip1 * 30, 0);
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                window.setAttributes(lp);
            }

            View view = LayoutInflater.from(p.mContext).inflate(R.layout.trip_create_basic_scenic_spot_edit_dialog, null);
            p.vRecycler = view.findViewById(R.id.vRecycler);
            p.vRecycler.setLayoutManager(new LinearLayoutManager(p.vRecycler.getContext()));
            p.vRecycler.addItemDecoration(new SpaceItemDecoration(p.vRecycler.getContext()).setSpaceColor(0xffdcdcdc).setSpace(0.5f).setEdgeSpace(0.5f));
            // The adapter gets the same list object, not a copy, so its reorders and deletes are
            // what onCompleted receives.
            p.vRecycler.setAdapter(p.adapter = new TripTextCreateDetailScenicSpotEditAdapter());
            p.adapter.setData(p.scenicSpotList);
            // When the last row is deleted, the listener gets the now empty list, handled the same
            // way as pressing submit.
            p.adapter.setOnItemEmptyListener(new TripTextCreateDetailScenicSpotEditAdapter.OnItemEmptyListener() {
                @Override
                public void onItemEmpty() {
                    if (p.cb != null) {
                        p.cb.onCompleted(dialog, p.scenicSpotList);
                    }
                }
            });

            // Swipe is turned off, so rows can only be dragged to reorder them; deleting goes
            // through the delete icon.
            ItemTouchHelper.Callback callback = new SimpleItemTouchHelperCallback(p.adapter) {
                @Override
                public boolean isItemViewSwipeEnabled() {
                    return false;
                }
            };
            final ItemTouchHelper touchHelper = new ItemTouchHelper(callback);
            touchHelper.attachToRecyclerView(p.vRecycler);
            // The helper is given to the adapter so that each ViewHolder can start a drag from its
            // menu icon.
            p.adapter.setItemTouchHelper(touchHelper);

            p.vSubmit = view.findViewById(R.id.vSubmit);
            p.vSubmit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (p.cb != null) {
                        p.cb.onCompleted(dialog, p.scenicSpotList);
                    }
                }
            });

            dialog.setContentView(view);
            // canCancel controls both back-key cancelling and cancelling by a touch outside the
            // dialog.
            dialog.setCanceledOnTouchOutside(p.canCancel);
            dialog.setCancelable(p.canCancel);
            return dialog;
        }
    }

    /**
     * Adapter over the dialog's scenic spot list; getItemCount reports 0 until setData has
     * supplied a list.
     */
    private static class TripTextCreateDetailScenicSpotEditAdapter extends RecyclerView.Adapter implements ItemTouchHelperAdapter {
        private ItemTouchHelper itemTouchHelper;
        private List<ScenicSpotEntity.Data> dataList;
        private OnItemEmptyListener listener;

        public void setItemTouchHelper(@NonNull ItemTouchHelper itemTouchHelper) {
            this.itemTouchHelper = itemTouchHelper;
        }

        public void setData(@NonNull List<ScenicSpotEntity.Data> sourceList) {
            this.dataList = sourceList;
            notifyDataSetChanged();
        }

        public void setOnItemEmptyListener(@NonNull OnItemEmptyListener listener) {
            this.listener = listener;
        }

        /**
         * List.remove(Object) drops only the first entry equal to data, so with duplicates each
         * click removes one of them. The whole list is rebound afterwards, and the empty callback
         * runs once the size reaches 0.
         */
        void remove(ScenicSpotEntity.Data data) {
            dataList.remove(data);
            notifyDataSetChanged();
            if (listener != null && dataList.size() == 0) {
                listener.onItemEmpty();
            }
        }

        @Override
        public boolean onItemMove(int fromPosition, int toPosition) {
            Collections.swap(dataList, fromPosition, toPosition);
            notifyItemMoved(fromPosition, toPosition);
            return true;
        }

        @Override
        public void onItemDismiss(int position) {
            dataList.remove(position);
            notifyItemRemoved(position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each holder gets the touch helper and the adapter once, when it is created, because
            // holders are reused across positions.
            ViewHolder viewHolder = new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.trip_create_basic_scenic_spot_edit_item, parent, false));
            viewHolder.init(itemTouchHelper, this);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ViewHolder viewHolder = (ViewHolder) holder;
            // refresh replaces the bound entry, so a delete click acts on the item the row
            // currently shows.
            viewHolder.refresh(dataList.get(position), position);
        }

        @Override
        public int getItemCount() {
            return dataList != null ? dataList.size() : 0;
        }

        private static class ViewHolder extends RecyclerView.ViewHolder implements View.OnTouchListener, View.OnClickListener {

            ScenicSpotEntity.Data data;
            int pos;
            ItemTouchHelper itemTouchHelper;
            TripTextCreateDetailScenicSpotEditAdapter recyclerAdapter;

            TextView vTitle;
            ImageView vDelete;
            ImageView vMenu;

            ViewHolder(View itemView) {
                super(itemView);
                vTitle = itemView.findViewById(R.id.vTitle);
                vDelete = itemView.findViewById(R.id.vDelete);
                vDelete.setOnClickListener(this);
                vMenu = itemView.findViewById(R.id.vMenu);
                vMenu.setOnTouchListener(this);
            }

            void init(@NonNull ItemTouchHelper itemTouchHelper, @NonNull TripTextCreateDetailScenicSpotEditAdapter recyclerAdapter) {
                this.itemTouchHelper = itemTouchHelper;
                this.recyclerAdapter = recyclerAdapter;
            }

            void refresh(@NonNull ScenicSpotEntity.Data data, int position) {
                this.data = data;
                this.pos = position;
                vTitle.setText(this.data.getSightsName());
            }

            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                // Only ACTION_DOWN on the menu icon starts a drag. Returning false leaves the
                // event unconsumed.
                if (v == vMenu && MotionEventCompat.getActionMasked(ev) == MotionEvent.ACTION_DOWN && itemTouchHelper != null) {
                    itemTouchHelper.startDrag(this);
                }
                return false;
            }

            @Override
            public void onClick(View v) {
                if (v == vDelete) {
                    recyclerAdapter.remove(data);
                }
            }
        }

        public interface OnItemEmptyListener {
            void onItemEmpty();
        }
    }

    /**
     * Receives the dialog and the edited list in its current order, on submit or after the last
     * delete.
     */
    public interface OnScenicSpotEditCompletedListener {
        void onCompleted(@NonNull TripTextCreateDetailScenicSpotEditDialog dialog, @NonNull List<ScenicSpotEntity.Data> scenicSpotList);
    }
}
