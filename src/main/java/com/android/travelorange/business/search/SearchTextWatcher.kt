/*
 * Pushes every text change into the given Rx emitter and sends an empty string in place of null.
 * The before and after callbacks do nothing.
 */
package com.android.travelorange.business.search

import android.text.Editable
import android.text.TextWatcher

import io.reactivex.ObservableEmitter

class SearchTextWatcher(private val emitter: ObservableEmitter<CharSequence>) : TextWatcher {

    override fun afterTextChanged(s: Editable?) {}

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        emitter.onNext(s ?: "")
    }
}
