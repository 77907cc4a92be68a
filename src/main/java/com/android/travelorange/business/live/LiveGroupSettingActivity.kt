/*
 * Shows the live group settings screen; on creation it runs the base activity setup and then
 * inflates its layout, with no other state or logic.
 */
package com.android.travelorange.business.live

import android.os.Bundle

import com.android.travelorange.BaseActivity
import com.garbelor.guide.question.R

/**
 * 时光笔记群设置页面
 *
 */
class LiveGroupSettingActivity : BaseActivity() {


    /**
     * activity创建的时候回调，执行初始化动作
     * [savedInstanceState]
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.live_group_setting_activity)
    }

}
