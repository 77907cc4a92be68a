/*
 * Builds a centered, full-width dialog that lists up to five text choices and reports the picked
 * string to a Callback. Builder stores the context, callback and strings in Params. create() then
 * inflates the layout, sizes the window, reveals one TextView per supplied string and wires each
 * click. setText must be called before create(), because templateTips is lateinit.
 */
package com.android.travelorange.business.question

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.android.travelorange.compatGetDrawable
import com.garbelor.guide.question.R

/**
 * The constructor is private, so instances only come from Builder.create().
 */
class QaArenaPublishTextDialog
private constructor(context: Context, theme: Int) : Dialog(context, theme) {

    class Builder(context: Context) {

        /**
         * Holds the setter values until create() reads them, so every setter call must come before
         * create().
         */
        private val p = Params()

        init {
            p.mContext = context
        }

        fun setListener(listener: Callback): Builder {
            p.cb = listener
            return this
        }

        /**
         * Only the first five entries are shown. An empty array shows no choices but still yields
         * a dialog.
         */
        fun setText(values: Array<String>): Builder {
            p.templateTips = values
            return this
        }

        @SuppressLint("InflateParams")
        fun create(): QaArenaPublishTextDialog {
            val dialog = QaArenaPublishTextDialog(p.mContext, R.style.Theme_Light_NoTitle_Dialog)
            val view = LayoutInflater.from(p.mContext).inflate(R.layout.qa_arena_publish_text_dialog, null)

            val window = dialog.window
            if (window != null) {
                // Clearing the decor padding and using MATCH_PARENT width lets the content span
                // the full window width. WRAP_CONTENT height fits the dialog to its choices.
                window.decorView.setPadding(0, 0, 0, 0)
                val lp = window.attributes
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
                window.attributes = lp
                window.setGravity(Gravity.CENTER)
            }

            view.findViewById<View>(R.id.vClose).setOnClickListener { dialog.dismiss() }
            // Each block reveals its TextView only when the array reaches that index. For example,
            // size 3 reveals vValue1 to vValue3 and leaves vValue4 and vValue5 as the layout
            // defines them.
            if (p.templateTips.isNotEmpty())
                view.findViewById<TextView>(R.id.vValue1).run {
                    visibility = View.VISIBLE
                    text = p.templateTips[0]
                    setOnClickListener {
                        setCompoundDrawables(this@Builder.compatGetDrawable(R.mipmap.question_arena_publish_selected), null, null, null)
                        // The 400 ms delay lets the selected icon show before the callback runs.
                        // If cb is null, nothing is reported. The dialog is not dismissed here, so
                        // closing it after a pick is up to the callback.
                        postDelayed({ p.cb?.onItemClick(dialog, p.templateTips[0]) }, 400)
                    }
                }
            if (p.templateTips.size > 1)
                view.findViewById<TextView>(R.id.vValue2).run {
                    visibility = View.VISIBLE
                    text = p.templateTips[1]
                    setOnClickListener {
                        setCompoundDrawables(this@Builder.compatGetDrawable(R.mipmap.question_arena_publish_selected), null, null, null)
                        postDelayed({ p.cb?.onItemClick(dialog, p.templateTips[1]) }, 400)
                    }
                }
            if (p.templateTips.size > 2)
                view.findViewById<TextView>(R.id.vValue3).run {
                    visibility = View.VISIBLE
                    text = p.templateTips[2]
                    setOnClickListener {
                        setCompoundDrawables(this@Builder.compatGetDrawable(R.mipmap.question_arena_publish_selected), null, null, null)
                        postDelayed({ p.cb?.onItemClick(dialog, p.templateTips[2]) }, 400)
                    }
                }
            if (p.templateTips.size > 3)
                view.findViewById<TextView>(R.id.vValue4).run {
                    visibility = View.VISIBLE
                    text = p.templateTips[3]
                    setOnClickListener {
                        setCompoundDrawables(this@Builder.compatGetDrawable(R.mipmap.question_arena_publish_selected), null, null, null)
                        postDelayed({ p.cb?.onItemClick(dialog, p.templateTips[3]) }, 400)
                    }
                }
            if (p.templateTips.size > 4)
                view.findViewById<TextView>(R.id.vValue5).run {
                    visibility = View.VISIBLE
                    text = p.templateTips[4]
                    setOnClickListener {
                        setCompoundDrawables(this@Builder.compatGetDrawable(R.mipmap.question_arena_publish_selected), null, null, null)
                        postDelayed({ p.cb?.onItemClick(dialog, p.templateTips[4]) }, 400)
                    }
                }
            dialog.setContentView(view)
            // canCancel is always false, because its setter is private and Params never assigns
            // it. So neither the back key nor an outside touch closes the dialog.
            dialog.setCanceledOnTouchOutside(p.canCancel)
            dialog.setCancelable(p.canCancel)
            return dialog
        }
    }

    private class Params {

        lateinit var mContext: Context

        /**
         * Reading this before setText assigns it throws, so create() depends on setText having
         * been called.
         */
        lateinit var templateTips: Array<String>

        var canCancel: Boolean = false
            private set

        var cb: Callback? = null
    }

    interface Callback {

        /**
         * Receives the dialog so the handler can dismiss it, along with the chosen string exactly
         * as passed to setText.
         */
        fun onItemClick(dialog: Dialog, value: String)
    }
}
