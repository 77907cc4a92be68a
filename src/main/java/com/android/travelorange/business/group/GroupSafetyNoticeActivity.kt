/*
 * Shows safety-notice text in vInput, taking it from the "safetyInfo" intent extra when one is
 * given and otherwise requesting instructions with argument 1 and showing the first result. Only
 * the request path sets originValue.
 */
package com.android.travelorange.business.group

import android.os.Bundle
import com.android.travelorange.BaseActivity
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.InstructionInfo
import com.garbelor.guide.question.R
import kotlinx.android.synthetic.main.group_safety_notice_activity.*

class GroupSafetyNoticeActivity : BaseActivity() {
    // Holds the fetched instruction text; stays null when the extra was supplied or the response
    // list is empty.
    private var originValue: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.group_safety_notice_activity)
        val safetyInfo = intent.getStringExtra("safetyInfo")
        if (safetyInfo != null) {
            vInput.text = safetyInfo
        } else {
            // The request runs only when no text was passed in, with vLoading given to the request
            // as its loading view.
            requester().queryInstructions(1).requestSchedulers().attach(this)
                    .subscribe(object : SimpleObserver<List<InstructionInfo>, InstructionInfo>() {
                        override fun onSuccess(values: List<InstructionInfo>) {
                            // An empty response leaves vInput unchanged and originValue null.
                            if (values.isNotEmpty()) {
                                val instructionsInfo = values[0]
                                originValue = instructionsInfo.instructions
                                vInput.text = instructionsInfo.instructions
                            }
                        }
                    }.ui(ReqUi().loading(vLoading)))
        }
    }


}
