/*
 * Shows the outcome of an account unregistration, chosen by the boolean "result" intent extra,
 * which is false when the extra is missing. On success it uses the green background and the
 * success image and hides the reason views. On failure it uses the red background and the failure
 * image and shows those views.
 */
package com.android.travelorange.business.profile

import android.os.Bundle
import android.view.View
import com.android.travelorange.App
import com.android.travelorange.BaseActivity
import com.android.travelorange.Bus
import com.android.travelorange.postEvent
import com.garbelor.guide.question.R
import kotlinx.android.synthetic.main.unregister_result_activity.*

class UnregisterResultActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.unregister_result_activity)

        val result = intent.getBooleanExtra("result", false)
        if (result) {
            vText3.text = "账号注销成功"
            layResult.setBackgroundResource(R.drawable.b_green_49c678_gradient_shape)

            vResult.setImageResource(R.mipmap.unregister_success)
            vText1.visibility = View.GONE
            vText2.visibility = View.GONE
            vImage1.visibility = View.GONE
            vImage2.visibility = View.GONE
            vReason.visibility = View.GONE

            // Sends FINISH events with the simple class names of UnregisterActivity and
            // SettingsActivity so those screens can close. The current user is then cleared.
            postEvent(Bus.FINISH, UnregisterActivity::class.java.simpleName)
            postEvent(Bus.FINISH, SettingsActivity::class.java.simpleName)
            App.get().currentUser = null
        } else {
            vText3.text = "由于以下原因，导致账户无法注销"
            layResult.setBackgroundResource(R.drawable.b_red_ff7d54_gradient_shape)

            vResult.setImageResource(R.mipmap.unregister_fail)
            vText1.visibility = View.VISIBLE
            vText2.visibility = View.VISIBLE
            vImage1.visibility = View.VISIBLE
            vImage2.visibility = View.VISIBLE
            vReason.visibility = View.VISIBLE
        }
    }
}
