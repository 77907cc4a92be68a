// Stand-in for the HzSDK ad SDK's HzSDKPushType: the push channels and their numbers.
package com.pelnovik.hezisdk.enums;

public enum HzSDKPushType {
    JPush(1), GeTui(2), LeanCloud(3);

    private final int type;

    HzSDKPushType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
