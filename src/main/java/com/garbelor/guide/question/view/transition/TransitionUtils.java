/*
 * Builds transitions for activity shared-element animations, available from Lollipop on.
 */
package com.garbelor.guide.question.view.transition;

import android.os.Build;
import android.support.annotation.RequiresApi;
import android.transition.ChangeBounds;
import android.transition.Transition;
import android.transition.TransitionSet;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public final class TransitionUtils {

    /**
     * ChangeBounds, ReTextSize and ReColor run together in one set, so size, text size and color
     * animate in step.
     */
    public static Transition makeWalletBalanceSharedElementEnterTransition() {
        TransitionSet set = new TransitionSet();
        set.setOrdering(TransitionSet.ORDERING_TOGETHER);
        set.addTransition(new ChangeBounds());
        set.addTransition(new ReTextSize());
        set.addTransition(new ReColor());
        return set;
    }

    private TransitionUtils() {
        // Utility class
    }
}
