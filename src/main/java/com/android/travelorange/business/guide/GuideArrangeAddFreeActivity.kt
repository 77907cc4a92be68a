/*
 * Lets the user mark a free period by collecting a date range, a phone-visibility choice and a
 * remark, then submitting them with one request. Tapping the range row opens
 * GroupTripTimeActivity; onActivityResult stores the returned start and end strings and shows them
 * in the range label. The phone row opens a SheetDialog2 whose choice is kept in permissionIdx.
 * Submit checks the remark and both dates, turns the dates into a whole-day range in seconds and
 * calls guideArrangeSetFree. On success it posts a refresh event, then after a delay may open
 * GuideArrangeCalendarActivity and finishes, so a range must be picked before submit can send.
 */
package com.android.travelorange.business.guide

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.android.travelorange.BaseActivity
import com.android.travelorange.Bus
import com.android.travelorange.RequestCode
import com.android.travelorange.asyncTask
import com.android.travelorange.business.group.GroupTripTimeActivity
import com.android.travelorange.calendar
import com.android.travelorange.postEvent
import com.android.travelorange.startActivity
import com.android.travelorange.startActivityForResult
import com.android.travelorange.timeInSeconds
import com.android.travelorange.toast
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.EmptyEntity
import com.android.travelorange.view.SheetDialog2
import com.garbelor.guide.question.R

class GuideArrangeAddFreeActivity: BaseActivity() {

    /**
     * Day strings in "yyyy-MM-dd" form from the range screen; both stay null until a RESULT_OK
     * reply arrives, and submit refuses to send while either is null or empty.
     */
    private var startTimeInfo: String? = null
    private var endTimeInfo: String? = null
    /**
     * Position of the chosen phone-visibility menu entry, 0 or 1 in menu order; it preselects the
     * sheet and is sent unchanged in the request.
     */
    private var permissionIdx: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.guide_arrange_add_free_activity)

        val layRangeTime = findViewById<LinearLayout>(R.id.layRangeTime)
        layRangeTime.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The chosen range comes back through onActivityResult under
                // RequestCode.TIME_RANGE.
                layRangeTime.startActivityForResult(GroupTripTimeActivity::class.java, RequestCode.TIME_RANGE)
            }
        })

        val layPhone = findViewById<LinearLayout>(R.id.layPhone)
        layPhone.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                SheetDialog2.Builder(this@GuideArrangeAddFreeActivity)
                    .setTitle("设置电话权限")
                    .setCurrentIdx(permissionIdx)
                    .setMenu(listOf("认证旅行社可见", "所有旅行社可见"))
                    .setOnConfirmListener(object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface, which: Int) {
                            dialog.dismiss()
                            // which is the tapped menu position, so 0 is the first entry and 1 the
                            // second; any other value updates permissionIdx but leaves the label
                            // as it was.
                            permissionIdx = which
                            if (permissionIdx == 0) {
                                findViewById<TextView>(R.id.vPhonePermission).text = "认证旅行社可见"
                            } else if (permissionIdx == 1) {
                                findViewById<TextView>(R.id.vPhonePermission).text = "所有旅行社可见"
                            }
                        }
                    })
                    .create()
                    .show()
            }
        })

        findViewById<ImageView>(R.id.vTip).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                GuideArrangeAddFreeTipDialog.Builder(this@GuideArrangeAddFreeActivity)
                    .create()
                    .show()
            }
        })

        findViewById<TextView>(R.id.vSubmit).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The remark is checked before the dates, so an empty remark is reported first
                // even when no range has been chosen.
                if (findViewById<EditText>(R.id.vRemark).text.isNullOrEmpty()) {
                    this@GuideArrangeAddFreeActivity.toast("请输入备注")
                    return
                }

                if (startTimeInfo.isNullOrEmpty() || endTimeInfo.isNullOrEmpty()) {
                    this@GuideArrangeAddFreeActivity.toast("请设置日期")
                    return
                }

                // Start is midnight of the start day in seconds; end is midnight of the end day
                // plus 86399 seconds, so the last day is fully covered, e.g. end midnight T gives
                // T+86399. The !! after calendar throws if a string does not parse with the
                // pattern.
                this@GuideArrangeAddFreeActivity.requester()
                    .guideArrangeSetFree(startTimeInfo!!.calendar("yyyy-MM-dd") !!.timeInSeconds(),
                        endTimeInfo!!.calendar("yyyy-MM-dd") !!.timeInSeconds()+ 60*60*24-1,
                        permissionIdx,
                        findViewById<EditText>(R.id.vRemark).text.toString())
                    .requestSchedulers()
                    .attach(this@GuideArrangeAddFreeActivity)
                    .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>(){
                        override fun onSuccess(o: EmptyEntity) {
                            // Other screens are told to reload arrangement data before this one
                            // closes.
                            postEvent(Bus.GUIDE_ARRANGE_INFO_REFRESH)
                            // Leaving waits 800 ms; the "redirect" extra of the launching intent
                            // decides whether the calendar screen opens before finish.
                            this@GuideArrangeAddFreeActivity.asyncTask(object : Runnable {
                                override fun run() {
                                    val redirect = intent.getBooleanExtra("redirect", false)
                                    if (redirect) {
                                        this@GuideArrangeAddFreeActivity.startActivity(GuideArrangeCalendarActivity::class.java)
                                    }
                                    finish()
                                }
                            }, 800L)
                        }
                    }.ui(ReqUi()
                        .loadingDialog(this@GuideArrangeAddFreeActivity, "设置中")
                        .disable(findViewById<TextView>(R.id.vSubmit))
                    ))
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RequestCode.TIME_RANGE && resultCode == Activity.RESULT_OK) {
            // A RESULT_OK reply must carry both extras; a missing one throws on the !!.
            startTimeInfo = data?.getStringExtra("startTimeInfo")!!
            endTimeInfo = data.getStringExtra("endTimeInfo")!!
            // The label shows the two raw day strings exactly as returned.
            findViewById<TextView>(R.id.vRangeTime).text = "${startTimeInfo} 到 ${endTimeInfo}"
        }
    }
}
