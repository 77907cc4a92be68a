/*
 * Lets the user write a report about one demand and submit it. The demand id comes from the
 * intent. A text watcher keeps the remaining-characters label and the clear button in step with
 * the input. The field is focused with the keyboard shown through asyncTask. On submit, the text
 * is trimmed, empty input is rejected with a toast, demandReport is sent, and the activity
 * finishes on success.
 */
package com.android.travelorange.business.demand

import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import com.android.travelorange.BaseActivity
import com.android.travelorange.asyncTask
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.EmptyEntity
import com.android.travelorange.showSoftKeyboard
import com.android.travelorange.toast2
import com.garbelor.guide.question.R
import kotlinx.android.synthetic.main.report_activity.*

class ReportActivity : BaseActivity() {

    // Stays 0 when the intent carries no "demandId" extra, because that is the default given to
    // getLongExtra.
    private var demandId = 0L
    // Used only to compute the counter, so 10 typed characters shows 245.
    private val maxLength = 255

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.report_activity)

        demandId = intent.getLongExtra("demandId", 0)

        // The flag is OR-ed in, which keeps whatever input type the layout already set and adds
        // multi-line entry.
        vInput.inputType = vInput.inputType or InputType.TYPE_TEXT_FLAG_MULTI_LINE

        vInput.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {

            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                vLimit.text = (maxLength - s.length).toString()
                // The clear button appears only while there is text to clear.
                vInputClear.visibility = if (s.isEmpty()) View.GONE else View.VISIBLE
            }
        })

        // Moves the cursor to the end of any existing text and opens the keyboard. These steps are
        // posted through asyncTask rather than run inline in onCreate.
        vInput.asyncTask(Runnable {
            vInput.requestFocus()
            vInput.performClick()
            vInput.setSelection(vInput.text.length)
            vInput.showSoftKeyboard(vInput)
        })

        vInputClear.setOnClickListener { vInput.text.clear() }

        vSubmit.setOnClickListener { requestFeedback() }
    }

    private fun requestFeedback() {
        // Trimming makes whitespace-only input count as empty, so it never reaches the request.
        val content = vInput.text.toString().trim()
        if (content.isEmpty()) {
            this@ReportActivity.toast2("内容不能为空")
            return
        }

        requester(this@ReportActivity).demandReport(demandId, content).requestSchedulers()
                .attach(this@ReportActivity).subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                    override fun onSuccess(o: EmptyEntity) {
                        // The activity finishes through asyncTask after a successful submit
                        // instead of immediately inside the callback.
                        asyncTask(Runnable { finish() })
                    }
                }.ui(ReqUi().sneaker(this@ReportActivity, "举报内容提交中", "举报信息已提交")))
    }
}
