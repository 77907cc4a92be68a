/*
 * Finishes the activity held by the given EditGroupObserver whenever it runs.
 */
package com.android.travelorange.business.group

class FinishRunnable(private val observer: EditGroupObserver): Runnable {

    override fun run() {
        observer.activity.finish()
    }
}
