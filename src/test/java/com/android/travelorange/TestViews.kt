package com.android.travelorange

import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.shadows.ShadowDialog

/** The first view under [root] that shows [text] (views found by what the user reads). */
fun View.withText(text: String): TextView? = when {
    this is TextView && this.text?.toString() == text -> this
    this is ViewGroup -> (0 until childCount).asSequence().mapNotNull { getChildAt(it).withText(text) }.firstOrNull()
    else -> null
}

/** Clicks this view, or the nearest parent that takes clicks. */
fun View.clickUp(): Boolean = if (hasOnClickListeners()) performClick() else (parent as View).clickUp()

/** Clicks the view showing [text] in the dialog shown last. */
fun clickInDialog(text: String) = latestDialog().window!!.decorView.withText(text)!!.clickUp()

fun latestDialog(): Dialog = ShadowDialog.getLatestDialog() ?: error("no dialog")

/** Whether the toast shown last reads [text] (plain toasts and the app's toasts with their own view). */
fun toastShows(text: String) = org.robolectric.shadows.ShadowToast.getTextOfLatestToast() == text ||
        org.robolectric.shadows.ShadowToast.getLatestToast()?.view?.withText(text) != null

/** Whether [activity]'s window shows [text] (e.g. the top banner "sneaker"). */
fun shows(activity: android.app.Activity, text: String) = activity.window.decorView.withText(text) != null

fun latestDialogOrNull(): Dialog? = ShadowDialog.getLatestDialog()

/** Ends the screens this test opened, as Robolectric's destroy() does, so that the calls they still have under way end with them. */
fun closeScreens() = com.android.travelorange.utils.ActivityCollector.activities.toList().forEach {
    runCatching { android.app.Instrumentation().callActivityOnDestroy(it) }
    runCatching { it.windowManager.removeViewImmediate(it.window.decorView) }
}
