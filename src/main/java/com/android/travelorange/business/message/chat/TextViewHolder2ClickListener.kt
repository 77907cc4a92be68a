/*
 * A click listener object with an onClick that does nothing.
 */
package com.android.travelorange.business.message.chat

import android.view.View

object TextViewHolder2ClickListener : View.OnClickListener {
    override fun onClick(v: View?) {
    }
}
