/*
 * Handles JPush broadcasts by their action. Most actions are only logged, while custom messages
 * and notification taps pass their extras JSON to PushDispatcher. For a tapped notification it
 * also picks the screen to show: LauncherActivity when ActivityCollector holds no MainActivity,
 * otherwise it posts FINISH_EXCEPT, relaunches MainActivity only if nothing is active, and then
 * posts HANDLE_PUSH_SWITCH. printBundle builds the log line written for every broadcast, and it
 * only walks the extras when Candy.DEBUG is set.
 */
package com.android.travelorange

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle

import cn.jpush.android.api.JPushInterface

import com.android.travelorange.business.home.MainActivity
import com.android.travelorange.utils.ActivityCollector

import org.json.JSONException
import org.json.JSONObject

/**
 * Receives JPush broadcasts and hands push payloads to [PushDispatcher].
 */
class JPushReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val bundle = intent.extras
        // The bundle is formatted before the action is checked, so printBundle runs for every
        // broadcast, unhandled ones included.
        logd(this, "[JPushReceiver] onReceive - ${intent.action}, extras: ${printBundle(bundle)}")
        when (intent.action) {
            JPushInterface.ACTION_REGISTRATION_ID -> {
                val regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID)
                logd(this, "[JPushReceiver] 接收Registration Id : $regId")
            }
            JPushInterface.ACTION_MESSAGE_RECEIVED -> {
                logd(this, "[JPushReceiver] 接收到推送下来的自定义消息: " + bundle.getString(JPushInterface.EXTRA_MESSAGE)!!)
                val extra = bundle.getString(JPushInterface.EXTRA_EXTRA)
                // A null or an empty extras string takes the no-argument dispatch; only a
                // non-empty one is parsed into a JSONObject.
                if (extra?.isNotEmpty() == true) PushDispatcher.dispatch(JSONObject(extra))
                else PushDispatcher.dispatch()
            }
            JPushInterface.ACTION_NOTIFICATION_RECEIVED -> run {
                logd(this, "[JPushReceiver] 接收到推送下来的通知 " + bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID))
            }
            JPushInterface.ACTION_NOTIFICATION_OPENED -> {
                logd(this, "[JPushReceiver] 用户点击打开了通知")
                val extra = bundle.getString(JPushInterface.EXTRA_EXTRA)
                // The same null-or-empty rule applies here, but the call is redirect, and it runs
                // before any activity is started.
                if (extra?.isNotEmpty() == true) PushDispatcher.redirect(JSONObject(extra))
                else PushDispatcher.redirect()
                if (!ActivityCollector.contains(MainActivity::class.java)) {
                    val loadIntent = Intent(context, LauncherActivity::class.java)
                    // Starting an activity from a receiver's non-Activity Context needs
                    // FLAG_ACTIVITY_NEW_TASK, or Android throws.
                    loadIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    context.startActivity(loadIntent)
                } else {
                    // MainActivity's simple name is the argument of FINISH_EXCEPT;
                    // HANDLE_PUSH_SWITCH is posted last, after the relaunch check below.
                    postEvent(this, Bus.FINISH_EXCEPT, MainActivity::class.java.simpleName)
                    // When ActivityCollector reports no active activity, MainActivity is started
                    // again in a new task.
                    if (!ActivityCollector.anyActive()) {
                        val mainIntent = Intent(context, MainActivity::class.java)
                        mainIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        context.startActivity(mainIntent)
                    }
                    postEvent(this, Bus.HANDLE_PUSH_SWITCH)
                }
            }
            JPushInterface.ACTION_RICHPUSH_CALLBACK -> {
                logd(this, "[JPushReceiver] 用户收到到RICH PUSH CALLBACK: " + bundle.getString(JPushInterface.EXTRA_EXTRA)!!)
            }
            JPushInterface.ACTION_CONNECTION_CHANGE -> {
                logd(this, "[JPushReceiver] " + intent.action + " connected state change to " + intent.getBooleanExtra(JPushInterface.EXTRA_CONNECTION_CHANGE, false))
            }
            else -> logd(this, "[JPushReceiver] Unhandled intent - ${intent.action}")
        }
    }

    /**
     * Builds one line per extras key. The notification id is read as Int and the connection state
     * as Boolean, because those extras are not strings; every other key goes through getString.
     * Outside debug mode it returns a fixed placeholder and never touches the bundle.
     */
    private fun printBundle(bundle: Bundle): String {
        return if (!Candy.DEBUG) ("JPush printBundle not debug mode")
        else {
            StringBuilder().apply {
                bundle.keySet().forEach {
                    if (it == JPushInterface.EXTRA_NOTIFICATION_ID) append("\nkey:").append(it).append(", value:").append(bundle.getInt(it))
                    else if (it == JPushInterface.EXTRA_CONNECTION_CHANGE) append("\nkey:").append(it).append(", value:").append(bundle.getBoolean(it))
                    else if (it == JPushInterface.EXTRA_EXTRA) {
                        // An empty extras string is logged on its own and adds nothing to the
                        // builder.
                        if (bundle.getString(JPushInterface.EXTRA_EXTRA).isNullOrEmpty()) logd(this@JPushReceiver, "This message has no Extra data")
                        else {
                            try {
                                JSONObject(bundle.getString(JPushInterface.EXTRA_EXTRA)).apply {
                                    // Each JSON key becomes its own line labelled with the bundle
                                    // key. For example, {"type":"1"} yields "key:<EXTRA_EXTRA
                                    // key>, value: [type - 1]".
                                    keys().forEach { key ->
                                        // Get message extra JSON.
                                        append("\nkey:").append(it).append(", value: [").append(key).append(" - ").append(optString(key)).append("]")
                                    }
                                }
                            } catch (e: JSONException) {
                                // A malformed extras string is only logged, so the loop goes on to
                                // the remaining bundle keys.
                                e.printStackTrace()
                                logd(this@JPushReceiver, "[JPushReceiver] printBundle Get message extra JSON error!")
                            }
                        }
                    } else append("\nkey:").append(it).append(", value:").append(bundle.getString(it))
                }
            }.toString()
        }
    }
}
