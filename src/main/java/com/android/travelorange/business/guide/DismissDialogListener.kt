/*
 * A shared click listener that closes its dialog whichever button was pressed.
 */
package com.android.travelorange.business.guide

import android.content.DialogInterface

/**
 * 关闭对话框按钮监听
 */

object DismissDialogListener : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
