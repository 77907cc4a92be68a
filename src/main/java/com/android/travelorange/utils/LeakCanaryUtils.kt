package com.android.travelorange.utils

object LeakCanaryUtils {

    /**
     * Empties the platform's cache of text lines (android.text.TextLine.sCached), whose entries
     * keep the last drawn texts, and with them their views' activity, alive.
     */
    fun clearTextLineCache() {
        try {
            val field = Class.forName("android.text.TextLine").getDeclaredField("sCached")
            field.isAccessible = true
            val cached = field.get(null) as Array<*>
            synchronized(cached) { java.util.Arrays.fill(cached, null) }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
