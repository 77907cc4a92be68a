/*
 * Builds a centered, full-width dialog where the current user picks how many of their points to
 * exchange, then sends that amount to the server. The Builder inflates the layout and fills both
 * the points label and the input with the user's points, cut down to a whole number. Minus and
 * plus buttons step the input and keep it within 0 to that label's value. A text watcher shows the
 * error label when the typed value is above the label's value, and submit refuses while that label
 * is visible or the input is empty. On submit the dialog closes first, then the request runs, and
 * on success two bus events are posted.
 */
package com.android.travelorange.business.question

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import com.android.travelorange.App
import com.android.travelorange.Bus
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.EmptyEntity
import com.android.travelorange.postEvent
import com.garbelor.guide.question.R

class QaExchangeMoneyDialog private constructor(context: Context, theme: Int) : Dialog(context, theme) {

    interface Callback {
        fun onClick(dialog: Dialog, platform: String)
    }

    private class Params {
        lateinit var mContext: Context
        var cb: Callback? = null
        /**
         * The same flag is applied at the end of create() to both outside-touch cancelling and
         * back-key cancelling, so the dialog can always be dismissed without submitting.
         */
        val canCancel = true
    }

    class Builder(context: Context) {
        private val p = Params()

        init {
            p.mContext = context
        }

        fun setListener(listener: Callback): Builder {
            p.cb = listener
            return this
        }

        @SuppressLint("InflateParams")
        fun create(): QaExchangeMoneyDialog {
            // The constructor is private, so a dialog can only be built here; the window tweaks
            // below must run after construction because the window belongs to the dialog instance.
            val dialog = QaExchangeMoneyDialog(p.mContext, R.style.Theme_Light_NoTitle_Dialog)
            val window = dialog.window
            // The window can be null, in which case the dialog keeps the theme's default size and
            // gravity.
            if (window != null) {
                window.decorView.setPadding(0, 0, 0, 0)
                val lp = window.attributes
                lp.width = WindowManager.LayoutParams.MATCH_PARENT
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT
                window.attributes = lp
                window.setGravity(Gravity.CENTER)
            }
            val inflater = LayoutInflater.from(p.mContext)
            val view = inflater.inflate(R.layout.qa_exchange_money_dialog, null)
            val vError = view.findViewById<TextView>(R.id.vError)
            val vInput = view.findViewById<EditText>(R.id.vInput)
            val vIntegral = view.findViewById<TextView>(R.id.vIntegral)
            run { // 设置用户积分
                val user = App.get().currentUser
                if (user != null) {
                    try {
                        // The points are parsed as a float and truncated, e.g. "12.7" becomes 12.
                        // A null integral makes the !! throw, which is caught, so the label and
                        // the input keep whatever the layout gives them.
                        val floatRes = java.lang.Float.valueOf(user.integral!!) // 积分值
                        val intRes = floatRes.toInt()
                        vIntegral.text = intRes.toString()
                        vInput.setText(intRes.toString())
                        vInput.setSelection(intRes.toString().length)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
            }
            run { // 减少事件
                val vReduce = view.findViewById<View>(R.id.vReduce)
                vReduce.setOnClickListener {
                    try {
                        // The cap is read back from the label text, so the label is the only store
                        // of the maximum. Text that is not a number throws here and the click does
                        // nothing.
                        val maxIntegral = Integer.valueOf(vIntegral.text.toString())
                        var setValue = Integer.valueOf(vInput.text.toString())
                        // Worked case: an input of 0 becomes -1 and is raised back to 0. An input
                        // of 150 with a cap of 100 becomes 149 and is lowered to 100.
                        setValue--
                        if (setValue < 0) {
                            setValue = 0
                        } else if (setValue > maxIntegral) {
                            setValue = maxIntegral
                        }
                        vInput.setText(setValue.toString())
                        // setText leaves the caret at the start, so it is moved to the end of the
                        // new digits.
                        vInput.setSelection(setValue.toString().length)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            run { // 增加事件
                val vIncrease = view.findViewById<View>(R.id.vIncrease)
                vIncrease.setOnClickListener {
                    try {
                        val maxIntegral = Integer.valueOf(vIntegral.text.toString())
                        var setValue = Integer.valueOf(vInput.text.toString())
                        // Worked case: an input of 100 with a cap of 100 becomes 101 and is
                        // lowered to 100, so the plus button never goes above the user's points.
                        setValue++
                        if (setValue < 0) {
                            setValue = 0
                        } else if (setValue > maxIntegral) {
                            setValue = maxIntegral
                        }
                        vInput.setText(setValue.toString())
                        vInput.setSelection(setValue.toString().length)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            run { // 输入事件
                vInput.addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                    }

                    // This fires on every change, including the setText calls from the buttons.
                    // Empty or non-numeric text throws and is caught, leaving the error label as
                    // it was.
                    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                        try {
                            val maxIntegral = Integer.valueOf(vIntegral.text.toString())
                            val setValue = Integer.valueOf(vInput.text.toString())
                            if (setValue > maxIntegral) {
                                vError.visibility = View.VISIBLE
                            } else {
                                // INVISIBLE keeps the label's space, so the layout does not jump
                                // when the error toggles.
                                vError.visibility = View.INVISIBLE
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                    }

                    override fun afterTextChanged(s: Editable?) {

                    }
                })
            }
            run { // 交易事件
                val vSubmit = view.findViewById<View>(R.id.vSubmit)
                vSubmit.setOnClickListener {
                    try {
                        // The error label's visibility doubles as the validation flag set by the
                        // text watcher above.
                        if (vError.visibility == View.VISIBLE) {
                            return@setOnClickListener
                        }
                        if (vInput.text.isEmpty()) {
                            return@setOnClickListener
                        }
                        // Non-numeric text throws here before dismiss, so the dialog stays open.
                        val setValue = Integer.valueOf(vInput.text.toString())
                        // The dialog is closed before the request is sent; the loading dialog is
                        // tied to the inflated view instead.
                        dialog.dismiss()
                        requester(this@Builder).questionExchangeMoney(setValue)
                                .requestSchedulers()
                                .attach(view)
                                .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                                    override fun onSuccess(entity: EmptyEntity) {
                                        // Two events are posted, which lets other screens reload
                                        // the user's info.
                                        postEvent(this, Bus.QUESTION_SELF_INFO_REMOTE_REQUEST)
                                        postEvent(this, Bus.PUSH_REFRESH_PERSON_INFO)
                                    }
                                }.ui(ReqUi().loadingDialog(view, "正在兑换桔瓣")))
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
            }
            dialog.setContentView(view)
            dialog.setCanceledOnTouchOutside(p.canCancel)
            dialog.setCancelable(p.canCancel)
            return dialog
        }
    }
}
