/*
 * Callback that receives a dialog together with a string flag.
 */
package com.android.travelorange.business.community

import android.app.Dialog

interface OnClickListener1 {

    fun onClick(dialog: Dialog, flag: String)
}
