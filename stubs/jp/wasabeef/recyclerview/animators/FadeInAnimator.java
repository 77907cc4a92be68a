// Stand-in for the recyclerview-animators library's FadeInAnimator: items fade in when added and out when removed.
package jp.wasabeef.recyclerview.animators;

import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;

/**
 * Only a no-argument constructor exists in this stub, while the library's FadeInAnimator also has
 * one taking an Interpolator.
 */
public class FadeInAnimator extends BaseItemAnimator {
    @Override
    protected void preAnimateAddImpl(RecyclerView.ViewHolder holder) {
        holder.itemView.setAlpha(0f);
    }

    @Override
    protected void animateAddImpl(RecyclerView.ViewHolder holder) {
        ViewCompat.animate(holder.itemView).alpha(1f).setDuration(getAddDuration()).setInterpolator(mInterpolator)
                .setListener(new DefaultAddVpaListener(holder)).start();
    }

    @Override
    protected void animateRemoveImpl(RecyclerView.ViewHolder holder) {
        ViewCompat.animate(holder.itemView).alpha(0f).setDuration(getRemoveDuration()).setInterpolator(mInterpolator)
                .setListener(new DefaultRemoveVpaListener(holder)).start();
    }
}
