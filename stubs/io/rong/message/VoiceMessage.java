// Stand-in for the RongCloud IM SDK's VoiceMessage: a recorded voice file and its length in seconds.
package io.rong.message;

import android.net.Uri;

import org.json.JSONObject;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

@MessageTag(value = "RC:VcMsg", flag = 3)
public class VoiceMessage extends MessageContent {
    private Uri uri;
    private int duration;

    private VoiceMessage(Uri uri, int duration) {
        this.uri = uri;
        this.duration = duration;
    }

    public VoiceMessage(byte[] data) {
        JSONObject o = json(data);
        uri = uri(o, "uri");
        duration = o.optInt("duration");
    }

    public static VoiceMessage obtain(Uri uri, int duration) {
        return new VoiceMessage(uri, duration);
    }

    public Uri getUri() {
        return uri;
    }

    public int getDuration() {
        return duration;
    }

    @Override
    public byte[] encode() {
        // The stub encodes the file's URI, whereas the SDK's VoiceMessage sends the recorded audio
        // itself as Base64 content.
        return json("uri", uri, "duration", duration);
    }
}
