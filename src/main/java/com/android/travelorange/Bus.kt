/*
 * Gives each named bus event its own Int id, drawn from one private counter. Each public var
 * copies the counter's current value, and the init block right after it bumps the counter. Kotlin
 * runs property initializers and init blocks in textual order, so the ids climb by one down the
 * file, and no two fields share a value. The private setters leave every id readable but not
 * reassignable from outside, so the values behave as fixed keys. Only the numbering lives here; no
 * subscribers or dispatch state are kept.
 */
package com.android.travelorange

/**
 * As an object, Bus runs all of these initializers once, when it is first accessed, and every
 * field below shares the same counter during that single pass.
 */
object Bus {

    // Event ids are handed out in declaration order, starting at 1.
    private var EVENT_ID_PRODUCER = 1
    /**
     * The counter still holds 1 here, so FINISH is 1.
     */
    var FINISH = EVENT_ID_PRODUCER
    /**
     * Only code inside Bus could reassign this, and none does, so the id stays fixed after
     * initialization.
     */
    private set
    /**
     * This block must stay below its field. If it were moved above FINISH, the counter would
     * become 2 first, FINISH would read 2, FINISH_EXCEPT would also read 2, and two events would
     * then share one id.
     */
    init {
        // Used as a plain statement, so postfix versus prefix makes no difference; the new value
        // is read by the next field's initializer.
        EVENT_ID_PRODUCER++
    }
    /**
     * After one bump, FINISH_EXCEPT is 2.
     */
    var FINISH_EXCEPT = EVENT_ID_PRODUCER
    private set
    init {
        EVENT_ID_PRODUCER++
    }
    /**
     * FINISH_ALL is 3, following the same one-step pattern.
     */
    var FINISH_ALL = EVENT_ID_PRODUCER
    private set
    init {
        EVENT_ID_PRODUCER++
    }
    /**
     * Inserting a field anywhere in the list renumbers every field after it, so a raw number saved
     * under the earlier order would name a different event.
     */
    var PICTURE_UPLOADING = EVENT_ID_PRODUCER
    private set
    init {
        EVENT_ID_PRODUCER++
    }
    var BACK_PRESSED_SUBSCRIBE = EVENT_ID_PRODUCER
    private set
    init {
        EVENT_ID_PRODUCER++
    }
    var REFRESH_STATUS_BAR_THEME = EVENT_ID_PRODUCER
    private set
    init {
        EVENT_ID_PRODUCER++
    }
    var REGISTER = EVENT_ID_PRODUCER
    private set
    init {
        EVENT_ID_PRODUCER++
    }
    /**
     * Counting down from FINISH, LOGIN is the eighth field, so it gets 8, and LOGOUT below it gets
     * 9.
     */
    var LOGIN = EVENT_ID_PRODUCER
    private set
    init {
        EVENT_ID_PRODUCER++
    }
    var LOGOUT = EVENT_ID_PRODUCER
    private set
    init {
        EVENT_ID_PRODUCER++
    }
    var PERSON_PROPERTIES_REFRESH = EVENT_ID_PRODUCER
    private set
    init {
        EVENT_ID_PRODUCER++
    }
    var AUDIT_TIP_CLOSE = EVENT_ID_PRODUCER
    private set
    init {
        EVENT_ID_PRODUCER++
    }
    var MAIN_ORANGE_CONCERN_REFRESH = EVENT_ID_PRODUCER
    private set
    init {
        EVENT_ID_PRODUCER++
    }
    var WX_SHARE_CALLBACK = EVENT_ID_PRODUCER
    private set
    init {
        EVENT_ID_PRODUCER++
    }
    var WX_LOGIN_CALLBACK = EVENT_ID_PRODUCER
    private set
    init {
        EVENT_ID_PRODUCER++
    }
    /**
     * RONG_COULD_CONNECTED is the fifteenth field, so its id is 15.
     */
    var RONG_COULD_CONNECTED = EVENT_ID_PRODUCER
    private set
    init {
        EVENT_ID_PRODUCER++
    }
    var RONG_KICKED_OFFLINE_BY_OTHER_CLIENT = EVENT_ID_PRODUCER
    private set
    init {
        EVENT_ID_PRODUCER++
    }
    /**
     * Each message event below gets its own number even though the names share a prefix;
     * MESSAGE_RECEIVED_MESSAGE is 17.
     */
    var MESSAGE_RECEIVED_MESSAGE = EVENT_ID_PRODUCER
    private set
    init {
        EVENT_ID_PRODUCER++
    }
    var MESSAGE_RECEIVED_READ_NTF = EVENT_ID_PRODUCER
    private set
    init {
        EVENT_ID_PRODUCER++
    }
    var MESSAGE_SENT_MESSAGE = EVENT_ID_PRODUCER
    private set
    init {
        EVENT_ID_PRODUCER++
    }
    var MESSAGE_CLEAR_UNREAD = EVENT_ID_PRODUCER
    private set
    init {
        EVENT_ID_PRODUCER++
    }
    var MESSAGE_UNREAD_CALC_RESULT = EVENT_ID_PRODUCER
    private set
    init {
        EVENT_ID_PRODUCER++
    }
    /**
     * GROUP_INFO_CHANGED is 22, and GROUP_TEMPLATE_CHANGED just after it is 23.
     */
    var GROUP_INFO_CHANGED = EVENT_ID_PRODUCER
    private set
    init {
        EVENT_ID_PRODUCER++
    }
    var GROUP_TEMPLATE_CHANGED = EVENT_ID_PRODUCER
    private set
    init {
        EVENT_ID_PRODUCER++
    }
    var TRIP_TEXT_CREATE_INPUT = EVENT_ID_PRODUCER
    private set
    init {
        EVENT_ID_PRODUCER++
    }
    var TRIP_TEXT_CREATE_SEARCH_STAY_ADDRESS = EVENT_ID_PRODUCER
    private set
    init {
        EVENT_ID_PRODUCER++
    }
    var TRIP_TEXT_INFO_UPDATED = EVENT_ID_PRODUCER
    private set
    init {
        EVENT_ID_PRODUCER++
    }
    var TRIP_IMAGE_INFO_UPDATED = EVENT_ID_PRODUCER
    private set
    init {
        EVENT_ID_PRODUCER++
    }
    var TRIP_TEMPLATE_CHANGED = EVENT_ID_PRODUCER
    private set
    init {
        EVENT_ID_PRODUCER++
    }
    var TRIP_TEMPLATE_IMPORT = EVENT_ID_PRODUCER
    private set
    init {
        EVENT_ID_PRODUCER++
    }
    var CONVERSATION_MEMBER_CHANGED = EVENT_ID_PRODUCER
    private set
    init {
        EVENT_ID_PRODUCER++
    }
    var MSG_CONTENT_CREATED = EVENT_ID_PRODUCER
    private set
    init {
        EVENT_ID_PRODUCER++
    }
    /**
     * MENU_SWITCH is 32.
     */
    var MENU_SWITCH = EVENT_ID_PRODUCER
    private set
    init {
        EVENT_ID_PRODUCER++
    }
    var WALLET_BANK_CARD_BIND = EVENT_ID_PRODUCER
    private set
    init {
        EVENT_ID_PRODUCER++
    }
    var WALLET_BANK_CARD_UNBIND = EVENT_ID_PRODUCER
    private set
    init {
        EVENT_ID_PRODUCER++
    }
    var WALLET_PAY_PASSWORD_SET = EVENT_ID_PRODUCER
    private set
    init {
        EVENT_ID_PRODUCER++
    }
    /**
     * INTEGRAL_REFRESH_BY_DEMAND is 36, and the five PUSH_ and HANDLE_PUSH_SWITCH fields after it
     * take 37 through 42.
     */
    var INTEGRAL_REFRESH_BY_DEMAND = EVENT_ID_PRODUCER
    private set
    init {
        EVENT_ID_PRODUCER++
    }
    var PUSH_NOTIFY_RAFFLE_RESULT = EVENT_ID_PRODUCER
    private set
    init {
        EVENT_ID_PRODUCER++
    }
    var PUSH_REFRESH_ORDER_INFO = EVENT_ID_PRODUCER
    private set
    init {
        EVENT_ID_PRODUCER++
    }
    var PUSH_REFRESH_MESSAGE_INFO = EVENT_ID_PRODUCER
    private set
    init {
        EVENT_ID_PRODUCER++
    }
    var PUSH_REFRESH_PERSON_INFO = EVENT_ID_PRODUCER
    private set
    init {
        EVENT_ID_PRODUCER++
    }
    var PUSH_NEW_MESSAGE = EVENT_ID_PRODUCER
    private set
    init {
        EVENT_ID_PRODUCER++
    }
    var HANDLE_PUSH_SWITCH = EVENT_ID_PRODUCER
    private set
    init {
        EVENT_ID_PRODUCER++
    }
    var CONTENT_LIST_REFRESH = EVENT_ID_PRODUCER
    private set
    init {
        EVENT_ID_PRODUCER++
    }
    /**
     * The four ANALYTICS_HOME_GUIDE_LIST fields take the consecutive ids 44 through 47, in the
     * order resume, pause, selected, unselect.
     */
    var ANALYTICS_HOME_GUIDE_LIST_RESUME = EVENT_ID_PRODUCER
    private set
    init {
        EVENT_ID_PRODUCER++
    }
    var ANALYTICS_HOME_GUIDE_LIST_PAUSE = EVENT_ID_PRODUCER
    private set
    init {
        EVENT_ID_PRODUCER++
    }
    var ANALYTICS_HOME_GUIDE_LIST_SELECTED = EVENT_ID_PRODUCER
    private set
    init {
        EVENT_ID_PRODUCER++
    }
    var ANALYTICS_HOME_GUIDE_LIST_UNSELECT = EVENT_ID_PRODUCER
    private set
    init {
        EVENT_ID_PRODUCER++
    }
    var ARTICLE_CREATED = EVENT_ID_PRODUCER
    private set
    init {
        EVENT_ID_PRODUCER++
    }
    var COMMUNITY_FOCUS_CHANGED = EVENT_ID_PRODUCER
    private set
    init {
        EVENT_ID_PRODUCER++
    }
    var COMMENTS_INFO_CHANGED = EVENT_ID_PRODUCER
    private set
    init {
        EVENT_ID_PRODUCER++
    }
    var POST_INFO_CHANGED = EVENT_ID_PRODUCER
    private set
    init {
        EVENT_ID_PRODUCER++
    }
    var COMMUNITY_INFO_CHANGED = EVENT_ID_PRODUCER
    private set
    init {
        EVENT_ID_PRODUCER++
    }
    /**
     * The QUESTION_ fields start here at 54 and run without a gap through 68.
     */
    var QUESTION_SELF_INFO_REFRESH = EVENT_ID_PRODUCER
    private set
    init {
        EVENT_ID_PRODUCER++
    }
    var QUESTION_SELF_INFO_REMOTE_REQUEST = EVENT_ID_PRODUCER
    private set
    init {
        EVENT_ID_PRODUCER++
    }
    var QUESTION_ARENA_REFRESH = EVENT_ID_PRODUCER
    private set
    init {
        EVENT_ID_PRODUCER++
    }
    var QUESTION_ARENA_REMOTE_REQUEST = EVENT_ID_PRODUCER
    private set
    init {
        EVENT_ID_PRODUCER++
    }
    var QUESTION_ACTIVE_RANK_LIST_REFRESH = EVENT_ID_PRODUCER
    private set
    init {
        EVENT_ID_PRODUCER++
    }
    var QUESTION_ACTIVE_RANK_RESULT_REFRESH = EVENT_ID_PRODUCER
    private set
    init {
        EVENT_ID_PRODUCER++
    }
    var QUESTION_ACTIVE_BOOK_STATE_CHANGED = EVENT_ID_PRODUCER
    private set
    init {
        EVENT_ID_PRODUCER++
    }
    var QUESTION_ACTIVE_FRAGMENT_PAUSE = EVENT_ID_PRODUCER
    private set
    init {
        EVENT_ID_PRODUCER++
    }
    var QUESTION_ACTIVE_FRAGMENT_RESUME = EVENT_ID_PRODUCER
    private set
    init {
        EVENT_ID_PRODUCER++
    }
    var QUESTION_READ_PUSH_MESSAGE = EVENT_ID_PRODUCER
    private set
    init {
        EVENT_ID_PRODUCER++
    }
    var QUESTION_MESSAGE_REQUEST = EVENT_ID_PRODUCER
    private set
    init {
        EVENT_ID_PRODUCER++
    }
    var QUESTION_MESSAGE_PAGER_SLIDE = EVENT_ID_PRODUCER
    private set
    init {
        EVENT_ID_PRODUCER++
    }
    var QUESTION_ACTIVE_ARENA_PRAISE_STATE_CHANGED = EVENT_ID_PRODUCER
    private set
    init {
        EVENT_ID_PRODUCER++
    }
    var QUESTION_GUIDE_LEARN_PRAISE_STATE_CHANGED = EVENT_ID_PRODUCER
    private set
    init {
        EVENT_ID_PRODUCER++
    }
    /**
     * QUESTION_WEEKLY_PRAISE_STATE_CHANGED_1 is 67.
     */
    var QUESTION_WEEKLY_PRAISE_STATE_CHANGED_1 = EVENT_ID_PRODUCER
    private set
    init {
        EVENT_ID_PRODUCER++
    }
    /**
     * This field differs from the one above only by its suffix, yet it still gets its own id, 68.
     */
    var QUESTION_WEEKLY_PRAISE_STATE_CHANGED_2 = EVENT_ID_PRODUCER
    private set
    init {
        EVENT_ID_PRODUCER++
    }
    /**
     * MESSAGE_REFRESH_BEGIN is 69. This group is separate from the MESSAGE_ fields near the top,
     * which hold 17 through 21.
     */
    var MESSAGE_REFRESH_BEGIN = EVENT_ID_PRODUCER
    private set
    init {
        EVENT_ID_PRODUCER++
    }
    var MESSAGE_ON_READ = EVENT_ID_PRODUCER
    private set
    init {
        EVENT_ID_PRODUCER++
    }
    var MESSAGE_CHILD_FRAGMENT_CREATED = EVENT_ID_PRODUCER
    private set
    init {
        EVENT_ID_PRODUCER++
    }
    var MESSAGE_FRAGMENT_CREATED = EVENT_ID_PRODUCER
    private set
    init {
        EVENT_ID_PRODUCER++
    }
    var MESSAGE_PAGE_ATTACHED = EVENT_ID_PRODUCER
    private set
    init {
        EVENT_ID_PRODUCER++
    }
    var MESSAGE_ERROR_LOAD = EVENT_ID_PRODUCER
    private set
    init {
        EVENT_ID_PRODUCER++
    }
    var MESSAGE_REFRESH_DATA = EVENT_ID_PRODUCER
    private set
    init {
        EVENT_ID_PRODUCER++
    }
    var WXDEMAND_EVALUATE_REFRESH = EVENT_ID_PRODUCER
    private set
    init {
        EVENT_ID_PRODUCER++
    }
    var GUIDE_ARRANGE_INFO_REFRESH = EVENT_ID_PRODUCER
    private set
    init {
        EVENT_ID_PRODUCER++
    }
    var STATUS_BAR_MESSAGE = EVENT_ID_PRODUCER
    private set
    init {
        EVENT_ID_PRODUCER++
    }
    /**
     * The LIVE_ fields take 79 through 82.
     */
    var LIVE_NEW_MESSAGE = EVENT_ID_PRODUCER
    private set
    init {
        EVENT_ID_PRODUCER++
    }
    var LIVE_LOGIN_FAIL = EVENT_ID_PRODUCER
    private set
    init {
        EVENT_ID_PRODUCER++
    }
    var LIVE_LOGOUT = EVENT_ID_PRODUCER
    private set
    init {
        EVENT_ID_PRODUCER++
    }
    /**
     * LIVE_MSG_SEND_FAIL is the eighty-second and last field, so its id is 82, the largest one
     * handed out.
     */
    var LIVE_MSG_SEND_FAIL = EVENT_ID_PRODUCER
    private set
    init {
        // When initialization ends, the counter holds 83, one past the largest id. A field
        // appended here would receive 83. No field ever gets 0, because the count starts at 1 and
        // only goes up.
        EVENT_ID_PRODUCER++
    }
}
