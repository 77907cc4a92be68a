/*
 * A titled list item with a type and a selection flag, plus a comparator for ordering items.
 */
package com.android.travelorange.business.group

import com.android.travelorange.BaseEntity

class CarryNoticeUIEntity(title: String = "", type: Int = 1):BaseEntity() {
    val t: Int = type
    val title: String = title
    var select = false
    companion object {
        /**
         * Items of type 0 come first, then selected items, and all other pairs compare equal. For
         * example, a stable sort turns [selected, type 0, plain] into [type 0, selected, plain].
         */
        val COMPARATOR = Comparator<CarryNoticeUIEntity> { o1, o2 ->
            when {
                o1.t == 0 -> if (o2.t == 0) 0 else -1
                o2.t == 0 -> 1
                o1.select  -> if (o2.select) 0 else -1
                o2.select -> 1
                else -> 0
            }
        }
    }


    override fun toString(): String {
        return title
    }

}
