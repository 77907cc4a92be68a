/*
 * Builds a confirmation dialog asking whether to give up an arena and showing how many give-ups
 * remain. The Builder gathers the count and two click callbacks into a private Params, and create
 * inflates the layout and wires them up. Submit calls the positive callback with 1 and dismiss
 * calls the negative one with 0. Neither button closes the dialog itself, so a callback has to
 * dismiss it.
 */
package com.android.travelorange.business.question

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.widget.TextView

import com.garbelor.guide.question.R

class QaArenaPublishCancelDialog private constructor(context: Context, theme: Int) : Dialog(context, theme) {

    private class Params {
        lateinit var mContext: Context

        /**
         * Shown in the message when setValue is never called.
         */
        var count: Int = 2
        /**
         * No Builder method sets this, so back presses and outside touches cannot close the
         * dialog.
         */
        var canCancel: Boolean = false
        var confirmCallback: DialogInterface.OnClickListener? = null
        var cancelCallback: DialogInterface.OnClickListener? = null
    }

    class Builder(context: Context) {
        private val p = Params()

        init {
            p.mContext = context
        }

        fun setValue(count: Int): Builder {
            this.p.count = count
            return this
        }

        fun setNegativeButton(callback: DialogInterface.OnClickListener): Builder {
            this.p.cancelCallback = callback
            return this
        }

        fun setPositiveButton(callback: DialogInterface.OnClickListener): Builder {
            this.p.confirmCallback = callback
            return this
        }

        @SuppressLint("InflateParams")
        fun create(): QaArenaPublishCancelDialog {
            val dialog = QaArenaPublishCancelDialog(p.mContext, R.style.Theme_Light_NoTitle_Dialog)
            val view = LayoutInflater.from(this.p.mContext).inflate(R.layout.qa_arena_publish_cancel_dialog, null)

            view.findViewById<TextView>(R.id.vSubmit).setOnClickListener {
                if (p.confirmCallback != null) {
                    // If no positive callback was set, the tap does nothing and the dialog stays
                    // open.
                    p.confirmCallback!!.onClick(dialog, 1)
                }
            }
            view.findViewById<TextView>(R.id.vDismiss).setOnClickListener {
                if (p.cancelCallback != null) {
                    p.cancelCallback!!.onClick(dialog, 0)
                }
            }

            // The message embeds the count, e.g. setValue(1) shows one remaining chance to give
            // up.
            view.findViewById<TextView>(R.id.vCount).text = "你还有${p.count}次放弃擂台的机会，确认要放弃吗？"

            dialog.setContentView(view)
            dialog.setCanceledOnTouchOutside(p.canCancel)
            dialog.setCancelable(this.p.canCancel)
            return dialog
        }
    }
}
