/*
 * Fans the RTC engine's callbacks out to a list of AGEventHandler listeners. WorkerThread passes
 * rtcEventHandler to the engine, and listeners are added and removed here. Join and offline events
 * are forwarded as they are, while leaving the channel becomes onExtraCallback with
 * EVENT_TYPE_ON_LEAVE_CHANNEL.
 */
package com.android.travelorange.business.live.sdk;

import java.util.concurrent.CopyOnWriteArrayList;

import io.agora.rtc.IRtcEngineEventHandler;

/**
 * Passes the RTC engine's callbacks on to every registered AGEventHandler.
 */
public class MyEngineEventHandler {
    /**
     * Copy-on-write, so listeners can be added or removed while an engine callback iterates; each
     * loop walks a snapshot.
     */
    private final CopyOnWriteArrayList<AGEventHandler> handlers = new CopyOnWriteArrayList<>();

    final IRtcEngineEventHandler rtcEventHandler = new IRtcEngineEventHandler() {
        @Override
        public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
            for (AGEventHandler handler : handlers) {
                handler.onJoinChannelSuccess(channel, uid, elapsed);
            }
        }

        @Override
        public void onUserOffline(int uid, int reason) {
            for (AGEventHandler handler : handlers) {
                handler.onUserOffline(uid, reason);
            }
        }

        @Override
        public void onLeaveChannel() {
            for (AGEventHandler handler : handlers) {
                // Sent with no extra data.
                handler.onExtraCallback(AGEventHandler.EVENT_TYPE_ON_LEAVE_CHANNEL);
            }
        }
    };

    public void addEventHandler(AGEventHandler handler) {
        handlers.add(handler);
    }

    public void removeEventHandler(AGEventHandler handler) {
        handlers.remove(handler);
    }
}
