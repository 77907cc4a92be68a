/*
 * A tap on the header plays the slide-in-from-bottom animation on the activity's layDesc
 * ScrollView through the anim helper.
 */
package com.android.travelorange.business.community

import android.view.View
import android.widget.ScrollView
import com.android.travelorange.anim
import com.garbelor.guide.question.R

class ViewHolderClickListener1(private val holder: CommunityVideoActivity.ContentHeaderAdapter.ViewHolder) : View.OnClickListener {

  override fun onClick(v: View) {
    holder.adapter.activity.findViewById<ScrollView>(R.id.layDesc).anim(R.anim.slide_in_bottom, 0)
  }
}
