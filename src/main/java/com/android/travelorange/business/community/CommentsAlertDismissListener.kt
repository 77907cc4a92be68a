/*
 * Dismisses the dialog on any button press, ignoring which button was pressed.
 */
package com.android.travelorange.business.community

import android.content.DialogInterface

object CommentsAlertDismissListener : DialogInterface.OnClickListener {

  override fun onClick(dialog: DialogInterface, which: Int) {
    dialog.dismiss()
  }
}
