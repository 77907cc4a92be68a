package com.android.travelorange.view.recyclerview.helper;

/**
 * An adapter to which a {@link android.support.v7.widget.helper.ItemTouchHelper} can callback when an item is selected or moved.
 */
public interface ItemTouchHelperAdapter {

  /**
   * Called when an item has been dragged far enough to trigger a move. This is called every time an item is shifted, and not at the end of a "drop" event.<br/>
   * <br/>
   * Implementations should call {@link RecyclerView.Adapter#notifyItemMoved(int, int)} after adjusting the underlying data to reflect this move.
   * @param fromPosition The original position of the moved item.
   * @param toPosition The new position of the moved item.
   * @return True if the item was moved to the new adapter position.
   */
  boolean onItemMove(int fromPosition, int toPosition);

  /**
   * Called when an item has been dismissed by a swipe.<br/>
   * <br/>
   * Implementations should call {@link RecyclerView.Adapter#notifyItemRemoved(int)} after adjusting the underlying data to reflect this removal.
   * @param position The position of the item dismissed.
   */
  void onItemDismiss(int position);

}
