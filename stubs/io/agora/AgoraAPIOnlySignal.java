// Stand-in for the Agora signalling SDK's AgoraAPIOnlySignal: the signalling service is not rebuilt, so login
// and channel joins succeed locally and no other user, attribute or message ever arrives.
package io.agora;

import android.content.Context;

public class AgoraAPIOnlySignal {
    private NativeAgoraAPI.CallBack callBack;
    /** 0 logged out, 2 logged in. */
    private int status;

    public static AgoraAPIOnlySignal getInstance(Context context, String appId) {
        return new AgoraAPIOnlySignal();
    }

    public void callbackSet(NativeAgoraAPI.CallBack callBack) {
        this.callBack = callBack;
    }

    public int getStatus() {
        return status;
    }

    public void login2(String appId, String account, String token, int uid, String deviceId, int retryTimeInSeconds, int retryCount) {
        status = 2;
        if (callBack != null) callBack.onLoginSuccess(uid, 0);
    }

    public void channelJoin(String channelID) {
        if (callBack != null) callBack.onChannelJoined(channelID);
    }

    public void channelLeave(String channelID) {
    }

    public void setAttr(String name, String value) {
    }

    public void getUserAttr(String account, String name) {
    }
}
