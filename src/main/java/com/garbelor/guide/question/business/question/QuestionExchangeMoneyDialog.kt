package com.garbelor.guide.question.business.question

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
import com.garbelor.guide.question.App
import com.garbelor.guide.question.Bus
import com.garbelor.guide.question.R
import com.garbelor.guide.question.activity
import com.garbelor.guide.question.api.ApiServiceImpl
import com.garbelor.guide.question.api.SimpleObserver
import com.garbelor.guide.question.api.resp.EmptyEntity
import com.garbelor.guide.question.postEvent
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity

/**
 * Instances are made only through Builder.create(), which sets up the window, content and click
 * handlers.
 */
class QuestionExchangeMoneyDialog private constructor(context: Context, theme: Int) : Dialog(context, theme) {

    interface Callback {
        fun onClick(dialog: Dialog, platform: String)
    }

    private class Params {
        lateinit var mContext: Context
        var cb: Callback? = null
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
        fun create(): QuestionExchangeMoneyDialog {
            val dialog = QuestionExchangeMoneyDialog(p.mContext, R.style.Theme_Light_NoTitle_Dialog)

            // Zero decor padding plus MATCH_PARENT width lets the dialog span the full screen
            // width, vertically centred.
            dialog.window?.apply {
                this.decorView.setPadding(0, 0, 0, 0)
                val lp = this.attributes
                lp.width = WindowManager.LayoutParams.MATCH_PARENT
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT
                this.attributes = lp
                this.setGravity(Gravity.CENTER)
            }

            val view = LayoutInflater.from(p.mContext).inflate(R.layout.question_exchange_money_dialog, null)
            val vError = view.findViewById<TextView>(R.id.vError)
            val vInput = view.findViewById<EditText>(R.id.vInput)
            val vIntegral = view.findViewById<TextView>(R.id.vIntegral)
            val user = App.get().currentUser
            if (user != null) {
                try {
                    // Going through toFloat().toInt() drops any fraction, so an integral of 12.5
                    // shows as 12. A parse failure is logged and leaves both fields at their
                    // layout defaults.
                    vIntegral.text = (user.integral).toFloat().toInt().toString()
                    vInput.setText((user.integral).toFloat().toInt().toString())
                    // Puts the cursor after the last digit of the prefilled value.
                    vInput.setSelection(((user.integral).toFloat().toInt().toString()).length)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            val vReduce = view.findViewById<View>(R.id.vReduce)
            vReduce.setOnClickListener {
                try {
                    // The displayed integral is the upper bound. Empty or non-numeric input throws
                    // here and is only logged, so the tap does nothing.
                    val max = vIntegral.text.toString().toInt()
                    val setValue = vInput.text.toString().toInt()
                    var result = setValue - 1
                    // Clamps to [0, max]. With an input of 0, the value stays 0.
                    if (result < 0) result = 0 else if (result > max) result = max
                    vInput.setText(result.toString())
                    vInput.setSelection(result.toString().length)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            val vIncrease = view.findViewById<View>(R.id.vIncrease)
            vIncrease.setOnClickListener {
                try {
                    val max = vIntegral.text.toString().toInt()
                    val setValue = vInput.text.toString().toInt()
                    var result = setValue + 1
                    // Same clamp. With max 30 and an input of 30, the value stays 30.
                    if (result < 0) result = 0 else if (result > max) result = max
                    vInput.setText(result.toString())
                    vInput.setSelection(result.toString().length)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            vInput.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                // The error shows only when the value exceeds the displayed integral. Unparsable
                // text leaves the current visibility unchanged.
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    try {
                        val max = vIntegral.text.toString().toInt()
                        val setValue = vInput.text.toString().toInt()
                        if (setValue > max) {
                            vError.visibility = View.VISIBLE
                        } else {
                            vError.visibility = View.INVISIBLE
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            })
            val vSubmit = view.findViewById<View>(R.id.vSubmit)
            vSubmit.setOnClickListener {
                try {
                    // Submission depends on the error label's visibility, so it is blocked while
                    // the amount is over the limit or the input is empty.
                    if (vError.visibility == View.VISIBLE || vInput.text.isEmpty()) return@setOnClickListener
                    val setValue = vInput.text.toString().toInt()
                    // The dialog closes before the request starts, and progress is shown on the
                    // hosting activity instead.
                    dialog.dismiss()

                    val activity = it.activity() ?: return@setOnClickListener
                    ApiServiceImpl.get().apply {
                        // The hosting activity must be an RxAppCompatActivity. Otherwise the cast
                        // throws, is caught and logged, and no request is sent.
                        questionExchangeMoney(activity as RxAppCompatActivity, setValue, object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                            override fun onSuccess(o: EmptyEntity) {
                                // After a successful exchange, both events are posted so other
                                // screens reload the user's info.
                                postEvent(Bus.QUESTION_SELF_INFO_REMOTE_REQUEST)
                                postEvent(Bus.PUSH_REFRESH_PERSON_INFO)
                            }
                        }.showProgress(activity, "正在兑换桔瓣"))
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            dialog.setContentView(view)
            // canCancel is always true, so outside taps and back always dismiss.
            dialog.setCanceledOnTouchOutside(p.canCancel)
            dialog.setCancelable(p.canCancel)
            return dialog
        }
    }
}
