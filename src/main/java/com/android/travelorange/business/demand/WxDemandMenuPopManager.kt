/*
 * Manages one popup menu for a demand item. The popup is built on the first showPopupWindow call
 * and reused afterwards, and each call stores the item's id in demandId first. The first entry
 * opens a report-reason sheet: reason 2 opens ReportActivity, and the other reasons send the
 * chosen label as a report request. The second entry is wired to a not-interested request but is
 * hidden. Both listeners read demandId when a reason is confirmed, so they act on the item that
 * most recently opened the popup.
 */
package com.android.travelorange.business.demand

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView

import com.android.travelorange.api.resp.EmptyEntity
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.setDrawableLeft
import com.android.travelorange.startActivity
import com.android.travelorange.toast
import com.android.travelorange.view.SheetDialog2
import com.garbelor.guide.question.R

class WxDemandMenuPopManager {

    private var popupWindow: PopupWindow? = null
    /**
     * Overwritten on every showPopupWindow call and read only when a reason is confirmed.
     */
    internal var demandId: Long = 0

    @SuppressLint("InflateParams")
    private fun initPopupWindow(context: Context) {
        val popupView = LayoutInflater.from(context).inflate(R.layout.menu_pop, null)

        // Passing true makes the popup focusable.
        popupWindow = PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)

        val vMenu1 = popupView.findViewById<TextView>(R.id.vMenu1)
        vMenu1.setDrawableLeft(R.mipmap.demand_menu_1)
        vMenu1.text = "举报"

        val vMenu2 = popupView.findViewById<TextView>(R.id.vMenu2)
        vMenu2.setDrawableLeft(R.mipmap.demand_menu_2)
        vMenu2.text = "不感兴趣"
        // Hidden, though its click listener below stays attached.
        vMenu2.visibility = View.GONE

        // Dismisses the popup before the sheet opens, so the two never show at once.
        vMenu1.setOnClickListener {
            dismissPopupWindow()
            val menu = listOf("虚假信息", "电话空号", "其它原因")
            SheetDialog2.Builder(context)
                    .setTitle("举报原因")
                    .setMenu(menu)
                    .setOnConfirmListener(DialogInterface.OnClickListener { dialog, index ->
                        if (index == -1) {
                            vMenu1.toast("请选择原因")
                        } else {
                            dialog.dismiss()
                            // "其它原因" opens the full report form instead of submitting directly
                            if (index == 2) {
                                vMenu1.startActivity(ReportActivity::class.java, mapOf("demandId" to demandId))
                            } else {
                                // For reasons 0 and 1, the label text menu[index] is sent as the
                                // report reason.
                                requester(vMenu1)
                                        .demandReport(demandId, menu[index])
                                        .requestSchedulers()
                                        .attach(vMenu1)
                                        .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                                            override fun onSuccess(o: EmptyEntity) {
                                                toast("举报信息已提交")
                                            }
                                        }.ui(ReqUi().loadingDialog(vMenu2, "举报内容提交中")))
                            }
                        }
                    })
                    .create()
                    .show()
        }
        vMenu2.setOnClickListener {
            dismissPopupWindow()
            val menu = listOf("旅行社", "目的地", "导服费", "团性质")
            SheetDialog2.Builder(context)
                    .setTitle("不感兴趣原因")
                    .setMenu(menu)
                    .setOnConfirmListener(DialogInterface.OnClickListener { dialog, index ->
                        if (index == -1) {
                            vMenu2.toast("请选择原因")
                        } else {
                            dialog.dismiss()
                            // Sends the chosen label as the not-interested reason for the current
                            // demandId.
                            requester(vMenu2)
                                    .demandNotCare(demandId, menu[index])
                                    .requestSchedulers()
                                    .attach(context)
                                    .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                                        override fun onSuccess(o: EmptyEntity) {
                                            toast("操作完成")
                                        }
                                    }.ui(ReqUi().loadingDialog(popupView, "请求中")))
                        }
                    })
                    .create()
                    .show()
        }
        popupWindow!!.isTouchable = true
        popupWindow!!.isOutsideTouchable = true
        // A background drawable is set because older Android versions need one for outside touches
        // to dismiss a PopupWindow.
        popupWindow!!.setBackgroundDrawable(BitmapDrawable(context.resources, null as Bitmap?))
    }

    fun showPopupWindow(anchor: View, id: Long) {
        demandId = id
        // The first anchor's context is captured by both listeners and used for their sheet
        // dialogs on every later show.
        if (popupWindow == null) {
            initPopupWindow(anchor.context)
        } else {
            // Dismisses an open popup first so it can be shown again under the new anchor.
            dismissPopupWindow()
        }
        popupWindow!!.showAsDropDown(anchor, 0, 0)
    }

    /**
     * Does nothing if the popup was never built.
     */
    internal fun dismissPopupWindow() {
        if (popupWindow != null) {
            popupWindow!!.dismiss()
        }
    }
}
