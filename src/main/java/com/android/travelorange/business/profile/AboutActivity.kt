/*
 * Shows the app version on the About screen and, when the update view is tapped, asks the server
 * for version records. The first record with versionType 1 is compared with the installed version
 * code. A newer one opens an update dialog; otherwise a toast says the app is current. Accepting
 * the dialog requests storage write permission, and only if it is granted does it start
 * UpdateService with the record's download URL.
 */
package com.android.travelorange.business.profile

import android.content.Intent
import android.os.Bundle
import android.widget.TextView

import com.android.travelorange.App
import com.android.travelorange.BaseActivity
import com.android.travelorange.Candy
import com.android.travelorange.requestPermissions
import com.android.travelorange.toast
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.UpdateService
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.VersionInfo
import com.android.travelorange.view.AlertDialog
import com.garbelor.guide.question.R

import io.reactivex.functions.Consumer

class AboutActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.about_activity)
        // Debug builds get a " dev" suffix, so version name 1.2.0 shows as "旅游桔 1.2.0 dev".
        var versionInfo = "旅游桔 ${Candy.appVersionName}"
        if (App.get().debug) {
            versionInfo += " dev"
        }
        findViewById<TextView>(R.id.vVersion).text = versionInfo
        findViewById<TextView>(R.id.vUpdate).setOnClickListener { requestCheckUpdate() }
    }

    private fun requestCheckUpdate() {
        requester()
                .queryVersion()
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<List<VersionInfo>, VersionInfo>() {
                    override fun onSuccess(o: List<VersionInfo>) {
                        // If no record has versionType 1, the apply block is skipped and the user
                        // sees neither a dialog nor a toast.
                        val update = o.firstOrNull { it.versionType == 1 }
                        update?.apply {
                            // Example: server code 12 against installed 11 shows the dialog; 11
                            // against 11 falls through to the toast.
                            if (update.versionCode > Candy.appVersionCode) {
                                val builder = AlertDialog.Builder(this@AboutActivity)
                                        .setTitle("版本更新")
                                        .setMessage(update.updateInfo)
                                        .setCancelable(update.isUpdate == 0)
                                        .setPositiveButton("立即更新") { dialog, _ ->
                                            dialog.dismiss()
                                            // The dialog is already dismissed when permission is
                                            // asked; if the user denies it, nothing is downloaded
                                            // and no message is shown.
                                            this@AboutActivity.requestPermissions(arrayOf("android.permission.WRITE_EXTERNAL_STORAGE"), Consumer<Boolean> { allGranted ->
                                                if (allGranted) {
                                                    val intent = Intent(this@AboutActivity, UpdateService::class.java)
                                                    intent.putExtra("apkUrl", update.updateUrl)
                                                    startService(intent)
                                                }
                                            })
                                        }
                                // isUpdate == 0 marks an optional update: the dialog is
                                // cancellable and gets a "later" button that only dismisses. Any
                                // other value forces the update and leaves just the update button.
                                if (update.isUpdate == 0) {
                                    builder.setNegativeButton("以后再说") { dialog, _ ->
                                        dialog.dismiss()
                                    }
                                }
                                builder.create().show()
                            } else {
                                toast("已是最新版本")
                            }
                        }
                    }
                })
    }
}
