/*
 * Hands out distinct request codes from a counter that starts at 30. The init block assigns them
 * in the order its lines are written, not the declaration order.
 */
package com.garbelor.guide.question

object RequestCode {
    /**
     * Each of these vals has no initializer, so the init block must assign it exactly once.
     */
    val PHONE_AREA: Int
    val SCENIC_SPOT: Int
    val AVATAR_PICTURE: Int
    val LIFE_PICTURE: Int
    val TAG_EDIT: Int
    val FAMILIAR_PLACE: Int
    val PROPERTY_EDIT: Int
    val TIME_RANGE: Int
    val LANGUAGE: Int
    val AREA: Int
    val CITY_DESCRIPTION: Int
    val GATHER_ADDRESS: Int
    val CARRY_NOTICES: Int
    val IMPORT_TEMPLATE: Int
    val SEARCH_STAY_ADDRESS: Int
    val SCENIC_SPOT_EDIT: Int
    val CAR_TYPE: Int
    val TEMPLATE_VALUE: Int
    val MEMBER_LIST: Int
    val GROUP_TRIP_TIME: Int
    val TRIP_IMAGE_EDIT: Int
    val ACTION_MANAGE_UNKNOWN_APP_SOURCES: Int

    /**
     * PRODUCER++ yields the current value and then increments. So
     * ACTION_MANAGE_UNKNOWN_APP_SOURCES is 30, PHONE_AREA is 31, TRIP_IMAGE_EDIT is 51, and the
     * counter ends at 52.
     */
    private var PRODUCER = 30
    init {
        // Inserting or moving a line here renumbers every code after it.
        ACTION_MANAGE_UNKNOWN_APP_SOURCES = PRODUCER++
        PHONE_AREA = PRODUCER++
        SCENIC_SPOT = PRODUCER++
        AVATAR_PICTURE = PRODUCER++
        LIFE_PICTURE = PRODUCER++
        TAG_EDIT = PRODUCER++
        FAMILIAR_PLACE = PRODUCER++
        PROPERTY_EDIT = PRODUCER++
        TIME_RANGE = PRODUCER++
        LANGUAGE = PRODUCER++
        AREA = PRODUCER++
        CITY_DESCRIPTION = PRODUCER++
        GATHER_ADDRESS = PRODUCER++
        CARRY_NOTICES = PRODUCER++
        IMPORT_TEMPLATE = PRODUCER++
        SEARCH_STAY_ADDRESS = PRODUCER++
        SCENIC_SPOT_EDIT = PRODUCER++
        CAR_TYPE = PRODUCER++
        TEMPLATE_VALUE = PRODUCER++
        MEMBER_LIST = PRODUCER++
        GROUP_TRIP_TIME = PRODUCER++
        TRIP_IMAGE_EDIT = PRODUCER++
    }
}
