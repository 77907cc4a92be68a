/*
 * Opens the comment input dialog for logged-in users and forwards the submitted content, image and
 * target id to requestCreateComments.
 */
package com.android.travelorange.business.community

import android.app.Dialog
import android.view.View
import com.android.travelorange.isLogined

class ToCommentsClickListener(private val activity: CommunityVideoActivity): View.OnClickListener {
    override fun onClick(v: View?) {
        // Guests get no input dialog.
        if (!activity.isLogined()) {
            return
        }
        CommentsInputDialog.Builder(activity).apply {
            setListener(
                object: OnInputSubmitClickListener {
                    override fun onInputSubmitClick(
                        dialog: Dialog,
                        content: String?,
                        image: String?,
                        targetId: Long?,
                        displayName: String?) {
                        // Dismisses before sending, so the dialog closes whatever the request's
                        // outcome.
                        dialog.dismiss()
                        // displayName is not used. content and image are forwarded as received,
                        // even when null.
                        activity.requestCreateComments(content, image, targetId)
                    }
                }
            ).create().show()
        }

    }
}
