/*
 * Page view for the second invitation tab: a FrameLayout that inflates
 * live_group_invitation_num_layout into itself when built and adds no behaviour of its own.
 */
package com.android.travelorange.business.live

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import com.garbelor.guide.question.R

class LiveGroupInvitationNumLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    init {
        LayoutInflater.from(context).inflate(R.layout.live_group_invitation_num_layout, this)
    }
}
