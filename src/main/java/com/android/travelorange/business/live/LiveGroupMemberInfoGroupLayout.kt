/*
 * Inflates the group info layout into this FrameLayout at construction and adds no behaviour of
 * its own.
 */
package com.android.travelorange.business.live

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import com.garbelor.guide.question.R

class LiveGroupMemberInfoGroupLayout
@JvmOverloads
constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    init {
        LayoutInflater.from(context).inflate(R.layout.live_group_member_info_group_layout, this)
    }
}
