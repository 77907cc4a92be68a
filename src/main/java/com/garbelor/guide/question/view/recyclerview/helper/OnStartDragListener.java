/*
 * Lets a view holder ask its owner to start dragging that holder.
 */
package com.garbelor.guide.question.view.recyclerview.helper;

import android.support.v7.widget.RecyclerView;

public interface OnStartDragListener {

    /*** 当一个View被选中的时候，ItemTouchHelper 会启动拖动操作*/
    void onStartDrag(RecyclerView.ViewHolder viewHolder);

}
