/*
 * Holds a choice code and description for breakfast, lunch and dinner. clear resets each to its
 * constructor default of 1 and an empty string.
 */
package com.android.travelorange.business.trip

import com.android.travelorange.BaseEntity

/** 餐饮：用餐选择 */
class DiningEntity(var breakfast: Int = 1, var breakfastDesc: String = "",
                   var lunch: Int = 1, var lunchDesc: String = "",
                   var dinner: Int = 1, var dinnerDesc: String = ""): BaseEntity() {

    fun clear() {
        breakfast = 1
        breakfastDesc = ""

        lunch = 1
        lunchDesc = ""

        dinner = 1
        dinnerDesc = ""
    }
}
