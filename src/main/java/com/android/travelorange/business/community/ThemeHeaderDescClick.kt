/*
 * When the header description is clicked, the activity's description panel slides in from the
 * bottom.
 */
package com.android.travelorange.business.community

import android.view.View
import android.widget.LinearLayout
import com.android.travelorange.anim
import com.garbelor.guide.question.R

class ThemeHeaderDescClick(private val holder: CommunityPostListActivity.ThemeHeaderAdapter.ViewHolder): View.OnClickListener {
    override fun onClick(v: View?) {
        holder.adapter.activity.findViewById<LinearLayout>(R.id.layDesc).anim(R.anim.slide_in_bottom, 0)
    }
}
