/*
 * Turns push payloads into app reactions in two separate ways. dispatch posts bus events at once
 * so that screens can refresh, chosen by the payload's numeric type. redirect only records where a
 * tapped push should lead: it writes an event name and any id into the push group of stored
 * preferences. redirectTo later reads that record on MainActivity, opens the matching screen and
 * clears the event name. redirect must therefore run before redirectTo for a push to take effect.
 */
package com.android.travelorange

import com.android.travelorange.business.demand.DemandDetailActivity
import com.android.travelorange.business.home.MainActivity
import com.android.travelorange.business.home.PrimaryMenuLayout
import com.android.travelorange.business.message.chat.RaffleActivity
import com.android.travelorange.business.question.QaHomeActivity
import com.android.travelorange.business.question.QaMsgActivity
import com.garbelor.guide.question.R

import org.json.JSONObject

class PushDispatcher {
    companion object {
        /**
         * 派发消息
         */
        fun dispatch(extra: JSONObject? = null) {
            if (null == extra) {
                return
            }
            // optInt gives 0 when type is missing or not a number, and 0 matches no branch below,
            // so such a payload posts nothing.
            val type = extra.optInt("type")
            if (10001 == type || 10002 == type || 10003 == type || 10004 == type) {
                postEvent(Bus.GROUP_INFO_CHANGED)
            } else if (10005 == type) {
                postEvent(Bus.PUSH_REFRESH_MESSAGE_INFO)
            } else if (10007 == type) {
                postEvent(Bus.PUSH_REFRESH_PERSON_INFO)
            } else if (10106 == type) {
                postEvent(Bus.PUSH_REFRESH_PERSON_INFO)
                postEvent(Bus.PUSH_NEW_MESSAGE)
            } else if (10100 <= type && 10199 >= type) {
                postEvent(Bus.PUSH_REFRESH_ORDER_INFO)
                postEvent(Bus.GROUP_INFO_CHANGED)
                postEvent(Bus.PUSH_NEW_MESSAGE)
            } else if (10201 == type) {
                // 抽奖结果
                postEvent(Bus.PUSH_NOTIFY_RAFFLE_RESULT)
            } else if (10500 <= type && 10599 >= type) {
                postEvent(Bus.PUSH_NEW_MESSAGE)
                // Every type from 10500 to 10599 posts a new message event; only 10503 and 10507
                // also post a person refresh.
                if (10503 == type || 10507 == type) {
                    postEvent(Bus.PUSH_REFRESH_PERSON_INFO)
                }
            } else if (10601 == type || 10602 == type || 10603 == type || 10604 == type || 10605 == type) {
                // The 106xx types post the message request with 1 and the 107xx types below post
                // it with 0, the same values redirect stores as eventQuestionPos for those ranges.
                postEvent(Bus.QUESTION_MESSAGE_REQUEST, 1)
                if (10601 == type || 10602 == type || 10603 == type) {
                    postEvent(Bus.QUESTION_SELF_INFO_REMOTE_REQUEST)
                }
            } else if (10701 == type || 10702 == type || 10703 == type || 10704 == type) {
                postEvent(Bus.QUESTION_MESSAGE_REQUEST, 0)
                if (10702 == type || 10703 == type) {
                    postEvent(Bus.QUESTION_SELF_INFO_REMOTE_REQUEST)
                }
            }
        }

        /**
         * 重定向
         */
        fun redirect(extra: JSONObject? = null) {
            if (null == extra) {
                spWrite("push", "event", "home")
                return
            }
            val type = extra.optInt("type")
            // This first range covers all of 10000 to 10099, wider than the 100xx types dispatch
            // handles. Any type no branch matches, including 0 for a missing type, falls through
            // to home.
            if ((type in 10000..10099) || (type in 10100..10199) || (type in 10500..10599)) {
                spWrite("push", "event", "message")
            } else if (10201 == type) {
                spWrite("push", "event", "raffle")

                // optString gives an empty string when groupId is absent, and redirectTo opens the
                // raffle screen only for a non-empty id. Likewise, optLong below gives 0, which
                // redirectTo skips.
                val groupId = extra.optString("groupId")
                spWrite("push", "eventArgRaffleGroupId", groupId)
            } else if (10301 == type) {
                spWrite("push", "event", "demandInfo")

                val demandId = extra.optLong("demandId")
                spWrite("push", "eventArgDemandId", demandId)
            } else if (type in 10600..10699) {
                spWrite("push", "eventQuestionPos", 1)
                spWrite("push", "event", "questionMsg")
            } else if (type in 10700..10799) {
                spWrite("push", "eventQuestionPos", 0)
                spWrite("push", "event", "questionMsg")
            } else if (10801 == type) {
                spWrite("push", "event", "questionHome")
            } else {
                spWrite("push", "event", "home")
            }
        }

        fun redirectTo(activity: MainActivity) {
            // An empty or unknown event matches no branch and only reaches the final clear.
            val event = spReadString("push", "event", "")

            when (event) {
                "home" -> {
                    activity.findViewById<PrimaryMenuLayout>(R.id.vPrimaryMenu).switchToExpected(null, 0, false)
                }
                "message" -> {
                    // Returning early when the user is not logged in skips the final clear, so the
                    // stored event stays pending for a later call.
                    if (!activity.isLogined()) return

                    activity.findViewById<PrimaryMenuLayout>(R.id.vPrimaryMenu).switchToExpected(null, 3, false)
                }
                "raffle" -> {
                    if (!activity.isLogined()) return

                    val raffleGroupId = spReadString("push", "eventArgRaffleGroupId", "")
                    if (raffleGroupId.isNotEmpty()) {
                        activity.startActivity(
                            RaffleActivity::class.java,
                            mapOf("groupId" to raffleGroupId)
                        )
                    }
                }
                "demandInfo" -> {
                    if (!activity.isLogined()) return

                    // The id was stored as a Long but is passed on as a string under demandInfoId.
                    val demandId = spReadLong("push", "eventArgDemandId", 0L)
                    if (demandId != 0L) {
                        activity.startActivity(
                            DemandDetailActivity::class.java,
                            mapOf("demandInfoId" to demandId.toString())
                        )
                    }
                }
                "questionMsg" -> {
                    if (!activity.isLogined()) return

                    val eventQuestionPos = spReadInt("push", "eventQuestionPos", 0)
                    // Position 0 opens the message screen with unreadSys set, and 1 opens it with
                    // unreadArena set; any other value opens nothing.
                    if (eventQuestionPos == 0) {
                        activity.startActivity(
                            QaMsgActivity::class.java,
                            mapOf(
                                "unreadSys" to true.toString(),
                                "unreadArena" to false.toString()
                            )
                        )
                    } else if (eventQuestionPos == 1) {
                        activity.startActivity(
                            QaMsgActivity::class.java,
                            mapOf(
                                "unreadSys" to false.toString(),
                                "unreadArena" to true.toString()
                            )
                        )
                    }
                }
                "questionHome" -> {
                    if (!activity.isLogined()) return
                    activity.startActivity(QaHomeActivity::class.java)
                }
            }

            // Only the event name is cleared. The id and position keys stay stored until the next
            // redirect that sets them overwrites them.
            spWrite("push", "event", "")
        }
    }
}
