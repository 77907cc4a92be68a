/*
 * Shows a bottom-anchored dialog that collects a six-digit payment code from an on-screen number
 * keyboard, with one dot image per entered digit. Builder.create inflates the layout and binds the
 * six dots and the keyboard into one Params object, then gives that same object to the dialog. The
 * keyboard handler, refresh and clearPayPassword therefore all share a single currentValue. Each
 * key press edits it and redraws the dots, and reaching six digits schedules the completion
 * callback through asyncTask.
 */
package com.android.travelorange.business.profile

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.android.travelorange.asyncTask
import com.garbelor.guide.question.R

class PayPasswordDialog private constructor(context: Context, themeResId: Int) : Dialog(context, themeResId) {

    /**
     * Set only by Builder.create, and clearPayPassword reads it, so clearPayPassword must be
     * called only on dialogs obtained from the Builder.
     */
    private lateinit var params: Params

    fun setParams(p: Params) {
        this.params = p
    }

    class Params {
        lateinit var context: Context
        var callback: OnInputCompletedListener? = null
        var canCancel: Boolean = true
        var shadow: Boolean = true
        var currentValue: String = ""

        lateinit var i1: ImageView
        lateinit var i2: ImageView
        lateinit var i3: ImageView
        lateinit var i4: ImageView
        lateinit var i5: ImageView
        lateinit var i6: ImageView

        lateinit var lNumberInputKeyboard: NumberInputKeyboardLayout

        /**
         * Shows the first N dots for N entered digits and hides the rest with INVISIBLE, so the
         * row keeps its width. For example, length 3 shows i1 to i3 and hides i4 to i6.
         */
        fun refresh() {
            val l = currentValue.length
            i6.visibility = if (l >= 6) View.VISIBLE else View.INVISIBLE
            i5.visibility = if (l >= 5) View.VISIBLE else View.INVISIBLE
            i4.visibility = if (l >= 4) View.VISIBLE else View.INVISIBLE
            i3.visibility = if (l >= 3) View.VISIBLE else View.INVISIBLE
            i2.visibility = if (l >= 2) View.VISIBLE else View.INVISIBLE
            i1.visibility = if (l >= 1) View.VISIBLE else View.INVISIBLE
        }
    }

    /**
     * Resets the entry and redraws the dots so that all six are hidden.
     */
    fun clearPayPassword() {
        params.currentValue = ""
        params.refresh()
    }

    class Builder (context: Context) {
        private val p = Params()

        init {
            p.context = context
        }

        fun setOnInputCompletedListener(l: OnInputCompletedListener): Builder {
            p.callback = l
            return this
        }

        @SuppressLint("InflateParams")
        fun create(): PayPasswordDialog {
            // shadow defaults to true, so the shadowed theme is used unless that flag is changed.
            val theme = if (p.shadow) R.style.Theme_Light_NoTitle_Dialog else R.style.Theme_Light_NoTitle_NoShadow_Dialog

            val dialog = PayPasswordDialog(p.context, theme)
            val w = dialog.window
            // Full width, content height and bottom gravity make the dialog sit as a panel along
            // the bottom edge of the screen.
            w?.apply {
                decorView.setPadding(0, 0, 0, 0)

                val lp = attributes
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
                attributes = lp

                setGravity(Gravity.BOTTOM)
                setWindowAnimations(R.style.Animation_Bottom_Rising)
            }

            val view = LayoutInflater.from(p.context).inflate(R.layout.pay_password_dialog, null)
            p.apply {
                i1 = view.findViewById(R.id.i_1)
                i2 = view.findViewById(R.id.i_2)
                i3 = view.findViewById(R.id.i_3)
                i4 = view.findViewById(R.id.i_4)
                i5 = view.findViewById(R.id.i_5)
                i6 = view.findViewById(R.id.i_6)
                view.findViewById<View>(R.id.btn_forget_pay_password).setOnClickListener {
                    dialog.dismiss()
                }
                lNumberInputKeyboard = view.findViewById(R.id.l_number_input_keyboard)
                lNumberInputKeyboard.setOnKeyClickListener(object :NumberInputKeyboardLayout.OnKeyClickListener {

                    override fun onNumKeyDown(value: String) {
                        if ("" == value) {
                            return
                        }

                        // Delete on an empty entry does nothing, so the length never drops below
                        // zero.
                        if ("del" == value) {
                            if (!TextUtils.isEmpty(currentValue)) {
                                currentValue = currentValue.substring(0, currentValue.length - 1)
                                refresh()
                            }
                        } else {
                            val v = "0123456789"
                            // Accepts exactly one character from the digit string, and only while
                            // fewer than six digits are entered. A value such as "12" fails the
                            // length test, and a seventh digit is dropped.
                            if (v.contains(value) && value.length == 1 && currentValue.length < 6) {
                                if (currentValue.length <= 5) {
                                    currentValue += value
                                    refresh()
                                }

                                if (currentValue.length >= 6) {
                                    // The callback runs later through asyncTask. The Runnable
                                    // checks the length again, so a value shortened in the
                                    // meantime, for example by clearPayPassword, does not fire it.
                                    view.asyncTask(Runnable {
                                        if (currentValue.length >= 6 && callback != null) {
                                            callback?.onInputCompleted(dialog, currentValue)
                                        }
                                    })
                                }
                            }
                        }
                    }
                })
            }

            dialog.setContentView(view)
            // canCancel defaults to true and controls both back-key and outside-touch dismissal.
            dialog.setCanceledOnTouchOutside(p.canCancel)
            dialog.setCancelable(p.canCancel)

            dialog.setParams(p)
            return dialog
        }
    }

    /**
     * Receives the dialog with the six-digit code; the dialog does not dismiss itself at that
     * point.
     */
    interface OnInputCompletedListener {
        fun onInputCompleted(dialog: PayPasswordDialog, code: String)
    }
}
