/*
 * Builds a dialog that tells the user how many chances remain to give up an arena and asks them to
 * confirm. The Builder collects the count and two click listeners in a private Params, and
 * create() inflates the layout, wires the buttons to those listeners and writes the count into the
 * message. The buttons only call the listeners and never dismiss the dialog themselves, and back
 * press and outside touch are disabled, so closing it is up to the listeners.
 */
package com.garbelor.guide.question.business.question

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.widget.TextView

import com.garbelor.guide.question.R

class QuestionArenaPublishCancelDialog private constructor(context: Context, themeResId: Int)
    : Dialog(context, themeResId) {

    private class Params {
        lateinit var mContext: Context
        var confirmCallback: DialogInterface.OnClickListener? = null
        var cancelCallback: DialogInterface.OnClickListener? = null
        /**
         * Used as-is when setValue is never called, so the message then shows 2.
         */
        var count: Int = 2

        /**
         * A val fixed at false, so create() always turns off both outside-touch and back-press
         * cancelling.
         */
        val canCancel: Boolean = false
    }

    class Builder(context: Context) {

        private val p: Params = Params()

        init {
            p.mContext = context
        }

        fun setValue(count: Int): Builder {
            p.count = count
            return this
        }

        fun setNegativeButton(callback: DialogInterface.OnClickListener): Builder {
            p.cancelCallback = callback
            return this
        }

        fun setPositiveButton(callback: DialogInterface.OnClickListener): Builder {
            p.confirmCallback = callback
            return this
        }

        @SuppressLint("InflateParams")
        fun create(): QuestionArenaPublishCancelDialog {
            val dialog = QuestionArenaPublishCancelDialog(p.mContext, R.style.Theme_Light_NoTitle_Dialog)
            val view = LayoutInflater.from(p.mContext).inflate(R.layout.question_arena_publish_cancel_dialog, null)

            // The confirm listener receives which = 1 and the cancel listener below receives 0. If
            // a listener was never set, the click does nothing.
            view.findViewById<TextView>(R.id.vSubmit).setOnClickListener { p.confirmCallback?.onClick(dialog, 1) }

            view.findViewById<TextView>(R.id.vCancel).setOnClickListener { p.cancelCallback?.onClick(dialog, 0) }

            // The count is joined into the Chinese prompt, so setValue(3) puts 3 into the message.
            view.findViewById<TextView>(R.id.vCount).text = "你还有" + p.count + "次放弃擂台的机会，确认要放弃吗？"

            dialog.setContentView(view)
            dialog.setCanceledOnTouchOutside(p.canCancel)
            dialog.setCancelable(p.canCancel)

            return dialog
        }
    }
}
