/*
 * Builds a dialog from the arena publish layout whose only wired control, vSubmit, dismisses it.
 * The Builder keeps the context and a SelfKnowledgeInfo in a private Params, and create() inflates
 * the view, sets the click handler and applies the fixed cancel flags.
 */
package com.garbelor.guide.question.business.question

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.widget.TextView

import com.garbelor.guide.question.R
import com.garbelor.guide.question.api.resp.SelfKnowledgeInfo

class QuestionArenaPublishDialog private constructor(context: Context, themeResId: Int)
    : Dialog(context, themeResId) {

    private class Params {
        lateinit var mContext: Context
        lateinit var self: SelfKnowledgeInfo

        /**
         * Always false, so create() disables both back-press and outside-touch cancelling.
         */
        val canCancel: Boolean = false
    }

    class Builder(context: Context) {

        private val p: Params = Params()

        init {
            p.mContext = context
        }

        fun setDefaultValue(selfKnowledgeInfo: SelfKnowledgeInfo): QuestionArenaPublishDialog.Builder {
            p.self = selfKnowledgeInfo
            return this
        }

        @SuppressLint("InflateParams")
        fun create(): QuestionArenaPublishDialog {
            val dialog = QuestionArenaPublishDialog(p.mContext, R.style.Theme_Light_NoTitle_Dialog)
            val view = LayoutInflater.from(p.mContext).inflate(R.layout.question_arena_publish_dialog, null)

            // With cancelling disabled, this click is the only path in this code that closes the
            // dialog.
            view.findViewById<TextView>(R.id.vSubmit).setOnClickListener { dialog.dismiss() }

            dialog.setContentView(view)
            dialog.setCanceledOnTouchOutside(p.canCancel)
            dialog.setCancelable(p.canCancel)

            return dialog
        }
    }
}
