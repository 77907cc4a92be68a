/*
 * Shows a small drop-down menu with two sort choices under a given anchor view and reports the
 * chosen one through one of two click callbacks. The popup is built lazily on the first show and
 * is reused afterwards. Choosing either entry closes the popup before the matching callback runs.
 */
package com.android.travelorange.business.home

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.PopupWindow
import android.widget.TextView

import com.android.travelorange.setDrawableLeft
import com.garbelor.guide.question.R

class MainCommunitySortPopManager {

    /**
     * Stays null until the first `showPopupWindow`. It then keeps the context of that first anchor
     * for later shows.
     */
    private var popupWindow //创建 PopupWindow
            : PopupWindow? = null
    /**
     * These are read at click time, so they may be set or replaced after the popup exists. A null
     * callback makes that choice only close the menu.
     */
    var callback1: View.OnClickListener? = null
    var callback2: View.OnClickListener? = null

    @SuppressLint("InflateParams")
    private fun initPopupWindow(context: Context) {
        // No parent is given, so the popup's own wrap-content size applies instead of layout
        // params from a root.
        val popupView = LayoutInflater.from(context).inflate(R.layout.menu_pop, null)
        //宽高自适应
        popupWindow = PopupWindow(popupView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true)

        val vMenu1: TextView = popupView.findViewById(R.id.vMenu1)
        setDrawableLeft(vMenu1, R.mipmap.community_new)
        vMenu1.text = "最新"

        val vMenu2: TextView = popupView.findViewById(R.id.vMenu2)
        setDrawableLeft(vMenu2, R.mipmap.community_hot)
        vMenu2.text = "最热"

        vMenu1.setOnClickListener { v ->
            dismissPopupWindow()
            callback1?.onClick(v)
        }

        vMenu2.setOnClickListener { v ->
            dismissPopupWindow()
            callback2?.onClick(v)
        }

        //设置背景
        popupWindow!!.isTouchable = true
        popupWindow!!.isOutsideTouchable = true
        // Gives the window an empty bitmap background together with the touch flags above, so taps
        // outside can close it.
        popupWindow!!.setBackgroundDrawable(BitmapDrawable(context.resources, null as Bitmap?))
    }

    /**
     * The first call builds the popup. Later calls close any showing instance first, so a repeated
     * tap re-anchors it under `anchor` instead of stacking.
     */
    fun showPopupWindow(anchor: View) {
        if (popupWindow == null) {
            initPopupWindow(anchor.context)
        } else {
            dismissPopupWindow()
        }
        popupWindow!!.showAsDropDown(anchor, 0, 0)
    }

    private fun dismissPopupWindow() {
        if (popupWindow != null) {
            popupWindow!!.dismiss()
        }
    }
}
