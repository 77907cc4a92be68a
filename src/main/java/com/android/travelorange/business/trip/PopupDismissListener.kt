/*
 * Click listener that closes the popup it was built with, whichever view was clicked.
 */
package com.android.travelorange.business.trip

import android.view.View
import android.widget.PopupWindow

class PopupDismissListener(private val popupWindow: PopupWindow) : View.OnClickListener {

    override fun onClick(v: View) {
        popupWindow.dismiss()
    }

}
