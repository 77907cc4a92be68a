/*
 * Builds a small dialog with two tappable actions. The Builder holds a context and an optional
 * listener in a private Params holder. create() then sizes the window to wrap its content,
 * inflates the layout and wires the two views to report "createComments" or "toComments" to the
 * listener along with the dialog.
 */
package com.android.travelorange.business.community

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager

import com.garbelor.guide.question.R

/**
 * The constructor is private, so instances come only from Builder.create().
 */
class CommentsInputVR2Dialog private constructor(context: Context, theme: Int) : Dialog(context, theme) {

    private class Params {

        internal lateinit var context: Context

        internal var listener: OnClickListener1? = null

        /**
         * This has no setter, so every dialog built here can be cancelled by the back key and by a
         * touch outside.
         */
        internal val canCancel: Boolean = true

    }

    class Builder(context: Context) {

        private val p: Params = Params()

        init {
            p.context = context
        }

        fun setListener(cb: OnClickListener1): Builder {
            p.listener = cb
            return this
        }

        @SuppressLint("InflateParams")
        fun create(): CommentsInputVR2Dialog {
            val dialog = CommentsInputVR2Dialog(p.context, R.style.Theme_Light_NoTitle_NoShadow_Dialog)
            dialog.window?.run {
                decorView.setPadding(0, 0, 0, 0)
                // The attributes are edited in place and then assigned back, so the window
                // actually applies the new wrap-content size.
                attributes = attributes?.apply {
                    width = WindowManager.LayoutParams.WRAP_CONTENT
                    height = WindowManager.LayoutParams.WRAP_CONTENT
                }
            }

            val layContainer = LayoutInflater.from(p.context).inflate(R.layout.comments_input_vr2_dialog, null)
            layContainer.findViewById<View>(R.id.vCreateComments).also {
                it.setOnClickListener {
                    // The dialog is not dismissed here; the listener gets the dialog and must
                    // close it itself. With no listener set, the click does nothing.
                    p.listener?.onClick(dialog, "createComments")
                }
            }

            layContainer.findViewById<View>(R.id.vToComments).also {
                it.setOnClickListener {
                    p.listener?.onClick(dialog, "toComments")
                }
            }

            dialog.setContentView(layContainer)

            dialog.setCanceledOnTouchOutside(p.canCancel)
            dialog.setCancelable(p.canCancel)

            return dialog
        }
    }
}
