/*
 * Aggregate response whose extraReal returns the inner data. All four of its section fields are
 * nullable, so callers must null-check each one.
 */
package com.android.travelorange.api.resp

import com.android.travelorange.BaseEntity
import com.android.travelorange.api.ApiEntity

class QuestionHomeInfo : ApiEntity() {

    var arenaArr: ArenaInfo? = null
    var oneActivityList: List<QuestionActiveInfo>? = null
    /**
     * Despite the list-like name, this holds a single ThemeActivity object that carries only a
     * count.
     */
    var themeActivityList: ThemeActivity? = null
    var trainList: Config? = null

    lateinit var data: QuestionHomeInfo

    override fun extraReal(): Any {
        return data
    }

    class ThemeActivity : BaseEntity() {

        var activityNum: Int? = null
    }

    class Config : BaseEntity() {

        var answerConfig: QuestionActiveConfigInfo? = null
    }
}
