package com.android.travelorange

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/** The text views in this view's tree, in order. */
fun View.textViews(): List<TextView> = when (this) {
    is TextView -> listOf(this)
    is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).textViews() }
    else -> emptyList()
}

/** The texts shown in this view's tree, in order. */
fun View.texts(): List<String> = textViews().map { it.text.toString() }

/** Taps the first view showing [text] (its nearest clickable ancestor, as a finger would); false if none shows it. */
fun View.clickText(text: String): Boolean = when (this) {
    is TextView -> (this.text.toString() == text).also { found ->
        if (found) generateSequence<View>(this) { it.parent as? View }.first { it.isClickable }.performClick()
    }
    is ViewGroup -> (0 until childCount).any { getChildAt(it).clickText(text) }
    else -> false
}

/** Whether this view, laid out on a tall screen, shows [text]. */
fun View.shows(text: String) = also { lay() }.texts().contains(text)

/** Lays the view out on a tall screen, so a list binds all its rows. */
fun View.lay(width: Int = 720, height: Int = 6000) {
    measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
    layout(0, 0, width, height)
}
