/*
 * Edits one text value for a caller. The title, starting text, input type, length limit, allowed
 * characters and minimum height come in as string extras. The menu button finishes with the edited
 * text and the echoed action. A positive max length adds a length filter, a remaining-count label
 * and a clear button that hides when the text is empty.
 */
package com.garbelor.guide.question.business

import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.text.method.DigitsKeyListener
import android.view.View
import com.garbelor.guide.question.BaseActivity
import com.garbelor.guide.question.R
import com.garbelor.guide.question.convertDpToPx
import com.garbelor.guide.question.logd
import com.garbelor.guide.question.postDelayedInLifecycle
import com.garbelor.guide.question.setResultAndFinish
import com.garbelor.guide.question.showSoftKeyboard
import kotlinx.android.synthetic.main.property_info_edit_activity.*

class PropertyEditActivity : BaseActivity() {

    // Echoed back unchanged in the result so the caller can match it to its request; empty when
    // the extra is absent.
    private lateinit var operateAction: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.property_info_edit_activity)
        operateAction = intent.getStringExtra("action").takeUnless { it.isNullOrEmpty() } ?: ""
        val extraTitle = intent.getStringExtra("title").orEmpty()
        val originContent = intent.getStringExtra("content").orEmpty()
        // Numeric extras come as strings: a missing or empty value falls back to the default,
        // while non-numeric text makes toInt throw.
        val inputType = intent.getStringExtra("inputType").takeUnless { it.isNullOrEmpty() }?.toInt() ?: InputType.TYPE_CLASS_TEXT
        // 0 means no limit; only a value above 0 adds the filter below.
        val maxLength = intent.getStringExtra("maxLength").takeUnless { it.isNullOrEmpty() }?.toInt() ?: 0
        val inputDigits = intent.getStringExtra("digits").orEmpty()
        // Taken as pixels, since minHeight takes pixels; 0 keeps the layout's own value.
        val inputMinHeight = intent.getStringExtra("inputMinHeight").takeUnless { it.isNullOrEmpty() }?.toInt() ?: 0
        logd("PropertyEditActivity extraTitle[$extraTitle] originContent[$originContent] inputType[$inputType] maxLength[$maxLength] inputDigits[$inputDigits]")

        getLayTitle()?.title(extraTitle)
        getLayTitle()?.vMenu?.setOnClickListener {
            setResultAndFinish(arrayOf("result", "action"), arrayOf(vInput.text.toString(), operateAction))
        }

        val input = vInput

        if (inputMinHeight != 0) {
            input.minHeight = inputMinHeight
        }
        input.maxHeight = convertDpToPx(240f)
        input.setText(originContent)
        input.setSelection(originContent.length)
        // OR keeps the caller's class and flags and adds multi-line, so the default becomes
        // multi-line plain text.
        vInput.inputType = InputType.TYPE_TEXT_FLAG_MULTI_LINE or inputType

        // 判断限制规则
        val limitRules = arrayListOf<InputFilter>()
        if (maxLength > 0) {
            limitRules.add(InputFilter.LengthFilter(maxLength))
            input.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable) {}
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    // Remaining characters, e.g. maxLength 20 with 7 typed shows 13.
                    vLimit.text = "${maxLength - s.length}"
                    vInputClear.visibility = if (s.isEmpty()) View.GONE else View.VISIBLE
                }
            })
            // Set once for the preset text, since the watcher only fires on later edits.
            vLimit.text = "${maxLength - input.text.length}"
            vInputClear.visibility = if (input.text.isEmpty()) View.GONE else View.VISIBLE
        }

        // limit rules
        if (limitRules.size > 0) {
            // Only assigned when a rule exists, so a field without limits keeps the layout's
            // filters.
            input.filters = limitRules.toTypedArray()
        }

        // digits tips
        if (inputDigits.isNotEmpty()) {
            input.keyListener = DigitsKeyListener.getInstance(inputDigits)
        }

        // 自动弹出软键盘
        input.postDelayedInLifecycle(Runnable {
            vInput.requestFocus()
            vInput.performClick()
            input.setSelection(vInput.text.length)
            input.showSoftKeyboard(vInput)
        })

        vInputClear.setOnClickListener {
            // When a limit is set, clearing fires the watcher, which resets the count and hides
            // this button.
            vInput.text.clear()
        }
    }

}
