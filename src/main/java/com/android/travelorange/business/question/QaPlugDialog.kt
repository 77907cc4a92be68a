/*
 * Builds a full-width quiz dialog anchored to the bottom of the screen, showing one question, up
 * to four answer rows and a countdown from 10. `Builder.setQa` must be called before `create`,
 * because `create` reads the `lateinit` question and throws if it was never set. `create` inflates
 * the layout, fills the rows, starts the countdown task and wires each answer row to dismiss the
 * dialog. Every way of closing the dialog ends in `dismiss`: an answer tap, the countdown running
 * out, an outside touch or back. The dismiss listener then disposes the countdown task.
 */
package com.android.travelorange.business.question

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.TextView

import com.android.travelorange.api.resp.QuestionInfo
import com.android.travelorange.asyncInterval
import com.android.travelorange.toast
import com.garbelor.guide.question.R

import io.reactivex.disposables.Disposable

class QaPlugDialog private constructor(context: Context, theme: Int) : Dialog(context, theme) {

  /**
   * Holds the builder settings and the countdown state that the tick closure reads and changes
   * between ticks.
   */
  private class Params {
    lateinit var mContext: Context

    /**
     * Picks the shadow or no-shadow theme in `create`. No builder method sets it, so it stays
     * false.
     */
    var hasShadow = false
    val canCancel = true
    lateinit var qaInfo: QuestionInfo
    /**
     * Lowered by one on each tick. `create` resets it to 10 before starting the task.
     */
    var qaCountdown: Int = 10
    var qaCountdownTask: Disposable? = null
  }

  class Builder(context: Context) {
    private val p = Params()

    init {
      p.mContext = context
    }

    fun setQa(questionInfo: QuestionInfo): Builder {
      p.qaInfo = questionInfo
      return this
    }

    @SuppressLint("InflateParams")
    fun create(): QaPlugDialog {
      // With `hasShadow` false, the no-shadow theme is used.
      val dialog = QaPlugDialog(p.mContext, if (p.hasShadow)
        R.style.Theme_Light_NoTitle_Dialog
      else
        R.style.Theme_Light_NoTitle_NoShadow_Dialog)
      // Clearing the decor padding and setting MATCH_PARENT width lets the content span the screen
      // edge to edge at the bottom.
      dialog.window?.apply {
        setWindowAnimations(R.style.Animation_Bottom_Rising)
        decorView.setPadding(0, 0, 0, 0)
        val lp = attributes
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        attributes = lp
        setGravity(Gravity.BOTTOM)
      }

      val view = LayoutInflater.from(p.mContext).inflate(R.layout.qa_plug_dialog, null)
      val vQaTitle: TextView = view.findViewById(R.id.vQaTitle)
      val vQaCountdown: TextView = view.findViewById(R.id.vQaCountdown)
      val vResultA: TextView = view.findViewById(R.id.vResultA)
      val vResultB: TextView = view.findViewById(R.id.vResultB)
      val vResultC: TextView = view.findViewById(R.id.vResultC)
      val vResultD: TextView = view.findViewById(R.id.vResultD)

      vQaTitle.text = p.qaInfo.questionName
      // Rows are shown only for entries that exist. With two answers, A and B are shown, while C
      // and D keep their visibility from the layout. A null list fills no rows, and entries past
      // the fourth are ignored.
      p.qaInfo.answer?.let {
        if (it.isNotEmpty()) {
          vResultA.visibility = View.VISIBLE
          vResultA.text = it[0].content
        }
        if (it.size > 1) {
          vResultB.visibility = View.VISIBLE
          vResultB.text = it[1].content
        }
        if (it.size > 2) {
          vResultC.visibility = View.VISIBLE
          vResultC.text = it[2].content
        }
        if (it.size > 3) {
          vResultD.visibility = View.VISIBLE
          vResultD.text = it[3].content
        }
      }
      // With the reset to 10, the first tick shows 9 and the tenth shows 0 and dismisses.
      p.qaCountdown = 10
      // Ticks once per second; closes the dialog when the countdown runs out
      p.qaCountdownTask = view.asyncInterval(initialDelay = 1, period = 1) {
        p.qaCountdown--
        vQaCountdown.text = "${p.qaCountdown}"
        // Once dismissed, the listener disposes the task, so this branch runs at most once.
        if (p.qaCountdown <= 0) {
          p.qaInfo.toast("\u5f88\u9057\u61be\u4f60\u4e0e\u6b63\u786e\u7b54\u6848 [xxx]\u64e6\u80a9\u800c\u8fc7")
          dialog.dismiss()
        }
      }
      // A tap dismisses the dialog, which also stops the countdown through the dismiss listener.
      vResultA.setOnClickListener {
        p.qaInfo.toast("\u4f60\u9009\u62e9\u4e86A")
        dialog.dismiss()
      }
      vResultB.setOnClickListener {
        p.qaInfo.toast("\u4f60\u9009\u62e9\u4e86B")
        dialog.dismiss()
      }
      vResultC.setOnClickListener {
        p.qaInfo.toast("\u4f60\u9009\u62e9\u4e86C")
        dialog.dismiss()
      }
      vResultD.setOnClickListener {
        p.qaInfo.toast("\u4f60\u9009\u62e9\u4e86D")
        dialog.dismiss()
      }

      // Dismissal is the only place the countdown task is disposed.
      dialog.setOnDismissListener {
        p.qaCountdownTask?.dispose()
      }

      dialog.setContentView(view)

      // `canCancel` is true, so both outside touches and back close the dialog, which also goes
      // through the dismiss listener.
      dialog.setCanceledOnTouchOutside(p.canCancel)
      dialog.setCancelable(p.canCancel)
      return dialog
    }

  }

}
