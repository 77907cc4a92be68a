/*
 * Lets the user fill in the placeholders of a message template that arrives as JSON, then returns
 * the completed text. onCreate parses the template, shows its content with every INPUT and TIME
 * marker replaced by FLAG, and sets up `input` with one empty slot per entry of `menu`.
 * generateMenu adds one clickable row per menu entry, and each row opens a text dialog or a
 * date-time picker that writes its answer into the slot with the same index. The title menu button
 * finishes only when every slot is non-empty, passing input and menu to calcResult and returning
 * the output under "result".
 */
package com.android.travelorange.business.group

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.android.travelorange.BaseActivity
import com.android.travelorange.Candy
import com.android.travelorange.api.resp.MsgContentTxtTemplateInfo
import com.android.travelorange.calendar
import com.android.travelorange.compatGetColor
import com.android.travelorange.convertDpToPx
import com.android.travelorange.fromJson
import com.android.travelorange.info
import com.android.travelorange.loge
import com.android.travelorange.setResultAndFinish
import com.android.travelorange.view.AddPropertyInfoDialog
import com.android.travelorange.view.picker.DateTimePickerDialog
import com.garbelor.guide.question.R
import java.util.Calendar

class GroupMsg1CreateTemplateEditActivity : BaseActivity() {

    /**
     * Text shown in the preview wherever an INPUT or TIME marker appeared in the content.
     */
    private val FLAG = "___"

    private lateinit var mti: MsgContentTxtTemplateInfo

    private lateinit var menu: MutableList<String>

    /**
     * Kept parallel to menu, so input[i] holds the answer for menu[i]; an empty string means the
     * parameter is not filled yet.
     */
    private lateinit var input: MutableList<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.group_msg_1_create_template_edit_activity)

        layTitle?.vMenu?.setOnClickListener {
            // menu and input are set only when the template has content, so without content the
            // button does nothing.
            if (!::input.isInitialized) return@setOnClickListener
            loge("input:${input.joinToString("   ")}")
            if (input.any { it.isEmpty() }) {
                Candy.sneakerError(this, "参数需要全部填写完整")
                return@setOnClickListener
            }
            setResultAndFinish(arrayOf("result"), arrayOf(mti.calcResult(input, menu)))
        }

        val json = intent.getStringExtra("msgContentTxtTemplateInfo")
        mti = fromJson(json, MsgContentTxtTemplateInfo::class.java)
        mti.content?.let {
            val content = it
                    .replace(MsgContentTxtTemplateInfo.INPUT, FLAG)
                    .replace(MsgContentTxtTemplateInfo.TIME, FLAG)
            findViewById<TextView>(R.id.vValue).text = content

            // Both lists are set together, and their sizes must match because rows and results are
            // matched by index; for example, a menu of [INPUT, TIME] gives input ["", ""].
            this.menu = mti.menu()
            this.input = mutableListOf<String>().apply {
                menu.forEach {
                    add("")
                }
            }
        }

        // generateMenu reads menu, so the rows are built only when the preview has text, which
        // cannot happen unless the content branch above ran.
        if (findViewById<TextView>(R.id.vValue).text.isEmpty()) {
            findViewById<LinearLayout>(R.id.layContent).visibility = View.INVISIBLE
        } else {
            generateMenu()
            findViewById<LinearLayout>(R.id.layContent).visibility = View.VISIBLE
        }
    }

    @SuppressLint("InflateParams")
    private fun generateMenu() {
        // Clears earlier rows so that calling this again does not add the rows twice.
        findViewById<LinearLayout>(R.id.layMenu).removeAllViewsInLayout()
        menu.forEachIndexed { index, key ->
            val layContent = LayoutInflater.from(this).inflate(R.layout.group_msg_1_create_template_edit_menu, null)
            // The tag holds the menu key, which decides below whether the row opens the text
            // dialog or the time picker.
            layContent.setTag(key)
            val vValue = layContent.findViewById<TextView>(R.id.vValue)
            layContent.setOnClickListener {
                if (layContent.tag == MsgContentTxtTemplateInfo.INPUT) {
                    AddPropertyInfoDialog.Builder(this)
                            .setTip("设置文字参数", "请输入参数", 20, vValue.text.toString())
                            .setCallback(object : AddPropertyInfoDialog.Callback {
                                override fun onInfoConfirm(dialog: AddPropertyInfoDialog, info: String) {
                                    dialog.dismiss()
                                    vValue.text = info
                                    // Saves the answer at this row's index, the same slot the
                                    // finish check and calcResult read.
                                    input.set(index, vValue.text.toString())
                                }
                            })
                            .create()
                            .show()
                } else if (layContent.tag == MsgContentTxtTemplateInfo.TIME) {
                    val builder = DateTimePickerDialog.Builder(this)
                    // Reopens the picker on the time chosen before; if parsing yields null, the
                    // picker keeps its own default.
                    if (input[index].isNotEmpty()) {
                        input[index].calendar("yyyy-MM-dd HH:mm")?.let { builder.setDefaultValue(it) }
                    }
                    builder.setTitle("设置时间参数")
                    builder.setOnDateTimeSelectedListener(object : DateTimePickerDialog.OnDateTimeSelectedListener {
                        override fun onDateTimeSelected(c: Calendar) {
                            // Uses the same pattern as the parse above, so the stored text can be
                            // parsed back the next time the row is opened.
                            vValue.text = c.info("yyyy-MM-dd HH:mm")
                            input.set(index, vValue.text.toString())
                        }
                    })
                    builder.create().show()
                }
            }
            findViewById<LinearLayout>(R.id.layMenu).addView(layContent)

            val lpLine = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, convertDpToPx(this, 0.5f))
            // Dividers go only between rows; three rows get two lines, added after indexes 0 and
            // 1.
            if (index < menu.size - 1) {
                // divider line between menu rows
                findViewById<LinearLayout>(R.id.layMenu).addView(View(this).apply {
                    layoutParams = lpLine
                    setBackgroundColor(compatGetColor(R.color.divide_line))
                })
            }
        }
    }
}
