// Stand-in for the Agora signalling SDK's NativeAgoraAPI: holds the callback class of the signalling client.
package io.agora;

public class NativeAgoraAPI {
    /** The signalling events; each does nothing unless overridden. */
    public static class CallBack {
        public void onLoginSuccess(int uid, int fd) {
        }

        public void onLoginFailed(int ecode) {
        }

        public void onLogout(int ecode) {
        }

        public void onChannelJoined(String channelID) {
        }

        public void onChannelUserJoined(String account, int uid) {
        }

        public void onChannelUserLeaved(String account, int uid) {
        }

        public void onMessageSendError(String messageID, int ecode) {
        }

        public void onMessageSendSuccess(String messageID) {
        }

        public void onMessageChannelReceive(String channelID, String account, int uid, String msg) {
        }

        public void onMessageInstantReceive(String account, int uid, String msg) {
        }

        public void onLog(String txt) {
        }

        public void onError(String name, int ecode, String desc) {
        }
    }
}
