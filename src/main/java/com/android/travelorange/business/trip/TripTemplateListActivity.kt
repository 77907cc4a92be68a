/*
 * Lists trip templates and returns the one the user picks to the calling screen. A click on a
 * template triggers a request for that template's full info by its mouldId. On success, the
 * activity sets its result to the launching intent's "action" extra plus the template's
 * travelMouldInfo as JSON, then finishes. The listener is attached to the adapter of the list
 * layout found in the content view.
 */
package com.android.travelorange.business.trip

import android.os.Bundle
import android.view.View
import com.android.travelorange.BaseActivity
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.TemplateTripInfo
import com.android.travelorange.toJson
import com.android.travelorange.setResultAndFinish
import com.garbelor.guide.question.R

class TripTemplateListActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.trip_template_list_activity)

        // This lookup depends on setContentView having run first; before that the view does not
        // exist.
        findViewById<TripTemplateListLayout>(R.id.layTripTemplateList).templateAdapter.listener = object : TripTemplateListLayout.TemplateAdapter.OnItemClickListener {
            override fun onGroupTemplateClick(view: View, templateTripInfo: TemplateTripInfo, position: Int) {
                requester().queryTripTemplateInfo(templateTripInfo.mouldId)
                    .requestSchedulers()
                    .attach(this@TripTemplateListActivity)
                    .subscribe(object : SimpleObserver<TemplateTripInfo, TemplateTripInfo>() {
                        override fun onSuccess(o: TemplateTripInfo) {
                            // Keys and values are paired by position. The "action" value is read
                            // from the intent that started this activity, so it is null if that
                            // extra was not passed.
                            setResultAndFinish(
                                arrayOf("action", "result"),
                                arrayOf(intent.getStringExtra("action"), toJson(o.travelMouldInfo))
                            )
                        }
                    }.ui(ReqUi().toast2()))
            }
        }
    }
}
