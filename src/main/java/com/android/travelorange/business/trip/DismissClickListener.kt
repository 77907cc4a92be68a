/*
 * A single shared dialog button listener that only closes the dialog it is attached to.
 */
package com.android.travelorange.business.trip

import android.content.DialogInterface

internal object DismissClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
