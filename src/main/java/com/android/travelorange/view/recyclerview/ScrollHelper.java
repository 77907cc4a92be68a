/*
 * Adds scroll listeners to a RecyclerView. They fire each time scrolling stops while the last item
 * (init) or the first item (init1) is at least partly visible.
 */
package com.android.travelorange.view.recyclerview;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Tells a listener when a list has come to rest at its last (init) or first (init1) item.
 */
public class ScrollHelper {

    public interface OnScrollStateChangedListener {
        void onScrollToBottom();
    }

    public static abstract class OnScrollStateChangedListener2 {
        public abstract void onScrollToTop();
    }

    public static void init(RecyclerView recycler, final LinearLayoutManager llm, final OnScrollStateChangedListener listener) {
        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // The listener is only checked when scrolling goes idle, so a fling that reaches
                // the end reports once, when it stops. On an empty list both sides are -1, so it
                // still fires.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && llm.findLastVisibleItemPosition() == llm.getItemCount() - 1) {
                    listener.onScrollToBottom();
                }
            }
        });
    }

    public static void init1(RecyclerView recycler, final LinearLayoutManager llm, final OnScrollStateChangedListener2 listener) {
        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // A partly visible first item counts, because findFirstVisibleItemPosition does
                // not require the whole item to be visible.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && llm.findFirstVisibleItemPosition() == 0) {
                    listener.onScrollToTop();
                }
            }
        });
    }
}
