/*
 * A screen where a guide marks a date range as busy. Tapping the range row opens
 * GroupTripTimeActivity. onActivityResult stores the returned start and end date strings and shows
 * them. On submit, the code checks the remark and both dates, turns the dates into seconds
 * covering whole days, and sends guideArrangeSetBusy. On success it posts a refresh event and
 * finishes after a delay. The picker must return first, because submit stops while either date
 * field is unset.
 */
package com.android.travelorange.business.guide

import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.android.travelorange.Bus
import com.android.travelorange.BaseActivity
import com.android.travelorange.RequestCode
import com.android.travelorange.api.resp.EmptyEntity
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.asyncTask
import com.android.travelorange.business.group.GroupTripTimeActivity
import com.android.travelorange.calendar
import com.android.travelorange.postEvent
import com.android.travelorange.startActivityForResult
import com.android.travelorange.timeInSeconds
import com.android.travelorange.toast
import com.garbelor.guide.question.R

class GuideArrangeAddBusyActivity : BaseActivity() {

    /**
     * These hold date strings from the range picker and stay null until it returns RESULT_OK.
     * Submit refuses to send while either one is null or empty.
     */
    private var startTimeInfo: String? = null
    private var endTimeInfo: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.guide_arrange_add_busy_activity)
        val layRangeTime = findViewById<LinearLayout>(R.id.layRangeTime)
        layRangeTime.setOnClickListener {
            // The picker's result comes back through onActivityResult under
            // RequestCode.TIME_RANGE.
            layRangeTime.startActivityForResult(GroupTripTimeActivity::class.java, RequestCode.TIME_RANGE)
        }
        findViewById<TextView>(R.id.vSubmit).setOnClickListener {

            // A null text also counts as missing, because isEmpty() != false is true for both null
            // and empty.
            if (findViewById<EditText>(R.id.vRemark).text?.isEmpty() != false) {
                toast("请输入备注")
                return@setOnClickListener
            }

            val startDateStr = startTimeInfo
            val endDateStr = endTimeInfo

            if (startDateStr == null || startDateStr.isEmpty() || endDateStr == null || endDateStr.isEmpty()) {
                toast("请设置日期")
                return@setOnClickListener
            }

            val service = requester(this)
            val startDate = calendar(startDateStr, "yyyy-MM-dd")!!
            val startDateSec = startDate!!.timeInSeconds()
            val endDate = calendar(endDateStr, "yyyy-MM-dd")
            // 60*60*24-1 = 86399, so if timeInSeconds gives the end day's start T, the range ends
            // at T + 86399.
            val endDateSec = endDate!!.timeInSeconds() + 60*60*24-1
            val remark = findViewById<EditText>(R.id.vRemark).text.toString()
            // The request carries the range as seconds from timeInSeconds, up to the last second
            // of the end day, plus the raw remark text.
            service.guideArrangeSetBusy(startDateSec, endDateSec, remark)
                    .requestSchedulers()
                    .attach(this)
                    .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                        override fun onSuccess(result: EmptyEntity) {
                            // Notifies GUIDE_ARRANGE_INFO_REFRESH listeners, then closes this
                            // screen through asyncTask with 800 as the delay.
                            postEvent(Bus.GUIDE_ARRANGE_INFO_REFRESH)
                            this@GuideArrangeAddBusyActivity.asyncTask(Runnable { finish() }, 800)
                        }
                    }.ui(ReqUi()
                            .loadingDialog(this, "设置中")
                            .disable(findViewById<TextView>(R.id.vSubmit))))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            RequestCode.TIME_RANGE -> if (resultCode == RESULT_OK) {
                // An OK result must carry both the startTimeInfo and endTimeInfo extras. The label
                // then reads as start 到 end.
                startTimeInfo = data!!.getStringExtra("startTimeInfo")!!
                endTimeInfo = data.getStringExtra("endTimeInfo")!!
                findViewById<TextView>(R.id.vRangeTime).text = "$startTimeInfo 到 $endTimeInfo"
            }
        }
    }
}
