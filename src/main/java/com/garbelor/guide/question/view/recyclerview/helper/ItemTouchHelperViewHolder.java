package com.garbelor.guide.question.view.recyclerview.helper;

/**
 * Lets a row react while ItemTouchHelper picks it up and lets go.
 */
public interface ItemTouchHelperViewHolder {

    /*** ItemTouchHelper 在选择 ViewHolder 条目时 回调*/
    void onItemSelected();

    /*** ItemTouchHelper 取消选择时回调*/
    void onItemClear();

}
