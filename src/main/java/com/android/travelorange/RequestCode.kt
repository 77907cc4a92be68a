/*
 * Hands out distinct integer request codes, numbered upward from 30 in declaration order.
 */
package com.android.travelorange

object RequestCode {
    private var PRODUCER = 30

    /**
     * Each value takes the counter and then raises it, so this is 30, PHONE_AREA is 31 and
     * COMMUNITY is 52. Reordering or inserting entries shifts every later code.
     */
    val ACTION_MANAGE_UNKNOWN_APP_SOURCES = PRODUCER++
    val PHONE_AREA = PRODUCER++
    val SCENIC_SPOT = PRODUCER++
    val AVATAR_PICTURE = PRODUCER++
    val LIFE_PICTURE = PRODUCER++
    val TAG_EDIT = PRODUCER++
    val FAMILIAR_PLACE = PRODUCER++
    val PROPERTY_EDIT = PRODUCER++
    val TIME_RANGE = PRODUCER++
    val LANGUAGE = PRODUCER++
    val AREA = PRODUCER++
    val CITY_DESCRIPTION = PRODUCER++
    val GATHER_ADDRESS = PRODUCER++
    val CARRY_NOTICES = PRODUCER++
    val IMPORT_TEMPLATE = PRODUCER++
    val SEARCH_STAY_ADDRESS = PRODUCER++
    val SCENIC_SPOT_EDIT = PRODUCER++
    val CAR_TYPE = PRODUCER++
    val TEMPLATE_VALUE = PRODUCER++
    val MEMBER_LIST = PRODUCER++
    val GROUP_TRIP_TIME = PRODUCER++
    val TRIP_IMAGE_EDIT = PRODUCER++
    val COMMUNITY = PRODUCER++
}
