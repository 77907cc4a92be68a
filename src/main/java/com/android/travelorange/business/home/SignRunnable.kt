/*
 * Sends the daily sign-in request for the given user, tied to the main activity, and handles the
 * result. On success it records todaySign under a per-user key, shows a centred image toast and
 * adds 3 to the cached user's integral and experience. If the server answers with an
 * UnexpectedCodeException, the day is recorded as well.
 */
package com.android.travelorange.business.home

import android.annotation.SuppressLint
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.Toast
import com.android.travelorange.App
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.UnexpectedCodeException
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.EmptyEntity
import com.android.travelorange.api.resp.GuideInfo
import com.android.travelorange.convertDpToPx
import com.android.travelorange.spWrite
import com.garbelor.guide.question.R

class SignRunnable(val info: GuideInfo, val todaySign: String, val activity: MainActivity) : Runnable {

    override fun run() {
        info.requester().sign().requestSchedulers().attach(activity).subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {

            @SuppressLint("InflateParams")
            override fun onSuccess(o: EmptyEntity) {
                // The key includes userId, so each account keeps its own last sign-in day.
                spWrite("account", "daily_sign_${info.userId}", todaySign)

                val t = Toast(activity.applicationContext)
                t.setView(LayoutInflater.from(activity).inflate(R.layout.toast_image, null))
                val view = t.view.findViewById<ImageView>(R.id.vContent)
                view.setImageResource(R.mipmap.auto_sign_shape)
                // The negative y offset places the toast 30dp above centre.
                t.setGravity(Gravity.CENTER, 0, -convertDpToPx(30F))
                t.show()

                // The values are strings computed from info, not from the cached user. For
                // example, integral "12" becomes 15.0 and is stored as "15.0". A null field or a
                // parse failure jumps to the catch, leaving the counters unchanged even though the
                // sign-in is already recorded.
                try {
                    val self = App.get().currentUser!!
                    self.integral = (info.integral!!.toFloat() + 3).toString()
                    self.experience = (info.experience!!.toFloat() + 3).toString()
                    // Writes the modified object back through App.get().currentUser.
                    App.get().currentUser = self
                } catch (exception: Exception) {
                    exception.printStackTrace()
                }
            }

            override fun onError(e: Throwable) {
                // Keeps SimpleObserver's default error handling before the extra step below.
                super.onError(e)

                // the server rejected the sign-in, so today counts as handled as well
                if (e is UnexpectedCodeException) {
                    spWrite("account", "daily_sign_${info.userId}", todaySign)
                }
            }
        })
    }
}
