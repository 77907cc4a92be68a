/*
 * Runnable that makes LauncherActivity request its basic permissions again.
 */
package com.android.travelorange

class LauncherActivityRetryRunnable(private val consumer: PermissionResultConsumer) : Runnable {

    override fun run() {
        consumer.activity.requestBasicPermissions()
    }
}
