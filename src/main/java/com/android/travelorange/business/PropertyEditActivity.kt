/*
 * Presents one text field configured from string intent extras and returns its text to the caller.
 * onCreate reads action, title, content, inputType, maxLength, digits and inputMinHeight and
 * applies them to vInput. When maxLength is positive, it also wires a live remaining-character
 * counter and a clear-button toggle. The title bar menu ends the screen with the current text and
 * the echoed action. Numeric extras must be decimal strings, since toInt throws on anything else.
 */
package com.android.travelorange.business

import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.DigitsKeyListener
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.android.travelorange.BaseActivity
import com.android.travelorange.asyncTask
import com.android.travelorange.convertDpToPx
import com.android.travelorange.logd
import com.android.travelorange.setResultAndFinish
import com.android.travelorange.showSoftKeyboard
import com.garbelor.guide.question.R

/**
 * 属性编辑页面，返回输入结果
 */
class PropertyEditActivity : BaseActivity() {

    /**
     * Copied from the intent and returned unchanged next to the text under the key action.
     */
    private lateinit var operateAction:String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.property_info_edit_activity)
         operateAction = if (intent.getStringExtra("action").isNullOrEmpty()) "" else intent.getStringExtra("action")
        val extraTitle = if (intent.getStringExtra("title").isNullOrEmpty()) "" else intent.getStringExtra("title")
        val originContent = if (intent.getStringExtra("content").isNullOrEmpty()) "" else intent.getStringExtra("content")
        // A missing inputType falls back to plain text, while maxLength 0 and inputMinHeight 0
        // mean no length limit and no minimum height.
        val inputType = if (intent.getStringExtra("inputType").isNullOrEmpty()) InputType.TYPE_CLASS_TEXT else intent.getStringExtra("inputType").toInt()
        val maxLength = if (intent.getStringExtra("maxLength").isNullOrEmpty()) 0 else intent.getStringExtra("maxLength").toInt()
        val inputDigits = if (intent.getStringExtra("digits").isNullOrEmpty()) "" else intent.getStringExtra("digits")
        val inputMinHeight = if (intent.getStringExtra("inputMinHeight").isNullOrEmpty()) 0 else intent.getStringExtra("inputMinHeight").toInt()
        logd(this,"PropertyEditActivity extraTitle[$extraTitle] originContent[$originContent] inputType[$inputType] maxLength[$maxLength] inputDigits[$inputDigits]")

        layTitle?.title(extraTitle)
        layTitle?.vMenu?.setOnClickListener{
            // The text is read at click time, so it includes every edit made after onCreate.
            setResultAndFinish(this, arrayOf("result","action"),arrayOf(findViewById<EditText>(R.id.vInput).text.toString(),operateAction))
        }

        val rules = ArrayList<InputFilter>()

        findViewById<EditText>(R.id.vInput).apply {

            if (inputMinHeight!=0){
                minHeight = inputMinHeight
            }
            // Height is capped at 240 dp converted to pixels, however much text is entered.
            maxHeight = convertDpToPx(this, 240f)
            setText(originContent)
            // Puts the cursor after the preloaded text, so typing appends to it.
            setSelection(if (TextUtils.isEmpty(originContent)) 0 else originContent.length)
            // The multi-line flag is always OR-ed in, so line breaks stay allowed whatever type
            // the caller passes.
            this@PropertyEditActivity.findViewById<EditText>(R.id.vInput).inputType = InputType.TYPE_TEXT_FLAG_MULTI_LINE or inputType

            // The counter and clear-button visibility are only updated in this branch; with
            // maxLength 0 both keep their layout state.
            if (maxLength > 0) {
                rules.add(InputFilter.LengthFilter(maxLength))
                addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(s: Editable) {}
                    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                        // Remaining characters are maxLength minus current length, e.g. maxLength
                        // 20 with text abc shows 17.
                        this@PropertyEditActivity.findViewById<TextView>(R.id.vLimit).text = maxLength.minus(s.length).toString()
                        this@PropertyEditActivity.findViewById<ImageView>(R.id.vInputClear).visibility = if (s.isEmpty()) View.GONE else View.VISIBLE
                    }
                })
                // Sets the initial counter and button state for the preloaded text, because the
                // watcher was added after setText and fires only on later changes.
                this@PropertyEditActivity.findViewById<TextView>(R.id.vLimit).text = maxLength.minus(text.length).toString()
                this@PropertyEditActivity.findViewById<ImageView>(R.id.vInputClear).visibility = if (text.isEmpty()) View.GONE else View.VISIBLE
            }
            if (rules.size > 0) {
                // Filters are replaced only when a rule exists, so the field keeps its default
                // filters otherwise.
                filters = rules.toTypedArray()
            }
            if (!TextUtils.isEmpty(inputDigits)) {
                // Restricts accepted characters to those listed in the digits extra.
                keyListener = DigitsKeyListener.getInstance(inputDigits)
            }
        }
        // Focus, cursor placement and the soft keyboard are handed to asyncTask instead of being
        // done inline in onCreate.
        findViewById<EditText>(R.id.vInput).asyncTask(Runnable {
            findViewById<EditText>(R.id.vInput).requestFocus()
            findViewById<EditText>(R.id.vInput).performClick()
            findViewById<EditText>(R.id.vInput).setSelection(findViewById<EditText>(R.id.vInput).text.length)
            findViewById<EditText>(R.id.vInput).showSoftKeyboard(findViewById<EditText>(R.id.vInput))
        })
        // Clears the text, which also fires the watcher and so updates the counter and hides the
        // button when maxLength is set.
        findViewById<ImageView>(R.id.vInputClear).setOnClickListener {
            findViewById<EditText>(R.id.vInput).text.clear()
        }
    }
}
