/*
 * Builds a full-width, centered dialog from question_prize_audit_dialog. Its close view dismisses
 * it, and its submit view passes the dialog to a caller-supplied Callback. Instances come only
 * from Builder, which collects the context and listener in Params before create() reads them.
 */
package com.garbelor.guide.question.business.question

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.garbelor.guide.question.R

class QuestionPrizeAuditDialog private constructor(context: Context, themeResId: Int): Dialog(context, themeResId) {
    interface Callback {
        fun onClick(d: Dialog)
    }

    class Builder(context: Context) {
        private val p = Params().apply { this.mContext = context }
        fun setListener(listener: Callback): Builder {
            p.cb = listener
            return this
        }

        @SuppressLint("InflateParams")
        fun create(): QuestionPrizeAuditDialog {
            return QuestionPrizeAuditDialog(p.mContext, R.style.Theme_Light_NoTitle_Dialog).also { dialog ->
                dialog.window?.also { window ->
                    window.decorView.also {
                        it.setPadding(0, 0,0,0)
                    }
                    // The changed attributes are assigned back to the window so the width and
                    // height take effect.
                    window.attributes.also {
                        it.width = ViewGroup.LayoutParams.MATCH_PARENT
                        it.height = ViewGroup.LayoutParams.WRAP_CONTENT
                        window.attributes = it
                    }
                    window.setGravity(Gravity.CENTER)
                }

                val contentView = LayoutInflater.from(p.mContext).inflate(R.layout.question_prize_audit_dialog, null).also {
                    it.findViewById<View>(R.id.vClose).setOnClickListener {
                        dialog.dismiss()
                    }
                    // Submit does not dismiss the dialog; the callback receives it and decides.
                    // With no listener set, the tap does nothing.
                    it.findViewById<View>(R.id.vSubmit).setOnClickListener { p.cb?.onClick(dialog) }
                }
                dialog.setContentView(contentView)

                // canCancel is fixed at true, so back presses and outside touches always close the
                // dialog.
                dialog.setCanceledOnTouchOutside(p.canCancel)
                dialog.setCancelable(p.canCancel)
            }
        }
    }

    private class Params {
        lateinit var mContext: Context
        val canCancel = true
        var cb: Callback? = null
    }
}
