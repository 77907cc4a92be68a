/*
 * Opens the install-unknown-apps settings screen on the main activity, reached through the
 * consumer, listener and observer chain.
 */
package com.android.travelorange.business.home

import android.annotation.SuppressLint

class InstallSettingRunnable(val consumer: InstallPermissionConsumer) : Runnable {
    @SuppressLint("InlinedApi")
    override fun run() {
        consumer.listener.observer.runnable.activity.startInstallPermissionSettingActivity()
    }
}
