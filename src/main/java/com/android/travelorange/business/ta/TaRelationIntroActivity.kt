/*
 * Shows the relation intro screen from its layout, with no logic beyond inflating it.
 */
package com.android.travelorange.business.ta

import android.os.Bundle
import com.android.travelorange.BaseActivity
import com.garbelor.guide.question.R

class TaRelationIntroActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ta_relation_intro_activity)


    }
}
