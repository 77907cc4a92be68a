/*
 * Builds a dialog from a fixed layout whose single submit button dismisses it. The Builder stores
 * its settings in a private Params, which create reads when it builds the dialog.
 */
package com.android.travelorange.business.question

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.widget.TextView

import com.android.travelorange.api.resp.SelfKnowledgeInfo
import com.garbelor.guide.question.R

class QaArenaPublishDialog private constructor(context: Context, theme: Int) : Dialog(context, theme) {

    private class Params {
        lateinit var mContext: Context

        lateinit var self: SelfKnowledgeInfo
        /**
         * Left false, so the submit button is the only way to close the dialog.
         */
        var canCancel: Boolean = false
    }

    class Builder(context: Context) {
        private val p = Params()

        init {
            p.mContext = context
        }

        fun setDefaultValue(selfKnowledgeInfo: SelfKnowledgeInfo): Builder {
            this.p.self = selfKnowledgeInfo
            return this
        }

        @SuppressLint("InflateParams")
        fun create(): QaArenaPublishDialog {
            val dialog = QaArenaPublishDialog(p.mContext, R.style.Theme_Light_NoTitle_Dialog)
            val view = LayoutInflater.from(this.p.mContext).inflate(R.layout.qa_arena_publish_dialog, null)

            view.findViewById<TextView>(R.id.vSubmit).setOnClickListener { dialog.dismiss() }

            dialog.setContentView(view)
            dialog.setCanceledOnTouchOutside(p.canCancel)
            dialog.setCancelable(this.p.canCancel)
            return dialog
        }
    }
}
