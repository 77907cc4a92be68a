/*
 * On click, removes this tag's string from the activity's guide input, then redraws the guide
 * tags.
 */
package com.android.travelorange.business.group

import android.view.View

class GuideItemClickListener(private val adapter: GuideTagAdapter, private val s: String): View.OnClickListener {

    override fun onClick(view: View?) {
        adapter.activity.inputGuides.remove(s)
        adapter.activity.resetGuidesContent()
    }
}
