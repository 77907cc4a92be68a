/*
 * Keeps the entry's description in step with its text view by copying the whole text of vDesc into
 * vi.desc on each text change.
 */
package com.android.travelorange.business.trip

import android.text.Editable
import android.text.TextWatcher

//—————————————————————————————————编辑交通描述—————————————————————————————————————————————————————
class VehicleDescTextWatcher(private val holder: TripCreateBasicLayout.TripTextCreateBasicAdapter.VehicleViewHolder) :
    TextWatcher {
    override fun afterTextChanged(s: Editable?) {
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        // The view is reread in full instead of using the changed range in s, so desc holds the
        // complete text.
        holder.vi.desc = holder.vDesc.text.toString()
    }
}
