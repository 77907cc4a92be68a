/*
 * Defines a custom IM message that carries one text string and is registered under TYPE_SYS
 * through MessageTag. It converts between three forms: JSON bytes (encode and the byte[]
 * constructor), a Parcel (writeToParcel, and the Parcel constructor through CREATOR), and the
 * content field. Both conversions must stay in step with their inverses.
 */
package com.android.travelorange.business.message.chat;

import android.os.Parcel;

import io.rong.common.ParcelUtils;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import org.json.JSONObject;

@MessageTag(value = MsgSysMessage.TYPE_SYS, flag = 3)
public class MsgSysMessage extends MessageContent {
    public static final String TYPE_SYS = "App:SysMsg";
    private String content;

    public MsgSysMessage(String content) {
        setContent(content);
    }

    public MsgSysMessage(Parcel in) {
        setContent(ParcelUtils.readFromParcel(in));
    }

    @SuppressWarnings("unused")
    public static final Creator<MsgSysMessage> CREATOR = new Creator<MsgSysMessage>() {

        @Override
        public MsgSysMessage createFromParcel(Parcel source) {
            return new MsgSysMessage(source);
        }

        @Override
        public MsgSysMessage[] newArray(int size) {
            return new MsgSysMessage[size];
        }
    };

    /**
     * Malformed bytes or a missing "content" key leave content null, because the exception is
     * swallowed.
     */
    public MsgSysMessage(byte[] data) {
        try {
            JSONObject jsonObj = new JSONObject(new String(data, "UTF-8"));
            if (jsonObj.has("content") ) {
                setContent(jsonObj.optString("content"));
            }
        } catch (Exception e) {
        }
    }

    @Override
    public byte[] encode() {
        byte[] data;
        try {
            JSONObject jsonObj = new JSONObject();
            // The "type" key is written but never read back by the byte[] constructor; content is
            // left out when null.
            jsonObj.put("type", "sys");
            if (this.getContent() != null) {
                jsonObj.put("content", this.getContent());
            }
            data = jsonObj.toString().getBytes("UTF-8");
        } catch (Exception e) {
            // On failure an empty array is returned instead of throwing.
            data = new byte[0];
        }
        return data;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Exactly one string is written, matching the single read in the Parcel constructor.
        ParcelUtils.writeToParcel(dest, getContent());
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
