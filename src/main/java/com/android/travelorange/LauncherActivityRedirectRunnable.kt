/*
 * Runnable that calls the consumer's LauncherActivity redirect when it runs.
 */
package com.android.travelorange

class LauncherActivityRedirectRunnable(private val consumer: PermissionResultConsumer) : Runnable {

    override fun run() {
        consumer.activity.redirect()
    }
}
