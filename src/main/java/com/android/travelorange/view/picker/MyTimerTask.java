/*
 * Scrolls a LoopView toward a target item in fixed steps, one step per timer run. The first run
 * works out the pixel distance still to cover, each later run moves totalScrollY by up to 10
 * pixels and posts message 1000, and the final run cancels the timer and posts message 2000.
 */
package com.android.travelorange.view.picker;

import java.util.Timer;
import java.util.TimerTask;

final class MyTimerTask extends TimerTask {

    float remaining;
    float velocity;

    MyTimerTask(LoopView loopView, int targetItem, Timer timer) {
        this.loopView = loopView;
        this.targetItem = targetItem;
        this.timer = timer;
        // This sentinel makes the first run() compute the real distance from the current
        // selection.
        remaining = 2.147484E+009F;
        velocity = 0.0F;
    }

    public final void run() {
        if (remaining == 2.147484E+009F) {
            // Distance is the item gap times the row height; e.g. target 3, selected 1, multiplier
            // 2, textHeight 10 gives 40, covered in four steps of 10.
            remaining = (targetItem - LoopView.getSelectItem(loopView)) * loopView.lineSpacingMultiplier * loopView.textHeight;
            if (targetItem > LoopView.getSelectItem(loopView)) {
                velocity = -1000F;
            } else {
                velocity = 1000F;
            }
        }
        if (Math.abs(remaining) < 1.0F) {
            timer.cancel();
            loopView.handler.sendEmptyMessage(2000);
        } else {
            int step = (int) ((velocity * 10F) / 1000F);
            // Clamps the last step so the scroll does not overshoot; a fractional remainder under
            // 1 then ends the task.
            if (Math.abs(remaining) < Math.abs(step)) {
                step = (int) (-remaining);
            }
            loopView.totalScrollY = loopView.totalScrollY - step;
            remaining = remaining + step;
            loopView.handler.sendEmptyMessage(1000);
        }
    }

    final LoopView loopView;
    final int targetItem;
    final Timer timer;
}
