/*
 * A no-op TextWatcher, so subclasses override only the callbacks they need. Its onTextChanged
 * takes a non-null CharSequence.
 */
package com.android.travelorange.business.trip

import android.text.Editable
import android.text.TextWatcher

open class BaseTextWatcher : TextWatcher {
    override fun afterTextChanged(s: Editable?) {
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
    }
}
