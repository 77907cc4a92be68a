/*
 * Builds a centered, full-width dialog with a close control and a submit control. Close only
 * dismisses the dialog. Submit passes the dialog to the optional `Callback` and leaves dismissal
 * to it. `setListener` must be called before `create`, since the submit listener reads `p.cb` on
 * each tap.
 */
package com.android.travelorange.business.question

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager

import com.garbelor.guide.question.R

class QaPrizeAuditDialog private constructor(context: Context, theme: Int) : Dialog(context, theme) {

  private class Params {
    lateinit var mContext: Context

    val canCancel = true

    var cb: Callback? = null
  }

  /**
   * Receives the dialog so the listener decides whether and when to dismiss it.
   */
  interface Callback {
    fun onClick(d: Dialog)
  }

  class Builder(context: Context) {
    private val p = Params()

    init {
      p.mContext = context
    }

    fun setListener(listener: Callback): Builder {
      p.cb = listener
      return this
    }

    @SuppressLint("InflateParams")
    fun create(): QaPrizeAuditDialog {
      val dialog = QaPrizeAuditDialog(p.mContext, R.style.Theme_Light_NoTitle_Dialog)
      dialog.window?.apply {
        decorView.setPadding(0, 0, 0, 0)
        val lp = attributes
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        attributes = lp
        setGravity(Gravity.CENTER)
      }

      val view = LayoutInflater.from(p.mContext).inflate(R.layout.qa_prize_audit_dialog, null)

      val vClose: View = view.findViewById(R.id.vClose)
      vClose.setOnClickListener {
        dialog.dismiss()
      }

      val vSubmit: View = view.findViewById(R.id.vSubmit)
      vSubmit.setOnClickListener {
        // Submit never dismisses by itself, and with no callback set the tap does nothing.
        p.cb?.onClick(dialog)
      }

      dialog.setContentView(view)

      // `canCancel` is true, so outside touches and back dismiss the dialog without calling the
      // callback.
      dialog.setCanceledOnTouchOutside(p.canCancel)
      dialog.setCancelable(p.canCancel)
      return dialog
    }

  }

}
