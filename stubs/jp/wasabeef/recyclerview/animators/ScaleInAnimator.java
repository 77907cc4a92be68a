// Stand-in for the recyclerview-animators library's ScaleInAnimator: items grow from nothing when added and
// shrink away when removed.
package jp.wasabeef.recyclerview.animators;

import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;

/**
 * This stub has just the no-argument constructor, unlike the library's ScaleInAnimator, which also
 * offers constructors taking an Interpolator.
 */
public class ScaleInAnimator extends BaseItemAnimator {
    @Override
    protected void preAnimateAddImpl(RecyclerView.ViewHolder holder) {
        holder.itemView.setScaleX(0f);
        holder.itemView.setScaleY(0f);
    }

    @Override
    protected void animateAddImpl(RecyclerView.ViewHolder holder) {
        ViewCompat.animate(holder.itemView).scaleX(1f).scaleY(1f).setDuration(getAddDuration()).setInterpolator(mInterpolator)
                .setListener(new DefaultAddVpaListener(holder)).start();
    }

    @Override
    protected void animateRemoveImpl(RecyclerView.ViewHolder holder) {
        ViewCompat.animate(holder.itemView).scaleX(0f).scaleY(0f).setDuration(getRemoveDuration()).setInterpolator(mInterpolator)
                .setListener(new DefaultRemoveVpaListener(holder)).start();
    }
}
