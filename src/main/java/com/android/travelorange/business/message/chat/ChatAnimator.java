/*
 * Animates chat list items being added and removed, choosing the effect from the initAction of the
 * item bound to the holder. For "add" items, the cell scales to or from zero around a point near
 * its bottom, on the left for received messages and on the right for sent ones, while it fades
 * between 0.3 and full opacity. For "set" items only the fade runs. Each preAnimate method sets
 * the start values that the matching animate method then runs from, and no animation is started
 * here for other holder types or other initAction values.
 */
package com.android.travelorange.business.message.chat;

import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;

import io.rong.imlib.model.Message;

import jp.wasabeef.recyclerview.animators.BaseItemAnimator;

public class ChatAnimator extends BaseItemAnimator {
    @Override
    protected void preAnimateRemoveImpl(RecyclerView.ViewHolder holder) {
        // Only ChatViewHolder carries the mt item whose initAction and message direction select
        // the effect.
        if (holder instanceof ConversationAdapter1.ChatViewHolder) {
            // Comparing from the literal means a null initAction simply matches neither branch.
            if ("add".equals(((ConversationAdapter1.ChatViewHolder) holder).mt.initAction)) {
                if (((ConversationAdapter1.ChatViewHolder) holder).mt.message.getMessageDirection() == Message.MessageDirection.RECEIVE) {
                    // The pivot sits at the left edge for received messages and at the right edge
                    // for sent ones, so the bubble shrinks toward its own side.
                    ViewCompat.setPivotX(holder.itemView, 0);
                } else {
                    ViewCompat.setPivotX(holder.itemView, holder.itemView.getWidth());
                }
                // The pivot is 80% of the way down; a cell 100 px tall scales around y = 80 px.
                ViewCompat.setPivotY(holder.itemView, holder.itemView.getHeight() * 0.8f);
                // Removal starts fully opaque, whatever alpha the recycled view had before.
                ViewCompat.setAlpha(holder.itemView, 1f);
            } else if ("set".equals(((ConversationAdapter1.ChatViewHolder) holder).mt.initAction)) {
                ViewCompat.setAlpha(holder.itemView, 1f);
            }
        }
    }

    @Override
    protected void animateRemoveImpl(RecyclerView.ViewHolder holder) {
        if (holder instanceof ConversationAdapter1.ChatViewHolder) {
            if ("add".equals(((ConversationAdapter1.ChatViewHolder) holder).mt.initAction)) {
                // Shrinks to nothing and fades to 0.3 over the remove duration; the base class's
                // listener finishes the removal when the animation ends.
                ViewCompat.animate(holder.itemView)
                        .scaleX(0f)
                        .scaleY(0f)
                        .alpha(0.3f)
                        .setDuration(getRemoveDuration())
                        .setInterpolator(mInterpolator)
                        .setListener(new DefaultRemoveVpaListener(holder))
                        .start();
            } else if ("set".equals(((ConversationAdapter1.ChatViewHolder) holder).mt.initAction)){
                ViewCompat.animate(holder.itemView)
                        .alpha(0.3f)
                        .setDuration(getRemoveDuration())
                        .setInterpolator(mInterpolator)
                        .setListener(new DefaultRemoveVpaListener(holder))
                        .start();
            }
        }
    }

    @Override
    protected void preAnimateAddImpl(RecyclerView.ViewHolder holder) {
        if (holder instanceof ConversationAdapter1.ChatViewHolder) {
            if ("add".equals(((ConversationAdapter1.ChatViewHolder) holder).mt.initAction)) {
                if (((ConversationAdapter1.ChatViewHolder) holder).mt.message.getMessageDirection() == Message.MessageDirection.RECEIVE) {
                    ViewCompat.setPivotX(holder.itemView, 0);
                } else {
                    ViewCompat.setPivotX(holder.itemView, holder.itemView.getWidth());
                }
                ViewCompat.setPivotY(holder.itemView, holder.itemView.getHeight() * 0.8f);
                // Starts small and faded so that animateAddImpl can grow it to full size and
                // opacity.
                ViewCompat.setAlpha(holder.itemView, 0.3f);
                ViewCompat.setScaleX(holder.itemView, 0f);
                ViewCompat.setScaleY(holder.itemView, 0f);
            } else if ("set".equals(((ConversationAdapter1.ChatViewHolder) holder).mt.initAction)) {
                ViewCompat.setAlpha(holder.itemView, 0.3f);
            }
        }
    }

    @Override
    protected void animateAddImpl(RecyclerView.ViewHolder holder) {
        if (holder instanceof ConversationAdapter1.ChatViewHolder) {
            if ("add".equals(((ConversationAdapter1.ChatViewHolder) holder).mt.initAction)) {
                ViewCompat.animate(holder.itemView)
                        .scaleX(1f)
                        .scaleY(1f)
                        .alpha(1f)
                        .setDuration(getAddDuration())
                        .setInterpolator(mInterpolator)
                        .setListener(new DefaultAddVpaListener(holder))
                        .start();
            } else if ("set".equals(((ConversationAdapter1.ChatViewHolder) holder).mt.initAction)){
                // A "set" item only fades in from the 0.3 alpha set above, with no scaling.
                ViewCompat.animate(holder.itemView)
                        .alpha(1f)
                        .setDuration(getAddDuration())
                        .setInterpolator(mInterpolator)
                        .setListener(new DefaultAddVpaListener(holder))
                        .start();
            }
        }
    }
}
