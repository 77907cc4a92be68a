/*
 * Builds a wrap-content dialog that shows a group code both as a QR image and as text, with
 * buttons to copy the code or to close the dialog. Callers set the code through Builder.setValue
 * and must do so before create, because create reads the lateinit value to render both views.
 */
package com.android.travelorange.business.group

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import com.android.travelorange.App
import com.android.travelorange.Candy
import com.android.travelorange.analyticsOnEvent
import com.android.travelorange.asyncTask
import com.android.travelorange.convertDpToPx
import com.android.travelorange.toast
import com.garbelor.guide.question.R

import kotlinx.android.synthetic.main.group_detail_qr_code_dialog.view.*

class GroupDetailQRCodeDialog(context: Context, themeResId: Int)
    : Dialog(context, themeResId) {

    class Params(ctx: Context) {
        val context = ctx
        /**
         * Always true, so the dialog can be dismissed with the back button or by touching outside
         * it.
         */
        val canCancel = true
        lateinit var value: String
    }

    class Builder(context: Context) {
        val p = Params(context)

        fun setValue(value: String): Builder {
            p.value = value
            return this
        }

        @SuppressLint("InflateParams")
        fun create(): GroupDetailQRCodeDialog {
            val dialog = GroupDetailQRCodeDialog(p.context, R.style.Theme_Light_NoTitle_Dialog)
            // Zero decor padding and WRAP_CONTENT sizing let the window shrink to fit the inflated
            // content.
            dialog.window?.run {
                decorView.setPadding(0, 0, 0, 0)
                val lp = attributes
                lp.width = ViewGroup.LayoutParams.WRAP_CONTENT
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
                attributes = lp
            }

            // The layout is inflated with no parent, so the root's layout width and height
            // attributes are not applied; the lint warning is suppressed on create for this
            // reason.
            val layContainer = LayoutInflater.from(p.context).inflate(R.layout.group_detail_qr_code_dialog, null)

            layContainer.vQRCode.run {
                // One dp-to-pixel value is used for both sides, which gives a square 150dp image.
                val size = this@Builder.convertDpToPx(150f)
                setImageBitmap(Candy.qrCode(p.value, size, size))
            }

            layContainer.vCode.run {
                text = p.value
            }

            layContainer.vCopy.run {
                setOnClickListener {
                    // The dialog is dismissed first. The clipboard write, analytics event and
                    // toast then run inside asyncTask, and the clipboard comes from the
                    // application context rather than from the dismissed dialog.
                    dialog.dismiss()
                    asyncTask {
                        val myClipboard = App.get().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        val myClip = ClipData.newPlainText("text", p.value)
                        myClipboard.setPrimaryClip(myClip)
                        analyticsOnEvent("main_group_operating_id", arrayOf("operating"), arrayOf("复制识别码"))
                        toast("已复制团识别码")
                    }
                }
            }
            layContainer.vClose.run {
                setOnClickListener { dialog.dismiss() }
            }
            dialog.setContentView(layContainer)
            dialog.setCanceledOnTouchOutside(p.canCancel)
            dialog.setCancelable(p.canCancel)
            return dialog
        }
    }
}
