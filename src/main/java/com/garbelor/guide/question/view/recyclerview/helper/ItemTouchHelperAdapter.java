package com.garbelor.guide.question.view.recyclerview.helper;

/**
 * Lets ItemTouchHelper pass drag moves and swipe dismissals on to the adapter.
 */
public interface ItemTouchHelperAdapter {

    /** * ItemTouchHelper 控制 item 移动之后回调*/
    boolean onItemMove(int fromPosition, int toPosition);

    /** * ItemTouchHelper 控制 item 侧滑删除之后回调*/
    void onItemDismiss(int position);

}
