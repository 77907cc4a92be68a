/*
 * The download id is stored by onStartCommand and compared by the completion receiver. The
 * receiver lives from onCreate to onDestroy, and both paths end with stopSelf.
 */
package com.android.travelorange.api

import android.app.DownloadManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.IBinder

/**
 * Downloads the apk named by the "apkUrl" extra with the system DownloadManager, then opens the
 * package installer on it and stops.
 */
class UpdateService : Service() {

    /**
     * Stays -1 until a download is enqueued. A later start overwrites it, so only the newest
     * download's completion is handled.
     */
    private var downloadId = -1L

    private val completeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The completion broadcast covers every DownloadManager download, so downloads with
            // other ids are ignored here.
            if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L) != downloadId) return
            // getUriForDownloadedFile returns null when the download did not finish successfully.
            // In that case the service stops without opening anything.
            val apk = (getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).getUriForDownloadedFile(downloadId)
            if (apk != null) {
                // NEW_TASK is required to start an activity from a service context. The read grant
                // lets the installer open the content uri.
                startActivity(Intent(Intent.ACTION_VIEW)
                        .setDataAndType(apk, "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION))
            }
            stopSelf()
        }
    }

    override fun onCreate() {
        super.onCreate()
        registerReceiver(completeReceiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val apkUrl = intent?.getStringExtra("apkUrl")
        if (apkUrl.isNullOrEmpty()) {
            stopSelf()
        } else {
            downloadId = (getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(DownloadManager.Request(Uri.parse(apkUrl)))
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        unregisterReceiver(completeReceiver)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
