/*
 * Builds a full-width, centred dialog that lists up to five tip strings as tappable rows and
 * reports the chosen one to a callback. The Builder gathers the context, strings and listener into
 * a private Params holder, and create() reads that holder to inflate the layout, size the window
 * and fill rows vValue1 to vValue5 in array order. setText must be called before create(), because
 * templateTips is lateinit. Tapping a row shows a selected icon and, 400 ms later, hands the
 * dialog and that row's string to the callback; the dialog does not dismiss itself on selection.
 */
package com.garbelor.guide.question.business.question

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import com.garbelor.guide.question.R
import com.garbelor.guide.question.compatGetDrawable

/**
 * Question - Arena - 发布 - 提示文本弹框
 */
class QuestionArenaPublishTextDialog private constructor(context: Context, themeResId: Int)
    : Dialog(context, themeResId) {

    /**
     * Receives the dialog together with the tapped string, so closing the dialog after a choice is
     * left to the listener.
     */
    interface Callback {
        fun onItemClick(dialog: Dialog, value: String)
    }

    private class Params {
        lateinit var mContext: Context
        lateinit var templateTips: Array<String>
        var cb: Callback? = null
        /**
         * A val fixed at false with no Builder setter, so every created dialog ignores back
         * presses and outside touches.
         */
        val canCancel: Boolean = false
    }

    class Builder(context: Context) {

        private val p: Params = Params().apply {
            mContext = context
        }

        /**
         * Only indices 0 to 4 are ever shown; further entries are ignored, and an empty array
         * shows no rows.
         */
        fun setText(values: Array<String>) = apply {
            p.templateTips = values
        }

        fun setListener(listener: Callback) = apply {
            p.cb = listener
        }

        /**
         * Reading templateTips here throws UninitializedPropertyAccessException if setText was
         * never called.
         */
        @SuppressLint("InflateParams")
        fun create(): QuestionArenaPublishTextDialog {
            val dialog = QuestionArenaPublishTextDialog(p.mContext, R.style.Theme_Light_NoTitle_Dialog)
            val inflater = LayoutInflater.from(p.mContext)
            val view = inflater.inflate(R.layout.question_arena_publish_text_dialog, null)
            // If the window is null, the sizing below is skipped. Zeroing the decor padding lets
            // MATCH_PARENT reach the screen edges.
            dialog.window?.let { window ->
                window.decorView.setPadding(0, 0, 0, 0)
                val lp: WindowManager.LayoutParams = window.attributes
                lp.width = WindowManager.LayoutParams.MATCH_PARENT
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT
                window.attributes = lp
                window.setGravity(Gravity.CENTER)
            }
            view.findViewById<View>(R.id.vClose).setOnClickListener {
                // vClose is the only control in this dialog that dismisses it directly.
                dialog.dismiss()
            }

            // template tips
            if (p.templateTips.isNotEmpty()) {
                view.findViewById<TextView>(R.id.vValue1).apply {
                    visibility = View.VISIBLE
                    text = p.templateTips[0]
                    setOnClickListener {
                        // The selected icon is set at the row's start at tap time, so it appears
                        // before the delayed callback runs.
                        setCompoundDrawables(
                            compatGetDrawable(R.mipmap.question_arena_publish_selected),
                            null,
                            null,
                            null
                        )
                        // Runs on the row's thread after 400 ms, and p.cb is read only then, so a
                        // null callback makes the tap do nothing beyond the icon. Each tap posts
                        // its own call, so repeated taps deliver the value repeatedly.
                        postDelayed({
                            p.cb?.onItemClick(dialog, p.templateTips[0])
                        }, 400)
                    }
                }
            }
            if (p.templateTips.size > 1) {
                view.findViewById<TextView>(R.id.vValue2).apply {
                    visibility = View.VISIBLE
                    text = p.templateTips[1]
                    setOnClickListener {
                        setCompoundDrawables(
                            compatGetDrawable(R.mipmap.question_arena_publish_selected),
                            null,
                            null,
                            null
                        )
                        postDelayed({
                            p.cb?.onItemClick(dialog, p.templateTips[1])
                        }, 400)
                    }
                }
            }
            if (p.templateTips.size > 2) {
                view.findViewById<TextView>(R.id.vValue3).apply {
                    visibility = View.VISIBLE
                    text = p.templateTips[2]
                    setOnClickListener {
                        setCompoundDrawables(
                            compatGetDrawable(R.mipmap.question_arena_publish_selected),
                            null,
                            null,
                            null
                        )
                        postDelayed({
                            p.cb?.onItemClick(dialog, p.templateTips[2])
                        }, 400)
                    }
                }
            }
            if (p.templateTips.size > 3) {
                view.findViewById<TextView>(R.id.vValue4).apply {
                    visibility = View.VISIBLE
                    text = p.templateTips[3]
                    setOnClickListener {
                        setCompoundDrawables(
                            compatGetDrawable(R.mipmap.question_arena_publish_selected),
                            null,
                            null,
                            null
                        )
                        postDelayed({
                            p.cb?.onItemClick(dialog, p.templateTips[3])
                        }, 400)
                    }
                }
            }
            if (p.templateTips.size > 4) {
                view.findViewById<TextView>(R.id.vValue5).apply {
                    visibility = View.VISIBLE
                    text = p.templateTips[4]
                    setOnClickListener {
                        setCompoundDrawables(
                            compatGetDrawable(R.mipmap.question_arena_publish_selected),
                            null,
                            null,
                            null
                        )
                        postDelayed({
                            p.cb?.onItemClick(dialog, p.templateTips[4])
                        }, 400)
                    }
                }
            }
            // The view is attached only after all rows are filled and wired.
            dialog.setContentView(view)
            // Both calls take canCancel, which is always false here.
            dialog.setCanceledOnTouchOutside(p.canCancel)
            dialog.setCancelable(p.canCancel)
            return dialog
        }
    }
}
