/*
 * Handles each chat message the RongIM client delivers. It logs the message and, when
 * ActivityCollector reports no active activity, raises a notification for private conversations.
 * It then posts MESSAGE_RECEIVED_MESSAGE with the message and the left count to the event bus. The
 * notification path sets a push flag and builds a PendingIntent back to LauncherActivity. It uses
 * a channel builder on Android O and later and the compat builder before that.
 */
package com.android.travelorange.business.message.chat

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.support.v4.app.NotificationCompat

import com.android.travelorange.App
import com.android.travelorange.Bus
import com.android.travelorange.LauncherActivity
import com.android.travelorange.logd
import com.android.travelorange.postEvent
import com.android.travelorange.spWrite
import com.android.travelorange.utils.ActivityCollector
import com.garbelor.guide.question.R

import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Conversation
import io.rong.imlib.model.Message

class ReceiveMessageListener1 : RongIMClient.OnReceiveMessageListener {

    /**
     * Fixed notification id, so each new chat notification replaces the previous one instead of
     * stacking.
     */
    private val mChatMessageId = 15

    // 收到消息，没有活动界面时发出通知
    override fun onReceived(message: Message, left: Int): Boolean {
        logd("ReceiveMessageListener1 onReceived[$left] $message")
        // The bus event below fires whether or not this branch runs.
        if (!ActivityCollector.anyActive()) {
            postNotification(message)
        }
        postEvent(Bus.MESSAGE_RECEIVED_MESSAGE, message, left)
        return false
    }

    private fun postNotification(message: Message) {
        // Messages from any other conversation type get no notification.
        if (message.conversationType == Conversation.ConversationType.PRIVATE) {
            notifyMessage("旅游桔", "收到一条新的聊天消息")
        }
    }

    /**
     * 推送消息
     */
    private fun notifyMessage(contentTitle: String, contentText: String) {
        val context: Context = ActivityCollector.obtainTop() ?: App.get()
        val resultIntent = Intent(context, LauncherActivity::class.java)
        spWrite("push", "hasMessage", true)
        val contentIntent =
                PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        val mNotificationManager = App.get().getSystemService(
                Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val id = "chat"
            val name = "chatInfo"
            // Creating a channel whose id already exists changes nothing, so this can run for each
            // message; on O and later the channel decides how the alert sounds.
            val mChannel = NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH)
            mNotificationManager.createNotificationChannel(mChannel)
            val notificationBuilder = Notification.Builder(context, id)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(contentTitle)
                    .setContentText(contentText)

            notificationBuilder.setContentIntent(contentIntent)
            mNotificationManager.notify(mChatMessageId, notificationBuilder.build())
        } else {
            val notificationBuilder = NotificationCompat.Builder(context)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(contentTitle)
                    .setContentText(contentText)
                    .setSound(Uri.withAppendedPath(MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
                            "5"))

            notificationBuilder.setContentIntent(contentIntent)
            mNotificationManager.notify(mChatMessageId, notificationBuilder.build())
        }
    }

}
