/*
 * Carries a message code and payload to IAudioState handlers; obtain returns a new instance on
 * each call.
 */
package com.android.travelorange.rongcloud;

public class AudioStateMessage {

    public int what;
    public Object obj;

    public static AudioStateMessage obtain(){
        return new AudioStateMessage();
    }
}
