/*
 * Builds a bottom-anchored dialog with a single text field. The Builder collects the title, hint,
 * length limit, starting text and input type into Params. create() then inflates the layout,
 * applies those values to the EditText, wires the confirm button to the Callback and schedules the
 * soft keyboard. setTip must run before create(), because create() reads those values only once.
 * The callback, by contrast, is looked up on each click.
 */
package com.android.travelorange.view

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import android.widget.TextView
import com.android.travelorange.asyncTask
import com.android.travelorange.showSoftKeyboard
import com.android.travelorange.toast
import com.garbelor.guide.question.R

/**
 * 添加信息的弹窗
 */
class AddPropertyInfoDialog(context: Context, themeResId: Int) : Dialog(context, themeResId) {
    class Params(val context: Context) {
        var title: String? = null
        var hint1: String? = null
        /**
         * Fixed at true, so create() always makes the dialog cancelable by the back key and by an
         * outside touch.
         */
        val canCancel: Boolean = true
        var cb: Callback? = null
        var originValue: String = ""
        var inputType: Int = InputType.TYPE_CLASS_TEXT
        /**
         * Any value of 0 or below adds no length filter; -1 is the default meaning no limit.
         */
        var maxLength: Int = -1
    }
    class Builder(context: Context) {
        val p = Params(context)
        @SuppressLint("InflateParams")
        fun create(): AddPropertyInfoDialog {
            val dialog = AddPropertyInfoDialog(p.context, R.style.Theme_Light_NoTitle_Dialog)
            // The window fills the full width, takes the content's height and is pinned to the
            // bottom with zeroed decor padding, so the panel runs edge to edge.
            dialog.window?.run {
                //设置动画
                setWindowAnimations(R.style.Animation_Bottom_Rising)
                decorView.setPadding(0, 0, 0, 0)
                val lp = attributes
                lp.width = MATCH_PARENT
                lp.height = WRAP_CONTENT
                attributes = lp
                setGravity(Gravity.BOTTOM)
            }
            val layContainer = LayoutInflater.from(p.context).inflate(R.layout.add_property_info_dialog, null)
            val vInput = layContainer.findViewById<EditText>(R.id.vInput).apply {
                hint = p.hint1
                inputType = p.inputType
                if (p.maxLength > 0) {
                    filters = arrayOf(InputFilter.LengthFilter(p.maxLength))
                }
                // Pre-fills the field and puts the cursor at its end; for example, originValue
                // "abc" gives selection 3.
                if (p.originValue.isNotEmpty()) {
                    setText(p.originValue)
                    setSelection(p.originValue.length)
                }
            }
            layContainer.findViewById<TextView>(R.id.vTitle).text = p.title
            layContainer.findViewById<View>(R.id.vConfirm).setOnClickListener {
                val text = vInput.text
                // An empty field with a non-empty hint shows the hint as a toast and skips the
                // callback. With a null or empty hint, an empty string is passed on to the
                // callback instead.
                if (text.isNullOrEmpty() && p.hint1?.isNotEmpty() == true) {
                    toast(p.hint1!!)
                    return@setOnClickListener
                }
                // The dialog is not dismissed here; the callback receives it so that it can close
                // it itself.
                p.cb?.onInfoConfirm(dialog, vInput.text.toString())
            }
            //弹窗显示的50ms之后打开软键盘
            layContainer.asyncTask(Runnable {
                // Skips focusing and the keyboard if the dialog is not showing when the delayed
                // task runs.
                if (dialog.isShowing) {
                    vInput.requestFocus()
                    vInput.performClick()
                    vInput.showSoftKeyboard(vInput)
                }
            }, 50)
            dialog.setContentView(layContainer)
            dialog.setCanceledOnTouchOutside(p.canCancel)
            dialog.setCancelable(p.canCancel)
            return dialog
        }

        fun setCallback(callback: Callback): Builder {
            p.cb = callback
            return this
        }

        /**
         * Only title and hint1 are required; the defaults match Params, so leaving out maxLength
         * keeps the field unlimited.
         */
        fun setTip(title: String, hint1: String, maxLength: Int = -1, originValue: String = "", inputType: Int = InputType.TYPE_CLASS_TEXT): Builder {
            p.title = title
            p.hint1 = hint1
            p.inputType = inputType
            p.maxLength = maxLength
            p.originValue = originValue
            return this
        }
    }

    interface Callback {
        fun onInfoConfirm(dialog: AddPropertyInfoDialog, input: String)
    }
}
