/*
 * Builds a full-width share dialog with a close button and two share targets, each of which
 * reports its platform name to a caller-supplied Callback. Builder keeps the context and callback
 * in Params, and create wires the inflated layout to them. The constructor is private, so Builder
 * is the only way to obtain an instance.
 */
package com.garbelor.guide.question.business.question

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager

import com.garbelor.guide.question.R

class QuestionActiveThemeShareDialog : Dialog {

    interface Callback {
        /**
         * Receives the dialog itself so the handler can dismiss it; the share buttons do not
         * dismiss it on their own.
         */
        fun onClick( dialog : Dialog , platform : String )
    }

    private constructor(context: Context, themeResId: Int) : super(context, themeResId)

    private class Params {
        lateinit var mContext : Context
        var cb : Callback? = null
        // Fixed at true, so create always makes the dialog cancelable by the back button and by
        // touches outside it.
        val canCancel = true
    }

    class Builder(context: Context) {

        private val p = Params()

        init {
            p.mContext = context
        }

        fun setListener(listener: Callback) : Builder {
            p.cb = listener
            return this
        }

        @SuppressLint("InflateParams")
        fun create() : QuestionActiveThemeShareDialog {

            // instantiate the dialog with the custom Theme
            val dialog = QuestionActiveThemeShareDialog(p.mContext, R.style.Theme_Light_NoTitle_Dialog)
            // Zero decor padding together with MATCH_PARENT width lets the content span the full
            // screen width, with the dialog centred.
            dialog.window?.run {
                decorView.setPadding(0, 0, 0, 0)
                val lp = attributes
                lp.width = WindowManager.LayoutParams.MATCH_PARENT
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT
                attributes = lp
                setGravity(Gravity.CENTER)
            }

            // custom share
            val layout = LayoutInflater.from(p.mContext).inflate(R.layout.question_active_theme_share_dialog , null )

            layout.findViewById<View>(R.id.vClose).setOnClickListener { dialog.dismiss() }
            // If no listener was set, tapping a share button does nothing.
            layout.findViewById<View>(R.id.vWechatCircle).setOnClickListener {
                p.cb?.run { onClick( dialog, "wechat_circle") }
            }
            layout.findViewById<View>(R.id.vWechat).setOnClickListener {
                p.cb?.run { onClick(dialog , "wechat") }
            }

            // set the inflated layout as the dialog content
            dialog.setContentView(layout)
            dialog.setCanceledOnTouchOutside(p.canCancel)
            dialog.setCancelable(p.canCancel)

            return dialog
        }
    }
}
