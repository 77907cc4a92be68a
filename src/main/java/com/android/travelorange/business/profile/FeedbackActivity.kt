/*
 * Collects free-text feedback, keeps a remaining-character counter and a clear button in step with
 * the input, and sends the trimmed text to the server when Submit is tapped. Text changes drive
 * the counter and clear-icon visibility. Submission goes through requestFeedback, which validates
 * length before issuing the request and closes the screen on success.
 */
package com.android.travelorange.business.profile

import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.android.travelorange.BaseActivity
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.EmptyEntity
import com.android.travelorange.asyncTask
import com.android.travelorange.showSoftKeyboard
import com.android.travelorange.toast2
import com.garbelor.guide.question.R

class FeedbackActivity : BaseActivity() {

  /**
   * Used only to compute the counter label; the shown code does not stop typing past it.
   */
  private val maxLength = 255

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.feedback_activity)

    findViewById<EditText>(R.id.vInput).run {
      inputType = inputType or InputType.TYPE_TEXT_FLAG_MULTI_LINE
    }
    findViewById<EditText>(R.id.vInput).addTextChangedListener(object : TextWatcher {
      override fun afterTextChanged(s: Editable) {
      }

      override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
      }

      override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        // Counts raw characters, including spaces. For example, 10 typed characters show 245, and
        // 260 would show -5.
        findViewById<TextView>(R.id.vLimit).text = "${(maxLength - s.length)}"
        // The clear icon is hidden whenever the field is empty, including right after the clear
        // button empties it.
        findViewById<ImageView>(R.id.vInputClear).visibility = if (s.isEmpty()) View.GONE else View.VISIBLE
      }
    })
    // Focus the input, move the cursor to the end and open the keyboard once the view is ready
    val input = findViewById<EditText>(R.id.vInput)
    input.asyncTask(Runnable {
      input.requestFocus()
      input.performClick()
      input.setSelection(input.text.length)
      input.showSoftKeyboard(input)
    })

    findViewById<ImageView>(R.id.vInputClear).setOnClickListener(object : View.OnClickListener {
      override fun onClick(view: View?) {
        // Clearing triggers onTextChanged, which resets the counter to 255 and hides this icon.
        findViewById<EditText>(R.id.vInput).text.clear()
      }
    })

    findViewById<TextView>(R.id.vSubmit).setOnClickListener(object : View.OnClickListener {
      override fun onClick(view: View) {
        requestFeedback()
      }
    })
  }

  private fun requestFeedback() {
    val content = findViewById<EditText>(R.id.vInput).text.toString().trim()

    // The check runs on trimmed text, so input of two spaces, "abcd" and two spaces has length 4,
    // is rejected with a toast, and sends nothing.
    if (content.length < 5) {
      toast2("内容不得少于5个字")
      return
    }

    requester(this).feedback(content)
        .requestSchedulers()
        .attach(this)
        .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
          // Only the success callback closes the screen.
          override fun onSuccess(o: EmptyEntity) {
            asyncTask(Runnable {
              finish()
            })
          }
        }
        .ui(ReqUi().sneaker(this, "反馈内容提交中", "已提交")))
  }

}
