/*
 * Builds a centered, full-width share dialog with a close button and two share targets. The
 * Builder stores the callback in Params; create then styles the window, inflates the layout and
 * wires each button. The share buttons pass the dialog and a platform key to the callback, while
 * the close button dismisses the dialog directly.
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

/**
 * The constructor is private, so instances come only from Builder.create.
 */
class QaActiveThemeShareDialog private constructor(context: Context, theme: Int) : Dialog(context, theme)  {

  interface Callback {
    fun onClick(dialog: Dialog, platform : String)
  }

  private class Params {
    var cb: QaActiveThemeShareDialog.Callback? = null
    lateinit var mContext: Context
    /**
     * Fixed at true, so the dialog can always be cancelled by back press and by touching outside
     * it.
     */
    val canCancel = true
  }

  class Builder(context: Context) {
    private val p = Params()

    init {
      p.mContext = context
    }

    fun setListener(listener: QaActiveThemeShareDialog.Callback): Builder {
      p.cb = listener
      return this
    }

    @SuppressLint("InflateParams")
    fun create(): QaActiveThemeShareDialog {
      val dialog = QaActiveThemeShareDialog(p.mContext, R.style.Theme_Light_NoTitle_Dialog)
      dialog.window?.also { dw ->
        dw.decorView.setPadding(0, 0 ,0 ,0)
        val lp = dw.attributes
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        dw.attributes = lp
        dw.setGravity(Gravity.CENTER)
      }
      // Inflated with no parent because setContentView makes the dialog's window its container,
      // which is why the lint warning is suppressed.
      val view = LayoutInflater.from(p.mContext).inflate(R.layout.qa_active_theme_share_dialog , null)

      view.findViewById<View>(R.id.vClose).setOnClickListener {
        dialog.dismiss()
      }
      view.findViewById<View>(R.id.vWechatCircle).setOnClickListener {
        // The dialog stays open unless the callback dismisses it; with no listener set, the tap
        // does nothing.
        p.cb?.onClick(dialog , "wechat_circle")
      }
      view.findViewById<View>(R.id.vWechat).setOnClickListener {
        p.cb?.onClick(dialog , "wechat")
      }

      dialog.setContentView(view)
      dialog.setCanceledOnTouchOutside(p.canCancel)
      dialog.setCancelable(p.canCancel)
      return dialog
    }
  }

}
