/*
 * A chat message type that carries a title and a content string. It is registered with the Rong IM
 * library under the ObjectName tag. For sending, encode turns it into UTF-8 JSON bytes, and the
 * byte[] constructor reads those bytes back. Inside the app it is passed through a Parcel with
 * writeToParcel and the Parcel constructor, which must handle the two fields in the same order.
 */
package com.android.travelorange.business.message.chat;

import android.os.Parcel;

import io.rong.common.ParcelUtils;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import org.json.JSONObject;

@MessageTag(value = MsgRaffleMessage.ObjectName, flag = 3)
public class MsgRaffleMessage extends MessageContent {
    /**
     * The MessageTag annotation above uses this string as its value, so messages of this class are
     * identified by it.
     */
    public static final String ObjectName = "App:RaffleMsg";

    private String title;

    private String content;

    @SuppressWarnings("unused")
    public static final Creator<MsgRaffleMessage> CREATOR = new Creator<MsgRaffleMessage>() {
        @Override
        public MsgRaffleMessage createFromParcel(Parcel source) {
            return new MsgRaffleMessage(source);
        }

        @Override
        public MsgRaffleMessage[] newArray(int size) {
            return new MsgRaffleMessage[size];
        }
    };

    public MsgRaffleMessage(String title, String content) {
        setTitle(title);
        setContent(content);
    }

    /**
     * Reads title first, then content, matching the order that writeToParcel uses.
     */
    public MsgRaffleMessage(Parcel in) {
        setTitle(ParcelUtils.readFromParcel(in));
        setContent(ParcelUtils.readFromParcel(in));
    }

    /**
     * A key that is absent leaves its field null. For example, {"title":"A"} gives title "A" and
     * content null. Malformed JSON is swallowed and leaves both fields null.
     */
    public MsgRaffleMessage(byte[] data) {
        try {
            JSONObject jsonObj = new JSONObject(new String(data, "UTF-8"));
            if (jsonObj.has("title")) {
                setTitle(jsonObj.optString("title"));
            }
            if (jsonObj.has("content")) {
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
            if (this.getTitle() != null) {
                jsonObj.put("title", this.getTitle());
            }
            if (this.getContent() != null) {
                jsonObj.put("content", this.getContent());
            }
            data = jsonObj.toString().getBytes("UTF-8");
        } catch (Exception e) {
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
        ParcelUtils.writeToParcel(dest, getTitle());
        ParcelUtils.writeToParcel(dest, getContent());
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
