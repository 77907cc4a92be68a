package com.android.travelorange.utils

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ScaleXSpan

object AlignedTextUtils {

    /**
     * Spreads the characters of text over the width of n characters, e.g. "目的地" as wide as
     * four, by putting a narrowed full-width space between each two.
     */
    fun justifyString(text: String, n: Int): CharSequence {
        if (text.length < 2 || text.length >= n) return text
        val builder = SpannableStringBuilder(text.substring(0, 1))
        for (c in text.substring(1)) {
            builder.append("\u3000")
            builder.setSpan(ScaleXSpan((n - text.length) / (text.length - 1f)), builder.length - 1, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            builder.append(c)
        }
        return builder
    }
}
