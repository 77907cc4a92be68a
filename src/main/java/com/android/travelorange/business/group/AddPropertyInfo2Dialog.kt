/*
 * Builds a bottom-anchored dialog with a title and two text fields, and passes both entered
 * strings to a callback when the confirm view is tapped. Builder stores the title, hints and
 * callback in a Params object. create() reads them once to style the window, fill the inflated
 * layout and wire the click handler, so every setter must run before create(). Each hint is also
 * the toast shown when its field is left empty.
 */
package com.android.travelorange.business.group

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView

import com.android.travelorange.asyncTask
import com.android.travelorange.showSoftKeyboard
import com.android.travelorange.toast
import com.garbelor.guide.question.R

class AddPropertyInfo2Dialog(context: Context, themeResId: Int) : Dialog(context, themeResId) {
    class Params(val context: Context) {
        //可取消
        val canCancel = true
        var cb: Callback? = null
        var title:String? = null
        var hint1:String? = null
        var hint2:String? = null
    }

    class Builder(context: Context) {
        val p: Params = Params(context)

        fun setCallback(callback: Callback): Builder {
            p.cb = callback
            return this
        }
        /**
         * An empty hint makes its field optional, because validation only blocks on fields whose
         * hint is non-empty.
         */
        fun setTip(title:String, hint1: String, hint2: String): Builder{
            p.title = title
            p.hint1 = hint1
            p.hint2 = hint2
            return this
        }


        @SuppressLint("InflateParams")
        fun create(): AddPropertyInfo2Dialog {
            val dialog =
                AddPropertyInfo2Dialog(p.context, R.style.Theme_Light_NoTitle_Dialog)
            // If the window is null, the dialog keeps the theme's default size, position and
            // animation.
            val window = dialog.window
            if (window != null) {
                window.setWindowAnimations(R.style.Animation_Bottom_Rising)
                val decorView = window.decorView
                decorView.setPadding(0, 0, 0, 0)
                val lp = window.attributes
                // Full width with wrap-content height, together with bottom gravity, pins the
                // dialog to the bottom edge.
                lp.width = WindowManager.LayoutParams.MATCH_PARENT
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT
                window.attributes = lp
                window.setGravity(Gravity.BOTTOM)
            }
            val inflate =
                LayoutInflater.from(p.context).inflate(R.layout.group_create_add_people_info_dialog, null)
            val vText = inflate.findViewById<EditText>(R.id.vText)
            vText.hint = p.hint1
            val vNumber = inflate.findViewById<EditText>(R.id.vNumber)
            vNumber.hint = p.hint2
            val title: TextView = inflate.findViewById(R.id.dialog_putting_title)
            title.text = p.title

            val confirmView = inflate.findViewById<View>(R.id.dialog_putting_sure)
            val listener = object : View.OnClickListener {
                override fun onClick(view: View) {
                   // The first field is checked before the second. For example, with hint1 "Name"
                   // and vText empty, the toast says "Name" and the method returns without calling
                   // the callback.
                   if (vText.text.isNullOrEmpty() && !p.hint1.isNullOrEmpty()) {
                        toast(view,p.hint1!!)
                       return
                    } else if (vNumber.text.isNullOrEmpty() && !p.hint2.isNullOrEmpty()) {
                        toast(view,p.hint2!!)
                        return
                    }
                    // The dialog is not dismissed here; it is handed to the callback. With no
                    // callback set, a valid tap does nothing.
                    p.cb?.onInfoConfirm(
                            dialog,
                            vText.text.toString(),
                            vNumber.text.toString())
                }
            }
            confirmView.setOnClickListener(listener)

            // Focus the first field and open the keyboard once the dialog is on screen
            asyncTask(inflate, Runnable {
                // Focusing is skipped if the dialog is not showing when this runs, such as after
                // an early dismiss.
                if (dialog.isShowing) {
                    vText.requestFocus()
                    vText.performClick()
                    showSoftKeyboard(vText, vText)
                }
            }, 50)


            dialog.setContentView(inflate)
            dialog.setCanceledOnTouchOutside(p.canCancel)
            dialog.setCancelable(p.canCancel)
            return dialog

        }

    }

    interface Callback {
        fun onInfoConfirm(dialog: AddPropertyInfo2Dialog, value1: String, value2: String)
    }
}
