/*
 * Holds a channel name and a numeric uid; reset() clears only the channel.
 */
package com.android.travelorange.business.live.sdk;

public class EngineConfig {
    public String mChannel;
    public int mUid;

    public void reset() {
        mChannel = null;
    }

    EngineConfig(){
    }
}
