/*
 * Page view for the first invitation tab: it inflates live_group_invitation_qr_layout into itself
 * and makes its vSet text view open PropertyEditActivity for a result.
 */
package com.android.travelorange.business.live

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.TextView
import com.android.travelorange.RequestCode
import com.android.travelorange.business.PropertyEditActivity
import com.android.travelorange.startActivityForResult
import com.garbelor.guide.question.R

class LiveGroupInvitationQrLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    init {
        LayoutInflater.from(context).inflate(R.layout.live_group_invitation_qr_layout, this)

        // Keys and values go as two four-entry arrays that line up by position (title with 设置真实姓名,
        // action with realName), so both need the same length and order.
        findViewById<TextView>(R.id.vSet).setOnClickListener {
            this@LiveGroupInvitationQrLayout.startActivityForResult(
                PropertyEditActivity::class.java,
                RequestCode.PROPERTY_EDIT,
                arrayOf(
                    "title",
                    "content",
                    "maxLength",
                    "action"
                ),
                arrayOf("设置真实姓名", "原名称test", "", "realName")
            )
        }
    }
}
