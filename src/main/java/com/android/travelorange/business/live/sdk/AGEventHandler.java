/*
 * Listener for RTC engine events forwarded by MyEngineEventHandler; extra events arrive by type
 * code.
 */
package com.android.travelorange.business.live.sdk;

public interface AGEventHandler {
    int EVENT_TYPE_ON_LEAVE_CHANNEL = 1;

    void onJoinChannelSuccess(String channel, int uid, int elapsed);

    void onUserOffline(int uid, int reason);

    void onExtraCallback(int type, Object... data);
}
