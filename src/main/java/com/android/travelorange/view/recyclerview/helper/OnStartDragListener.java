package com.android.travelorange.view.recyclerview.helper;

import android.support.v7.widget.RecyclerView;

/**
 * Implemented by the owner of the drag helper, so an item can ask for its drag to start.
 */
public interface OnStartDragListener {

  /**
   * Called when a view is requesting a start of a drag.
   * @param viewHolder The ViewHolder which is being dragged by the user.
   */
  void onStartDrag(RecyclerView.ViewHolder viewHolder);

}
