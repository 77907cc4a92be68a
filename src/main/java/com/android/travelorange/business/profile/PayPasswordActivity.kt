/*
 * Shows the pay password screen; its submit button only opens PhoneVerifyActivity, and nothing is
 * read or sent from here.
 */
package com.android.travelorange.business.profile

import android.os.Bundle
import com.android.travelorange.BaseActivity
import com.android.travelorange.business.account.PhoneVerifyActivity
import com.android.travelorange.startActivity
import com.garbelor.guide.question.R
import kotlinx.android.synthetic.main.pay_password_activity.*

class PayPasswordActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.pay_password_activity)
        vSubmit.setOnClickListener {
            // The verification screen is started with no extras.
            startActivity(PhoneVerifyActivity::class.java)
        }
    }
}
