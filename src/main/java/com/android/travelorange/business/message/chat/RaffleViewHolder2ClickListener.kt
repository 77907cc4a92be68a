/*
 * A click listener object whose onClick does nothing at all.
 */
package com.android.travelorange.business.message.chat

import android.view.View

object RaffleViewHolder2ClickListener : View.OnClickListener {
    override fun onClick(v: View?) {
    }
}
