// Stand-in for the recyclerview-animators library's FadeInRightAnimator: items fade in sliding from the right
// when added, and fade out sliding right when removed.
package jp.wasabeef.recyclerview.animators;

import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;

public class FadeInRightAnimator extends BaseItemAnimator {
    @Override
    protected void preAnimateAddImpl(RecyclerView.ViewHolder holder) {
        holder.itemView.setTranslationX(holder.itemView.getWidth() * .25f);
        holder.itemView.setAlpha(0f);
    }

    @Override
    protected void animateAddImpl(RecyclerView.ViewHolder holder) {
        ViewCompat.animate(holder.itemView).translationX(0f).alpha(1f).setDuration(getAddDuration())
                .setInterpolator(mInterpolator).setListener(new DefaultAddVpaListener(holder)).start();
    }

    @Override
    protected void animateRemoveImpl(RecyclerView.ViewHolder holder) {
        ViewCompat.animate(holder.itemView).translationX(holder.itemView.getWidth() * .25f).alpha(0f)
                .setDuration(getRemoveDuration()).setInterpolator(mInterpolator).setListener(new DefaultRemoveVpaListener(holder)).start();
    }
}
