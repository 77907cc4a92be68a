/*
 * Builds a full-width dialog anchored to the bottom of the screen, with a title, one text field
 * and a confirm button, and passes the typed text to a callback the caller supplies. Builder
 * stores settings in a Params object through setCallback and setTip, and create reads them all at
 * once to set up the window, the field and the button, so the setters must run before create.
 * Confirming does not close the dialog: the callback receives the dialog and decides when to
 * dismiss it.
 */
package com.garbelor.guide.question.view

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.garbelor.guide.question.App
import com.garbelor.guide.question.R
import com.garbelor.guide.question.showSoftKeyboard
import com.garbelor.guide.question.toast

class AddPropertyInfoDialog(context: Context, themeResId: Int) :
    Dialog(context, themeResId) {

    class Builder(context: Context) {

        val p: Params
        init {
            p = Params(context)
        }

        fun setCallback(callback: Callback): Builder {
            p.cb = callback
            return this
        }

        /**
         * A maxLength of zero or below, such as the default -1, adds no length filter, and an
         * empty originValue leaves the field blank.
         */
        fun setTip(
            title: String, hint1: String,
            maxLength: Int = -1, originValue: String = "",
            inputType: Int = InputType.TYPE_CLASS_TEXT
        ): Builder {
            p.title = title
            p.hint1 = hint1
            p.inputType = inputType
            p.maxLength = maxLength
            p.originValue = originValue
            return this
        }

        @SuppressLint("InflateParams")
        fun create(): AddPropertyInfoDialog {
            val dialog = AddPropertyInfoDialog(p.context, R.style.Theme_Light_NoTitle_Dialog)
            dialog.window?.let { window ->
                window.setWindowAnimations(R.style.Animation_Bottom_Rising)
                // dialog 与 window 间无 padding
                window.decorView.setPadding(0, 0, 0, 0)
                // attribute设置
                val lp = window.attributes
                // 设为全屏
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT
                // 设为自动高度
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
                // 将新的 attribute 设置给 window
                window.attributes = lp
                // 设置 dialog 显示的位置
                window.setGravity(Gravity.BOTTOM)
            }
            val layContainer = LayoutInflater.from(p.context).inflate(R.layout.add_property_info_dialog, null)
            val vInput = layContainer.findViewById<EditText>(R.id.vInput)
            vInput.hint = p.hint1
            vInput.inputType = p.inputType
            if (p.maxLength > 0) {
                vInput.filters = arrayOf(InputFilter.LengthFilter(p.maxLength))
            }
            if (p.originValue.isNotEmpty()) {
                vInput.setText(p.originValue)
                // Moving the cursor to the end of the prefilled value (index 4 for "abcd") lets
                // typing continue after it.
                vInput.setSelection(p.originValue.length)
            }
            layContainer.findViewById<TextView>(R.id.vTitle).text = p.title
            layContainer.findViewById<View>(R.id.vEnsure).setOnClickListener {
                val msg1 = vInput.text
                // input validate
                if (msg1.isNullOrEmpty() && !p.hint1.isNullOrEmpty()) {
                    toast(p.hint1!!)
                    return@setOnClickListener
                }
                // The text is read again here and handed over as a String.
                p.cb?.onInfoConfirm(dialog, vInput.text.toString())
            }
            // 延时聚焦并弹出软键盘
            App.mDispatcher.postDelayed({
                // Because of this check, focus and the keyboard only appear if show() was called
                // within the 50 ms after create; a later show leaves the field unfocused.
                if (dialog.isShowing) {
                    vInput.requestFocus()
                    vInput.performClick()
                    showSoftKeyboard(vInput, vInput)
                }
            }, 50L)
            dialog.setContentView(layContainer)
            // canCancel is a val fixed at true, so a back press or a touch outside always
            // dismisses the dialog.
            dialog.setCanceledOnTouchOutside(p.canCancel)
            dialog.setCancelable(p.canCancel)
            return dialog
        }

    }

    /**
     * Holds the Builder's settings between the setter calls and create; title and hint1 are
     * nullable and stay null unless setTip runs.
     */
    class Params(ctx: Context) {
        val context: Context = ctx
        val canCancel: Boolean = true
        var originValue: String = ""
        var cb: Callback? = null
        var inputType: Int = InputType.TYPE_CLASS_TEXT
        var maxLength: Int = -1
        var title: String? = null
        var hint1: String? = null
    }

    /**
     * Runs on each confirm tap that passes the empty-input check, so one dialog can call it more
     * than once.
     */
    interface Callback {
        fun onInfoConfirm(dialog: AddPropertyInfoDialog, input: String)
    }

}
