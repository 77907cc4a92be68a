/*
 * Dialog submit callback; text, image, target id and display name may all be null.
 */
package com.android.travelorange.business.community

import android.app.Dialog

interface OnInputSubmitClickListener {

    fun onInputSubmitClick(dialog: Dialog, content: String?, image: String?, targetId: Long?/*对谁回复*/, displayName: String?/*对谁回复*/)
}
