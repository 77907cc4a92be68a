/*
 * Keeps the holder's scenic-spot description in sync with its edit field on every text change.
 */
package com.android.travelorange.business.trip

import android.text.Editable
import android.text.TextWatcher

class ScenicSpotDescTextWatcher constructor(
    private val holder: TripCreateBasicLayout.TripTextCreateBasicAdapter.ScenicSpotViewHolder
) : TextWatcher {
    override fun afterTextChanged(s: Editable?) {
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        // Reads the whole field rather than s, so desc always holds the full current text.
        holder.ssi.desc = holder.vDesc.text.toString()
    }
}
