// Stand-in for the Agora RTC SDK's IRtcEngineEventHandler: the engine's events; each does nothing unless overridden.
package io.agora.rtc;

public abstract class IRtcEngineEventHandler {
    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
    }

    public void onUserOffline(int uid, int reason) {
    }

    public void onLeaveChannel() {
    }
}
