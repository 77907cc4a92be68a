/*
 * The theme activity list screen, with type 1 in place of 2.
 */
package com.android.travelorange.business.question

/**
 * 每日活动列表
 */
class QaActiveDailyListActivity : QaActiveThemeListActivity() {
    override val type = 1
}
