/*
 * Builds a dialog that spans the full screen width, from a fixed layout. A close icon dismisses
 * it, and a submit view passes the dialog to an optional callback. Instances come only from
 * Builder, which records its options in Params and applies them all in create().
 */
package com.android.travelorange.business.profile

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.ImageView

import com.garbelor.guide.question.R

class ProfileWithdrawRewardDialog private constructor(context: Context, themeResId: Int) : Dialog(context, themeResId) {

    interface Callback {
        fun onClick(dialog: Dialog)
    }

    /**
     * Options gathered before create(); since no method changes hasShadow, the shadowed theme is
     * always used.
     */
    private class Params {
        lateinit var context: Context
        var cb: Callback? = null
        var hasShadow = true
        var canCancel = true
    }

    class Builder(context: Context) {

        private var p: Params = Params()

        init {
            p.context = context
        }

        /**
         * Applied to both the cancelable flag and cancel on outside touch, so one call governs
         * both ways of closing.
         */
        fun setCancelable(cc: Boolean): Builder {
            p.canCancel = cc
            return this
        }

        fun setListener(listener: Callback): Builder {
            p.cb = listener
            return this
        }

        @SuppressLint("InflateParams")
        fun create(): ProfileWithdrawRewardDialog {
            val dialog = ProfileWithdrawRewardDialog(p.context,
                    if (p.hasShadow) R.style.Theme_Light_NoTitle_Dialog
                    else R.style.Theme_Light_NoTitle_NoShadow_Dialog)
            // The window may be null; when present, zero decor padding plus a MATCH_PARENT width
            // makes the dialog edge to edge, with its height following the content.
            with(dialog.window) {
                if (this != null) {
                    decorView.setPadding(0, 0, 0, 0)
                    val lp = attributes
                    lp.width = WindowManager.LayoutParams.MATCH_PARENT
                    lp.height = WindowManager.LayoutParams.WRAP_CONTENT
                    attributes = lp
                }
            }

            // No parent is given when inflating, so the layout's root parameters are lost; the
            // lint warning for this is suppressed.
            val contentView = LayoutInflater.from(p.context)
                    .inflate(R.layout.profile_withdraw_reward_dialog, null)

            contentView.findViewById<ImageView>(R.id.vClose).setOnClickListener {
                dialog.dismiss()
            }
            contentView.findViewById<View>(R.id.vSubmit).setOnClickListener {
                // The dialog stays open after submit unless the callback dismisses it; without a
                // listener the tap is ignored.
                p.cb?.onClick(dialog)
            }

            dialog.setContentView(contentView)
            dialog.setCanceledOnTouchOutside(p.canCancel)
            dialog.setCancelable(p.canCancel)

            return dialog
        }
    }
}
