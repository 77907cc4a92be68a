/*
 * Cancels the user's account when the submit button is tapped, with a loading dialog while the
 * unregister request runs. It opens UnregisterResultActivity with result true when the request
 * succeeds. It opens the same screen with result false when the request fails with an
 * UnexpectedCodeException.
 */
package com.android.travelorange.business.profile

import android.os.Bundle
import com.android.travelorange.BaseActivity
import com.android.travelorange.startActivity
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.UnexpectedCodeException
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.EmptyEntity
import com.garbelor.guide.question.R
import kotlinx.android.synthetic.main.unregister_activity.*

class UnregisterActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.unregister_activity)
        vSubmit.setOnClickListener {
            requester(this).accountUnregister()
                    .requestSchedulers()
                    .attach(this)
                    .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                        override fun onSuccess(o: EmptyEntity) {
                            startActivity(UnregisterResultActivity::class.java, mapOf("result" to true))
                        }

                        // The base handler runs first for every error. Only an
                        // UnexpectedCodeException leads on to the failure screen; any other error
                        // leaves the user on this screen.
                        override fun onError(e: Throwable) {
                            super.onError(e)
                            if (e is UnexpectedCodeException) {
                                startActivity(UnregisterResultActivity::class.java, mapOf("result" to false))
                            }
                        }
                    }.ui(ReqUi().loadingDialog(this, "正在注销账号")))

        }
    }
}
