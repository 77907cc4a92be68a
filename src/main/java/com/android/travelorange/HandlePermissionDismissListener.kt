/*
 * Dialog click listener that closes the dialog whichever button is pressed.
 */
package com.android.travelorange

import android.content.DialogInterface

object HandlePermissionDismissListener : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
